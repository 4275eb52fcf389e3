/*
 * Routes a message dialog's button to the flow controller. The dialog is dismissed first in every
 * mode, so it never stays on screen behind the next step.
 */
package app.motp.client;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

/**
 * Mode 1 (Enable) opens the wireless settings, 5 (Retry) submits the token again, and every other
 * mode (Exit) closes the app.
 */
public final class DialogClickListener implements View.OnClickListener {
    public final RegistrationManager manager;
    public final MessageDialog dialog;
    public final int mode;

    public DialogClickListener(RegistrationManager manager, MessageDialog dialog, int mode) {
        this.manager = manager;
        this.dialog = dialog;
        this.mode = mode;
    }

    @Override
    public final void onClick(View v) {
        this.dialog.dismiss();
        switch (this.mode) {
            case 1:
                // The activity is not finished here, so going back from the settings screen
                // returns to the app.
                this.manager.snorkelOtp.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                return;
            case 5:
                // Resubmits the token through the same path as the token page's submit button.
                this.manager.onRegistrationTokenSubmit();
                return;
            default:
                // The expiry timer is cancelled before finishing so that its onFinish cannot fire
                // later on a finishing activity; the null check covers the case where the timer
                // does not exist yet.
                if (this.manager.expiryTimer != null) {
                    this.manager.expiryTimer.cancel();
                }
                this.manager.snorkelOtp.finish();
        }
    }
}
