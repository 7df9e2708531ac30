/*
 * Wraps a GestureDetector so that a view's touch stream becomes swipe callbacks. onTouch feeds
 * every event to the detector; its listener claims each down event and reports any fling, whatever
 * its speed or direction, through onSwipe.
 */
package com.PrivoBex.SoundBooster;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener for a screen's root view: a swipe (fling) on the background calls onSwipe(),
 * whose default calls onGesture(). Subclasses override either one; both defaults may be called
 * through super. This is not ListItemTouchCallback, the drag callback of the lists.
 */
public class TouchCallback implements View.OnTouchListener {

    private final GestureDetector gestureDetector;

    public TouchCallback(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event is what lets the rest of the gesture reach this listener.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The velocities and the start and end events are dropped, so a subclass cannot
                // tell a left swipe from a right one.
                onSwipe();
                // Returning true marks the fling as handled.
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Only touches no child view consumed arrive here, so buttons keep working.
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Called for a swipe in any direction. The default treats it as the gesture.
     */
    public void onSwipe() {
        onGesture();
    }

    /**
     * Called for a recognised gesture. The default does nothing.
     */
    public void onGesture() {
    }
}
