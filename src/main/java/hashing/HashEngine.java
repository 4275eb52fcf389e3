/*
 * Computes a SHA-1 digest with a new MessageDigest per call, so one instance can be shared; an
 * absent algorithm becomes an unchecked IllegalStateException.
 */
package hashing;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1, 20 bytes: the older hash format that the store still verifies and then migrates.
 */
public final class HashEngine {

    public byte[] digest(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
