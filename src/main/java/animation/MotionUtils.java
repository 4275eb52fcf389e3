/*
 * Shared static animation interpolators and a linear interpolation helper, so every caller reuses
 * one instance of each easing curve.
 */
package animation;

import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import interpolator.Easing;

public abstract class MotionUtils {
    public static final LinearInterpolator linearInterpolator = new LinearInterpolator();

    public static final Easing primaryInterpolator = new Easing(Easing.STANDARD);
    public static final Easing secondaryInterpolator = new Easing(Easing.EMPHASIZED);
    public static final Easing tertiaryInterpolator = new Easing(Easing.DECELERATE);

    static {
        new DecelerateInterpolator();
    }

    /**
     * Amount 0 gives start and 1 gives stop, so lerp(10, 20, 0.25) is 10 + 10 * 0.25 = 12.5;
     * amounts outside 0..1 extrapolate past either end.
     */
    public static float lerp(float start, float stop, float amount) {
        return start + (stop - start) * amount;
    }
}
