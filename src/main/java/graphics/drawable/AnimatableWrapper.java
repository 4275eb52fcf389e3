package graphics.drawable;

import android.graphics.drawable.Animatable;

import app.context.holder.CompatBase;

import vector.AnimatedVectorHelper;

/**
 * Mode 0 drives the Animatable directly; any other mode requires it to be an AnimatedVectorHelper,
 * or the cast throws ClassCastException.
 */
public final class AnimatableWrapper extends CompatBase
{
    public final int n;
    public final Animatable animatable;

    public AnimatableWrapper(Animatable animatable, int n) {
        super(0);
        this.n = n;
        this.animatable = animatable;
    }

    @Override
    public final void startAnimation() {
        switch (this.n) {
            case 0: {
                this.animatable.start();
                return;
            }
            default: {
                ((AnimatedVectorHelper) this.animatable).start();
                return;
            }
        }
    }
    
    @Override
    public final void stopAnimation() {
         switch (this.n) {
            case 0: {
                this.animatable.stop();
                return;
            }
            default: {
                ((AnimatedVectorHelper) this.animatable).stop();
                return;
            }
        }
    }
}
