/*
 * Drives one OTP page's countdown with a one-second tick. onTick maps elapsed time onto the
 * controller's shared progress bar and onto the time label. onFinish writes a new OTP for the
 * stored password and profile index, resets the bar and restarts the timer with the same length.
 */
package app.motp.client;

import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;

import otl.snkl.SnorkelOTP.R;

/**
 * The OTP page countdown: each second advances the progress bar and shows the seconds left; at the
 * end the page gets a fresh OTP and the countdown starts again.
 */
public final class ProgressTimer extends CountDownTimer {
    public final RegistrationManager manager;
    public final long ms;
    public final TextView txtTime;
    public final View page;
    public final String password;
    public final int index;

    public ProgressTimer(RegistrationManager manager, long ms, TextView txtTime, View page, String password, int index) {
        super(ms, 1000L);
        this.manager = manager;
        this.ms = ms;
        this.txtTime = txtTime;
        this.page = page;
        this.password = password;
        this.index = index;
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        // Progress is in elapsed milliseconds, so the bar fills only if its max is ms; e.g. with
        // 30000 ms and 12500 left the bar shows 17500 and the label shows 13.
        this.manager.progressBar.setProgress((int) (this.ms - millisUntilFinished));
        // Rounded up, so the display runs from 30 down to 1.
        this.txtTime.setText(String.valueOf((millisUntilFinished + 999L) / 1000L));
    }

    @Override
    public final void onFinish() {
        ((TextView) this.page.findViewById(R.id.txtOTP)).setText(this.manager.otpStore.generateOtp(this.password, this.index));
        this.manager.progressBar.setProgress(0);
        // start() reuses the constructor's duration, so the cycle repeats until the timer is
        // cancelled.
        start();
    }
}
