/*
 * Provides one lazily created shared instance; synchronizing get keeps two threads from each
 * creating one.
 */
package widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class DrawableResourceManager {
    public static DrawableResourceManager instance;

    /**
     * One process-wide instance, created on first use.
     */
    public static synchronized DrawableResourceManager get() {
        if (instance == null) instance = new DrawableResourceManager();
        return instance;
    }

    /**
     * Loads the drawable with the context's theme.
     */
    public Drawable getDrawable(Context context, int id) {
        // An unknown id throws Resources.NotFoundException from Context.getDrawable.
        return context.getDrawable(id);
    }
}
