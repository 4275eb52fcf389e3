/*
 * Adapts an Animatable to the start and stop calls of CompatBase. Mode 0 calls the Animatable's
 * own start and stop. Any other mode casts it to AnimatedVectorHelper and calls that type's
 * methods, so in those modes the wrapped object must be an AnimatedVectorHelper or the cast throws
 * ClassCastException.
 */
package graphics.drawable;

import android.graphics.drawable.Animatable;

import app.context.holder.CompatBase;

import vector.AnimatedVectorHelper;

public final class AnimatableWrapper extends CompatBase
{
    public final int mode;
    public final Animatable animatable;

    public AnimatableWrapper(Animatable animatable, int mode) {
        super(0);
        this.mode = mode;
        this.animatable = animatable;
    }

    @Override
    public final void startAnimation() {
        switch (this.mode) {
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
         switch (this.mode) {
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
