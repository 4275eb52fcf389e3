/*
 * Draws one child drawable at a time from a DrawableContainerState that it builds from a source
 * state and then owns. selectDrawable switches the child and pushes the container's alpha, color
 * filter, visibility, state and bounds onto it. Later setters forward to whichever child is
 * current. Invalidate and schedule requests from any child are re-issued as the container's own.
 */
package graphics.drawable;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Shows one child of its own copy of a DrawableContainerState and forwards the children's
 * callbacks as its own.
 */
public class DrawableContainer extends Drawable implements Drawable.Callback {
    public final DrawableContainerState state;
    public Drawable current;
    public int alpha;
    public boolean hasAlpha;

    public DrawableContainer(DrawableContainerState source, Resources resources) {
        this.state = new DrawableContainerState(source, this, resources);
    }

    /**
     * Shows child index (instantiated on demand), or nothing when it is out of range; returns
     * whether the shown child changed.
     */
    public boolean selectDrawable(int index) {
        // Indices outside [0, childCount) select no child, so selectDrawable(-1) clears the
        // display.
        Drawable next = index >= 0 && index < state.childCount ? state.getChild(index) : null;
        // Reselecting the current child, or picking out of range twice in a row, returns false and
        // touches no child.
        if (next == current) return false;
        // The outgoing child is hidden with restart false; the incoming one below is shown with
        // restart true.
        if (current != null) current.setVisible(false, false);
        current = next;
        if (next != null) {
            // Alpha is pushed only after setAlpha has been called at least once, so children keep
            // their own alpha until then. The color filter is kept in state and reapplied in the
            // same way.
            if (hasAlpha) next.setAlpha(alpha);
            if (state.colorFilter != null) next.setColorFilter(state.colorFilter);
            next.setVisible(isVisible(), true);
            next.setState(getState());
            next.setBounds(getBounds());
        }
        invalidateSelf();
        return true;
    }

    @Override
    public ConstantState getConstantState() {
        return state;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (current != null) current.setBounds(bounds);
    }

    @Override
    public void draw(Canvas canvas) {
        if (current != null) current.draw(canvas);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        hasAlpha = true;
        if (current != null) current.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        state.colorFilter = colorFilter;
        if (current != null) current.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // With no child selected, the container reports itself as fully transparent.
        return current != null ? current.getOpacity() : PixelFormat.TRANSPARENT;
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        // The source drawable is not checked, so an invalidation from a child that isn't current
        // still redraws the container.
        invalidateSelf();
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        scheduleSelf(what, when);
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        unscheduleSelf(what);
    }
}
