// Stand-in for androidx.biometric BiometricPrompt, on the framework prompt: the library's AAR needs FragmentActivity and
// androidx's resources, which this build does not assemble.
package androidx.biometric;

import android.app.Activity;
import android.os.CancellationSignal;

import app.context.holder.CompatBase;
import app.secure.SecureElementManager;

import java.security.Signature;

/**
 * Biometric prompt on the framework BiometricPrompt. Every result reaches the callback on the
 * executor: errors keep the framework code, and the negative button reports 13.
 */
public final class BiometricPrompt {
    /**
     * Takes any Activity, whereas androidx requires a FragmentActivity or a Fragment.
     */
    public final Activity activity;
    public final MainThreadExecutor executor;
    public final CompatBase callback;

    public BiometricPrompt(Activity activity, MainThreadExecutor executor, CompatBase callback) {
        this.activity = activity;
        this.executor = executor;
        this.callback = callback;
    }

    /**
     * Shows the prompt for the Signature the crypto object holds in keyStore. Success hands back
     * the same crypto object.
     */
    public void authenticate(PromptInfo info, final SecureElementManager crypto) {
        final CompatBase callback = this.callback;
        android.hardware.biometrics.BiometricPrompt prompt = new android.hardware.biometrics.BiometricPrompt.Builder(this.activity)
                .setTitle(info.title)
                .setSubtitle(info.subtitle)
                .setDescription(info.description)
                .setNegativeButton(info.negativeButtonText, this.executor, (dialog, which) -> callback.onAuthenticationError(13))
                .build();
        prompt.authenticate(new android.hardware.biometrics.BiometricPrompt.CryptoObject((Signature) crypto.keyStore), new CancellationSignal(), this.executor,
                new android.hardware.biometrics.BiometricPrompt.AuthenticationCallback() {
                    // Only errors and success are forwarded, and the error message is dropped;
                    // androidx also passes the error string and reports onAuthenticationFailed.
                    @Override
                    public void onAuthenticationError(int code, CharSequence message) {
                        callback.onAuthenticationError(code);
                    }

                    @Override
                    public void onAuthenticationSucceeded(android.hardware.biometrics.BiometricPrompt.AuthenticationResult result) {
                        callback.onAuthenticationSucceeded(new AuthenticationResult(crypto));
                    }
                });
    }
}
