/*
 * Lets a result callback be written as onSecurityChecked alone; the default onSuccess forwards to
 * it.
 */
package security;

import callbacks.ResultCallback;

/**
 * A gate callback whose work is onSecurityChecked; passing the gate runs it.
 */
public interface SecurityCallback extends ResultCallback {
    void onSecurityChecked();

    @Override
    default void onSuccess() {
        onSecurityChecked();
    }
}
