/*
 * Splash screen that locks portrait, shows the splash layout and passes a PendingRequest with
 * argument 21 to runIntegrityChecks. When any started activity returns a result, it launches
 * nextIntent and finishes. onResume passes an InternalTaskRunner each time the screen comes
 * forward.
 */
package otl.snkl.SnorkelOTP;

import request.PendingRequest;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import app.motp.client.InternalTaskRunner;

import otl.xorkee.xorkeeInternal;

public class SplashActivity extends Activity {
    /**
     * Launched from onActivityResult whatever the request or result code; not assigned in this
     * class.
     */
    public Intent nextIntent = null;
    public SplashActivity activity = null;

    static {
        try {
            // A load failure is caught and discarded, so class initialisation never fails because
            // of it.
            System.loadLibrary("native-lib");
        } catch (UnsatisfiedLinkError e) {
            e.getLocalizedMessage();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // finish() takes the splash off the back stack so back does not return to it; any
            // exception is ignored.
            startActivity(nextIntent);
            finish();

        } catch (Exception ignored) {
        }
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        activity = this;
        try {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setContentView(R.layout.activity_splash);
            xorkeeInternal integrityHelper = new xorkeeInternal(this);
            integrityHelper.runIntegrityChecks(new PendingRequest(this, integrityHelper, 21, false));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The setup above is wrapped in try, so super.onCreate still runs if it throws.
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
        xorkeeInternal integrityHelper = new xorkeeInternal(this);
        integrityHelper.runIntegrityChecks(new InternalTaskRunner(integrityHelper, 1));
    }
}
