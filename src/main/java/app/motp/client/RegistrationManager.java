/*
 * Drives the screens of an OTP client: password entry, new-password and registration-token pages,
 * the OTP page with its countdown, and per-profile serial details. Public fields carry state
 * shared with listeners, timers and tasks: currentPageId names the view on screen for
 * hideKeyboard, pin holds the last accepted or chosen password reused for OTPs and checksums, and
 * profileIndex selects the profile. The usual path is start, then showPasswordPage, then
 * onPasswordSubmit, then onSerialSelected, then showOtpPage. A new user goes through
 * onNewPasswordSubmit, showSmsOtpPage and onRegistrationTokenSubmit, which starts a
 * RegistrationTask; requestRegistration runs the server exchange, and handleRegistrationResult and
 * showRegistrationError turn failures into dialogs and return to the token or password page. Most
 * methods catch their own exceptions, so a failed lookup or store call usually leaves the current
 * screen in place.
 */
package app.motp.client;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.CountDownTimer;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.Charset;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import androidx.activity.result.OtpStore;
import app.secure.SecureElementManager;
import auth.biometric.BiometricSigningCallback;
import auth.AuthCallback;
import otl.snkl.SnorkelOTP.R;
import otl.snkl.SnorkelOTP.SnorkelOTP;
import ui.UiRunnable;

public final class RegistrationManager {
    /**
     * Id given to the view last set as content by the page builders, for example 6 for the
     * password page and 10 for the OTP page; hideKeyboard looks the view up by this id to get a
     * window token.
     */
    public int currentPageId;
    public String confirmRegistrationUrl;
    public OtpStore otpStore;
    public SecureHttpClient networkClient;
    /**
     * Records whether the keyboard has already been toggled away: hideKeyboard toggles it only
     * while this is false and then sets it, and the pages that force the keyboard open reset it to
     * false.
     */
    public boolean softInputHidden;
    public String seedSharingUrl;
    /**
     * Password last accepted by verifyPassword or chosen on the new-password page;
     * onSerialSelected falls back to it when called with null, and getSerialNumber re-verifies it
     * before use.
     */
    public String pin;
    /**
     * Ten-minute (600000 ms) timer replaced on every showOtpPage call; the previous one is
     * cancelled first, so only one runs at a time.
     */
    public ExpiryTimer expiryTimer;
    public SnorkelOTP snorkelOtp;
    public int profileIndex;
    public LayoutInflater layoutInflater;
    public InputMethodManager inputMethodManager;
    public String appVersionUrl;
    /**
     * Thirty-second ProgressTimer of the current OTP page; cancelTimer stops it and nulls the
     * field, which makes a second cancelTimer call do nothing.
     */
    public CountDownTimer countDownTimer;
    public long timerDurationMs;
    public ProgressBar progressBar;
    public String registrationToken;

    /**
     * Toggles the details drop-down of the profile at position. The handle's selected flag means
     * collapsed: showOtpPage leaves it selected, so the first tap expands and the next tap
     * collapses. Expanding adds a Serial Number row and one time row read from that profile's JSON
     * entry.
     */
    public static void updateProfileRows(final RegistrationManager registrationManager, View view, final int position) {
        final LayoutInflater layoutInflater = registrationManager.layoutInflater;
        try {
            final ImageView imageView = view.findViewById(R.id.handle);
            final LinearLayout linearLayout = view.findViewById(R.id.dropDown);
            // Three separate inflations are needed because a View can have only one parent; adding
            // the same row object to the drop-down twice would throw.
            final View inflate = layoutInflater.inflate(R.layout.clientsecretprofile, null);
            final View lastLoginRow = layoutInflater.inflate(R.layout.clientsecretprofile, null);
            final View registrationRow = layoutInflater.inflate(R.layout.clientsecretprofile, null);
            final OtpStore otpStore = registrationManager.otpStore;
            // Without a store there is no profile data, so the drop-down stays as it is.
            if (otpStore == null) {
                return;
            }
            JSONArray array;
            try {
                array = null;
                // Missing profile, "lastactivity" or "regtime" entries throw a JSONException; the
                // catch below leaves array null and the method returns without changing the view.
                final JSONObject jsonObject = ((JSONObject)otpStore.config).getJSONArray("profile").getJSONObject(position);
                if (jsonObject != null) {
                    final JSONArray jsonArray = new JSONArray();
                    jsonArray.put(0, jsonObject.getString("lastactivity"));
                    jsonArray.put(1, jsonObject.getString("regtime"));
                    array = jsonArray;
                }
            }
            catch (final Exception ex) {
                try {
                    ex.printStackTrace();
                    array = null;
                }
                catch (final Exception printException) {
                    Toast.makeText(registrationManager.snorkelOtp, printException.getMessage(), 1).show();
                    return;
                }
            }
            if (array == null) {
                return;
            }
            final String lastActivity = String.valueOf(array.get(0));
            final String regTime = String.valueOf(array.get(1));
            // Both times are stored as epoch-millisecond strings; Long.valueOf throws
            // NumberFormatException on any other text, which the outer catch turns into a toast.
            // The pattern gives day, abbreviated month, four-digit year and 24-hour time in US
            // month names.
            final String lastLoginText = new SimpleDateFormat("dd/MMM/yyyy HH:mm:ss", Locale.US).format(Long.valueOf(lastActivity));
            final String registrationText = new SimpleDateFormat("dd/MMM/yyyy HH:mm:ss", Locale.US).format(Long.valueOf(regTime));
            // Selected handle means the drop-down is collapsed, so this branch expands it and
            // clears the flag.
            if (imageView.isSelected()) {
                imageView.setSelected(false);
                linearLayout.setVisibility(View.VISIBLE);
                ((TextView)inflate.findViewById(R.id.description)).setText("Serial Number");
                ((TextView)inflate.findViewById(R.id.details)).setText(otpStore.seedChecksum(registrationManager.pin, position));
                linearLayout.addView(inflate);
                inflate.findViewById(R.id.line1).setVisibility(View.VISIBLE);
                // Only one time row is added: last login when its text is non-empty, otherwise
                // registration time; the divider line stays visible under each row that was added.
                if (lastLoginText.length() != 0) {
                    ((TextView)lastLoginRow.findViewById(R.id.description)).setText("Last Login Time");
                    ((TextView)lastLoginRow.findViewById(R.id.details)).setText(lastLoginText);
                    linearLayout.addView(lastLoginRow);
                    lastLoginRow.findViewById(R.id.line1).setVisibility(View.VISIBLE);
                }
                else if (registrationText.length() != 0) {
                    ((TextView)registrationRow.findViewById(R.id.description)).setText("Registration Time");
                    ((TextView)registrationRow.findViewById(R.id.details)).setText(registrationText);
                    linearLayout.addView(registrationRow);
                }
                else {
                    inflate.findViewById(R.id.line1).setVisibility(View.GONE);
                    lastLoginRow.findViewById(R.id.line1).setVisibility(View.GONE);
                    registrationRow.findViewById(R.id.line1).setVisibility(View.GONE);
                }
                return;
            }
            // Collapse: mark the handle selected again and drop all rows, so the next expand
            // rebuilds them from fresh profile data.
            imageView.setSelected(true);
            linearLayout.removeAllViews();
            linearLayout.setVisibility(View.GONE);
        }
        catch (final Exception ex) {
            // Toast length 1 is Toast.LENGTH_LONG.
            Toast.makeText(registrationManager.snorkelOtp, ex.getMessage(), 1).show();
        }
    }

