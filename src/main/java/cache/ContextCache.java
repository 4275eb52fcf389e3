/*
 * Immutable holder: the context is set once in the constructor and only read afterwards.
 */
package cache;

import android.content.Context;

/**
 * Process-wide holder of the context its owner chose (the application context when there is one).
 */
public final class ContextCache {
    public final Context context;

    public ContextCache(Context context) {
        this.context = context;
    }
}
