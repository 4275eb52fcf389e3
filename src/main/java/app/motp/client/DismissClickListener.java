package app.motp.client;

import android.app.Dialog;
import android.view.View;

import otl.snkl.SnorkelOTP.SnorkelOTP;

/**
 * Mode 0 closes only this activity; any other value closes the whole task.
 */
public final class DismissClickListener implements View.OnClickListener
{
    public final int n;
    public final SnorkelOTP oot;
    public final MessageDialog dialog;

    public DismissClickListener(SnorkelOTP oot, MessageDialog dialog, int n) {
        this.n = n;
        this.oot = oot;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        switch (this.n) {
            case 0: {
                final SnorkelOTP oot = this.oot;
                // Cancelled before finishing so the timer does not keep running after the activity
                // is gone.
                if (oot.flowController.expiryTimer != null) {
                    oot.flowController.expiryTimer.cancel();
                }
                this.dialog.dismiss();
                oot.finish();
                return;
            }
            default: {
                final SnorkelOTP oot2 = this.oot;
                final Dialog dialog = this.dialog;
                // Both the wrapped activity and oot finish their affinity; exceptions from these
                // calls are swallowed.
                try {
                    dialog.dismiss();
                    dialog.cancel();
                    oot2.activity.finishAffinity();
                    oot2.finishAffinity();
                }
                catch (Exception ex) {
                    ex.getMessage();
                }
            }
        }
    }
}
