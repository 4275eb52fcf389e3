/*
 * Click handler for the OTP page's images. Both modes read the controller's current profileIndex
 * at click time, so a listener stays correct after the selected profile changes.
 */
package app.motp.client;

import android.view.View;

/**
 * OTP page: mode 0 (generateNew) shows a fresh OTP, mode 1 (handle) toggles the profile details.
 */
public final class ImageClickListener implements View.OnClickListener {
    public final RegistrationManager manager;
    public final View page;
    public final int mode;

    public ImageClickListener(RegistrationManager manager, View page, int mode) {
        this.manager = manager;
        this.page = page;
        this.mode = mode;
    }

    @Override
    public final void onClick(View v) {
        if (this.mode == 1) {
            RegistrationManager.updateProfileRows(this.manager, this.page, this.manager.profileIndex);
        } else {
            // Passes null for the view argument and only the profile index.
            this.manager.onSerialSelected(null, this.manager.profileIndex);
        }
    }
}
