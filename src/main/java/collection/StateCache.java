package collection;

import android.util.SparseArray;

/**
 * State-set id to child index map of an animated state list.
 */
public final class StateCache extends SparseArray<Integer> {
}
