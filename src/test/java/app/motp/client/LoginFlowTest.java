/*
 * Drives the OTP activity end to end under Robolectric. Each test builds the activity, optionally
 * stores a profile for the fixed SEED through OtpStore, then runs the gate's success callback so
 * the flow controller shows its first page. Pages are found by numeric view id: 1 for password
 * setup, 6 for login, 10 for the OTP, and 5 for the change-password fields, shown as page 12.
 * Input arrives as typed text plus an Enter key or a swipe. Background tasks run inline and the
 * main looper is idled after each action, so toasts, dialogs and page swaps can be asserted right
 * away.
 */
package app.motp.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.time.Duration;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import androidx.activity.result.OtpStore;
import otl.snkl.SnorkelOTP.R;
import otl.snkl.SnorkelOTP.SnorkelOTP;
import otl.xorkee.xorkeeInternal;
import stubs.KipServer;

/**
 * Jobs on a profile stored by OtpStore's own calls, each started behind the integrity gate.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {
    private static final byte[] SEED = new byte[32];
    private SnorkelOTP a;
    private RegistrationManager m;

    static {
        for (int i = 0; i < SEED.length; i++) {
            // Fills the 32-byte seed with i*37+5 truncated to a byte, so it is the same on every
            // run; for example i=7 gives 264, which is stored as 8.
            SEED[i] = (byte) (i * 37 + 5);
        }
    }

    @Before
    public void runTasksInline() {
        // Runs AsyncTask work on the calling thread, so a task's result is posted as soon as it
        // executes and idling the main looper delivers it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    // The gate refuses the build (toast + finish); the test then does what a passed signature
    // check would.
    private void start(boolean registered) {
        a = Robolectric.buildActivity(SnorkelOTP.class).setup().get();
        idle();
        if (registered) {
            KipClient kip = new KipClient(a);
            kip.userName = "alice";
            kip.UserID = "u1";
            kip.svcID = "svc";
            // The profile is written with password pass1 through OtpStore's own register call, so
            // the app must later decrypt what its own code stored.
            new OtpStore(a).register(SEED, "pass1", kip);
        }
        // Clears the finish the gate asked for; otherwise isFinishing would stay true, and the
        // exit assertions could not tell a user exit from the gate's refusal.
        shadowOf(a).resetIsFinishing();
        xorkeeInternal helper = new xorkeeInternal(a);
        helper.signatureVerified = true;
        new InitTask(a, helper, 0).onSecurityChecked();
        idle();
        // The flow controller is read only after the callback and the idle, once it has built the
        // first page.
        m = a.flowController;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void type(int page, int field, String text) {
        ((EditText) a.findViewById(page).findViewById(field)).setText(text);
    }

    private String text(int page, int field) {
        return ((TextView) a.findViewById(page).findViewById(field)).getText().toString();
    }

    private void enter() {
        // A single Enter key-up is enough to submit the current page in these tests.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    private void swipeLeft() {
        long t = SystemClock.uptimeMillis();
        // A press at x=300 and a release at x=100 on the same row make a 200-pixel leftward swipe
        // with zero duration, which the change-password page submits on.
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 100, 0));
        idle();
    }

    private void login(String password) {
        type(6, R.id.passwodEditText, password);
        enter();
    }

    private static String dialogText() {
        // The cast expects the app's MessageDialog, so it fails if the latest dialog is a
        // ProgressDialog or any other kind.
        return ((MessageDialog) ShadowDialog.getLatestDialog()).messageView.getText().toString();
    }

    // RFC 6287 with T as the only data input, written out independently of the app.
    private static String ocra(long step) throws Exception {
        String suite = "OCRA-1:HOTP-SHA256-6:T30S";
        Mac mac = Mac.getInstance("HmacSHA256");
        // The seed bytes are the HMAC key; the message is the suite name, one zero byte, then T as
        // an 8-byte big-endian counter.
        mac.init(new SecretKeySpec(SEED, "RAW"));
        mac.update(suite.getBytes(StandardCharsets.UTF_8));
        mac.update((byte) 0);
        byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
        // The low 4 bits of the last hash byte choose where 4 bytes are read, and the sign bit is
        // masked off; v % 1000000 padded to six digits turns, say, 43175 into 043175.
        int v = ByteBuffer.wrap(h, h[h.length - 1] & 15, 4).getInt() & 0x7fffffff;
        return String.format("%06d", v % 1000000);
    }

    private void assertOtpForDrift(long drift) throws Exception {
        // Time steps are computed just before and just after reading the screen, so a 30-second
        // boundary crossed in between still passes; with a drift of 3600 the step is 120 ahead of
        // the device clock's.
        long before = (System.currentTimeMillis() / 1000 + drift) / 30;
        String otp = text(10, R.id.txtOTP);
        long after = (System.currentTimeMillis() / 1000 + drift) / 30;
        assertTrue(otp, otp.equals(ocra(before)) || otp.equals(ocra(after)));
    }

    @Test
    public void rightPasswordShowsTheOcraCodeAndCountsDown() throws Exception {
        start(true);
        login("pass1");
        assertEquals(10, m.currentPageId);
        // The expected code uses the same stored timedrift, in seconds, that the app adds to the
        // clock.
        assertOtpForDrift(((JSONObject) m.otpStore.config).getLong("timedrift"));
        assertEquals("30", text(10, R.id.txtTime));
        // Idling five seconds of virtual time moves the countdown from 30 to 25, one tick per
        // second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("25", text(10, R.id.txtTime));
    }

    @Test
    public void wrongPasswordsCountDownAndTheFifthBlocks() {
        start(true);
        login("");
        assertEquals("Password cannot be empty", ShadowToast.getTextOfLatestToast());
        // The empty try did not count.
        for (int left = 4; left >= 0; left--) {
            login("wrong");
            assertEquals("Invalid Password. You have " + left + " more attempt(s) left", ShadowToast.getTextOfLatestToast());
        }
        View page = a.findViewById(6);
        // After the fifth failure even the right password is refused; the login page is rebuilt as
        // a new view and the flow stays on page 6.
        login("pass1");
        assertEquals("Application Blocked. Please re-install the application", ShadowToast.getTextOfLatestToast());
        assertNotSame(page, a.findViewById(6));
        assertEquals(6, m.currentPageId);
    }

    @Test
    public void handleShowsSerialAndLastLoginThenCollapses() {
        start(true);
        login("pass1");
        View page = a.findViewById(10);
        LinearLayout rows = page.findViewById(R.id.dropDown);
        // The handle toggles the drop-down: the first click fills and shows the rows, the second
        // hides them and removes the rows.
        page.findViewById(R.id.handle).performClick();
        assertEquals(View.VISIBLE, rows.getVisibility());
        long checksum = 0;
        for (byte b : SEED) {
            // Multiplies by 16777619, xors in each unsigned byte and keeps the low 32 bits, giving
            // the number the serial-number row must show for this seed.
            checksum = (checksum * 16777619L ^ (b & 0xff)) & 0xffffffffL;
        }
        assertEquals("Serial Number", ((TextView) rows.getChildAt(0).findViewById(R.id.description)).getText().toString());
        assertEquals(String.valueOf(checksum), ((TextView) rows.getChildAt(0).findViewById(R.id.details)).getText().toString());
        assertEquals("Last Login Time", ((TextView) rows.getChildAt(1).findViewById(R.id.description)).getText().toString());
        page.findViewById(R.id.handle).performClick();
        assertEquals(View.GONE, rows.getVisibility());
        assertEquals(0, rows.getChildCount());
    }

    @Test
    public void regenerateAndReloadShowAFreshOtpPage() throws Exception {
        start(true);
        login("pass1");
        View page = a.findViewById(10);
        // generateNew rebuilds page 10 at once, while imgGen first shows a progress dialog that
        // idling dismisses before the new page appears.
        page.findViewById(R.id.generateNew).performClick();
        assertNotSame(page, a.findViewById(10));
        page = a.findViewById(10);
        page.findViewById(R.id.imgGen).performClick();
        assertEquals("Loading OTP page.. ", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNotSame(page, a.findViewById(10));
        assertOtpForDrift(((JSONObject) m.otpStore.config).getLong("timedrift"));
    }

    @Test
    public void changePasswordValidatesThenReEncrypts() {
        start(true);
        a.findViewById(6).findViewById(R.id.textPwd).performClick();
        assertEquals(12, m.currentPageId);
        // Each row holds the old, new and confirm passwords and the expected toast; each row
        // breaks only one rule, and the wrong old password counts as a failed attempt.
        String[][] cases = {
            {"", "abcd", "abcd", "Old Password cannot be empty"},
            {"pass1", "", "abcd", "New Password cannot be empty"},
            {"pass1", "abcd", "", "Confirm password cannot be empty"},
            {"pass1", "abc", "abc", "Password must have minimum 4 characters"},
            {"pass1", "abcd", "abce", "Password mismatch"},
            {"pass1", "pass1", "pass1", "New and Old password cannot be same"},
            {"wrong", "abcd", "abcd", "Invalid Password. You have 4 more attempt(s) left"},
            {"pass1", "newpw", "newpw", "Password changed successfully"}};
        for (String[] c : cases) {
            type(5, R.id.OldPasswodEditText, c[0]);
            type(5, R.id.NewPasswodEditText, c[1]);
            type(5, R.id.ConfirmPasswodEditText, c[2]);
            // The change-password page submits on a left swipe rather than on Enter.
            swipeLeft();
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
        assertEquals(6, m.currentPageId);
        // After the successful change the old password fails, and the toast reports four attempts
        // left, not three.
        login("pass1");
        assertEquals("Invalid Password. You have 4 more attempt(s) left", ShadowToast.getTextOfLatestToast());
        login("newpw");
        assertEquals(10, m.currentPageId);
    }

    @Test
    public void wrongOldPasswordWithoutKeyStoreIsNotReportedAsChanged() {
        // Without the AndroidKeyStore provider the profile is stored without the device key store;
        // a wrong old password there must neither report success nor change the password that
        // opens the seed.
        Security.removeProvider("AndroidKeyStore");
        start(true);
        m.otpStore.changePassword("wrong", "newpw");
        assertNotEquals("Password changed successfully", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(SEED, m.otpStore.decryptSeed("pass1", 0));
    }

    @Test
    public void reRegistrationReplacesTheProfile() throws Exception {
        start(true);
        byte[] seed = new byte[20];
        KipClient kip = new KipClient(a);
        kip.userName = "bob";
        // register returns 0 on success; the new profile replaces the old one rather than adding a
        // second, and it opens with the new password at index 0.
        assertEquals(0, m.otpStore.register(seed, "pass2", kip));
        assertEquals(1, ((JSONObject) m.otpStore.config).getJSONArray("profile").length());
        assertArrayEquals(seed, m.otpStore.decryptSeed("pass2", 0));
    }

    @Test
    public void withoutAStoredDriftTheOtpFollowsTheDeviceClock() throws Exception {
        start(true);
        ((JSONObject) m.otpStore.config).remove("timedrift");
        login("pass1");
        assertEquals(10, m.currentPageId);
        assertOtpForDrift(0);
    }

    @Test
    public void reRegistrationShowsItsHeading() {
        start(true);
        a.findViewById(6).findViewById(R.id.textReg).performClick();
        assertEquals(1, m.currentPageId);
        assertEquals("Re-Registration", text(1, R.id.Regmsg));
    }

    @Test
    public void timeSyncStoresTheServerDriftAndTheOtpFollowsIt() throws Exception {
        KipServer server = new KipServer(443);
        try {
            // The stub server's clock runs one hour ahead; the drift stored during start is in
            // seconds, so about 3600, with two seconds allowed for request timing.
            server.clockOffsetMs = 3600_000L;
            start(true);
            long drift = ((JSONObject) m.otpStore.config).getLong("timedrift");
            assertTrue("drift " + drift, Math.abs(drift - 3600) <= 2);
            login("pass1");
            assertOtpForDrift(drift);
            // Moving the server ten minutes behind and running the registration task again stores
            // a new drift of about -600 and shows the restart message.
            server.clockOffsetMs = -600_000L;
            new RegistrationTask(m, a, 20, null).execute();
            idle();
            assertEquals("Time synchronization completed. Restart the application.", dialogText());
            assertTrue(Math.abs(((JSONObject) m.otpStore.config).getLong("timedrift") + 600) <= 2);
        } finally {
            server.stop();
        }
    }

    @Test
    public void backOnTheOtpPageAsksToExit() {
        start(true);
        login("pass1");
        a.onBackPressed();
        assertEquals("Do you want to exit Example OTP application?", dialogText());
        MessageDialog dialog = (MessageDialog) ShadowDialog.getLatestDialog();
        // Cancel dismisses the exit dialog and keeps the activity open; a second back press
        // followed by OK finishes it.
        dialog.cancelButton.performClick();
        assertFalse(dialog.isShowing());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        ((MessageDialog) ShadowDialog.getLatestDialog()).okButton.performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void sessionExpiresAfterTenMinutesBehindAFullDim() {
        start(true);
        login("pass1");
        // Ten minutes and one second of idle virtual time on the OTP page expire the session, and
        // the expiry dialog dims the window fully.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10).plusSeconds(1));
        assertEquals("Session Expired. Please restart the application.", dialogText());
        assertEquals(1.0f, ShadowDialog.getLatestDialog().getWindow().getAttributes().dimAmount, 0f);
    }

    @Test
    public void firstRunPasswordsNeedFourMatchingCharacters() {
        start(false);
        // Each case is submitted with Enter and must leave the flow on page 1 with the given
        // toast.
        String[][] cases = {
            {"", "", "Fields cannot be empty"},
            {"abc", "abc", "Password should have minimum 4 characters"},
            {"abcd", "abce", "Password mismatch"}};
        for (String[] c : cases) {
            type(1, R.id.editText2, c[0]);
            type(1, R.id.ConfirmPasswodEditText, c[1]);
            enter();
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
            assertEquals(1, m.currentPageId);
        }
    }

    @Test
    public void registrationFailureDialogsRetryExitAndEnable() {
        start(false);
        // OK on the network-disabled dialog opens the wireless settings screen.
        m.showNetworkDisabledDialog();
        ((MessageDialog) ShadowDialog.getLatestDialog()).okButton.performClick();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        // OK on the WRONG TOKEN error only dismisses it for a retry, while cancel on NO CONNECT
        // finishes the activity.
        RegistrationManager.showRegistrationError(m, "WRONG TOKEN");
        MessageDialog retry = (MessageDialog) ShadowDialog.getLatestDialog();
        retry.okButton.performClick();
        assertFalse(retry.isShowing());
        assertFalse(a.isFinishing());
        RegistrationManager.showRegistrationError(m, "NO CONNECT");
        ((MessageDialog) ShadowDialog.getLatestDialog()).cancelButton.performClick();
        assertTrue(a.isFinishing());
    }
}
