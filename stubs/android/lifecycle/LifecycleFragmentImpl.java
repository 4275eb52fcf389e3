// Stand-in for Google Play services' headless framework fragment (hosts that are plain Activities).
package lifecycle;

import android.app.Activity;
import android.app.Fragment;

import tasks.TaskOnStopCallback;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class LifecycleFragmentImpl extends Fragment implements LifecycleFragment {
    public static final WeakHashMap<Activity, WeakReference<LifecycleFragmentImpl>> fragmentsByActivity = new WeakHashMap<>();
    public final Map<String, TaskOnStopCallback> callbacks = new HashMap<>();

    public LifecycleFragmentImpl() {
    }

    @Override
    public Map<String, TaskOnStopCallback> callbacks() {
        return callbacks;
    }

    @Override
    public void onStop() {
        super.onStop();
        LifecycleFragment.super.onStop();
    }
}
