package app.motp.client;

import android.app.ProgressDialog;
import android.view.LayoutInflater;
import android.view.inputmethod.InputMethodManager;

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
 * Mode n picks what runs once the security check passes: 0 builds and installs the flow
 * controller, and any other value restarts an existing one.
 */
public final class InitTask implements SecurityCallback {
    public final int n;
    public final SnorkelOTP oot;
    public final xorkeeInternal safeSnorkel;

    public InitTask(SnorkelOTP oot, xorkeeInternal safeSnorkel, int n) {
        this.n = n;
        this.oot = oot;
        this.safeSnorkel = safeSnorkel;
    }

    @Override
    public final void onSecurityChecked() {
        final SnorkelOTP oot = this.oot;
        final xorkeeInternal safeSnorkel = this.safeSnorkel;
        switch (this.n) {
            case 0:
                safeSnorkel.enforceSignatureVerified();
                final SnorkelOTP activity = oot.activity;
                final RegistrationManager manager = new RegistrationManager();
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
                    final SecureHttpClient trustManager = manager.networkClient = new SecureHttpClient(activity);
                    // The cookie handler and the socket factory are process-wide defaults, so
                    // every later HttpsURLConnection uses this cookie store and SecureHttpClient.
                    CookieHandler.setDefault(new CookieManager());
                    final SSLContext sslContext = SSLContext.getInstance("TLS");
                    sslContext.init(null, new TrustManager[]{trustManager}, null);
                    HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
                    manager.inputMethodManager = (InputMethodManager) activity.getSystemService("input_method");
                    manager.otpStore = new androidx.activity.result.OtpStore(activity);
                    manager.layoutInflater = (LayoutInflater) activity.getSystemService("layout_inflater");
                    new ProgressDialog(activity);
                }
                catch (KeyManagementException | NoSuchAlgorithmException ex) {
                    // If TLS setup throws, the fields assigned after it keep the defaults set
                    // above, and the manager is still installed.
                    System.out.print(ex.getMessage());
                }
                // Installed before the readiness check because both paths below call through
                // oot.flowController.
                oot.flowController = manager;
                // FLAG_SECURE: keep the window out of screenshots and the recents preview
                try {
                    oot.getWindow().setFlags(8192, 8192);
                }
                catch (Exception ex) {}
                if (!AppStateChecker.isReady(oot.activity)) {
                    oot.flowController.showTokenPage(false);
                    return;
                }
                oot.flowController.start();
                return;
            default:
                safeSnorkel.enforceSignatureVerified();
                // Does nothing until mode 0 has installed a controller.
                if (oot.flowController != null) {
                    oot.flowController.hideKeyboard();
                    if (AppStateChecker.isReady(oot.activity)) {
                        oot.flowController.start();
                    }
                }
        }
    }
}
