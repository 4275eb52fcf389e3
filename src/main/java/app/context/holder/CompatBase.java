/*
 * Every hook here does nothing and isReversed answers false, so calling a hook that a subclass
 * leaves alone is harmless and cannot fail. The kind value is fixed at construction and never
 * changes afterwards. The static layout-direction helper needs no instance.
 */
package app.context.holder;

import android.graphics.drawable.Drawable;

import androidx.biometric.AuthenticationResult;

/**
 * Shared base of the animation wrappers and the biometric callback; a subclass overrides only the
 * hooks of its own role, the others do nothing.
 */
public abstract class CompatBase {
    // Which role the subclass plays; every current subclass passes 0.
    public final int kind;

    public CompatBase(int kind) {
        this.kind = kind;
    }

    /**
     * Despite its name, sets the drawable's layout direction (0 left to right, 1 right to left).
     */
    public static void setTint(Drawable drawable, int layoutDirection) {
        drawable.setLayoutDirection(layoutDirection);
    }

    public void startAnimation() {
    }

    public void stopAnimation() {
    }

    public boolean isReversed() {
        return false;
    }

    public void reverse() {
    }

    public void onAuthenticationError(int errorCode) {
    }

    public void onAuthenticationSucceeded(AuthenticationResult result) {
    }
}
