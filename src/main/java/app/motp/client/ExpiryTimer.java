/*
 * Built with the session length in milliseconds and a one-second tick. Only onFinish acts: it
 * calls cancelTimer on the controller before asking the activity for the expired-session dialog.
 */
package app.motp.client;

import android.os.CountDownTimer;

/**
 * The OTP page session: when it runs out the OTP stops refreshing and the session-expired dialog,
 * whose OK closes the app, covers the screen.
 */
public final class ExpiryTimer extends CountDownTimer {
    public final RegistrationManager manager;

    public ExpiryTimer(RegistrationManager manager, long ms) {
        super(ms, 1000L);
        this.manager = manager;
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        // Only the end of the session matters.
    }

    @Override
    public final void onFinish() {
        this.manager.cancelTimer();
        this.manager.snorkelOtp.showErrorDialog("Session Expired. Please restart the application.");
    }
}
