/*
 * Thin static wrappers over KeyGenParameterSpec.Builder calls from API 23, each returning the
 * builder it was given so the steps chain. A caller starts with newBuilder, then applies the
 * digest, padding, size and authentication steps before building the spec.
 */
package L;

import android.security.keystore.KeyGenParameterSpec;

/**
 * API 23 steps of building the key pair spec in SecureElementManager.createKeyPair.
 */
public final class KeyGenApi23 {
    // Purposes 15 = encrypt | decrypt | sign | verify: the app both signs and decrypts with RSA.
    public static KeyGenParameterSpec.Builder newBuilder(String alias) {
        // The returned builder is what every other step in this class expects as its input.
        return new KeyGenParameterSpec.Builder(alias, 15);
    }

    /**
     * The key can later be used only with the digests listed here.
     */
    public static KeyGenParameterSpec.Builder setDigests(KeyGenParameterSpec.Builder builder, String[] digests) {
        return builder.setDigests(digests);
    }

    /**
     * Only ciphers whose padding appears in this list can use the key.
     */
    public static KeyGenParameterSpec.Builder setEncryptionPaddings(KeyGenParameterSpec.Builder builder, String[] paddings) {
        return builder.setEncryptionPaddings(paddings);
    }

    /**
     * The same restriction, applied to Signature padding schemes.
     */
    public static KeyGenParameterSpec.Builder setSignaturePaddings(KeyGenParameterSpec.Builder builder, String[] paddings) {
        return builder.setSignaturePaddings(paddings);
    }

    // Follows the encryption paddings, which include NONE: raw RSA cannot be randomised.
    public static KeyGenParameterSpec.Builder allowUnrandomizedEncryption(KeyGenParameterSpec.Builder builder) {
        return builder.setRandomizedEncryptionRequired(false);
    }

    // 2048 bits, as the pre-23 branch sets.
    public static KeyGenParameterSpec.Builder setKeySize2048(KeyGenParameterSpec.Builder builder) {
        return builder.setKeySize(2048);
    }

    // The protection-PIN branch: each use of the key needs the user to authenticate.
    public static KeyGenParameterSpec.Builder requireUserAuthentication(KeyGenParameterSpec.Builder builder) {
        return builder.setUserAuthenticationRequired(true);
    }

    // The branch without a protection PIN.
    public static KeyGenParameterSpec.Builder skipUserAuthentication(KeyGenParameterSpec.Builder builder) {
        return builder.setUserAuthenticationRequired(false);
    }
}
