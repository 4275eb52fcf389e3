/*
 * Runs once the security check passes, and in both modes calls enforceSignatureVerified on the
 * helper first. Mode 0 builds a RegistrationManager with blank state and the service endpoints,
 * and gives it its HTTPS client, input method manager, OTP store and layout inflater. It then
 * installs the manager as the activity's flow controller and sets the window to secure. Finally it
 * shows the token page or starts the flow, depending on AppStateChecker.isReady. Other modes reuse
 * the installed controller: they hide the keyboard and start the flow again only when ready.
 */
package app.motp.client;

import android.app.ProgressDialog;
import android.view.LayoutInflater;
import android.view.inputmethod.InputMethodManager;
import android.content.Context;
import android.view.WindowManager;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import otl.snkl.SnorkelOTP.SnorkelOTP;
import otl.xorkee.xorkeeInternal;

import security.SecurityCallback;

/**
 * The mode picks what runs once the security check passes: 0 builds and installs the flow
 * controller, and any other value restarts an existing one.
 */
public final class InitTask implements SecurityCallback {
    public final int mode;
    public final SnorkelOTP snorkelOtp;
    public final xorkeeInternal safeSnorkel;

    public InitTask(SnorkelOTP snorkelOtp, xorkeeInternal safeSnorkel, int mode) {
        this.mode = mode;
        this.snorkelOtp = snorkelOtp;
        this.safeSnorkel = safeSnorkel;
    }

    @Override
    public final void onSecurityChecked() {
        switch (this.mode) {
            case 0:
                safeSnorkel.enforceSignatureVerified();
                final SnorkelOTP activity = snorkelOtp.activity;
                final RegistrationManager manager = new RegistrationManager();
                // Fields start empty: page 0, a blank PIN, profile index -1 as the unset value,
                // and null collaborators until the try block fills them.
                manager.currentPageId = 0;
                manager.softInputHidden = false;
                manager.pin = "";
                manager.inputMethodManager = null;
                manager.layoutInflater = null;
                manager.otpStore = null;
                manager.profileIndex = -1;
                manager.networkClient = null;
                manager.expiryTimer = null;
                manager.appVersionUrl = "https://otp.example/service/getappversion.htm";
                manager.seedSharingUrl = "https://otp.example/service/otpseedsharing.htm";
                manager.confirmRegistrationUrl = "https://otp.example/service/confirmotpreguser.htm";
                try {
                    manager.snorkelOtp = activity;
                    manager.registrationToken = "";
                    // The same SecureHttpClient is kept as the manager's network client and is
                    // also the only TrustManager of the TLS context set up below.
                    final SecureHttpClient trustManager = manager.networkClient = new SecureHttpClient(activity);
                    // The cookie handler and the socket factory are process-wide defaults, so
                    // every later HttpsURLConnection uses this cookie store and SecureHttpClient.
                    CookieHandler.setDefault(new CookieManager());
                    final SSLContext sslContext = SSLContext.getInstance("TLS");
                    // Null key managers and a null SecureRandom make the provider use its
                    // defaults.
                    sslContext.init(null, new TrustManager[]{trustManager}, null);
                    HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
                    manager.inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    manager.otpStore = new androidx.activity.result.OtpStore(activity);
                    manager.layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    new ProgressDialog(activity);
                }
                catch (KeyManagementException | NoSuchAlgorithmException ex) {
                    // If TLS setup throws, the rest of the try block is skipped, so
                    // inputMethodManager, otpStore and layoutInflater stay null on the installed
                    // manager.
                    System.out.print(ex.getMessage());
                }
                // Installed before the readiness check because both paths below call through
                // snorkelOtp.flowController.
                snorkelOtp.flowController = manager;
                // Keep the window out of screenshots and the recents preview
                try {
                    snorkelOtp.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
                }
                catch (Exception ex) {}
                // When the app is not ready, only the token page is shown and start is not called.
                if (!AppStateChecker.isReady(snorkelOtp.activity)) {
                    snorkelOtp.flowController.showTokenPage(false);
                    return;
                }
                snorkelOtp.flowController.start();
                return;
            default:
                safeSnorkel.enforceSignatureVerified();
                // Does nothing when mode 0 has not yet installed a controller.
                if (snorkelOtp.flowController != null) {
                    snorkelOtp.flowController.hideKeyboard();
                    if (AppStateChecker.isReady(snorkelOtp.activity)) {
                        snorkelOtp.flowController.start();
                    }
                }
        }
    }
}
