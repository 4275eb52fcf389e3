/*
 * Performs one of two UI actions, selected by code, on a target whose type the code implies. Any
 * other code does nothing, and a mismatched target throws ClassCastException.
 */
package ui;

import app.motp.client.RegistrationManager;

import otl.xorkee.R;
import otl.xorkee.xorkeeInternal;

/**
 * UI-thread work picked by code: 14 shows the password page, 16 refuses a device with USB
 * debugging on, like the other device checks.
 */
public final class UiRunnable implements Runnable {
    public final int code;
    public final Object target;

    public UiRunnable(int code, Object target) {
        this.code = code;
        this.target = target;
    }

    @Override
    public void run() {
        switch (code) {
            case 14:
                ((RegistrationManager) target).showPasswordPageQuietly();
                break;
            case 16: {
                xorkeeInternal helper = (xorkeeInternal) target;
                // The message is the resource string t38, read from the helper's activity
                // resources.
                helper.showErrorAndExit(helper.activity.getResources().getString(R.string.t38));
                break;
            }
        }
    }
}
