/*
 * Immutable holder that pairs a BiometricPrompt with an AuthCallback, both fixed at construction.
 */
package androidx.activity.result;

import androidx.biometric.BiometricPrompt;

import auth.AuthCallback;

public final class BiometricRequest {
    public final AuthCallback callback;
    public final BiometricPrompt prompt;

    public BiometricRequest(BiometricPrompt prompt, AuthCallback callback) {
        this.prompt = prompt;
        this.callback = callback;
    }
}
