/*
 * Runs deferred work once the check it waits on succeeds. onSuccess casts owner and callback to
 * the types its code expects and acts on them, so both objects must match the code. Codes 19 and
 * 21 first call enforceSignatureVerified on callback before they touch owner.
 */
package request;

import android.content.Intent;

import app.motp.client.DetailTask;

import callbacks.ResultCallback;

import otl.snkl.SnorkelOTP.DetailActivity;
import otl.snkl.SnorkelOTP.R;
import otl.snkl.SnorkelOTP.SnorkelOTP;
import otl.snkl.SnorkelOTP.SplashActivity;
import otl.xorkee.xorkeeInternal;

/**
 * A request waiting for the gate. The code picks what onSuccess does: 19 wires the swipe of the
 * first detail page, 21 leaves the splash for SnorkelOTP, 22 runs the local class and signature
 * checks. Other codes only carry owner and callback.
 */
public final class PendingRequest implements ResultCallback {
    public final Object owner;
    public final Object callback;
    public final int code;

    public PendingRequest(Object owner, Object callback, int code, boolean unused) {
        this.owner = owner;
        this.callback = callback;
        this.code = code;
    }

    @Override
    public void onSuccess() {
        switch (code) {
            case 19: {
                ((xorkeeInternal) callback).enforceSignatureVerified();
                DetailActivity activity = (DetailActivity) owner;
                // Touches on R.id.bg then go to a DetailTask given this request, the activity and
                // 2.
                activity.findViewById(R.id.bg).setOnTouchListener(new DetailTask(this, activity, 2));
                break;
            }
            case 21: {
                ((xorkeeInternal) callback).enforceSignatureVerified();
                SplashActivity a = (SplashActivity) owner;
                // The intent is kept on nextIntent as well as started; finish then drops the
                // splash, so going back does not return to it.
                a.nextIntent = new Intent(a, SnorkelOTP.class);
                a.startActivity(a.nextIntent);
                a.finish();
                break;
            }
            case 22:
                ((xorkeeInternal) owner).checkHookedClasses((ResultCallback) callback);
                break;
        }
    }
}
