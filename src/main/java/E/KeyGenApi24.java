/*
 * Wraps one builder call that needs API 24 and returns the same builder, so it chains with the
 * KeyGenApi23 steps.
 */
package E;

import android.security.keystore.KeyGenParameterSpec;

/**
 * API 24 step of building the key pair spec in SecureElementManager.createKeyPair.
 */
public final class KeyGenApi24 {
    // The key survives new biometric enrolments; the app tracks fingerprint changes itself
    // ("fingerprint_details").
    public static KeyGenParameterSpec.Builder keepAfterBiometricEnrollment(KeyGenParameterSpec.Builder builder) {
        return builder.setInvalidatedByBiometricEnrollment(false);
    }
}
