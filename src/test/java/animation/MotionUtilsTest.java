/*
 * Tests MotionUtils: lerp extends linearly past the 0 to 1 range, the linear interpolator is the
 * identity, and each of the three easing curves hits its expected middle value and rises without
 * dropping to exactly 1.
 */
package animation;

import static org.junit.Assert.*;

import android.animation.TimeInterpolator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MotionUtilsTest {
    @Test
    public void lerpExtrapolatesLinearly() {
        assertEquals(12.5f, MotionUtils.lerp(10, 20, 0.25f), 1e-6);
        // 10 + (20 - 10) · 1.5 = 25, so factors above 1 are not clamped.
        assertEquals(25f, MotionUtils.lerp(10, 20, 1.5f), 1e-6);
        assertEquals(0.3f, MotionUtils.linearInterpolator.getInterpolation(0.3f), 1e-6);
    }

    @Test
    public void easingCurvesRiseFromZeroToOne() {
        TimeInterpolator[] curves = {MotionUtils.primaryInterpolator, MotionUtils.secondaryInterpolator, MotionUtils.tertiaryInterpolator};
        float[] middle = {0.776f, 0.325f, 0.839f};
        for (int c = 0; c < 3; c++) {
            assertEquals(middle[c], curves[c].getInterpolation(0.5f), 0.005);
            float last = 0;
            // Takes 101 samples from 0 to 1; each must not fall below the previous one, and the
            // last is the value at 1.
            for (int i = 0; i <= 100; i++) {
                float y = curves[c].getInterpolation(i / 100f);
                assertTrue(y >= last);
                last = y;
            }
            assertEquals(1f, last, 1e-6);
        }
    }
}
