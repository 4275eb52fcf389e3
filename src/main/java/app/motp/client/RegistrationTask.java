/*
 * Runs one step of the registration and time-sync flow, chosen by the mode value, and shows a
 * blocking progress dialog for every mode except 21. doInBackground reduces the step to a status
 * string, or to the server time in seconds for modes 20 and 21. onPostExecute maps that result
 * onto the host's dialogs, the profile display or the stored time drift. Both methods share the
 * host RegistrationManager, its otpStore and networkClient, and the pin, profileIndex and
 * registration token kept on it. A confirmed registration writes host.profileIndex here.
 */
package app.motp.client;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.activity.result.OtpStore;
import otl.snkl.SnorkelOTP.SnorkelOTP;

public final class RegistrationTask extends AsyncTask<Void, Void, String> {
    public final byte[] payload;
    public ProgressDialog progressDialog = null;
    public final SnorkelOTP otp;
    /**
     * mode selects both the progress message and the work done. A value with no matching branch
     * gets a dialog with no message, returns FAILURE from doInBackground, and only has that dialog
     * dismissed in onPostExecute.
     */
    public final int mode;
    public final RegistrationManager host;

    public RegistrationTask(RegistrationManager host, SnorkelOTP otp, int mode, byte[] payload) {
        this.host = host;
        this.payload = payload;
        this.otp = otp;
        this.mode = mode;
    }

    @Override
    public void onPreExecute() {

        // Mode 21 runs without a dialog, so progressDialog stays null for it. The message branches
        // below never include 21, so none of them touches that null.
        if (mode != 21) {
            this.progressDialog = new ProgressDialog(this.host.snorkelOtp);
            this.progressDialog.setIndeterminate(false);
            this.progressDialog.setCancelable(false);
        }
        if (mode == 22) {
            this.progressDialog.setMessage("Loading OTP page.. ");
        } else if (mode == 23) {
            this.progressDialog.setMessage("Loading profile details..");
        } else if (mode == 14) {
            this.progressDialog.setMessage("Checking network connectivity..");
        } else if (mode == 11) {
            this.progressDialog.setMessage("Getting registration details..");
        } else if (mode == 20) {
            this.progressDialog.setMessage("Getting server time..");
        } else if (mode == 17) {
            this.progressDialog.setMessage("Decoding QR code and store registration details..");
        }

        if (mode != 21) {
            this.progressDialog.show();
        }
        super.onPreExecute();
    }

