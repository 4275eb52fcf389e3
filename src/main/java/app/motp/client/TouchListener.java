/*
 * Touch handler built with a controller and a mode; the activity argument is not stored. In any
 * mode other than 1 a touch has no effect, and in every mode onTouch reports the event as not
 * handled.
 */
package app.motp.client;

import android.view.MotionEvent;
import android.view.View;

import otl.snkl.SnorkelOTP.SnorkelOTP;

/**
 * Mode 1 (the set-password page): a touch hides the keyboard. The event is never consumed, so the
 * activity's swipe routing still sees it.
 */
public final class TouchListener implements View.OnTouchListener {
    public final RegistrationManager manager;
    public final int mode;

    public TouchListener(RegistrationManager manager, SnorkelOTP activity, int mode) {
        this.manager = manager;
        this.mode = mode;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        if (this.mode == 1) {
            this.manager.hideKeyboard();
        }
        return false;
    }
}
