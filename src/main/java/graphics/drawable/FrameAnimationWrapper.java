/*
 * Plays an AnimationDrawable by animating its currentIndex property with an ObjectAnimator. It
 * runs from the first frame to the last, or from the last to the first when b is true. A
 * FrameInterpolator receives each frame's duration in playback order together with their sum,
 * which also sets the animator's duration. isReversed only reports the flag passed in, while
 * reverse, start and stop go straight to the animator.
 */
package graphics.drawable;

import android.animation.ObjectAnimator;
import android.graphics.drawable.AnimationDrawable;

import app.context.holder.CompatBase;

public final class FrameAnimationWrapper extends CompatBase
{
    public final boolean reversed;
    public final ObjectAnimator animator;

    public FrameAnimationWrapper(final AnimationDrawable animationDrawable, final boolean b, final boolean reversed) {
        super(0);
        final int numberOfFrames = animationDrawable.getNumberOfFrames();
        int n2;
        final int n = n2 = 0;
        // Endpoints: with 4 frames, b false runs from 0 to 3, and b true runs from 3 to 0.
        if (b) {
            n2 = numberOfFrames - 1;
        }
        int n3 = numberOfFrames - 1;
        if (b) {
            n3 = n;
        }
        final FrameInterpolator interpolator = new FrameInterpolator();
        final int numberOfFrames2 = animationDrawable.getNumberOfFrames();
        interpolator.frameCount = numberOfFrames2;
        final int[] durations = interpolator.durations;
        // The durations array is replaced only when it is null or shorter than the frame count.
        if (durations == null || durations.length < numberOfFrames2) {
            interpolator.durations = new int[numberOfFrames2];
        }
        final int[] durations2 = interpolator.durations;
        int totalDuration = 0;
        for (int i = 0; i < numberOfFrames2; ++i) {
            int duration;
            // When b is true, durations are read from the last frame backwards, so slot i matches
            // the i-th frame shown. Example: 3 frames lasting 100, 200 and 300 give 300, 200, 100,
            // for a total of 600.
            if (b) {
                duration = numberOfFrames2 - i - 1;
            }
            else {
                duration = i;
            }
            durations2[i] = animationDrawable.getDuration(duration);
            totalDuration += durations2[i];
        }
        interpolator.totalDuration = totalDuration;
        final ObjectAnimator ofInt = ObjectAnimator.ofInt(animationDrawable, "currentIndex", new int[] { n2, n3 });
        // With auto-cancel on, starting this animator cancels other running ObjectAnimators on the
        // same target and property.
        ofInt.setAutoCancel(true);
        ofInt.setDuration(interpolator.totalDuration);
        ofInt.setInterpolator(interpolator);
        // Stored as given. The direction of play was already fixed by b above.
        this.reversed = reversed;
        this.animator = ofInt;
    }
    
    @Override
    public final boolean isReversed() {
        return this.reversed;
    }
    
    @Override
    public final void reverse() {
        this.animator.reverse();
    }
    
    @Override
    public final void startAnimation() {
        this.animator.start();
    }
    
    @Override
    public final void stopAnimation() {
        this.animator.cancel();
    }
}
