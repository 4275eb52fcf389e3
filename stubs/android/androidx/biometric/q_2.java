// Stand-in for androidx.biometric BiometricPrompt.AuthenticationResult (served only by Google's Maven).
package androidx.biometric;

import app.secure.SecureElementManager;

/**
 * Authentication result: a is the crypto object the prompt was started with.
 */
public final class q_2 {
    public final SecureElementManager a;

    public q_2(SecureElementManager a) {
        this.a = a;
    }
}
