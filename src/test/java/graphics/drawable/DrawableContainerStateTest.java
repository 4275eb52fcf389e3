/*
 * Exercises DrawableContainerState: adding children, copying state with deferred children,
 * state-set lookup and cloning through newDrawable. A state reached through a new
 * DrawableContainer has that container as owner, and the owner becomes each child's callback.
 */
package graphics.drawable;

import static org.junit.Assert.*;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DrawableContainerStateTest {
    private final Resources res = RuntimeEnvironment.getApplication().getResources();

    private static GradientDrawable sized(int w, int h) {
        GradientDrawable d = new GradientDrawable();
        d.setSize(w, h);
        return d;
    }

    private DrawableContainerState twoChildren() {
        DrawableContainerState s = new DrawableContainer(null, res).state;
        s.addChild(sized(10, 20));
        s.addChild(sized(30, 5));
        return s;
    }

    @Test
    public void addChildGrowsHidesAndResetsSizes() {
        DrawableContainerState s = new DrawableContainerState(null, null, null);
        // With no source and no resources, the density defaults to 160.
        assertEquals(160, s.targetDensity);
        s = new DrawableContainer(null, res).state;
        for (int i = 0; i < 11; i++) {
            GradientDrawable d = sized(1, 1);
            d.setChangingConfigurations(4);
            assertEquals(i, s.addChild(d));
            // Each added child is hidden and gets the owner as callback, and its index is the
            // child count before the add.
            assertFalse(d.isVisible());
            assertSame(s.owner, d.getCallback());
        }
        assertEquals(20, s.drawables.length);
        assertEquals(20, s.stateSets.length);
        s.ownChangingConfigurations = 1;
        // The owner's own 1 ORed with the children's 4 gives 5.
        assertEquals(5, s.getChangingConfigurations());
        s.computeConstantSize();
        s.addChild(sized(1, 1));
        // Adding a child after computeConstantSize clears the cached sizes.
        assertFalse(s.hasConstantSizes);
    }

    @Test
    public void copyKeepsSizesOnlyAtTheSameDensity() {
        DrawableContainerState src = twoChildren();
        src.computeConstantSize();
        DrawableContainerState copy = new DrawableContainerState(src, null, null);
        assertTrue(copy.hasConstantSizes && copy.copied && copy.sourceCopy);
        // Children of 10x20 and 30x5 give a widest width of 30 and a tallest minimum height of 20,
        // and the copy carries both.
        assertEquals(30, copy.maxIntrinsicWidth);
        assertEquals(20, copy.maxMinimumHeight);
        assertSame(src.stateSets, copy.stateSets);
        assertSame(src.stateCache, copy.stateCache);
        src.targetDensity = 320;
        // Once the source density, 320, differs from that of res, the copy drops the cached sizes.
        assertFalse(new DrawableContainerState(src, null, res).hasConstantSizes);
    }

    @Test
    public void copyCreatesDeferredChildrenOnDemand() {
        DrawableContainerState src = twoChildren();
        src.layoutDirection = 1;
        DrawableContainer owner = new DrawableContainer(src, null);
        DrawableContainerState copy = owner.state;
        assertNull(copy.drawables[0]);
        // getChild builds a new child from its constant state and gives it the copy's layout
        // direction and owner.
        Drawable child = copy.getChild(0);
        assertNotSame(src.drawables[0], child);
        assertEquals(1, child.getLayoutDirection());
        assertSame(owner, child.getCallback());
        // An index past childCount gives null.
        assertNull(copy.getChild(5));
        // prepareDrawables builds every deferred child and then clears delayedConstantStates.
        copy.prepareDrawables();
        assertNotNull(copy.drawables[1]);
        assertNull(copy.delayedConstantStates);
    }

    @Test
    public void stateSetLookupTakesFirstMatch() {
        DrawableContainerState s = twoChildren();
        s.stateSets[0] = new int[] {android.R.attr.state_pressed};
        s.stateSets[1] = new int[0];
        assertEquals(0, s.indexOfStateSet(new int[] {android.R.attr.state_pressed}));
        // An empty state set matches any state, so a focused state falls through the pressed set
        // to index 1.
        assertEquals(1, s.indexOfStateSet(new int[] {android.R.attr.state_focused}));
        s.childCount = 1;
        // Only the first childCount sets are searched, so with the count cut to 1 no set matches
        // and the result is -1.
        assertEquals(-1, s.indexOfStateSet(new int[] {android.R.attr.state_focused}));
    }

    @Test
    public void newDrawableOwnsACopyAndForwardsInvalidation() {
        DrawableContainer d = (DrawableContainer) twoChildren().newDrawable();
        assertEquals(2, d.state.childCount);
        assertSame(d, d.state.owner);
        Drawable[] seen = new Drawable[1];
        d.setCallback(new Drawable.Callback() {
            public void invalidateDrawable(Drawable who) { seen[0] = who; }
            public void scheduleDrawable(Drawable who, Runnable what, long when) { }
            public void unscheduleDrawable(Drawable who, Runnable what) { }
        });
        d.state.getChild(0).invalidateSelf();
        // A child's invalidateSelf reaches the container's callback, with the container passed as
        // the drawable.
        assertSame(d, seen[0]);
    }

    @Test
    public void containerAlphaReachesAChildAddedLater() {
        DrawableContainer d = new DrawableContainer(null, res);
        d.setAlpha(0x40);
        d.selectDrawable(d.state.addChild(sized(1, 1)));
        // Alpha set before the child existed is applied when the child is selected.
        assertEquals(0x40, d.current.getAlpha());
    }
}
