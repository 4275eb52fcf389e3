package request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import otl.snkl.SnorkelOTP.DetailActivity;
import otl.snkl.SnorkelOTP.R;
import otl.snkl.SnorkelOTP.SnorkelOTP;
import otl.snkl.SnorkelOTP.SplashActivity;
import otl.xorkee.xorkeeInternal;

@RunWith(RobolectricTestRunner.class)
public class PendingRequestTest {

    @Test
    public void code21LeavesSplashForSnorkelOtp() {
        SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(a).resetIsFinishing();
        xorkeeInternal h = new xorkeeInternal(a);
        h.signatureVerified = true;
        new PendingRequest(a, h, 21, false).onSuccess();
        assertEquals(SnorkelOTP.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void code19LetsLeftFlingOpenSecondDetailPage() {
        DetailActivity a = Robolectric.buildActivity(DetailActivity.class).setup().get();
        xorkeeInternal h = new xorkeeInternal(a);
        h.signatureVerified = true;
        new PendingRequest(a, h, 19, false).onSuccess();
        View bg = a.findViewById(R.id.bg);
        long t = SystemClock.uptimeMillis();
        bg.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
        bg.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 220, 205, 0));
        bg.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 140, 210, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(a.findViewById(R.id.txtDetail));
    }
}
