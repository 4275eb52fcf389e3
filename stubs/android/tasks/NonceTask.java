// Stand-in for Google Play services Task: holds one result or failure and hands it to listeners.
package tasks;

import lifecycle.TaskListenerQueue;

public final class NonceTask {
    public final TaskListenerQueue listeners = new TaskListenerQueue();
    public boolean complete;
    public Object result;
    public Exception failure;

    /**
     * Completes the task and delivers to the queued listeners.
     */
    public void complete(Object result, Exception failure) {
        synchronized (this) {
            complete = true;
            this.result = result;
            this.failure = failure;
        }
        listeners.flush(this);
    }

    public synchronized boolean isSuccessful() {
        return complete && failure == null;
    }

    public synchronized boolean isComplete() {
        return complete;
    }

    public synchronized Object getResult() {
        return result;
    }

    public synchronized Exception getException() {
        return failure;
    }

    /**
     * Delivers to listeners added since the last flush; nothing happens before completion.
     */
    public void flushListeners() {
        if (isComplete()) {
            listeners.flush(this);
        }
    }
}
