// Stand-in for androidx FragmentManager: only the tag lookup, adds and onStop dispatch are kept.
package androidx.fragment.app;

import lifecycle.LifecycleFragment;

import java.util.LinkedHashMap;
import java.util.Map;

public final class FragmentManager {
    public final Map<String, Object> fragmentsByTag = new LinkedHashMap<>();

    public synchronized Object findFragmentByTag(String tag) {
        return fragmentsByTag.get(tag);
    }

    public synchronized void add(Object fragment, String tag) {
        fragmentsByTag.put(tag, fragment);
    }

    /**
     * The host activity stopped: every lifecycle fragment hears of it.
     */
    public void dispatchStop() {
        Object[] fragments;
        synchronized (this) {
            fragments = fragmentsByTag.values().toArray();
        }
        for (Object f : fragments) {
            if (f instanceof LifecycleFragment) {
                ((LifecycleFragment) f).onStop();
            }
        }
    }
}
