/*
 * Holds the shared state behind DrawableContainer: the child drawables, their state sets, and the
 * tint, alpha, filter and size data. When built from an existing state, children that have a
 * ConstantState are not shared but kept as pending entries. getChild or prepareDrawables later
 * turn those entries into mutated drawables bound to this owner. addChild grows the arrays in
 * steps of 10 and clears cached aggregates, so they must be computed again. Both newDrawable
 * overloads hand this same state object to a new DrawableContainer.
 */
package graphics.drawable;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.SparseArray;
import android.util.StateSet;

import app.context.holder.CompatBase;
import collection.LongSparseCache;
import collection.StateCache;

public final class DrawableContainerState extends Drawable.ConstantState {
    public boolean mutated;
    public final DrawableContainer owner;
    public Resources resources;
    public int targetDensity;
    /**
     * Flags of this container itself. childChangingConfigurations collects the flags of added
     * children, and getChangingConfigurations returns the union of the two.
     */
    public int ownChangingConfigurations;
    public int childChangingConfigurations;
    public boolean copied;
    public boolean sourceCopy;
    public int layoutDirection;
    public boolean autoMirrored;
    public ColorFilter colorFilter;
    public boolean hasTint;
    public ColorStateList tintList;
    public PorterDuff.Mode tintMode;
    public boolean hasTintMode;
    public boolean hasTintList;
    public Rect opticalBounds;
    public boolean hasOpticalBounds;
    /**
     * Maxima over all children. They hold only while hasConstantSizes is true: computeConstantSize
     * fills them and addChild clears the flag.
     */
    public int maxIntrinsicWidth;
    public int maxIntrinsicHeight;
    public int maxMinimumWidth;
    public int maxMinimumHeight;
    public boolean hasConstantSizes;
    public int alphaValue;
    public boolean hasAlpha;
    public boolean childConstantsCopied;
    /**
     * Children by index. A slot can be null while its child waits as a pending ConstantState in
     * delayedConstantStates.
     */
    public Drawable[] drawables;
    /**
     * Number of used slots, at most drawables.length.
     */
    public int childCount;
    /**
     * Child index to ConstantState for children not yet built. It becomes null once every pending
     * child is built.
     */
    public SparseArray delayedConstantStates;
    /**
     * Indexed like drawables; addChild grows both arrays together.
     */
    public int[][] stateSets;
    public StateCache stateCache;
    public LongSparseCache stateIdCache;
    public boolean hasBounds;
    public boolean hasPadding;
    public int leftInset;
    public int topInset;
    
