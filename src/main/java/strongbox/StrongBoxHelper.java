/*
 * Sets the StrongBox flag on a caller's builder; generating the key then fails on devices without
 * StrongBox.
 */
package strongbox;

import android.security.keystore.KeyGenParameterSpec;

/**
 * KeyGenParameterSpec step of API 28: keep the key in the StrongBox secure element.
 */
public final class StrongBoxHelper {
    public static void setStrongBoxBacked(KeyGenParameterSpec.Builder builder) {
        builder.setIsStrongBoxBacked(true);
    }
}
