// Stand-in for androidx.biometric BiometricPrompt.AuthenticationResult (see BiometricPrompt).
package androidx.biometric;

import app.secure.SecureElementManager;

/**
 * Authentication result: cryptoObject is the crypto object the prompt was started with.
 */
public final class AuthenticationResult {
    /**
     * androidx instead returns a BiometricPrompt.CryptoObject from getCryptoObject.
     */
    public final SecureElementManager cryptoObject;

    public AuthenticationResult(SecureElementManager cryptoObject) {
        this.cryptoObject = cryptoObject;
    }
}