    @Override
    public String doInBackground(Void... unused) {
        String status = "FAILURE";
        try {
            // Modes 22 and 23 only pause for one second and then fall through to the final SUCCESS
            // return. An interrupt during the pause yields FAILURE instead.
            if ((mode == 22) || (mode == 23))
                Thread.sleep(1000);
            else {
                if (mode == 14) {
                    if (!host.networkClient.isNetworkAvailable(otp))
                        return "NO CONNECT";
                    else return "SUCCESS";
                } else if (mode == 17) {
                    // Mode 17 does no background work and returns FAILURE straight away.
                    return status;
                } else if ((mode == 20) || (mode == 21)) {

                    OtpStore otpStore = host.otpStore;
                    JSONObject profileJson = null;
                    try
                    {
                        // Only the first profile entry is read. A missing profile key or an empty
                        // array leaves profileJson null, and the username parameter is then sent
                        // empty.
                        JSONArray jsonArray =  ((JSONObject) otpStore.config).getJSONArray("profile");
                        profileJson =  jsonArray.getJSONObject(0);
                    }
                    catch(Exception exception)
                    {
                        exception.printStackTrace();
                    }
                    if (profileJson == null)
                    {
                        JSONObject err = null;
                        profileJson = err;
                    }

                    String name="";

                    if (profileJson != null && profileJson.has("name"))
                        name = profileJson.getString("name");

                    // Client time is sent as milliseconds since the epoch.
                    long ptime = Calendar.getInstance().getTime().getTime();

                    StringBuilder api_str= new StringBuilder("https://otp.server.example/otl/getservertime.htm?appversion=");

                    Context context = host.snorkelOtp;
                    String app_version = "";
                    // If the package lookup fails, the version stays empty and the request is
                    // still sent.
                    try {
                        PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                        app_version = pinfo.versionName;
                    } catch (Exception e) {
                    }
                    api_str.append(app_version);

                    api_str.append("&serialno=");api_str.append(host.getSerialNumber());
                    api_str.append("&os=android");
                    api_str.append("&username=");api_str.append(name);
                    api_str.append("&manufacturer=");api_str.append(Build.MANUFACTURER);
                    api_str.append("&versionRelease=");api_str.append(Build.VERSION.RELEASE);
                    api_str.append("&model=");api_str.append(Build.MODEL);

                    // -10000 is sent when the config holds no timedrift entry readable as a long.
                    long timeDrift = -10000L;
                    try {
                        timeDrift = ((JSONObject) otpStore.config).getLong("timedrift");
                    } catch (Exception e) {
                    }
                    api_str.append("&timedrift=");api_str.append(timeDrift);

                    api_str.append("&clienttime=");api_str.append(ptime);


                    // A reply of zero or less is treated as failure and yields null. Otherwise the
                    // value is integer-divided by 1000, so 5999 becomes "5", which onPostExecute
                    // parses back with Long.parseLong.
                    long loc_time = host.networkClient.getServerTime(api_str.toString());
                    if (loc_time > 0)
                        return "" + (loc_time / 1000);
                    return null;

                }
                else {


                    String resultToDisplay = "";
                    // The payload, decoded as UTF-8, is the request id used both in the
                    // registration request and as SnklReqId in the confirmation. A null payload
                    // sends an empty id.
                    if (this.mode == 11) {

                        if (payload != null) {
                            resultToDisplay = new String(payload, StandardCharsets.UTF_8);
                        }

                        String responseFromServer = "";
                        try {
                            // The version check returns early on a null or no-network reply, a
                            // certificate error, a timeout or a required update. Any exception it
                            // throws is ignored, and registration carries on.
                            responseFromServer = host.networkClient.sendRequest(host.appVersionUrl);
                            if ((responseFromServer != null) && responseFromServer.compareTo("ERR_NONETWORK") != 0) {

                                if (responseFromServer.compareTo("ERR_CERTIFICATE") == 0)
                                    return "UPDATE_REQ";

                                if (responseFromServer.compareTo("CONN_TIMEOUT") == 0)
                                    return "SERVER_CONN_FAILED";

                                if (host.isUpdateRequired(otp, responseFromServer)) {
                                    AppStateChecker.handleUpdateRequired(otp);
                                    return "UPDATE_REQ";
                                }
                            } else
                                return "ERR_NONETWORK";

                        } catch (Exception ignore) {
                        }

                        final KipClient kipClient = new KipClient(host.snorkelOtp);
                        OtpStore otpStore = host.otpStore;

                        String encrypted_string = host.requestRegistration(kipClient, resultToDisplay, host.seedSharingUrl);
                        int errorCode;
                        // A reply of 15 characters or fewer is not decoded but passed straight to
                        // onPostExecute as the status. There, only the known status strings
                        // produce a dialog.
                        if (encrypted_string.length() > 15) {

                            byte[] bytesWithJunkData = Base64.decode(encrypted_string, Base64.DEFAULT);
                            // register reports failure as a negative code: -10204 maps to RECORD
                            // MISMATCH, and any other negative code maps to RECORD PRESENT.
                            errorCode = otpStore.register(bytesWithJunkData, host.pin, kipClient);
                            if (errorCode == -10204)
                                return "RECORD MISMATCH";
                            if (errorCode < 0)
                                return "RECORD PRESENT";
                        } else
                            return encrypted_string;
                        // handleRegistrationResult turns the register result into a profile index,
                        // and a negative value aborts with WRONG TOKEN. Otherwise the index is
                        // used to generate the OTP, to remove the profile on failure and as
                        // host.profileIndex on success.
                        if ((errorCode = host.handleRegistrationResult(errorCode)) < 0) {
                            return "WRONG TOKEN";
                        }
                        String ocraCode = otpStore.generateOtp(host.pin, errorCode);
                        String urlParameters = "OTPCode=" + ocraCode + "&SnklReqId=" + resultToDisplay;

                        // Only the exact reply SUCCESS# confirms registration. Any other reply,
                        // including null, removes the profile just registered and returns FAILURE.
                        String response = host.networkClient.postRequest(host.confirmRegistrationUrl, urlParameters, null);
                        if ((response != null) && (response.compareTo("SUCCESS#") == 0)) {
                            host.profileIndex = errorCode;
                            return "COMPLETED";
                        } else {
                            otpStore.removeProfile(errorCode);
                            return status;
                        }

                    }
                // Any mode other than 11 that reaches this branch returns FAILURE.
                return status;
                }
            }

        } catch (InterruptedException | JSONException e) {
            e.printStackTrace();
            return status;
        }
        // Only modes 22 and 23 reach this point, after their pause.
        return "SUCCESS";
    }

