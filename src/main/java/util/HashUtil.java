/*
 * Hex-encodes the hashing.HashUtil digest two digits per byte, always 64 characters; byte -1
 * formats as ff.
 */
package util;

/**
 * Certificate pin hash: lower-case hex of SHA-256 over the DER bytes.
 */
public final class HashUtil {

    public static String hash(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : hashing.HashUtil.digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
