/*
 * Keeps the API 24 call in a class of its own. Callers pass the builder and the challenge, and the
 * builder is changed in place.
 */
package attestation;

import android.security.keystore.KeyGenParameterSpec;

/**
 * KeyGenParameterSpec step of API 24: the challenge the attestation certificate must carry.
 */
public final class AttestationHelper {
    public static void setAttestationChallenge(KeyGenParameterSpec.Builder builder, byte[] challenge) {
        builder.setAttestationChallenge(challenge);
    }
}
