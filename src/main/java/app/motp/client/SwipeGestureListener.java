/*
 * Turns horizontal flings into calls on a GestureTouchHandler: a rightward swipe calls
 * onGestureEnd and a leftward one onGestureStart. onDown returns true so the detector keeps
 * receiving the rest of the gesture.
 */
package app.motp.client;

import android.view.GestureDetector;
import android.view.MotionEvent;

public final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
    public final GestureTouchHandler swipeCallback;

    public SwipeGestureListener(final GestureTouchHandler swipeCallback) {
        this.swipeCallback = swipeCallback;
    }

    @Override
    public final boolean onDown(final MotionEvent motionEvent) {
        return true;
    }

    @Override
    public final boolean onFling(final MotionEvent motionEvent, final MotionEvent motionEvent2, final float velocityX, final float velocityY) {
        final float x = motionEvent2.getX();
        final float x2 = motionEvent.getX();
        final float y = motionEvent2.getY();
        final float y2 = motionEvent.getY();
        final float deltaX = x - x2;
        // A fling counts only when horizontal travel exceeds vertical travel and both the distance
        // and the x velocity exceed 100; for example, dx 150, dy 40 and vx 300 count as a
        // rightward swipe.
        if (Math.abs(deltaX) > Math.abs(y - y2) && Math.abs(deltaX) > 100.0f && Math.abs(velocityX) > 100.0f) {
            final GestureTouchHandler swipeCallback = this.swipeCallback;
            if (deltaX > 0.0f) {
                swipeCallback.onGestureEnd();
            }
            else {
                swipeCallback.onGestureStart();
            }
            return true;
        }
        return false;
    }
}
