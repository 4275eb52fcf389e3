/*
 * Dispatches clicks from the flow's pages by the mode fixed at construction. Most modes hand
 * straight to the controller. Mode 3 builds the change-password page itself, and mode 5 checks the
 * typed password before starting a background biometric setup task. An unknown mode does nothing.
 */
package app.motp.client;

import android.view.View;
import android.widget.EditText;

import otl.snkl.SnorkelOTP.R;
import request.PendingRequest;

/**
 * Clicks on the flow's pages. Mode 0 reloads the OTP page, 2 submits the registration token, 3
 * opens the change-password page, 4 starts re-registration, 5 enables biometric login and 7 (a
 * tap on the page background) hides the keyboard.
 */
public final class PageClickListener implements View.OnClickListener {
    public final RegistrationManager manager;
    public final int mode;

    public PageClickListener(RegistrationManager manager, int mode) {
        this.manager = manager;
        this.mode = mode;
    }

    @Override
    public final void onClick(View v) {
        final RegistrationManager manager = this.manager;
        switch (this.mode) {
            case 0:
                // Shows "Loading OTP page.." and then a fresh OTP for profile 0.
                new RegistrationTask(manager, manager.snorkelOtp, 22, null).execute();
                return;
            case 2:
                manager.onRegistrationTokenSubmit();
                return;
            case 3: {
                // View id 5 is what onChangePassword reads; page 12 routes the left swipe to it.
                View page = manager.layoutInflater.inflate(R.layout.change_password_page, null);
                page.setId(5);
                manager.currentPageId = 12;
                manager.showView(page);
                return;
            }
            case 4:
                manager.showTokenPage(true);
                return;
            case 5: {
                // The typed password must log in before it is kept for biometric login.
                EditText editText = manager.snorkelOtp.findViewById(6).findViewById(R.id.passwodEditText);
                String password = editText.getText().toString();
                // Only a result of 0 lets setup go on; any other code ends the click with nothing
                // more done here.
                if (manager.otpStore.verifyPassword(password) != 0) {
                    return;
                }
                // All task fields are set before execute because the task reads them when it runs.
                // The request carries the verified password and a presenter that leads back to
                // this controller.
                BiometricSetupTask task = new BiometricSetupTask();
                task.showProgress = true;
                task.otp = manager.snorkelOtp;
                task.store = manager.otpStore;
                task.request = new PendingRequest(new RegistrationPresenter(manager), password, 0, false);
                task.execute();
                return;
            }
            case 7:
                manager.hideKeyboard();
                return;
        }
    }
}
