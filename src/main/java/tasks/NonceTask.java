// Stand-in for Google Play services Task: holds one result or failure and hands it to listeners.
package tasks;

import lifecycle.TaskListenerQueue;

public final class NonceTask {
    public final TaskListenerQueue listeners = new TaskListenerQueue();
    private boolean complete;
    private Object result;
    private Exception failure;

    /**
     * Completes the task once (a second call throws) and delivers to the queued listeners.
     */
    public void complete(Object result, Exception failure) {
        synchronized (this) {
            if (complete) {
                throw new IllegalStateException("Task is already complete");
            }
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
