// Stand-in for Google Play services LifecycleFragment: a headless fragment holding lifecycle callbacks.
package lifecycle;

import tasks.TaskOnStopCallback;

public interface LifecycleFragment {
    /**
     * The callback registered under key, or null when there is none or it is not a type.
     */
    <T> T getCallbackOrNull(String key, Class<T> type);

    void addCallback(String key, TaskOnStopCallback callback);

    /**
     * The host activity stopped: every callback hears of it.
     */
    void onStop();
}
