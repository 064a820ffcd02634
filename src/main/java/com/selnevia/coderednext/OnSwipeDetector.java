/*
 * Turns a fling on a view into a left or right swipe callback. onTouch feeds every event to a
 * GestureDetector, and its onFling checks the distance, direction and speed of the fling. It then
 * calls onSwipeLeft or onSwipeRight, which subclasses override. The value those return decides
 * whether the fling, and through onTouch the event, counts as handled.
 */
package com.selnevia.coderednext;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that reports horizontal swipes. Only a swipe is consumed, so a click listener on
 * the same view still works.
 */
public class OnSwipeDetector implements View.OnTouchListener {

    /**
     * Minimum horizontal travel, compared with the raw difference between the x coordinates of the
     * two events.
     */
    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private final GestureDetector gestureDetector;

    public OnSwipeDetector(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The start event of a fling can be missing, and then no swipe is reported.
                if (e1 == null || e2 == null) return false;
                float diffX = e2.getX() - e1.getX();
                float diffY = e2.getY() - e1.getY();
                // Horizontal travel must dominate. A move of 150 across and 40 down at a speed of
                // 300 passes, while 150 across and 200 down fails the first test.
                if (Math.abs(diffX) > Math.abs(diffY) && Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffX > 0) {
                        return onSwipeRight();
                    } else {
                        return onSwipeLeft();
                    }
                }
                return false;
            }
        });
    }

    /**
     * A view that handles no clicks itself takes the down event, so the rest of the gesture comes
     * here too.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean handled = gestureDetector.onTouchEvent(event);
        return handled || (event.getActionMasked() == MotionEvent.ACTION_DOWN && !v.isClickable());
    }

    /**
     * Returning true marks the swipe as consumed.
     */
    public boolean onSwipeLeft() {
        return false;
    }

    public boolean onSwipeRight() {
        return false;
    }
}