    public DrawableContainerState(final DrawableContainerState drawableContainerState, final DrawableContainer owner, final Resources resources) {
        this.mutated = false;
        this.hasBounds = false;
        this.hasPadding = true;
        this.leftInset = 0;
        this.topInset = 0;
        this.owner = owner;
        // An explicit Resources wins; otherwise the source state's Resources is inherited.
        this.resources = ((resources != null) ? resources : ((drawableContainerState != null) ? drawableContainerState.resources : null));
        int targetDensity;
        if (drawableContainerState != null) {
            targetDensity = drawableContainerState.targetDensity;
        }
        else {
            targetDensity = 0;
        }
        final int n = DrawableContainerSupport.sentinel;
        int densityDpi;
        // Density trace: given Resources supply densityDpi; otherwise the source's targetDensity
        // is used, or 0 when there is no source. Zero becomes 160. So with no Resources and no
        // source the result is 160, and with a source at 480 and no Resources it is 480.
        if (resources != null) {
            densityDpi = resources.getDisplayMetrics().densityDpi;
        }
        else {
            densityDpi = targetDensity;
        }
        int targetDensity2;
        if ((this.targetDensity = densityDpi) == 0) {
            targetDensity2 = 160;
        }
        else {
            targetDensity2 = densityDpi;
        }
        this.targetDensity = targetDensity2;
        if (drawableContainerState != null) {
            this.ownChangingConfigurations = drawableContainerState.ownChangingConfigurations;
            this.childChangingConfigurations = drawableContainerState.childChangingConfigurations;
            this.copied = true;
            this.sourceCopy = true;
            this.mutated = drawableContainerState.mutated;
            this.hasBounds = drawableContainerState.hasBounds;
            this.hasPadding = drawableContainerState.hasPadding;
            this.layoutDirection = drawableContainerState.layoutDirection;
            this.leftInset = drawableContainerState.leftInset;
            this.topInset = drawableContainerState.topInset;
            this.autoMirrored = drawableContainerState.autoMirrored;
            this.colorFilter = drawableContainerState.colorFilter;
            this.hasTint = drawableContainerState.hasTint;
            this.tintList = drawableContainerState.tintList;
            this.tintMode = drawableContainerState.tintMode;
            this.hasTintMode = drawableContainerState.hasTintMode;
            this.hasTintList = drawableContainerState.hasTintList;
            // Optical bounds and constant sizes carry over only when the source has the same
            // target density. Otherwise they are left unset, with their flags false.
            if (drawableContainerState.targetDensity == targetDensity2) {
                if (drawableContainerState.hasOpticalBounds) {
                    Rect opticalBounds;
                    if (drawableContainerState.opticalBounds != null) {
                        // Copies the Rect, so the two states do not share one mutable object.
                        opticalBounds = new Rect(drawableContainerState.opticalBounds);
                    }
                    else {
                        opticalBounds = null;
                    }
                    this.opticalBounds = opticalBounds;
                    this.hasOpticalBounds = true;
                }
                if (drawableContainerState.hasConstantSizes) {
                    this.maxIntrinsicWidth = drawableContainerState.maxIntrinsicWidth;
                    this.maxIntrinsicHeight = drawableContainerState.maxIntrinsicHeight;
                    this.maxMinimumWidth = drawableContainerState.maxMinimumWidth;
                    this.maxMinimumHeight = drawableContainerState.maxMinimumHeight;
                    this.hasConstantSizes = true;
                }
            }
            if (drawableContainerState.hasAlpha) {
                this.alphaValue = drawableContainerState.alphaValue;
                this.hasAlpha = true;
            }
            if (drawableContainerState.childConstantsCopied) {
                this.childConstantsCopied = true;
            }
            final Drawable[] drawables = drawableContainerState.drawables;
            // Same length as the source array, but only children without a ConstantState are
            // placed in it directly; the rest stay null until built.
            this.drawables = new Drawable[drawables.length];
            this.childCount = drawableContainerState.childCount;
            // The clone is a shallow copy, so the source's pending entries carry over, and
            // building them here does not change the source's map.
            final SparseArray delayedConstantStates = drawableContainerState.delayedConstantStates;
            if (delayedConstantStates != null) {
                this.delayedConstantStates = delayedConstantStates.clone();
            }
            else {
                this.delayedConstantStates = new SparseArray(this.childCount);
            }
            // Each built child with a ConstantState becomes a pending entry here. A child without
            // one is shared by reference with the source.
            for (int i = 0; i < this.childCount; ++i) {
                if (drawables[i] != null) {
                    final Drawable.ConstantState constantState = drawables[i].getConstantState();
                    if (constantState != null) {
                        this.delayedConstantStates.put(i, constantState);
                    }
                    else {
                        this.drawables[i] = drawables[i];
                    }
                }
            }
        }
        else {
            // A fresh state starts with room for 10 children.
            this.drawables = new Drawable[10];
            this.childCount = 0;
        }
        if (drawableContainerState != null) {
            // Shared by reference with the source; addChild puts a new array here only when it has
            // to grow capacity.
            this.stateSets = drawableContainerState.stateSets;
        }
        else {
            // Sized to match drawables, so both can be indexed by child position.
            this.stateSets = new int[this.drawables.length][];
        }
        if (drawableContainerState != null) {
            this.stateCache = drawableContainerState.stateCache;
            this.stateIdCache = drawableContainerState.stateIdCache;
        }
        else {
            this.stateCache = new StateCache();
            this.stateIdCache = new LongSparseCache();
        }
    }
    
    public final int addChild(final Drawable drawable) {
        final int childCount = this.childCount;
        // Example: with 10 slots and a childCount of 10, both arrays grow to 20 slots and the
        // first 10 entries are copied.
        if (childCount >= this.drawables.length) {
            final int n = childCount + 10;
            final Drawable[] drawables = new Drawable[n];
            final Drawable[] drawables2 = this.drawables;
            if (drawables2 != null) {
                System.arraycopy(drawables2, 0, drawables, 0, childCount);
            }
            this.drawables = drawables;
            final int[][] stateSets = new int[n][];
            System.arraycopy(this.stateSets, 0, stateSets, 0, childCount);
            this.stateSets = stateSets;
        }
        // The child is mutated so changes to it do not reach other drawables from the same
        // resource. It is made invisible, and its invalidation callbacks are routed to the owner.
        drawable.mutate();
        drawable.setVisible(false, true);
        drawable.setCallback(this.owner);
        this.drawables[childCount] = drawable;
        ++this.childCount;
        // Child flags only accumulate here; removing a child does not clear them.
        this.childChangingConfigurations |= drawable.getChangingConfigurations();
        // A new child can change alpha, optical bounds, sizes and child constants, so their cached
        // values are marked stale.
        this.hasAlpha = false;
        this.childConstantsCopied = false;
        this.opticalBounds = null;
        this.hasOpticalBounds = false;
        this.hasConstantSizes = false;
        this.copied = false;
        // The returned index is the count before the add.
        return childCount;
    }
    