    /**
     * Maps the four error strings returned by requestRegistration to dialogs. Any other string,
     * including a successful Base64 result, matches no branch and the dialog is built but never
     * shown. A null error throws, because compareTo is called on it.
     */
    public static void showRegistrationError(final RegistrationManager registrationManager, final String error) {
        final MessageDialog messageDialog = new MessageDialog(registrationManager.snorkelOtp);
        if (error.compareTo("WRONG TOKEN") == 0) {
            messageDialog.show();
            messageDialog.messageView.setText("Registration failed. Invalid registration token");
            messageDialog.okButton.setText("Retry");
            messageDialog.okButton.setOnClickListener(new DialogButtonListener(messageDialog, 1));
            messageDialog.cancelButton.setText("Exit");
            messageDialog.cancelButton.setOnClickListener(new DialogClickListener(registrationManager, messageDialog, 3));
            return;
        }
        if (error.compareTo("INVALID CERT") == 0) {
            messageDialog.show();
            messageDialog.messageView.setText("Update application to proceed with registration");
            messageDialog.okButton.setText("OK");
            // Rule 14 is RelativeLayout.CENTER_HORIZONTAL; clearing rule 21, ALIGN_PARENT_END,
            // moves the only remaining button from the end edge to the centre once cancel is
            // hidden.
            final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)messageDialog.okButton.getLayoutParams();
            layoutParams.addRule(14);
            layoutParams.addRule(21, 0);
            messageDialog.okButton.setLayoutParams(layoutParams);
            messageDialog.okButton.setOnClickListener(new DialogButtonListener(messageDialog, 2));
            messageDialog.cancelButton.setVisibility(View.GONE);
            return;
        }
        if (error.compareTo("NO CONNECT") == 0) {
            messageDialog.show();
            messageDialog.messageView.setText("Error during registration. Check your internet connectivity");
            messageDialog.okButton.setText("OK");
            messageDialog.okButton.setOnClickListener(new DialogButtonListener(messageDialog, 3));
            messageDialog.cancelButton.setText("Exit");
            messageDialog.cancelButton.setOnClickListener(new DialogClickListener(registrationManager, messageDialog, 4));
            return;
        }
        if (error.compareTo("FAILURE") == 0) {
            messageDialog.show();
            messageDialog.messageView.setText("Registration failed! Check for application updates");
            messageDialog.okButton.setText("Retry");
            messageDialog.okButton.setOnClickListener(new DialogClickListener(registrationManager, messageDialog, 5));
            messageDialog.cancelButton.setText("Exit");
            messageDialog.cancelButton.setOnClickListener(new DialogClickListener(registrationManager, messageDialog, 6));
        }
    }

    /**
     * Returns the checksum of profile 0 only when pin is non-empty and verifyPassword accepts it
     * with 0. A null or empty pin, a rejected pin, or an exception in either store call all give
     * null.
     */
    public final String getSerialNumber() {
        OtpStore otpProfileStore = this.otpStore;
        boolean verified;
        try {
            String currentPin = this.pin;
            verified = currentPin != null && currentPin.length() > 0 && otpProfileStore.verifyPassword(this.pin) == 0;
        }
        catch (Exception exception) {
            verified = false;
        }
        if (!verified) {
            return null;
        }
        try {
            return otpProfileStore.seedChecksum(this.pin, 0);
        }
        catch (Exception exception) {
            return null;
        }
    }

    /**
     * Starts a biometric prompt whose callback signs the fixed payload with the
     * "otl_tee_authentication_key" key. The signature object is created first, with digest "NONE";
     * if that throws, or anything later throws, AuthCallback gets the exception message through
     * onAuthenticationError. When isBiometricAvailable(false) is false, no prompt appears and the
     * callback is never called.
     */
    public final void authenticateBiometric(TextView textView, TextView textView2) {
        SecureElementManager secureElementManager = (SecureElementManager) this.otpStore.secureElement;
        byte[] payload = "dummysign".getBytes();
        AuthCallback callback = new AuthCallback(this, textView, textView2);
        secureElementManager.getClass();
        try {
            Signature createSignature = secureElementManager.createSignature("otl_tee_authentication_key", "NONE");
            boolean isBiometricAvailable = secureElementManager.isBiometricAvailable(false);
            if (isBiometricAvailable) {
                // The prompt runs its callbacks through a main-thread executor, and
                // BiometricSigningCallback receives both the prepared Signature and the payload it
                // is meant to sign.
                androidx.biometric.BiometricPrompt biometricPrompt = new androidx.biometric.BiometricPrompt((SnorkelOTP) secureElementManager.appContext,
                        new androidx.biometric.MainThreadExecutor(2),
                        new BiometricSigningCallback(secureElementManager, callback, createSignature, payload));
                androidx.biometric.PromptInfo promptInfoBuilder = new androidx.biometric.PromptInfo();
                promptInfoBuilder.title = "Authenticate using biometric";
                promptInfoBuilder.subtitle = "";
                promptInfoBuilder.description = "";
                promptInfoBuilder.negativeButtonText = "Cancel";
                biometricPrompt.authenticate(promptInfoBuilder.build(), new SecureElementManager(createSignature));
            }
        } catch (Exception exception) {
            callback.onAuthenticationError(exception.getMessage());
        }
    }

    /**
     * Handles the password page submit. A result of 0 from verifyPassword stores the pin, resets to profile 0
     * and shows its OTP. A result of -2022 rebuilds the password page, which re-runs its biometric
     * checks, and then clears the field. Any other result only clears the field. Exceptions are
     * swallowed.
     */
    public final void onPasswordSubmit() {
        final Activity snorkelOtpActivity = this.snorkelOtp;
        try {
            // Id 6 is the password page built by showPasswordPage, which holds this edit text.
            EditText editText = snorkelOtpActivity.findViewById(6).findViewById(R.id.passwodEditText);
            switch (editText.getText().toString().length()) {
                case 0:
                    // An empty field is rejected before verifyPassword, so the store is not
                    // consulted for empty input.
                    AppStateChecker.showMessage(snorkelOtpActivity, "Password cannot be empty");
                    hideKeyboard();
                    return;
            }
            String passwordInput = editText.getText().toString();
            switch (this.otpStore.verifyPassword(passwordInput)) {
                case 0:
                    this.pin = passwordInput;
                    this.profileIndex = 0;
                    // Index 0 selects the first profile; onSerialSelected generates its OTP with
                    // the just-verified password and shows the OTP page.
                    onSerialSelected(passwordInput, 0);
                    return;
                case -2022:
                    try {
                        showPasswordPage();
                    } catch (Exception exception) {
                        exception.getMessage();
                    }
                    hideKeyboard();
                    editText.setText("");
                    return;
                default:
                    hideKeyboard();
                    editText.setText("");
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Reads the registration token from the page with id 11, which showSmsOtpPage builds, and
     * starts a RegistrationTask in mode 11 with the token's UTF-8 bytes. A missing edit text and
     * an empty one give different messages, and neither starts the task.
     */
    public final void onRegistrationTokenSubmit() {
        SnorkelOTP snorkelOtpActivity = this.snorkelOtp;
        try {
            View registrationTokenContainer = snorkelOtpActivity.findViewById(11);
            EditText editText = registrationTokenContainer.findViewById(R.id.editText2);
            registrationTokenContainer.requestFocus();
            if (editText != null && editText.getText().toString().length() > 0) {
                this.registrationToken = editText.getText().toString();
            } else {
                if (editText == null || editText.getText().toString().length() != 0) {
                    AppStateChecker.showMessage(snorkelOtpActivity, "Please enter a valid registration token");
                    return;
                }
                AppStateChecker.showMessage(snorkelOtpActivity, "Please enter your registration token");
                return;
            }
            // The page id is set before the task starts, so code running afterwards sees id 11,
            // the view the token came from.
            this.currentPageId = 11;
            new RegistrationTask(this, snorkelOtpActivity, 11, this.registrationToken.getBytes(Charset.forName("UTF-8"))).execute(new Void[0]);
        } catch (Exception ex) {
            System.out.print(ex.getMessage());
        }
    }

    /**
     * Changes the password. The checks run in this order: all three fields non-empty, new and
     * confirm at least 4 chars, new equal to confirm, new different from old, and finally verifyPassword
     * accepting the old password. Only after all of them is pin replaced and changePassword called
     * with the old and new values.
     */
    public final void onChangePassword() {
        OtpStore otpProfileStore = this.otpStore;
        Activity snorkelOtpActivity = this.snorkelOtp;
        try {
            // The change-password page is looked up by id 5 and must contain all three fields; a
            // missing field throws, and the empty catch at the end swallows it without a message.
            View changePasswordView = snorkelOtpActivity.findViewById(5);
            EditText oldPasswordText = changePasswordView.findViewById(R.id.OldPasswodEditText);
            EditText newPasswordText = changePasswordView.findViewById(R.id.NewPasswodEditText);
            EditText confirmPasswordText = changePasswordView.findViewById(R.id.ConfirmPasswodEditText);
            int length = oldPasswordText.getText().toString().length();
            if (length <= 0) {
                AppStateChecker.showMessage(snorkelOtpActivity, "Old Password cannot be empty");
                this.hideKeyboard();
            }
            else {
                length = newPasswordText.getText().toString().length();
                if (length <= 0) {
                    AppStateChecker.showMessage(snorkelOtpActivity, "New Password cannot be empty");
                    this.hideKeyboard();
                }
                else {
                    length = confirmPasswordText.getText().toString().length();
                    if (length <= 0) {
                        AppStateChecker.showMessage(snorkelOtpActivity, "Confirm password cannot be empty");
                        this.hideKeyboard();
                    }
                    else {
                        length = newPasswordText.getText().toString().length();
                        // Length is checked on both new and confirm, so "abc"/"abc" fails here
                        // while "abcd"/"abcd" moves on to the match check.
                        if (length >= 4 && confirmPasswordText.getText().toString().length() >= 4) {
                            boolean matches = newPasswordText.getText().toString().compareTo(confirmPasswordText.getText().toString()) == 0;
                            if (matches) {
                                // compareTo returning 0 means the strings are equal, so a new
                                // password equal to the old one is refused before the store is
                                // touched.
                                length = newPasswordText.getText().toString().compareTo(oldPasswordText.getText().toString());
                                if (length == 0) {
                                    AppStateChecker.showMessage(snorkelOtpActivity, "New and Old password cannot be same");
                                    newPasswordText.setText("");
                                    confirmPasswordText.setText("");
                                    this.hideKeyboard();
                                }
                                else {
                                    final int verifyResult = otpProfileStore.verifyPassword(oldPasswordText.getText().toString());
                                    switch (verifyResult) {
                                        case 0:
                                            // pin takes the new value before changePassword runs,
                                            // so the OTPs and checksums computed afterwards use
                                            // the new password.
                                            this.pin = newPasswordText.getText().toString();
                                            otpProfileStore.changePassword(oldPasswordText.getText().toString(), this.pin);
                                            this.getSerialNumber();
                                            this.hideKeyboard();
                                            snorkelOtpActivity.runOnUiThread(new UiRunnable(14, this));
                                            break;
                                        default:
                                            // A wrong old password clears all three fields and
                                            // shows no message of its own.
                                            this.hideKeyboard();
                                            oldPasswordText.setText("");
                                            newPasswordText.setText("");
                                            confirmPasswordText.setText("");
                                            break;
                                    }
                                }
                            }
                            else {
                                AppStateChecker.showMessage(snorkelOtpActivity, "Password mismatch");
                                newPasswordText.setText("");
                                confirmPasswordText.setText("");
                                this.hideKeyboard();
                            }
                        }
                        else {
                            AppStateChecker.showMessage(snorkelOtpActivity, "Password must have minimum 4 characters");
                            this.hideKeyboard();
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Validates the password and confirmation on the page with id 1 (the token page) and, when
     * both are at least 4 chars and equal, keeps the password in pin and moves on to the SMS OTP
     * page. Nothing is written to the store here; pin carries the value onward.
     */
    public final void onNewPasswordSubmit() {
        final Activity snorkelOtpActivity = this.snorkelOtp;
        try {
            final View setPassword = snorkelOtpActivity.findViewById(1);
            final EditText passwordText = setPassword.findViewById(R.id.editText2);
            final EditText confirmPasswordText = setPassword.findViewById(R.id.ConfirmPasswodEditText);
            // A focused password field with an empty confirmation is refused at once, even if the
            // password field itself has text.
            final boolean confirmEmpty = passwordText.isFocused() && confirmPasswordText.getText().toString().length() <= 0;
            if (confirmEmpty) {
                AppStateChecker.showMessage(snorkelOtpActivity, "Fields cannot be empty");
                this.hideKeyboard();
            }
            else if (passwordText.getText().toString().length() > 0 && confirmPasswordText.getText().toString().length() > 0) {
                // Example: "123" and "123" both have 3 chars and are refused here; "1234" and
                // "1243" pass the length check and are refused as a mismatch below.
                if (passwordText.getText().toString().length() < 4 || confirmPasswordText.getText().toString().length() < 4) {
                    AppStateChecker.showMessage(snorkelOtpActivity, "Password should have minimum 4 characters");
                    this.hideKeyboard();
                    return;
                }
                if (!passwordText.getText().toString().equals(confirmPasswordText.getText().toString())) {
                    AppStateChecker.showMessage(snorkelOtpActivity, "Password mismatch");
                    passwordText.setText("");
                    confirmPasswordText.setText("");
                    this.hideKeyboard();
                    return;
                }
                this.pin = passwordText.getText().toString();
                this.hideKeyboard();
                this.showSmsOtpPage();
            }
            else {
                AppStateChecker.showMessage(snorkelOtpActivity, "Fields cannot be empty");
                this.hideKeyboard();
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Generates the OTP for profile index and shows it. A null password falls back to pin. A null
     * result or an exception from generateOtp leaves the OTP empty, which gives the "Application
     * corrupted" message instead of the OTP page.
     */
    public final void onSerialSelected(String password, int index) {
        final OtpStore otpStore = this.otpStore;
        try {
            this.profileIndex = index;
            otpStore.getClass();
            JSONObject jsonObject;
            try {
                // A failed lookup only nulls jsonObject; the OTP is still generated and shown,
                // through the second branch below.
                jsonObject = ((JSONObject)otpStore.config).getJSONArray("profile").getJSONObject(index);
            }
            catch (Exception ex) {
                ex.printStackTrace();
                jsonObject = null;
            }
            if (password == null) {
                password = this.pin;
            }
            int currentIndex = this.profileIndex;
            String otp = "";
            try {
                String ocra = this.otpStore.generateOtp(password, currentIndex);
                if (ocra != null) {
                    otp = ocra;
                }
            }
            catch (Exception exception) {
            }
            // The current time in epoch milliseconds goes in as the first of the two time
            // arguments, with null for the other. It is recorded before the empty-OTP check, so it
            // is stored even when generation failed.
            otpStore.updateProfileTimes(String.valueOf(new Date().getTime()), null, this.profileIndex);

            if (otp.length() <= 0) {
                AppStateChecker.showMessage(this.snorkelOtp, "Application corrupted!. Please reinstall");
            }
            else {
                if (jsonObject != null) {
                    // These lookups throw when the profile lacks "appname" or "name", which skips
                    // showOtpPage and lands in the outer catch, so such a profile never reaches
                    // the OTP page.
                    jsonObject.getString("appname");
                    jsonObject.getString("name");
                    this.showOtpPage(otp, password, this.profileIndex);
                }
                else {
                    this.showOtpPage(otp, password, this.profileIndex);
                }
                this.hideKeyboard();
                // showOtpPage already ran hideKeyboard, so the flag is simply set here to keep
                // later hideKeyboard calls from toggling the keyboard back.
                this.softInputHidden = true;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Hides the soft keyboard in two steps: a one-time toggle (flag 1 is SHOW_IMPLICIT) guarded by
     * softInputHidden, then hideSoftInputFromWindow using the token of the view with id
     * currentPageId. When no view has that id, the null view throws and the catch leaves the
     * keyboard as it is.
     */
    public final void hideKeyboard() {
        try {
            if (this.inputMethodManager != null) {
                if (!this.softInputHidden) {
                    this.inputMethodManager.toggleSoftInput(1, 0);
                    this.softInputHidden = true;
                }
                View view = this.snorkelOtp.findViewById(this.currentPageId);
                this.inputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
            }
        }
        catch (Exception exception) {
        }
    }

    /**
     * Compares only the major and minor parts of the dotted version names. Required "2.3" against
     * installed "2.1" gives true, and against "3.0" gives false; "2.3.9" against "2.3.1" gives
     * false, since later parts are ignored. A name without a dot or with non-numeric parts throws
     * and gives false.
     */
    public final boolean isUpdateRequired(final SnorkelOTP snorkelOTP, final String requiredVersion) {
        try {
            final Context context = this.snorkelOtp;
            try {
                String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (final Exception ex) {
            }
            final int requiredMajor = Integer.parseInt(requiredVersion.split("\\.")[0]);
            final int requiredMinor = Integer.parseInt(requiredVersion.split("\\.")[1]);
            final PackageInfo packageInfo = snorkelOTP.getPackageManager().getPackageInfo(snorkelOTP.getPackageName(), 0);
            final int installedMajor = Integer.parseInt(packageInfo.versionName.split("\\.")[0]);
            final int installedMinor = Integer.parseInt(packageInfo.versionName.split("\\.")[1]);
            if (requiredMajor > installedMajor || requiredMajor == installedMajor && requiredMinor > installedMinor) {
                return true;
            }
        }
        catch (final Exception ex) {
            // The one exception message that counts as needing an update is "Invalid Server
            // Certificate"; any other caught exception gives false.
            if (ex.getMessage().compareTo("Invalid Server Certificate") == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the two-round registration exchange with the server and returns either the Base64 of
     * the final result or one of the codes that showRegistrationError handles. The kipClient calls
     * must keep this order: prepareClientHello, processServerHello, buildClientNonce, then
     * verifyServerFinished. The Base64 output cannot equal a code: NO_WRAP keeps padding, so its
     * length is a multiple of 4 (never 7 like "FAILURE"), and its alphabet has no space.
     */
    public final String requestRegistration(KipClient kipClient, String kipServerHelloMessage, String serverUrl) {
        final SecureHttpClient networkClient = this.networkClient;

        try {
            String clientHello = kipClient.prepareClientHello(kipServerHelloMessage);
            networkClient.getClass();
            // Both requests POST to the same URL with the ct-kip+xml content type; a null reply is
            // reported as "NO CONNECT" rather than as a protocol error.
            String serverHello = SecureHttpClient.postRequest(serverUrl, clientHello, "application/vnd.otps.ct-kip+xml");
            if (serverHello == null) {
                return "NO CONNECT";
            }
            // Any non-zero result from processServerHello stops the exchange before the second
            // request is sent.
            if (kipClient.processServerHello(serverHello) != 0) {
                return "WRONG TOKEN";
            }
            String serverFinished = SecureHttpClient.postRequest(serverUrl, kipClient.buildClientNonce(), "application/vnd.otps.ct-kip+xml");
            if (serverFinished == null) {
                return "NO CONNECT";
            }
            byte[] result = kipClient.verifyServerFinished(serverFinished);
            if (result == null) {
                return "WRONG TOKEN";
            }
            return Base64.encodeToString(result, Base64.NO_WRAP);
        } catch (Exception ex) {
            // Any exception in the exchange, including a malformed server reply, becomes
            // "FAILURE".
            return "FAILURE";
        }
    }

    public final void showPasswordPage() {
        View view = this.layoutInflater.inflate(R.layout.password_page, null);
        // Id 6 is what onPasswordSubmit looks up to find the password field.
        view.setId(6);
        view.setOnClickListener(new PageClickListener(this, 7));
        this.currentPageId = 6;
        this.showView(view);

        View passwordEditText = (EditText) view.findViewById(R.id.passwodEditText);
        OtpStore otpProfileStore = this.otpStore;

        // Without a stored protection PIN the password field takes the focus
        if (otpProfileStore.protectionPin() == null) {
            if (!this.inputMethodManager.isAcceptingText()) {
                this.inputMethodManager.toggleSoftInput(2, 0);
            }
            this.softInputHidden = false;
            passwordEditText.requestFocus();
        }

        ((TextView)view.findViewById(R.id.textPwd)).setOnClickListener(new PageClickListener(this, 3));
        ((TextView)view.findViewById(R.id.textReg)).setOnClickListener(new PageClickListener(this, 4));

        TextView passwordFallbackTextView = view.findViewById(R.id.passwordFallback);
        TextView biometricTextView = view.findViewById(R.id.biometry);

        // When failedAttempts() is 5 or more, both options are hidden and the early return also skips the key
        // probe and RegistrationTask below.
        if (otpProfileStore.failedAttempts() >= 5) {
            passwordFallbackTextView.setVisibility(View.INVISIBLE);
            biometricTextView.setVisibility(View.INVISIBLE);
            return;
        }

        byte[] protectionPin = otpProfileStore.protectionPin();
        SnorkelOTP activity = this.snorkelOtp;

        if (protectionPin != null) {
            SecureElementManager secureElementManager = (SecureElementManager) otpProfileStore.secureElement;
            secureElementManager.getClass();
            boolean keyUsable;
            try {
                // Creating a SHA256 signature is used only as a probe; the signature is thrown
                // away, and only whether the key can still produce one matters.
                secureElementManager.createSignature("otl_tee_authentication_key", "SHA256");
                keyUsable = true;
            } catch (Exception exception) {
                keyUsable = false;
            }

            // Handle biometric changes
            if (!keyUsable || !((SecureElementManager) otpProfileStore.secureElement).isBiometricAvailable(false)) {
                AppStateChecker.showMessage(activity, "Change in biometry detected. Please enable biometric authentication again!");
                ((JSONObject) otpProfileStore.config).remove("protectionPIN");
                otpProfileStore.save(activity);
                try {
                    ((SecureElementManager) otpProfileStore.secureElement).deleteKey();
                } catch (Exception exception) {
                    exception.getMessage();
                }
            }
        }

        // ensureKeyStoreKey is called again in the second condition when the first is false.
        // isBiometricAvailable(true) without isBiometricAvailable(false) hides both options; with
        // (true) and a stored protectionPIN the prompt starts at once; with (true) but no
        // protectionPIN only the fallback link shows.
        if (otpProfileStore.ensureKeyStoreKey() && ((SecureElementManager) otpProfileStore.secureElement).isBiometricAvailable(true)
                && !((SecureElementManager) otpProfileStore.secureElement).isBiometricAvailable(false)) {
            passwordFallbackTextView.setVisibility(View.INVISIBLE);
            biometricTextView.setVisibility(View.INVISIBLE);
        } else if (otpProfileStore.ensureKeyStoreKey() && ((SecureElementManager) otpProfileStore.secureElement).isBiometricAvailable(true)) {
            if (((JSONObject) otpProfileStore.config).has("protectionPIN")) {
                passwordFallbackTextView.setVisibility(View.INVISIBLE);
                biometricTextView.setVisibility(View.VISIBLE);
                this.authenticateBiometric(biometricTextView, passwordFallbackTextView);
                biometricTextView.setOnClickListener(new SerialClickListener(this, biometricTextView, passwordFallbackTextView));
            } else {
                passwordFallbackTextView.setVisibility(View.VISIBLE);
                biometricTextView.setVisibility(View.INVISIBLE);
                passwordFallbackTextView.setOnClickListener(new PageClickListener(this, 5));
            }
        } else {
            passwordFallbackTextView.setVisibility(View.INVISIBLE);
            biometricTextView.setVisibility(View.INVISIBLE);
        }
        // Mode 21 with no payload; it runs whenever the page gets past the failed-attempts check,
        // whatever biometric branch was taken.
        new RegistrationTask(this, activity, 21, null).execute(new Void[0]);
    }

    public final void cancelTimer() {
        if (this.countDownTimer != null) {
            this.countDownTimer.cancel();
            this.countDownTimer = null;
        }
    }

    /**
     * Animates the view sliding in from the left, then makes it the activity's whole content,
     * replacing the previous page.
     */
    public final void showView(View view) {
        Activity snorkelOtpActivity = this.snorkelOtp;
        try {
            view.startAnimation(AnimationUtils.loadAnimation(snorkelOtpActivity, android.R.anim.slide_in_left));
            snorkelOtpActivity.setContentView(view);
        }
        catch (Exception ex) {
            System.out.print(ex.getMessage());
        }
    }

    /**
     * Shows str with a single centred OK button, using the same layout rules as the INVALID CERT
     * dialog.
     */
    public final void showErrorDialog(String str) {
        try {
            MessageDialog messageDialog = new MessageDialog(this.snorkelOtp);
            messageDialog.show();
            messageDialog.messageView.setText(str);
            messageDialog.cancelButton.setVisibility(View.GONE);
            messageDialog.okButton.setText("OK");
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) messageDialog.okButton.getLayoutParams();
            layoutParams.addRule(14);
            layoutParams.addRule(21, 0);
            messageDialog.okButton.setLayoutParams(layoutParams);
            messageDialog.okButton.setOnClickListener(new DialogButtonListener(messageDialog, 4));
        }
        catch (Exception ex) {
            System.out.print(ex.getMessage());
        }
    }

    /**
     * Shows otpValue on a new OTP page and restarts both timers. The ten-minute expiry timer is
     * replaced first; then the previous progress bar is reset and dropped, and cancelTimer stops
     * the old countdown before a new 30-second ProgressTimer starts, so only one countdown drives
     * the page. profilePassword and profileIndex go to the ProgressTimer.
     */
    public final void showOtpPage(String otpValue, String profilePassword, int profileIndex) {
        try {
            final CountDownTimer countDownTimer = this.expiryTimer;
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            final ExpiryTimer expiryTimer = new ExpiryTimer(this, 600000L);
            this.expiryTimer = expiryTimer;
            expiryTimer.start();
            this.hideKeyboard();
            final View inflate = this.layoutInflater.inflate(R.layout.otp_page, null);

            // The page-wide click listener is attached only when at least one profile exists.
            if (this.otpStore.profileCount > 0) {
                inflate.setOnClickListener(new PageClickListener(this, 7));
            }

            ((TextView)inflate.findViewById(R.id.txtOTP)).setText(otpValue);
            this.showView(inflate);

            if (this.progressBar != null) {
                this.progressBar.setProgress(0);
                this.progressBar = null;
            }
            this.cancelTimer();

            // Set up progress bar
            this.progressBar = (ProgressBar)inflate.findViewById(R.id.progressBar);
            this.timerDurationMs = 30L * 1000L; // 30 seconds
            // The bar maximum equals the duration in milliseconds (30000), so the countdown can
            // set progress directly in ms.
            this.progressBar.setMax(30*1000);

            final TextView timerTextView = inflate.findViewById(R.id.txtTime);
            this.countDownTimer = new ProgressTimer(this, timerDurationMs, timerTextView, inflate, profilePassword, profileIndex);
            this.countDownTimer.start();

            // Id 10 together with currentPageId 10 lets hideKeyboard find this page's window
            // token.
            inflate.setId(10);
            this.currentPageId = 10;

            final TextView refreshTextView = inflate.findViewById(R.id.generateNew);
            refreshTextView.setOnClickListener(new ImageClickListener(this, inflate, 0));

            final TextView generateButtonTextView = inflate.findViewById(R.id.imgGen);
            generateButtonTextView.setOnClickListener(new PageClickListener(this, 0));

            ImageView handleOrIconImageView = inflate.findViewById(R.id.handle);
            // Starting selected means collapsed, so the first tap on the handle expands the
            // profile details in updateProfileRows.
            handleOrIconImageView.setSelected(true);
            handleOrIconImageView.setOnClickListener(new ImageClickListener(this, inflate, 1));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Lets callers show the password page without handling its exceptions; a failure leaves the
     * current screen shown.
     */
    public final void showPasswordPageQuietly() {
        try {
            this.showPasswordPage();
        } catch (Exception ex) {
        }
    }

    /**
     * A registered user starts at the password page.
     */
    public final void start() {
        this.showPasswordPageQuietly();
    }

    /**
     * Explains that the network is off, with Enable and Exit buttons; the actions themselves come
     * from DialogClickListener.
     */
    public final void showNetworkDisabledDialog() {
        try {
            final MessageDialog messageDialog = new MessageDialog(this.snorkelOtp);
            messageDialog.show();
            messageDialog.messageView.setText("Mobile Data/Wifi disabled. Please enable it to proceed with registration");
            messageDialog.okButton.setText("Enable");
            messageDialog.okButton.setOnClickListener(new DialogClickListener(this, messageDialog, 1));
            messageDialog.cancelButton.setText("Exit");
            messageDialog.cancelButton.setOnClickListener(new DialogClickListener(this, messageDialog, 2));
        }
        catch (Exception ex) {
            System.out.print(ex.getMessage());
        }
    }

    /**
     * Builds the token page, id 1, which onNewPasswordSubmit reads, and forces the keyboard open
     * (flag 2 is SHOW_FORCED) unless a view is already taking text. When isReRegister is true, the
     * heading changes and profileIndex returns to 0.
     */
    public final void showTokenPage(boolean isReRegister) {
        try {
            final View inflate = this.layoutInflater.inflate(R.layout.token_page, null);
            inflate.setOnClickListener(new PageClickListener(this, 7));
            inflate.setId(1);
            this.currentPageId = 1;
            ((EditText)inflate.findViewById(R.id.editText2)).requestFocus();
            this.showView(inflate);
            if (!this.inputMethodManager.isAcceptingText()) {
                this.inputMethodManager.toggleSoftInput(2, 0);
            }
            this.softInputHidden = false;
            if (isReRegister) {
                ((TextView)inflate.findViewById(R.id.Regmsg)).setText("Re-Registration");
                this.profileIndex = 0;
            }
            inflate.setOnTouchListener(new TouchListener(this, this.snorkelOtp, 1));
        }
        catch (Exception ex) {
        }
    }

    /**
     * Shows the serial page for profile index. The checksum is computed first, so if it throws
     * nothing is shown or recorded; an OTP failure only leaves the OTP text empty. The current
     * time is recorded as the second time argument after the page is shown.
     */
    public final void showSerialDetails(String password, String name, int index) {
        OtpStore otpProfileStore = this.otpStore;
        try {
            final String profileChecksum = otpProfileStore.seedChecksum(password, index);
            String otp = "";
            try {
                final String computeOcraCode = this.otpStore.generateOtp(password, index);
                if (computeOcraCode != null) {
                    otp = computeOcraCode;
                }
            } catch (Exception exception) {
            }
            this.showSerialNumberPage(name, profileChecksum, otp);
            otpProfileStore.updateProfileTimes(null, String.valueOf(new Date().getTime()), index);
        }
        catch (Exception ex) {
            System.out.print(ex.getMessage());
        }
    }

    /**
     * The view gets id 11, the id onRegistrationTokenSubmit uses to find the token field, while
     * currentPageId is set to 12. The submit button's listener leads on to the token submission.
     */
    public final void showSmsOtpPage() {
        try {
            View smsOtpPageView = this.layoutInflater.inflate(R.layout.sms_otp_page, null);
            this.currentPageId = 12;
            smsOtpPageView.setId(11);
            this.showView(smsOtpPageView);
            EditText smsOtpEditText = smsOtpPageView.findViewById(R.id.editText2);
            smsOtpEditText.requestFocus();
            this.inputMethodManager.toggleSoftInput(2, 0);
            Button submitOtpButton = smsOtpPageView.findViewById(R.id.enterotp);
            submitOtpButton.setOnClickListener(new PageClickListener(this, 2));
        } catch (Exception exception) {
            Log.i("SnorkelOTP", "Exception showSMSOTPPage " + exception.getMessage());
        }
    }

    /**
     * With a null name only the serial is shown: the name, OTP and their labels are hidden, and
     * the page is set without the slide-in animation. With a name, all three values are filled and
     * showView then animates the same view in again.
     */
    public final void showSerialNumberPage(final String name, final String serial, final String otp) {
        try {
            this.hideKeyboard();
            final View inflate = this.layoutInflater.inflate(R.layout.serial_number_page, null);
            inflate.setId(4);
            this.currentPageId = 4;
            this.snorkelOtp.setContentView(inflate);

            if (name == null) {
                ((TextView)inflate.findViewById(R.id.editText2)).setVisibility(View.INVISIBLE);
                ((TextView)inflate.findViewById(R.id.txtOTP)).setVisibility(View.INVISIBLE);
                ((TextView)inflate.findViewById(R.id.profileLabel)).setVisibility(View.INVISIBLE);
                ((TextView)inflate.findViewById(R.id.otpLabel)).setVisibility(View.INVISIBLE);
                ((TextView)inflate.findViewById(R.id.serno)).setText(serial);
            } else {
                ((TextView)inflate.findViewById(R.id.editText2)).setText(name);
                ((TextView)inflate.findViewById(R.id.serno)).setText(serial);
                ((TextView)inflate.findViewById(R.id.txtOTP)).setText(otp);
                this.showView(inflate);
            }
        } catch (final Exception ex) {
            System.out.println("showSerialNoPage failed " + ex.getMessage());
        }
    }

    /**
     * Maps a registration result to UI. Each of -10203, -10202 and -10204 shows its own dialog;
     * any other negative value shows a generic storage error. Every error case returns -1 and goes
     * back to the token page when no profile exists, otherwise to the password page. A
     * non-negative result, such as 3, is returned unchanged with no UI; -5 shows the generic
     * dialog and returns -1.
     */
    public final int handleRegistrationResult(int result) {
        final SnorkelOTP snorkelOtp = this.snorkelOtp;
        try {
            if (result == -10203) {
                this.showErrorDialog("Registration failed. Invalid registration token");
                result = -1;
                if (!AppStateChecker.hasProfiles(snorkelOtp)) {
                    this.showTokenPage(false);
                    return result;
                } else {
                    this.showPasswordPageQuietly();
                    return result;
                }
            } else {
                if (result == -10202) {
                    this.showErrorDialog("Registration failed! Credential already present.Use Re-Register option");
                    result = -1;
                    if (!AppStateChecker.hasProfiles(snorkelOtp)) {
                        this.showTokenPage(false);
                        return result;
                    } else {
                        this.showPasswordPageQuietly();
                        return result;
                    }
                } else {
                    if (result == -10204) {
                        this.showErrorDialog("Re-Registration failed! Credential mismatch");
                        result = -1;
                        if (!AppStateChecker.hasProfiles(snorkelOtp)) {
                            this.showTokenPage(false);
                            return result;
                        } else {
                            this.showPasswordPageQuietly();
                            return result;
                        }
                    }
                    if (result >= 0) {
                        return result;
                    }
                    this.showErrorDialog("Registration failed! Error in storing details! Please try again");
                    result = -1;
                    if (!AppStateChecker.hasProfiles(snorkelOtp)) {
                        this.showTokenPage(false);
                        return result;
                    } else {
                        this.showPasswordPageQuietly();
                        return result;
                    }
                }
            }
        } catch (Exception ex) {
            // An exception in the dialog or page code still reports -1, though the screen may
            // already have been partly changed.
            result = -1;
        }

        return result;
    }
}
