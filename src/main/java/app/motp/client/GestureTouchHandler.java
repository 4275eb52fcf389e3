/*
 * Sends each touch event on the view to a GestureDetector whose listener is a SwipeGestureListener
 * given this handler. The detector's return value tells the view whether the event was consumed.
 * onGestureStart and onGestureEnd are empty hooks that subclasses may override.
 */
package app.motp.client;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public abstract class GestureTouchHandler implements View.OnTouchListener {
    public final GestureDetector detector;

    public GestureTouchHandler(Context context) {
        detector = new GestureDetector(context, new SwipeGestureListener(this));
    }

    public void onGestureStart() {}
    public void onGestureEnd() {}

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        return detector.onTouchEvent(event);
    }
}
