// Stand-in for Google Play services' lifecycle callback that cancels task listeners on onStop.
package tasks;

import lifecycle.LifecycleFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class TaskOnStopCallback {
    public final List<WeakReference<OnStopListener>> listeners = new ArrayList<>();

    public TaskOnStopCallback(LifecycleFragment fragment) {
        fragment.addCallback("TaskOnStopCallback", this);
    }

    public synchronized void add(OnStopListener listener) {
        listeners.add(new WeakReference<>(listener));
    }

    /**
     * The host stopped: no listener added here gets a result any more.
     */
    public synchronized void onStop() {
        for (WeakReference<OnStopListener> ref : listeners) {
            OnStopListener l = ref.get();
            if (l != null) {
                l.cancel();
            }
        }
        listeners.clear();
    }
}
