/*
 * Checks that CacheHolder keeps one cache bound to the application context, and falls back to the
 * context it is given when there is no application context.
 */
package app.context.holder;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheHolderTest {
    @Before
    public void reset() {
        // The holder's instance is static and outlives each test, so its cache is cleared first;
        // the first getCache call in each test then builds it afresh.
        CacheHolder.instance.cache = null;
    }

    @Test
    public void sharesOneCacheOnTheApplicationContext() {
        Application app = RuntimeEnvironment.getApplication();
        assertSame(CacheHolder.getCache(new ContextWrapper(app)), CacheHolder.getCache(app));
        assertSame(app.getApplicationContext(), CacheHolder.getCache(app).context);
    }

    @Test
    public void fallsBackToTheGivenContext() {
        Context bare = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Context getApplicationContext() {
                return null;
            }
        };
        assertSame(bare, CacheHolder.getCache(bare).context);
    }
}
