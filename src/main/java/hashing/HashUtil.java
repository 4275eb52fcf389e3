/*
 * Computes a SHA-256 digest from a new MessageDigest on each call; util.HashUtil hex-encodes this
 * result, and an absent algorithm surfaces as IllegalStateException.
 */
package hashing;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class HashUtil {

    /**
     * SHA-256, 32 bytes: the current hash format of profileinfo.json.
     */
    public static byte[] digest(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