    @Override
    public final boolean canApplyTheme() {
        // Reports true if any built child, or any pending ConstantState in an empty slot, can
        // apply a theme; it stops at the first such child.
        final int childCount = this.childCount;
        final Drawable[] drawables = this.drawables;
        for (int i = 0; i < childCount; ++i) {
            final Drawable drawable = drawables[i];
            if (drawable != null) {
                if (drawable.canApplyTheme()) {
                    return true;
                }
            }
            else {
                final Drawable.ConstantState constantState = (Drawable.ConstantState)this.delayedConstantStates.get(i);
                if (constantState != null && constantState.canApplyTheme()) {
                    return true;
                }
            }
        }
        return false;
    }
    
    public final void computeConstantSize() {
        // prepareDrawables runs first, so every child is built before it is measured.
        this.hasConstantSizes = true;
        this.prepareDrawables();
        final int childCount = this.childCount;
        final Drawable[] drawables = this.drawables;
        // Intrinsic sizes start at -1, the Drawable value for having no intrinsic size, and
        // minimums start at 0. Example: children of 24x24 and 48x16 give an intrinsic maximum of
        // 48x24.
        this.maxIntrinsicHeight = -1;
        this.maxIntrinsicWidth = -1;
        this.maxMinimumHeight = 0;
        this.maxMinimumWidth = 0;
        for (int i = 0; i < childCount; ++i) {
            final Drawable drawable = drawables[i];
            final int intrinsicWidth = drawable.getIntrinsicWidth();
            if (intrinsicWidth > this.maxIntrinsicWidth) {
                this.maxIntrinsicWidth = intrinsicWidth;
            }
            final int intrinsicHeight = drawable.getIntrinsicHeight();
            if (intrinsicHeight > this.maxIntrinsicHeight) {
                this.maxIntrinsicHeight = intrinsicHeight;
            }
            final int minimumWidth = drawable.getMinimumWidth();
            if (minimumWidth > this.maxMinimumWidth) {
                this.maxMinimumWidth = minimumWidth;
            }
            final int minimumHeight = drawable.getMinimumHeight();
            if (minimumHeight > this.maxMinimumHeight) {
                this.maxMinimumHeight = minimumHeight;
            }
        }
    }
    
    public final Drawable getChild(final int n) {
        Drawable drawable = this.drawables[n];
        if (drawable != null) {
            return drawable;
        }
        // Otherwise a pending child is built on first access. The index must be below
        // drawables.length, or the array read above throws.
        if (this.delayedConstantStates != null) {
            final int indexOfKey = this.delayedConstantStates.indexOfKey(n);
            if (indexOfKey >= 0) {
                final Drawable newDrawable = ((Drawable.ConstantState)this.delayedConstantStates.valueAt(indexOfKey)).newDrawable(this.resources);
                // On API 23 and up, the new child is passed to CompatBase.setTint with
                // layoutDirection before it is mutated.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    CompatBase.setTint(newDrawable, this.layoutDirection);
                }
                drawable = newDrawable.mutate();
                drawable.setCallback(this.owner);
                this.drawables[n] = drawable;
                // Removing the built entry and dropping an empty map lets later calls skip the
                // lookup. If there is neither a child nor a pending entry, the method returns
                // null.
                this.delayedConstantStates.removeAt(indexOfKey);
                if (this.delayedConstantStates.size() == 0) {
                    this.delayedConstantStates = null;
                }
                return drawable;
            }
        }
        return null;
    }
    
    @Override
    public final int getChangingConfigurations() {
        return this.ownChangingConfigurations | this.childChangingConfigurations;
    }
    
    public final int indexOfStateSet(final int[] array) {
        final int[][] stateSets = this.stateSets;
        // Returns the first child whose state set matches, in index order, so children added
        // earlier take priority. It returns -1 when none matches.
        for (int childCount = this.childCount, i = 0; i < childCount; ++i) {
            if (StateSet.stateSetMatches(stateSets[i], array)) {
                return i;
            }
        }
        return -1;
    }
    
    @Override
    public final Drawable newDrawable() {
        return new DrawableContainer(this, null);
    }
    
    @Override
    public final Drawable newDrawable(final Resources resources) {
        return new DrawableContainer(this, resources);
    }
    
    public final void prepareDrawables() {
        if (this.delayedConstantStates != null) {
            // Builds every pending child in one pass and drops the whole map afterwards, instead
            // of removing entries one by one as getChild does.
            for (int size = this.delayedConstantStates.size(), i = 0; i < size; ++i) {
                final int key = this.delayedConstantStates.keyAt(i);
                final Drawable.ConstantState constantState = (Drawable.ConstantState)this.delayedConstantStates.valueAt(i);
                final Drawable[] drawables = this.drawables;
                final Drawable newDrawable = constantState.newDrawable(this.resources);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    CompatBase.setTint(newDrawable, this.layoutDirection);
                }
                final Drawable mutate = newDrawable.mutate();
                mutate.setCallback(this.owner);
                drawables[key] = mutate;
            }
            this.delayedConstantStates = null;
        }
    }
}
