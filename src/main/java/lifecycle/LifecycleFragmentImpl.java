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
    private final Map<String, TaskOnStopCallback> callbacks = new HashMap<>();

    public LifecycleFragmentImpl() {
    }

    @Override
    public synchronized <T> T getCallbackOrNull(String key, Class<T> type) {
        Object c = callbacks.get(key);
        return type.isInstance(c) ? type.cast(c) : null;
    }

    @Override
    public synchronized void addCallback(String key, TaskOnStopCallback callback) {
        if (callbacks.containsKey(key)) {
            throw new IllegalArgumentException("LifecycleCallback with tag " + key + " already added to this fragment.");
        }
        callbacks.put(key, callback);
    }

    @Override
    public void onStop() {
        super.onStop();
        for (TaskOnStopCallback c : callbacks.values()) {
            c.onStop();
        }
    }
}
