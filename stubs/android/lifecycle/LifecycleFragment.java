// Stand-in for Google Play services LifecycleFragment: a headless fragment holding lifecycle callbacks.
package lifecycle;

import tasks.TaskOnStopCallback;

import java.util.Map;

public interface LifecycleFragment {
    /**
     * The fragment's callbacks by key; both fragment kinds keep them the same way.
     */
    Map<String, TaskOnStopCallback> callbacks();

    /**
     * The callback registered under key, or null when there is none or it is not a type.
     */
    default <T> T getCallbackOrNull(String key, Class<T> type) {
        synchronized (callbacks()) {
            Object c = callbacks().get(key);
            return type.isInstance(c) ? type.cast(c) : null;
        }
    }

    default void addCallback(String key, TaskOnStopCallback callback) {
        synchronized (callbacks()) {
            callbacks().put(key, callback);
        }
    }

    /**
     * The host activity stopped: every callback hears of it.
     */
    default void onStop() {
        for (TaskOnStopCallback c : callbacks().values()) {
            c.onStop();
        }
    }
}
