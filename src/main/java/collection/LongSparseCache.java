package collection;

import android.util.LongSparseArray;

/**
 * Transition cache of an animated state list, keyed by the (from, to) id pair.
 */
public final class LongSparseCache extends LongSparseArray<Long> {
}
