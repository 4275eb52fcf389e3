/*
 * Rebuilds or replaces a DetailActivity screen in response to gesture callbacks inherited from
 * GestureTouchHandler. The type fixes what target holds and which callback acts: 0 is the activity
 * and rebuilds views on gesture start, 2 is a PendingRequest whose owner is the activity and does
 * the same, and 1 is the activity and swaps its layout on gesture end. Type 1 chains into type 0
 * by installing a new handler on the new layout's background.
 */
package app.motp.client;

import android.content.Context;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import otl.snkl.SnorkelOTP.DetailActivity;
import otl.snkl.SnorkelOTP.R;
import request.PendingRequest;

public final class DetailTask extends GestureTouchHandler {

    /**
     * Chooses the branch in both callbacks. Each type acts in only one of them, and values other
     * than 0, 1 and 2 do nothing.
     */
    public final int type;
    public final Object target;

    public DetailTask(Object target, Context context, int type) {
        super(context);
        this.type = type;
        this.target = target;
    }

    @Override
    public void onGestureStart() {
        switch (type) {
            case 0: {
                DetailActivity activity = (DetailActivity) target;
                // The null check makes setupViews run only while the current layout still contains
                // imageView.
                if ((ImageView) activity.findViewById(R.id.imageView) != null) {
                    DetailActivity.setupViews(activity);
                }
                break;
            }
            case 2: {
                PendingRequest pendingRequest = (PendingRequest) target;
                if ((ImageView) ((DetailActivity) pendingRequest.owner).findViewById(R.id.imageView) != null) {
                    DetailActivity.setupViews(((DetailActivity) pendingRequest.owner));
                }
                break;
            }
        }
    }

    @Override
    public void onGestureEnd() {
        switch (type) {
            case 1: {
                DetailActivity activity = (DetailActivity) target;
                if ((ImageView) activity.findViewById(R.id.imageView2) != null) {
                    try {
                        // The layout is replaced only if imageView2 is present; FLAG_SECURE is set
                        // beforehand, and any failure to set it is ignored.
                        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
                    } catch (Exception e) {
                    }
                    activity.setContentView(R.layout.out);
                    ((ConstraintLayout) activity.findViewById(R.id.bg)).setOnTouchListener(new DetailTask((Object) activity, (Context) activity, 0));
                }
                break;
            }
        }
    }
}
