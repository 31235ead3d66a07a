/*
 * Detects four-way swipes from raw touches. Each touch goes to a GestureDetector, whose fling
 * callback picks the dominant axis and direction. A qualifying fling is passed to the subclass's
 * onSwipe.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

abstract class SwipeGestureListener implements View.OnTouchListener {
    /**
     * These are pixels and pixels per second, as GestureDetector reports them. A swipe must
     * strictly exceed both limits on its dominant axis.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MIN_VELOCITY = 200;

    public abstract void onSwipe(JalvilixPlayerUI.SwipeEvent event);

    private final GestureDetector gestureDetector;

    public SwipeGestureListener(Context context) {
        gestureDetector = new GestureDetector(context, new FlingListener());
    }

    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    private final class FlingListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // onTouch returns this value for ACTION_DOWN. Returning false there would stop the
            // view receiving the rest of the gesture, so no fling would ever be seen.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                float deltaX = Math.abs(e1.getX() - e2.getX());
                float deltaY = Math.abs(e1.getY() - e2.getY());
                // For example, a move from (100,500) to (130,300) gives deltaY 200 > deltaX 30.
                // With |velocityY| over 200 it reports SWIPE_UP; a dominant move of 120 pixels or
                // less reports nothing.
                if (deltaY > deltaX) {
                    if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_MIN_VELOCITY) {
                        onSwipe(JalvilixPlayerUI.SwipeEvent.SWIPE_UP);
                    } else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_MIN_VELOCITY) {
                        onSwipe(JalvilixPlayerUI.SwipeEvent.SWIPE_DOWN);
                    }
                } else {
                    if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_MIN_VELOCITY) {
                        onSwipe(JalvilixPlayerUI.SwipeEvent.SWIPE_LEFT);
                    } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_MIN_VELOCITY) {
                        onSwipe(JalvilixPlayerUI.SwipeEvent.SWIPE_RIGHT);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The fling is reported as not consumed, even when onSwipe was called.
            return false;
        }
    }
}
