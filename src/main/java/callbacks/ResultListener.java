/*
 * Adapter between the integrity request and the pending request. Both outcomes call the request's
 * onSuccess. The constructor keeps only the request and does not store the owner or the activity.
 */
package callbacks;

import android.app.Activity;

import otl.xorkee.xorkeeInternal;

import request.PendingRequest;

/**
 * Receives the integrity API's answer. The token is not verified anywhere, so success and failure
 * both go on to the local checks held by the pending request (code 22).
 */
public final class ResultListener {
    public final PendingRequest request;

    public ResultListener(xorkeeInternal owner, Activity activity, PendingRequest request) {
        this.request = request;
    }

    public void onSuccess(Object token) {
        request.onSuccess();
    }

    /**
     * The integrity request failed: fall back to the same local checks.
     */
    public void onFailure(Exception e) {
        request.onSuccess();
    }
}
