/*
 * A Task that, when run, calls enforceSignatureVerified on its xorkeeInternal owner; every mode
 * value, 0 or otherwise, makes that same call.
 */
package app.motp.client;

import otl.xorkee.xorkeeInternal;
import tasks.Task;

public final class InternalTaskRunner implements Task {
    public final int mode;
    public final xorkeeInternal owner;

    public InternalTaskRunner(xorkeeInternal owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                owner.enforceSignatureVerified();
                break;
            default:
                owner.enforceSignatureVerified();
                break;
        }
    }
}
