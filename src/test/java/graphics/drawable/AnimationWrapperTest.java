/*
 * Drives two wrappers: AnimatableWrapper forwards start and stop according to an int mode, and
 * FrameAnimationWrapper runs an AnimationDrawable's frames through a ValueAnimator whose
 * FrameInterpolator weights each frame by its duration.
 */
package graphics.drawable;

import static org.junit.Assert.*;

import android.animation.ValueAnimator;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vector.AnimatedVectorHelper;

@RunWith(RobolectricTestRunner.class)
public class AnimationWrapperTest {
    @Test
    public void animatableWrapperDrivesPlainOrVectorAnimation() {
        int[] calls = new int[2];
        Animatable plain = new Animatable() {
            public void start() { calls[0]++; }
            public void stop() { calls[1]++; }
            public boolean isRunning() { return false; }
        };
        // Mode 0 passes start and stop straight to the plain Animatable, and the calls array
        // counts them.
        AnimatableWrapper w = new AnimatableWrapper(plain, 0);
        w.startAnimation();
        w.stopAnimation();
        assertArrayEquals(new int[] {1, 1}, calls);
        assertFalse(w.isReversed());
        AnimatedVectorHelper vector = new AnimatedVectorHelper(ValueAnimator.ofFloat(0, 1));
        AnimatableWrapper v = new AnimatableWrapper(vector, 1);
        v.startAnimation();
        assertTrue(vector.isRunning());
        v.stopAnimation();
        assertFalse(vector.isRunning());
        // Mode 1 treats the target as an AnimatedVectorHelper, so a plain Animatable fails with
        // ClassCastException on start.
        assertThrows(ClassCastException.class, () -> new AnimatableWrapper(plain, 1).startAnimation());
    }

    @Test
    public void frameAnimationTimesFramesByDuration() {
        AnimationDrawable frames = new AnimationDrawable();
        for (int ms = 100; ms <= 300; ms += 100) frames.addFrame(new ColorDrawable(), ms);
        FrameAnimationWrapper forward = new FrameAnimationWrapper(frames, false, true);
        FrameInterpolator f = (FrameInterpolator) forward.animator.getInterpolator();
        assertEquals(600, forward.animator.getDuration());
        assertEquals(0.1f, f.getInterpolation(0.1f), 1e-3);
        // The expected values fit frame index over frame count plus leftover time over the 600 ms
        // total: 0.25 is 150 ms, which is past the 100 ms frame with 50 ms left, so 1/3 + 50/600 ≈
        // 0.4167.
        assertEquals(0.4167f, f.getInterpolation(0.25f), 1e-3);
        assertEquals(1f, f.getInterpolation(1f), 1e-6);
        FrameAnimationWrapper reversed = new FrameAnimationWrapper(frames, true, false);
        FrameInterpolator r = (FrameInterpolator) reversed.animator.getInterpolator();
        assertArrayEquals(new int[] {300, 200, 100}, r.durations);
        // With the durations reversed, 0.5 is 300 ms, exactly the end of the 300 ms frame, so the
        // result is 1/3 + 0.
        assertEquals(0.3333f, r.getInterpolation(0.5f), 1e-3);
        // isReversed is true for the wrapper built with (false, true) and false for the one built
        // with (true, false).
        assertTrue(forward.isReversed());
        assertFalse(reversed.isReversed());
        forward.startAnimation();
        assertTrue(forward.animator.isStarted());
        forward.stopAnimation();
        assertFalse(forward.animator.isStarted());
        forward.reverse();
        assertTrue(forward.animator.isStarted());
    }
}
