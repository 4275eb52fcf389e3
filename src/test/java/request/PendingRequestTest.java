/*
 * Checks that a successful code-21 request with a verified signature moves SplashActivity on to
 * SnorkelOTP and finishes the splash.
 */
package request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import otl.snkl.SnorkelOTP.SnorkelOTP;
import otl.snkl.SnorkelOTP.SplashActivity;
import otl.xorkee.xorkeeInternal;

@RunWith(RobolectricTestRunner.class)
public class PendingRequestTest {

    @Test
    public void code21LeavesSplashForSnorkelOtp() {
        SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Setup already finished the splash through the Play services refusal, so the flag is
        // cleared before the request runs.
        shadowOf(a).resetIsFinishing();
        xorkeeInternal h = new xorkeeInternal(a);
        h.signatureVerified = true;
        new PendingRequest(a, h, 21, false).onSuccess();
        assertEquals(SnorkelOTP.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
