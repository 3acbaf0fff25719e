/*
 * Turns touch events on a view into horizontal swipe callbacks by feeding them to a
 * GestureDetector whose inner listener classifies flings. A fling counts only if its vertical
 * drift is at most 250 pixels, its horizontal travel exceeds 120 and its horizontal speed exceeds
 * 200. Its direction then picks onSwipeLeft or onSwipeRight, and each shows a toast through the
 * session's application context.
 */
package com.evrorex.ui.listeners;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.evrorex.ui.framework.Session;

public class OnSwipeTouchListener implements View.OnTouchListener {
	
	private final GestureDetector gestureDetector;
	
	public OnSwipeTouchListener() {
		gestureDetector = new GestureDetector(new GestureListener());
	}

	private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	private boolean flinged = false;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	public void onClick(View v) {
		Toast.makeText(Session.getInstance().getApplicationContext(), "Click", Toast.LENGTH_SHORT).show();
	}

	public void onSwipeRight() {
		Toast.makeText(Session.getInstance().getApplicationContext(), "Right Swipe", Toast.LENGTH_SHORT).show();
	}

	public void onSwipeLeft() {
		Toast.makeText(Session.getInstance().getApplicationContext(), "Left Swipe", Toast.LENGTH_SHORT).show();
	}

	private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true from onDown claims the gesture; without it the detector would not go
			// on to report the fling.
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			boolean result = false;
            try {
            	// Example: from x=300,y=100 to x=150,y=180 the drift is 80, under 250, and the
            	// leftward travel is 150, over 120, so with velocityX -900 this is a left swipe.
            	if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                    return false;
                // right to left swipe
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                		&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    onSwipeLeft();
                    result = true;
                }  else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                		&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    onSwipeRight();
                    result = true;
                }
            } catch (Exception e) {
            }
            // Any exception in the checks above leaves result false, so the fling is reported as
            // not handled.
            return result;
		}
	}
	public GestureDetector getGestureDetector() {
		return gestureDetector;
	}
}
