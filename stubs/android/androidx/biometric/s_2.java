// Stand-in for androidx.biometric BiometricPrompt (served only by Google's Maven), on the framework prompt.
package androidx.biometric;

import android.app.Activity;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import app.context.holder.CompatBase;
import app.secure.SecureElementManager;

import java.security.Signature;

/**
 * Biometric prompt on the framework BiometricPrompt. Every result reaches the callback on the
 * executor: errors keep the framework code, and the negative button reports 13.
 */
public final class s_2 {
    public final Activity a;
    public final l_2 b;
    public final CompatBase c;

    public s_2(Activity activity, l_2 executor, CompatBase callback) {
        this.a = activity;
        this.b = executor;
        this.c = callback;
    }

    /**
     * Shows the prompt for the Signature the crypto object holds in keyStore. Success hands back
     * the same crypto object.
     */
    public void a(r_2 info, final SecureElementManager crypto) {
        final CompatBase callback = this.c;
        BiometricPrompt prompt = new BiometricPrompt.Builder(this.a)
                .setTitle(info.a)
                .setSubtitle(info.b)
                .setDescription(info.c)
                .setNegativeButton(info.d, this.b, (dialog, which) -> callback.onAuthenticationError(13))
                .build();
        prompt.authenticate(new BiometricPrompt.CryptoObject((Signature) crypto.keyStore), new CancellationSignal(), this.b,
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int code, CharSequence message) {
                        callback.onAuthenticationError(code);
                    }

                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        callback.onAuthenticationSucceeded(new q_2(crypto));
                    }
                });
    }
}
