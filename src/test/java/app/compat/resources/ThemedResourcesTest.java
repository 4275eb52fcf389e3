/*
 * Checks how ThemedResources builds colour state lists and drawables under Robolectric. On the
 * default SDK it hands lists to the framework and leaves the per-context cache empty. With SDK_INT
 * forced to 22 it inflates the XML itself and stores the list, with the configuration it was built
 * under, in a SparseArray keyed by resource id. It reuses that entry while the configuration
 * matches and replaces it once it does not. Plain colours and non-selector resources are never
 * cached.
 */
package app.compat.resources;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.SparseArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ThemedResourcesTest {
    private static final int LIST = android.R.color.primary_text_dark;
    private static final int[] ENABLED_FOCUSED_PRESSED = {android.R.attr.state_enabled, android.R.attr.state_window_focused, android.R.attr.state_pressed};
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Reads the per-context SparseArray straight from the static cache, so it throws a
     * NullPointerException if nothing was cached for ctx yet; tests call it only after a selector
     * has been inflated.
     */
    private ColorStateListEntry cached(int id) {
        return (ColorStateListEntry) ((SparseArray) ThemedResources.colorStateListCache.get(ctx)).get(id);
    }

    @Test
    public void api23LeavesListsToTheFrameworkUncached() {
        ColorStateList csl = ThemedResources.createFromXml(ctx, LIST);
        assertEquals(0xffffffff, csl.getDefaultColor());
        assertEquals(0x80ffffff, csl.getColorForState(new int[0], 0));
        assertNull(ThemedResources.colorStateListCache.get(ctx));
    }

    @Test
    public void pre23InflatesCachesAndReplacesStaleEntries() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static global, so setting it to 22 selects the pre-23 path, and the finally
        // block must restore it or later tests in the same run would also see 22.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            ColorStateList csl = ThemedResources.createFromXml(ctx, LIST);
            assertEquals(0xffffffff, csl.getDefaultColor());
            assertEquals(0x80ffffff, csl.getColorForState(new int[0], 0));
            // These colours are the ones the framework's own list gives in the API 23 test, so the
            // hand inflation agrees with the platform, including the pressed state.
            assertEquals(0xff000000, csl.getColorForState(ENABLED_FOCUSED_PRESSED, 0));
            assertSame(csl, cached(LIST).colorStateList);
            assertSame(csl, ThemedResources.createFromXml(ctx, LIST));

            Configuration stale = new Configuration(ctx.getResources().getConfiguration());
            // Any field that differs from the current configuration makes the entry stale;
            // doubling fontScale is enough, and the next call must inflate a new list and store it
            // with the current configuration.
            stale.fontScale = 2;
            ((SparseArray) ThemedResources.colorStateListCache.get(ctx)).put(LIST, new ColorStateListEntry(csl, stale));
            ColorStateList fresh = ThemedResources.createFromXml(ctx, LIST);
            assertNotSame(csl, fresh);
            assertSame(fresh, cached(LIST).colorStateList);
            assertEquals(ctx.getResources().getConfiguration(), cached(LIST).config);

            // android.R.color.white is a plain colour rather than a selector, so it resolves but
            // is not put in the cache.
            assertEquals(0xffffffff, ThemedResources.createFromXml(ctx, android.R.color.white).getDefaultColor());
            assertNull(cached(android.R.color.white));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void pre23LogsANonSelectorAndLeavesItToTheFramework() {
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            // A layout is not a selector: the call logs once under the AppCompatResources tag,
            // then the framework path throws NotFoundException, and nothing is cached for the
            // context.
            assertThrows(Resources.NotFoundException.class, () -> ThemedResources.createFromXml(ctx, android.R.layout.simple_list_item_1));
            assertEquals(1, ShadowLog.getLogsForTag("AppCompatResources").size());
            assertNull(ThemedResources.colorStateListCache.get(ctx));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void getDrawableLoadsResource() {
        // A colour resource loaded as a drawable comes back as a ColorDrawable holding that
        // colour.
        assertEquals(0xff000000, ((ColorDrawable) ThemedResources.getDrawable(ctx, android.R.color.black)).getColor());
    }
}
