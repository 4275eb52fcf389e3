// Stand-in for Google Play services' success and failure completion listeners, cancelled on stop.
package tasks;

import androidx.biometric.MainThreadExecutor;

import callbacks.ResultListener;

public final class OnStopListener {
    public final MainThreadExecutor executor;
    public final boolean successSide;
    public ResultListener listener;

    /**
     * The byte only selects the success side.
     */
    public OnStopListener(MainThreadExecutor executor, ResultListener listener, byte successMarker) {
        this.executor = executor;
        this.listener = listener;
        this.successSide = true;
    }

    public OnStopListener(MainThreadExecutor executor, ResultListener listener) {
        this.executor = executor;
        this.listener = listener;
        this.successSide = false;
    }

    /**
     * Success side: runs on a successful task. Failure side: runs on a failed one. The listener
     * is read again on the executor, so a cancel before that drops the call.
     */
    public void onComplete(final NonceTask task) {
        if (task.isSuccessful() != successSide) {
            return;
        }
        executor.execute(() -> {
            ResultListener l;
            synchronized (this) {
                l = listener;
            }
            if (l == null) {
                return;
            }
            if (successSide) {
                l.onSuccess(task.getResult());
            } else {
                l.onFailure(task.getException());
            }
        });
    }

    public synchronized void cancel() {
        listener = null;
    }
}
