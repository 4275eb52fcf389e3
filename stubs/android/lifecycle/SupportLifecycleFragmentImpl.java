// Stand-in for Google Play services' headless support fragment (BaseActivity hosts).
package lifecycle;

import android.app.Activity;

import tasks.TaskOnStopCallback;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class SupportLifecycleFragmentImpl implements LifecycleFragment {
    public static final WeakHashMap<Activity, WeakReference<SupportLifecycleFragmentImpl>> fragmentsByActivity = new WeakHashMap<>();
    /**
     * androidx Fragment's removing flag; the stand-in FragmentManager never removes, so it stays false.
     */
    public boolean mRemoving;
    public final Map<String, TaskOnStopCallback> callbacks = new HashMap<>();

    public SupportLifecycleFragmentImpl() {
    }

    @Override
    public Map<String, TaskOnStopCallback> callbacks() {
        return callbacks;
    }
}
