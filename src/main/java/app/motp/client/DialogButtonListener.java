/*
 * One click handler shared by a message dialog's buttons. The constructor drops its int argument,
 * so the listener holds only the dialog and dismisses it.
 */
package app.motp.client;

import android.view.View;

/**
 * Every mode (Retry 1, OK 2-4, Cancel 5) closes the dialog and leaves the user on the current
 * page, e.g. with the token field ready for another try.
 */
public final class DialogButtonListener implements View.OnClickListener {
    public final MessageDialog dialog;

    public DialogButtonListener(MessageDialog dialog, int n) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        this.dialog.dismiss();
    }
}