    @Override
    public void onPostExecute(final String status) {

        try {
            if (mode == 22) {
                host.onSerialSelected(null, 0);
            }
            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
            }

            if (mode == 14) {
                // Mode 14 only ever yields SUCCESS or NO CONNECT, so any other status here means
                // no network.
                if (status.compareTo("SUCCESS") != 0)
                    this.host.showNetworkDisabledDialog();
            } else if (mode == 11) {
                this.host.hideKeyboard();

                if (status.compareTo("UPDATE_REQ") == 0) {
                    this.host.showErrorDialog("Update application to proceed with registration");
                } else if (status.compareTo("SERVER_CONN_FAILED") == 0) {
                    this.host.showErrorDialog("Server connection failed. Please try again later");
                } else if (status.compareTo("ERR_NONETWORK") == 0) {
                    this.host.showErrorDialog("Error during registration. Check your internet connectivity !");
                } else if (status.compareTo("NO CONNECT") == 0 || status.compareTo("WRONG TOKEN") == 0) {
                    // For NO CONNECT and WRONG TOKEN, connectivity is checked again on the UI
                    // thread. A lost connection is then shown as the network dialog instead of a
                    // registration error.
                    if (!this.host.networkClient.isNetworkAvailable(this.otp))
                        this.host.showNetworkDisabledDialog();
                    else
                        RegistrationManager.showRegistrationError(this.host, status);
                } else if (status.compareTo("COMPLETED") == 0) {
                    // On completion the host timer is cancelled and its progress bar reset before
                    // the restart prompt is shown.
                    this.host.cancelTimer();
                    final ProgressBar progressBar = this.host.progressBar;
                    if (progressBar != null) {
                        progressBar.setProgress(0);
                    }
                    this.host.snorkelOtp.showErrorDialog("Registration completed. Please restart the application.");
                } else if (status.compareTo("SUCCESS") == 0) {

                    String token = host.registrationToken;
                    // A non-null payload takes precedence over host.registrationToken as the token
                    // shown.
                    if (this.payload != null) {
                        token = new String(payload, StandardCharsets.UTF_8);
                    }

                    this.host.showSerialDetails(host.pin, token, host.profileIndex);
                    this.host.showErrorDialog("Complete the registration process using 'Your OTP Code'");
                } else if (status.compareTo("FAILURE") == 0)
                    this.host.showErrorDialog("Error during registration. Restart the application");
                else if (status.compareTo("RECORD PRESENT") == 0)
                    this.host.showErrorDialog("Account mismatch. This token is meant for re-registration of an existing account. Please select the existing right account");
                else if (status.compareTo("RECORD MISMATCH") == 0)
                    this.host.showErrorDialog("Account mismatch. Please select the right account in this app for registration. If the account doesn't exist in this app, you may use 'Add Account' option to create one");

            } else if (mode == 17) {
                this.host.hideKeyboard();
                if (status.compareTo("SUCCESS") == 0) {
                    this.host.showSerialDetails(host.pin, host.registrationToken, host.profileIndex);
                    this.host.showErrorDialog("Registration Successful!");
                } else if (status.compareTo("WRONG TOKEN") == 0) {
                    RegistrationManager.showRegistrationError(this.host, status);
                }
            } else if (mode == 21) {
                // Mode 21 syncs silently: a failed fetch is ignored and only a successful one
                // passes the parsed seconds to storeTimeDrift. Mode 20 does the same but reports
                // both outcomes.
                if (status == null)
                    return;
                long st = Long.parseLong(status);
                host.otpStore.storeTimeDrift(st);
            } else if (mode == 20) {
                if (status == null) {
                    this.host.showErrorDialog("Time synchronization failed. Check your internet connectivity.");
                    return;
                }
                long st = Long.parseLong(status);
                host.otpStore.storeTimeDrift(st);
                this.host.snorkelOtp.showErrorDialog("Time synchronization completed. Restart the application.");
            }
        } catch (Exception e) {
            // Any exception raised while reacting to the status is reported as a long toast with
            // its message instead of propagating.
            Toast.makeText(this.host.snorkelOtp, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
