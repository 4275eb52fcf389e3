/*
 * Eases animation progress along one of three preset cubic Bezier curves chosen by index.
 * getInterpolation inverts the curve's x coordinate numerically and evaluates its y coordinate at
 * the parameter it finds.
 */
package interpolator;

import android.view.animation.Interpolator;

/**
 * Cubic Bezier easing from (0,0) to (1,1) through two control points.
 */
public final class Easing implements Interpolator {
    // Fast out, slow in: (0.4, 0) (0.2, 1).
    public static final int STANDARD = 0;
    // The fast-out-linear-in (accelerate) slot: (0.4, 0) (1, 1).
    public static final int EMPHASIZED = 1;
    // Linear out, slow in: (0, 0) (0.2, 1).
    public static final int DECELERATE = 2;
    /**
     * Each row is x1, y1, x2, y2, indexed by the constants above.
     */
    public static final float[][] CONTROL_POINTS = {{0.4f, 0f, 0.2f, 1f}, {0.4f, 0f, 1f, 1f}, {0f, 0f, 0.2f, 1f}};

    public final float[] points;

    public Easing(int curve) {
        // curve must be 0, 1 or 2; the row array is shared with CONTROL_POINTS rather than copied.
        points = CONTROL_POINTS[curve];
    }

    /**
     * Gives one coordinate of a cubic Bezier whose ends are 0 and 1. For example, s = 0.5, p1 =
     * 0.4, p2 = 0.2 gives 0.15 + 0.075 + 0.125 = 0.35.
     */
    public static float bezier(float s, float p1, float p2) {
        float u = 1 - s;
        return 3 * u * u * s * p1 + 3 * u * s * s * p2 + s * s * s;
    }

    /**
     * Finds the curve parameter whose x is t by bisection (x grows with it) and returns its y.
     */
    @Override
    public float getInterpolation(float t) {
        if (t <= 0) return 0;
        if (t >= 1) return 1;
        float lo = 0, hi = 1;
        // Thirty halvings shrink the bracket to about 1e-9, finer than float resolution near 1.
        for (int i = 0; i < 30; i++) {
            float mid = (lo + hi) / 2;
            if (bezier(mid, points[0], points[2]) < t) lo = mid;
            else hi = mid;
        }
        return bezier((lo + hi) / 2, points[1], points[3]);
    }
}
