/*
 * Exposes an AnimatorSet built once from the given animators through the Animatable interface, so
 * all of them start, stop and report running as one.
 */
package vector;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.graphics.drawable.Animatable;

/**
 * Runs the animators of an animated vector together as one Animatable.
 */
public class AnimatedVectorHelper implements Animatable {
    public final AnimatorSet animatorSet = new AnimatorSet();

    public AnimatedVectorHelper(Animator... animators) {
        animatorSet.playTogether(animators);
    }

    /**
     * Starting an already started set does nothing.
     */
    @Override
    public void start() {
        if (!animatorSet.isStarted()) animatorSet.start();
    }

    @Override
    public void stop() {
        // end jumps every animator to its final value instead of leaving them mid-way, as cancel
        // would.
        animatorSet.end();
    }

    @Override
    public boolean isRunning() {
        return animatorSet.isRunning();
    }
}
