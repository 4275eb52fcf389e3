/*
 * Runs DetailActivity behind its gate and checks three things: swipe navigation between detail
 * pages, the copy button, and that the window keeps FLAG_SECURE throughout. Each test opens the
 * gate in setup and drives the views with synthetic touch streams.
 */
package otl.snkl.SnorkelOTP;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import otl.xorkee.xorkeeInternal;
import request.PendingRequest;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

    private DetailActivity a;

    @Before
    public void openBehindGate() {
        a = Robolectric.buildActivity(DetailActivity.class).setup().get();
        // Sets the signature flag, then completes the code-19 request as a success; the tests need
        // this before any view is driven.
        xorkeeInternal h = new xorkeeInternal(a);
        h.signatureVerified = true;
        new PendingRequest(a, h, 19, false).onSuccess();
    }

    /** DOWN, four MOVEs and UP over 50 ms on the view, travelling (dx, dy). */
    private void move(int id, float dx, float dy) {
        View v = a.findViewById(id);
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
        for (int i = 1; i <= 4; i++) {
            // Each MOVE advances a quarter of the travel, 10 ms apart, so a 150 px swipe moves
            // 37.5 px per step.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 300 + dx * i / 4, 200 + dy * i / 4, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 300 + dx, 200 + dy, 0));
        // Idling the main looper runs whatever the gesture posted before the asserts.
        shadowOf(getMainLooper()).idle();
    }

    private void assertSecure() {
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }

    private int imageColor() {
        // The image's drawable is a GradientDrawable, and its default colour is compared before
        // and after swipes.
        return ((GradientDrawable) ((ImageView) a.findViewById(R.id.imageView)).getDrawable()).getColor().getDefaultColor();
    }

    @Test
    public void flingsWalkDetailOneOutAndBack() {
        assertSecure();
        // A leftward 150 px swipe on bg opens the page with the copy button.
        move(R.id.bg, -150, 20);
        assertNotNull(a.findViewById(R.id.btnCopy));
        assertSecure();
        // A rightward swipe on the dialog layout closes that page again.
        move(R.id.dialog_main_layout, 150, -20);
        assertNull(a.findViewById(R.id.btnCopy));
        assertEquals(0xFF6A1B9A, imageColor());
        assertSecure();
        move(R.id.bg, -150, 0);
        assertNotNull(a.findViewById(R.id.btnCopy));
        assertSecure();
    }

    @Test
    public void shortOrVerticalMoveChangesNothing() {
        int first = imageColor();
        // A 50 px swipe is too short to count, and 150 px across with 300 px down is mostly
        // vertical, so neither leaves the first page.
        move(R.id.bg, -50, 0);
        move(R.id.bg, -150, 300);
        assertNull(a.findViewById(R.id.btnCopy));
        assertEquals(first, imageColor());
    }

    @Test
    public void copyPutsDetailTextOnClipboard() {
        move(R.id.bg, -150, 0);
        a.findViewById(R.id.btnCopy).performClick();
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        CharSequence text = ((TextView) a.findViewById(R.id.txtDetail)).getText();
        // The clipboard must hold exactly txtDetail's text, and a toast must follow.
        assertEquals(text.toString(), cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());
    }
}
