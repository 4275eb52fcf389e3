/*
 * Passes biometric error reports and certificate checks on to the app. Both error methods end in
 * one toast on the controller's activity. The static chain check walks an array of certificates
 * and maps any validity or signature failure to 0.
 */
package auth;

import android.app.Activity;
import android.widget.TextView;

import app.motp.client.AppStateChecker;
import app.motp.client.RegistrationManager;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

/**
 * Reports biometric sign-in errors to the user as a toast on the listener's activity; also checks
 * key attestation certificate chains.
 */
public final class AuthCallback {
    public final Object listener;

    /**
     * Keeps only the controller; onError casts listener back to it.
     */
    public AuthCallback(RegistrationManager listener, TextView biometry, TextView fallback) {
        this.listener = listener;
    }

    public void onError(String message) {
        AppStateChecker.showMessage(((RegistrationManager) listener).snorkelOtp, message);
    }

    public void onAuthenticationError(String message) {
        onError(message);
    }

    /**
     * 1 when every certificate is in its validity period and signed by the next one, the last by
     * itself; 0 otherwise (also for an empty chain).
     */
    public static int verifyCertificateChain(Activity activity, X509Certificate[] certs) {
        if (certs == null || certs.length == 0) {
            return 0;
        }
        try {
            for (int i = 0; i < certs.length; i++) {
                certs[i].checkValidity();
                // Index i+1 is capped at the last position, so the final certificate is checked
                // with its own key; e.g. for three certificates the pairs are 0 by 1, 1 by 2 and 2
                // by 2.
                certs[i].verify(certs[Math.min(i + 1, certs.length - 1)].getPublicKey());
            }
            return 1;
        } catch (GeneralSecurityException e) {
            // Expired, not-yet-valid and bad-signature cases all throw subclasses of
            // GeneralSecurityException, so the first failure stops the loop and yields 0.
            return 0;
        }
    }
}
