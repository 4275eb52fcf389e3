/*
 * Creates a key pair in the background and then, on the UI thread, encrypts the pending PIN with
 * the store's private key and saves it in the profile. Callers set the public fields before
 * execute. store supplies the secure element for doInBackground, otp is the dialog context, and
 * request carries both the owning RegistrationPresenter and the PIN string. The background result
 * is always null and onPostExecute never reads it.
 */
package app.motp.client;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Base64;
import android.widget.Toast;

import java.nio.charset.Charset;

import org.json.JSONObject;

import androidx.activity.result.OtpStore;
import request.PendingRequest;
import app.secure.SecureElementManager;
import otl.snkl.SnorkelOTP.SnorkelOTP;

public final class BiometricSetupTask extends AsyncTask<String, Void, byte[]> {
    public boolean showProgress;
    public ProgressDialog progressDialog;
    public OtpStore store;
    public SnorkelOTP otp;
    public PendingRequest request;

    @Override
    public byte[] doInBackground(final String... params) {
        try {

            SecureElementManager secureElementManager = (SecureElementManager) store.secureElement;
            try {
                // An existing key under the alias is deleted before a new pair is created, so each
                // successful run ends with a freshly generated pair under that alias. Any failure
                // here is swallowed and onPostExecute still runs.
                if (secureElementManager.hasAlias("otl_tee_authentication_key"))
                {
                    secureElementManager.deleteKey();
                    secureElementManager.createKeyPair("otl_tee_authentication_key", true);
                } else
                    secureElementManager.createKeyPair("otl_tee_authentication_key", true);
            } catch (Exception e) {
                e.getMessage();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        if (showProgress) {
            // The dialog uses otp as its context, so otp must be set whenever showProgress is
            // true. The user cannot cancel it.
            this.progressDialog = new ProgressDialog(this.otp);
            this.progressDialog.setMessage("Please Wait...");
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }
    }

    @Override
    public void onPostExecute(byte[] result) {
        if (showProgress) {
            if (progressDialog != null)
                progressDialog.dismiss();
        }

        // request.owner must be a RegistrationPresenter and request.callback a String holding the
        // PIN, or these casts throw outside any try block.
        RegistrationPresenter registrationPresenter = (RegistrationPresenter)this.request.owner;
        RegistrationManager host = registrationPresenter.manager;
        OtpStore store = host.otpStore;

        byte[] pin_enc = store.privateKeyEncrypt(((String) this.request.callback).getBytes(Charset.forName("UTF-8")));

        // A null result from privateKeyEncrypt stores nothing, shows no toast and stays on the current page.
        if (pin_enc != null) {
            // Store the TEE-encrypted PIN in the profile and persist it
            try {
                ((JSONObject) store.config).put("protectionPIN", Base64.encodeToString(pin_enc, Base64.DEFAULT));
                store.save((SnorkelOTP) store.host);
                // Success is reported only once the PIN is stored.
                Toast.makeText(host.snorkelOtp, "Biometric Authentication enabled successfully", Toast.LENGTH_LONG).show();

                host.showPasswordPageQuietly();
            } catch (Exception e) {
                Toast.makeText(host.snorkelOtp, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }
}
