/*
 * Receives the results of a biometric prompt that guards a signing step. Error codes become
 * messages for the AuthCallback. On success, the Signature from the crypto object is updated with
 * the payload and signed. A password is then decrypted from the OTP store's protection PIN, the
 * failed-attempt count is set to 0, and the registration manager goes on through onSerialSelected.
 * Any exception on the success path reaches callback.onError.
 */
package auth.biometric;

import auth.AuthCallback;

import app.context.holder.CompatBase;
import app.motp.client.RegistrationManager;
import app.secure.SecureElementManager;

import androidx.activity.result.OtpStore;
import androidx.biometric.AuthenticationResult;

import java.security.Signature;

public final class BiometricSigningCallback extends CompatBase
{
    public final SecureElementManager crypto;
    public final AuthCallback callback;

    public BiometricSigningCallback(SecureElementManager crypto, AuthCallback callback, Signature signature, byte[] payload) {
        super(0);
        this.crypto = crypto;
        this.callback = callback;
        this.payload = payload;
    }

    public final byte[] payload;

    /**
     * The cancel codes (13, 10) and lockout codes (7, 9) reach the callback with their own
     * message; any other code, such as a timeout, with its number.
     */
    @Override
    public final void onAuthenticationError(final int n) {
        final AuthCallback callback = this.callback;
        if (n == 13) {
            callback.onError("Action cancelled by user.");
            return;
        }
        if (n == 10) {
            callback.onError("Action cancelled by user");
            return;
        }
        if (n == 7) {
            callback.onError("Biometric locked out due to too many failure attempts");
            return;
        }
        if (n == 9) {
            callback.onError("Biometric permanently locked out due to too many failure attempts");
            return;
        }
        callback.onError("Biometric authentication error " + n);
    }

    @Override
    public final void onAuthenticationSucceeded(final AuthenticationResult authenticationResult) {
        final AuthCallback callback = this.callback;
        try {
            // The crypto object's keyStore must hold a Signature. Any other type throws
            // ClassCastException, which the catch below reports.
            final Signature signature = (Signature) authenticationResult.cryptoObject.keyStore;
            this.crypto.getClass();
            signature.update(this.payload);
            signature.sign();
            // callback.listener must be the RegistrationManager; otherwise the cast fails into the
            // same catch.
            final RegistrationManager registrationManager = (RegistrationManager)callback.listener;
            final OtpStore otpStore = registrationManager.otpStore;
            final String password = new String(otpStore.publicKeyDecrypt(otpStore.protectionPin()));
            // The count is reset before onSerialSelected runs, so it stays at zero even if that
            // call throws.
            otpStore.storeFailedAttempts(0);
            registrationManager.onSerialSelected(password, 0);
        }
        catch (Exception ex) {
            // getMessage can return null, in which case onError receives null.
            callback.onError(ex.getMessage());
        }
    }
}
