/*
 * Resolves color state list resources for a context and hands out drawables through a shared
 * manager. On API 23 and up the framework resolves the list directly. Below that, a per-context
 * cache is checked first; on a miss the resource is inflated from XML with the context's theme and
 * cached on success, and otherwise it is left to the framework. Each cache entry keeps the
 * Configuration it was built under and is dropped once that no longer equals the current one.
 */
package app.compat.resources;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.util.Xml;

import java.util.WeakHashMap;

import widget.DrawableResourceManager;

import org.xmlpull.v1.XmlPullParserException;

import content.ColorStateListInflater;

public abstract class ThemedResources {
    /**
     * Per-thread scratch TypedValue that createFromXml reuses, so a lookup does not allocate one
     * each time.
     */
    public static final ThreadLocal typedValueCache = new ThreadLocal();
    /**
     * Maps each Context to a SparseArray from resource id to entry. Weak keys let a Context be
     * collected without clearing the cache by hand. Reads and writes hold cacheLock.
     */
    public static final WeakHashMap colorStateListCache = new WeakHashMap(0);
    public static final Object cacheLock = new Object();

    public static void cacheColorStateList(Context context, int n, ColorStateList colorStateList) {
        synchronized (cacheLock) {
            WeakHashMap cache = colorStateListCache;
            SparseArray sparseArray = (SparseArray) cache.get(context);
            if (sparseArray == null) {
                sparseArray = new SparseArray();
                cache.put(context, sparseArray);
            }
            // Storing the current configuration lets createFromXml reject the entry after a
            // configuration change. A second store for the same id replaces the first, because
            // SparseArray.append falls back to put for an existing key.
            sparseArray.append(n, new ColorStateListEntry(colorStateList, context.getResources().getConfiguration()));
        }
    }

    public static ColorStateList createFromXml(Context context, int n) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColorStateList(n);
        }
        ColorStateList cached = null;
        synchronized (cacheLock) {
            SparseArray sparseArray = (SparseArray) colorStateListCache.get(context);
            if (sparseArray != null && sparseArray.size() > 0) {
                ColorStateListEntry entry = (ColorStateListEntry) sparseArray.get(n);
                if (entry != null) {
                    // A mismatch, such as after a rotation or locale change, evicts the stale
                    // entry so the list is inflated again below.
                    if (entry.config.equals(context.getResources().getConfiguration())) {
                        cached = entry.colorStateList;
                    } else {
                        sparseArray.remove(n);
                    }
                }
            }
        }
        if (cached != null) {
            return cached;
        }
        Resources resources = context.getResources();
        ThreadLocal valueCache = typedValueCache;
        TypedValue typedValue = (TypedValue) valueCache.get();
        if (typedValue == null) {
            typedValue = new TypedValue();
            valueCache.set(typedValue);
        }
        // Passing true resolves references, so the type checked below is that of the final value
        // rather than of a reference.
        resources.getValue(n, typedValue, true);
        int type = typedValue.type;
        ColorStateList colorStateList = null;
        // Color literals (TYPE_FIRST_COLOR_INT..TYPE_LAST_COLOR_INT) are left to the framework
        if (type < 28 || type > 31) {
            Resources xmlResources = context.getResources();
            XmlResourceParser parser = xmlResources.getXml(n);
            try {
                Resources.Theme theme = context.getTheme();
                AttributeSet attributeSet = Xml.asAttributeSet(parser);
                int next;
                // Skips ahead to the first START_TAG (2) or END_DOCUMENT (1). Reaching the end
                // first means the XML has no root element, which the check below turns into an
                // exception.
                do {
                    next = parser.next();
                } while (next != 2 && next != 1);
                if (next != 2) {
                    throw new XmlPullParserException("No start tag found");
                }
                colorStateList = ColorStateListInflater.createFromXml(xmlResources, parser, attributeSet, theme);
            } catch (Exception e) {
                Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", e);
            }
        }
        if (colorStateList != null) {
            cacheColorStateList(context, n, colorStateList);
            return colorStateList;
        }
        // Reached for color literals and for failed inflation. This point lies below the API 23
        // early return, so on every device that reaches it the Resources path runs.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? context.getColorStateList(n) : context.getResources().getColorStateList(n);
    }

    public static Drawable getDrawable(Context context, int n) {
        return DrawableResourceManager.get().getDrawable(context, n);
    }
}
