/*
 * Lazily creates one process-wide ContextCache and returns it on every call. The cache is built on
 * the application context when there is one, and on the passed context otherwise. Locking on the
 * singleton makes concurrent first calls build it only once.
 */
package app.context.holder;

import android.content.Context;

import cache.ContextCache;

public final class CacheHolder {
    public static final CacheHolder instance;
    public ContextCache cache;

    static {
        instance = new CacheHolder();
    }

    public CacheHolder() {
        this.cache = null;
    }

    public static ContextCache getCache(final Context context) {
        synchronized (CacheHolder.instance) {
            if (CacheHolder.instance.cache == null) {
                Context applicationContext;
                if (context.getApplicationContext() != null) {
                    applicationContext = context.getApplicationContext();
                }
                else {
                    applicationContext = context;
                }
                // Later calls get this same instance whatever context they pass.
                CacheHolder.instance.cache = new ContextCache(applicationContext);
            }
            return CacheHolder.instance.cache;
        }
    }
}
