/*
 * Keeps the two labels it was given and hands both to the controller's authenticateBiometric on
 * every click, so each retry receives the same pair of labels as the first prompt.
 */
package app.motp.client;

import android.view.View;
import android.widget.TextView;

/**
 * The biometry link: a click starts the biometric prompt again.
 */
public final class SerialClickListener implements View.OnClickListener {
    public final RegistrationManager manager;
    public final TextView biometry;
    public final TextView fallback;

    public SerialClickListener(RegistrationManager manager, TextView biometry, TextView fallback) {
        this.manager = manager;
        this.biometry = biometry;
        this.fallback = fallback;
    }

    @Override
    public final void onClick(View v) {
        this.manager.authenticateBiometric(this.biometry, this.fallback);
    }
}
