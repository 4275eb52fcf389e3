/*
 * Wraps KeyGenParameterSpec.Builder calls in static methods. newBuilder starts a signing-only spec
 * for the alias, and each setter then changes that same builder in place. The caller may apply the
 * setters in any order and builds the spec itself.
 */
package helpers;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;

/**
 * KeyGenParameterSpec steps (API 23) for the attestation signing key.
 */
public final class KeyGenHelper {
    public static KeyGenParameterSpec.Builder newBuilder(String alias) {
        return new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN);
    }

    public static void setDigests(KeyGenParameterSpec.Builder builder, String[] digests) {
        builder.setDigests(digests);
    }

    public static void setAlgorithmParameterSpec(KeyGenParameterSpec.Builder builder, AlgorithmParameterSpec spec) {
        builder.setAlgorithmParameterSpec(spec);
    }

    public static void setKeyValidityStart(KeyGenParameterSpec.Builder builder, Date start) {
        builder.setKeyValidityStart(start);
    }

    /**
     * Origination covers signing here, so after this date the key can no longer sign.
     */
    public static void setKeyValidityForOriginationEnd(KeyGenParameterSpec.Builder builder, Date end) {
        builder.setKeyValidityForOriginationEnd(end);
    }

    /**
     * Consumption covers verification; this end date is set independently of the origination one.
     */
    public static void setKeyValidityForConsumptionEnd(KeyGenParameterSpec.Builder builder, Date end) {
        builder.setKeyValidityForConsumptionEnd(end);
    }
}
