// Stand-in for Google Play services' task listener queue.
package lifecycle;

import tasks.NonceTask;
import tasks.OnStopListener;

import java.util.ArrayDeque;

public final class TaskListenerQueue {
    public final ArrayDeque<OnStopListener> queue = new ArrayDeque<>();

    public synchronized void add(OnStopListener listener) {
        queue.add(listener);
    }

    /**
     * Hands the task to every queued listener once and empties the queue.
     */
    public void flush(NonceTask task) {
        OnStopListener l;
        while ((l = poll()) != null) {
            l.onComplete(task);
        }
    }

    public synchronized OnStopListener poll() {
        return queue.poll();
    }
}
