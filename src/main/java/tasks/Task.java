/*
 * Lets a result callback be written as a plain run method; onSuccess forwards to it.
 */
package tasks;

import callbacks.ResultCallback;

/**
 * A gate callback whose work is run; passing the gate runs it.
 */
public interface Task extends ResultCallback {
    void run();

    @Override
    default void onSuccess() {
        run();
    }
}
