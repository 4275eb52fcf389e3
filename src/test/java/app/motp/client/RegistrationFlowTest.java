/*
 * Runs first-time registration against the KipServer stub on port 443, with the stub key store
 * installed. Each test starts with no profile, so the gate callback leaves the flow on page 1.
 * register sets a password, moves to token page 11, submits the token and returns the text of the
 * final MessageDialog. Outcomes are checked in that text, in what the server recorded, and in
 * profileinfo.json under the app's files directory.
 */
package app.motp.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import androidx.activity.result.OtpStore;
import otl.snkl.SnorkelOTP.R;
import otl.snkl.SnorkelOTP.SnorkelOTP;
import otl.xorkee.xorkeeInternal;
import stubs.AndroidKeyStoreStub;
import stubs.KipServer;

@RunWith(RobolectricTestRunner.class)
public class RegistrationFlowTest {
    private static final String TOKEN = "RT-1001-ALPHA";
    private KipServer server;
    private SnorkelOTP activity;

    // A device keystore is present; the gate refuses on the build, then the test does what a passed
    // signature check would.
    @Before
    public void startBehindGate() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AndroidKeyStoreStub.install();
        server = new KipServer(443);
        activity = Robolectric.buildActivity(SnorkelOTP.class).setup().get();
        // Setup on this build ends with the activity finishing; the assertion confirms the gate
        // refused before its success callback is called by hand.
        assertTrue(activity.isFinishing());
        xorkeeInternal helper = new xorkeeInternal(activity);
        helper.signatureVerified = true;
        new InitTask(activity, helper, 0).onSecurityChecked();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    private void submitPasswords(String password, String confirm) {
        View page = activity.findViewById(1);
        ((EditText) page.findViewById(R.id.editText2)).setText(password);
        ((EditText) page.findViewById(R.id.ConfirmPasswodEditText)).setText(confirm);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    private String register(String token) {
        // Matching passwords are needed before page 11 is built; the same password later opens the
        // stored seed.
        submitPasswords("pass1234", "pass1234");
        View page = activity.findViewById(11);
        ((EditText) page.findViewById(R.id.editText2)).setText(token);
        page.findViewById(R.id.enterotp).performClick();
        // The registration task runs inline; idling the looper posts its result dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return ((MessageDialog) ShadowDialog.getLatestDialog()).messageView.getText().toString();
    }

    @Test
    public void withoutProfileTheSetPasswordPageShows() {
        assertEquals(1, activity.flowController.currentPageId);
        assertNotNull(activity.findViewById(1).findViewById(R.id.ConfirmPasswodEditText));
    }

    @Test
    public void matchingPasswordsOpenTheTokenPage() {
        submitPasswords("pass1234", "pass1234");
        assertNotNull(activity.findViewById(11).findViewById(R.id.enterotp));
        assertEquals("pass1234", activity.flowController.pin);
    }

    @Test
    public void validTokenEnrolsAndConfirmsTheSeed() throws Exception {
        assertEquals("Registration completed. Please restart the application.", register(TOKEN));
        // The server records the token as confirmed and keeps the seed it issued, which is
        // compared below with the stored copy.
        assertTrue(server.confirmed.contains(TOKEN));
        byte[] seed = server.seeds.get(TOKEN);
        String file = new String(Files.readAllBytes(new File(activity.getFilesDir(), "profileinfo.json").toPath()), StandardCharsets.UTF_8);
        JSONObject profile = new JSONObject(file).getJSONArray("profile").getJSONObject(0);
        assertEquals("alice", profile.getString("name"));
        // The file must not contain the seed's Base64 text, yet decrypting the stored entry with
        // the password gives back the same bytes.
        assertFalse(file.contains(java.util.Base64.getEncoder().encodeToString(seed)));
        // The stored seed opens with the app password and is the one the server derived.
        assertArrayEquals(seed, new OtpStore(activity).decryptSeed("pass1234", 0));
    }

    @Test
    public void unknownTokenIsRejected() {
        // An unknown token fails, and the server issues no seed.
        assertEquals("Registration failed. Invalid registration token", register("RT-0000-NONE"));
        assertTrue(server.seeds.isEmpty());
    }

    @Test
    public void serverDownReportsNoConnection() throws Exception {
        // Stopping the server first makes the connection fail, which must be reported as a
        // connectivity error.
        server.stop();
        assertEquals("Error during registration. Check your internet connectivity !", register(TOKEN));
    }

    @Test
    public void newerRequiredVersionStopsRegistration() {
        // A required version above the app's stops registration before any seed is issued.
        server.minAppVersion = "99.0";
        assertEquals("Update application to proceed with registration", register(TOKEN));
        assertTrue(server.seeds.isEmpty());
    }
}
