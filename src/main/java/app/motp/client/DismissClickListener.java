/*
 * Click handler for a dialog button whose mode picks the exit path. Mode 0 cancels the flow
 * controller's expiry timer, dismisses the dialog and finishes the activity. Any other value
 * dismisses and cancels the dialog, then finishes the affinity of both the wrapped activity and
 * this one.
 */
package app.motp.client;

import android.view.View;

import otl.snkl.SnorkelOTP.SnorkelOTP;

public final class DismissClickListener implements View.OnClickListener
{
    public final int mode;
    public final SnorkelOTP snorkelOtp;
    public final MessageDialog dialog;

    public DismissClickListener(SnorkelOTP snorkelOtp, MessageDialog dialog, int mode) {
        this.mode = mode;
        this.snorkelOtp = snorkelOtp;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        switch (this.mode) {
            case 0: {
                // InitTask installs the controller with expiryTimer set to null, so the timer is
                // checked before it is cancelled.
                if (snorkelOtp.flowController.expiryTimer != null) {
                    snorkelOtp.flowController.expiryTimer.cancel();
                }
                this.dialog.dismiss();
                snorkelOtp.finish();
                return;
            }
            default: {
                // Both the wrapped activity and this one finish their affinity; exceptions from these
                // calls are swallowed.
                try {
                    dialog.dismiss();
                    dialog.cancel();
                    snorkelOtp.activity.finishAffinity();
                    snorkelOtp.finishAffinity();
                }
                catch (Exception ex) {
                    ex.getMessage();
                }
            }
        }
    }
}
