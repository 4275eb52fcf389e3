/*
 * Covers the key-store-backed profile and biometric login on a device that reports enrolled
 * fingerprints and a usable BiometricManager. Each test starts with the stub AndroidKeyStore
 * installed and emptied, opens the activity behind the gate, and registers a profile directly
 * through OtpStore. It then checks password logins, moving an older profile into the key store,
 * enabling biometric login through the password fallback, and the BiometricPrompt outcomes.
 * Results are read from toasts, the current page id and flags in the OtpStore config.
 */
package auth.biometric;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.widget.EditText;

import app.motp.client.InitTask;
import app.motp.client.KipClient;
import app.motp.client.RegistrationManager;

import java.security.KeyStore;
import java.security.Security;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import otl.snkl.SnorkelOTP.R;
import otl.snkl.SnorkelOTP.SnorkelOTP;
import otl.xorkee.xorkeeInternal;
import stubs.AndroidKeyStoreStub;

@RunWith(RobolectricTestRunner.class)
public class BiometricLoginTest {
    private static final String PASSWORD = "pass1234";

    private SnorkelOTP a;
    private RegistrationManager m;

    @Before
    public void enrolledDeviceWithEmptyKeyStore() throws Exception {
        AndroidKeyStoreStub.install();
        KeyStore keyStore = keyStore();
        // Deletes every alias so that no key from an earlier registration is present when a test
        // starts.
        for (String alias : Collections.list(keyStore.aliases())) {
            keyStore.deleteEntry(alias);
        }
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
    }

    @After
    public void removeKeyStore() {
        // The provider is registered globally in java.security, so it is removed after each test
        // to keep it out of later tests.
        Security.removeProvider("AndroidKeyStore");
    }

    private static KeyStore keyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        return keyStore;
    }

    /** Starts the app behind the gate: the gate refuses, then its success callback runs. */
    private void open() {
        a = Robolectric.buildActivity(SnorkelOTP.class).setup().get();
        xorkeeInternal helper = new xorkeeInternal(a);
        helper.signatureVerified = true;
        new InitTask(a, helper, 0).onSecurityChecked();
        m = a.flowController;
    }

    private JSONObject register() {
        KipClient kip = new KipClient(a);
        kip.userName = "alice";
        kip.UserID = "alice";
        kip.svcID = "bank";
        // register returns 0 when the profile is stored; the seed is 20 zero bytes.
        assertEquals(0, m.otpStore.register(new byte[20], PASSWORD, kip));
        return (JSONObject) m.otpStore.config;
    }

    private void type(String password) {
        // showPasswordPage rebuilds the login page, so the password field is looked up after it.
        m.showPasswordPage();
        ((EditText) a.findViewById(R.id.passwodEditText)).setText(password);
    }

    private void login() {
        type(PASSWORD);
        m.onPasswordSubmit();
        assertEquals(10, m.currentPageId);
    }

    private void enableBiometricLogin() {
        open();
        register();
        type(PASSWORD);
        // Clicking the password fallback with the right password typed enables biometric login;
        // the idle lets the resulting work and toast finish.
        a.findViewById(R.id.passwordFallback).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void newProfileIsKeyStoreProtectedAndPasswordLogsIn() throws Exception {
        open();
        JSONObject store = register();
        // With the key store present, a new profile is marked isteeprotected and keeps a passhash
        // entry.
        assertTrue(store.getBoolean("isteeprotected"));
        assertTrue(store.has("passhash"));
        type("wrong");
        m.onPasswordSubmit();
        assertEquals("Invalid Password. You have 4 more attempt(s) left", ShadowToast.getTextOfLatestToast());
        login();
    }

    @Test
    public void profileTooLargeForTheKeyStoreCipherIsNotStored() throws Exception {
        open();
        KipClient kip = new KipClient(a);
        // A 64-byte seed makes the profile info longer than one RSA block.
        assertEquals(-1, m.otpStore.register(new byte[64], PASSWORD, kip));
        // A failed register leaves no profile key in the config.
        assertFalse(((JSONObject) m.otpStore.config).has("profile"));
    }

    @Test
    public void olderPasswordProfileMovesToKeyStoreOnceOnLogin() throws Exception {
        // Without the provider, the profile is stored without the isteeprotected flag.
        Security.removeProvider("AndroidKeyStore");
        open();
        assertFalse(register().has("isteeprotected"));
        AndroidKeyStoreStub.install();
        // Reinstalling the provider and reopening lets the first successful login move the profile
        // into the key store.
        open();
        login();
        JSONObject store = (JSONObject) m.otpStore.config;
        assertTrue(store.getBoolean("isteeprotected"));
        assertTrue(store.has("passhash"));
        String info = store.getJSONArray("profile").getJSONObject(0).getString("info");
        login();
        // A second login leaves the stored info text unchanged, so the move happens only once.
        assertEquals(info, store.getJSONArray("profile").getJSONObject(0).getString("info"));
    }

    @Test
    public void fallbackEnablesBiometricLoginAndPromptSuccessShowsOtp() {
        enableBiometricLogin();
        assertEquals("Biometric Authentication enabled successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(((JSONObject) m.otpStore.config).has("protectionPIN"));
        assertEquals(6, m.currentPageId);
        // After enabling, the flow stays on the login page and shows the biometric prompt; a
        // successful authentication then opens the OTP page.
        assertEquals("Authenticate using biometric", ShadowBiometricPrompt.getCurrentPrompt().getTitle());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(getMainLooper()).idle();
        assertEquals(10, m.currentPageId);
    }

    @Test
    public void promptCancelLockoutAndOtherErrorsReachTheUser() {
        enableBiometricLogin();
        BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
        assertEquals("Cancel", prompt.getNegativeButtonText());
        // The negative button's listener is read from the prompt's mNegativeButtonInfo field and
        // invoked directly, as a tap on Cancel would do.
        Object button = ReflectionHelpers.getField(prompt, "mNegativeButtonInfo");
        ((DialogInterface.OnClickListener) ReflectionHelpers.getField(button, "listener"))
                .onClick(null, DialogInterface.BUTTON_NEGATIVE);
        shadowOf(getMainLooper()).idle();
        assertEquals("Action cancelled by user.", ShadowToast.getTextOfLatestToast());
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "locked");
        shadowOf(getMainLooper()).idle();
        assertEquals("Biometric locked out due to too many failure attempts", ShadowToast.getTextOfLatestToast());
        // The biometry button starts a fresh prompt; an error without a message of its own is
        // shown by its code number, and the flow stays on page 6.
        a.findViewById(R.id.biometry).performClick();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_TIMEOUT, "timeout");
        shadowOf(getMainLooper()).idle();
        assertEquals("Biometric authentication error 3", ShadowToast.getTextOfLatestToast());
        assertEquals(6, m.currentPageId);
    }

    @Test
    public void removedAuthKeyReportsBiometryChangeAndOffersPasswordFallback() throws Exception {
        enableBiometricLogin();
        // With the authentication key gone, showing the login page clears protectionPIN, reports a
        // biometry change and swaps the biometry button for the password fallback.
        keyStore().deleteEntry("otl_tee_authentication_key");
        m.showPasswordPage();
        assertEquals("Change in biometry detected. Please enable biometric authentication again!",
                ShadowToast.getTextOfLatestToast());
        assertFalse(((JSONObject) m.otpStore.config).has("protectionPIN"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.passwordFallback).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.biometry).getVisibility());
    }
}
