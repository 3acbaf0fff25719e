/*
 * Turns horizontal flings on the tutorial into ViewFlipper page changes with slide-and-fade
 * animations, and reports the end of each incoming animation to an optional listener. The
 * constructor loads the four animations once and builds a single AnimationListener, which onFling
 * attaches to whichever incoming animation it selects, so the callback fires after each completed
 * page change in either direction.
 */
package com.evrorex.ui.tutorial;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import com.evrorex.R;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.fragments.OnEndProgressCallBackListener;

/**
 * Handles gestures (fling/swipe) for tutorial slides.
 */
public class TutorailGestureHandler extends GestureDetector.SimpleOnGestureListener {
	/**
	 * Minimum horizontal travel, in pixels, between the fling's start and end events.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	/**
	 * Flings whose vertical travel exceeds this many pixels are rejected as not horizontal.
	 */
	private static final int SWIPE_MAX_OFF_PATH = 250;
	/**
	 * Minimum horizontal speed, in pixels per second, for a swipe to count.
	 */
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	
	private ViewFlipper viewFlipper;
	private Animation slideLeftIn;
	private Animation slideLeftOut;
	private Animation slideRightIn;
	private Animation slideRightOut;
	private Animation.AnimationListener animationListener;

	/**
	 * Constructor.
	 * 
	 * @param introViewFlipper ViewFlipper for tutorial slide views.
	 */
	public TutorailGestureHandler(final BaseActivity baseActivity, ViewFlipper introViewFlipper, final OnEndProgressCallBackListener onEndProgressCallBackListener) {
		viewFlipper = introViewFlipper;
		slideLeftIn = AnimationUtils.loadAnimation(baseActivity, R.anim.slide_left_in_fade);
		slideLeftOut = AnimationUtils.loadAnimation(baseActivity, R.anim.slide_left_out_fade);
		slideRightIn = AnimationUtils.loadAnimation(baseActivity, R.anim.slide_right_in_fade);
		slideRightOut = AnimationUtils.loadAnimation(baseActivity, R.anim.slide_right_out_fade);
	
		animationListener = new Animation.AnimationListener() {	
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// The callback listener may be null, in which case animation ends are ignored.
				if (onEndProgressCallBackListener != null) {
					onEndProgressCallBackListener.onProgressEnd();
				}
			}
		};
	}

	/**
	 * onDown() method called from GestureDetector.
	 * 
	 * @param event MotionEvent object.
	 */
	@Override
	public boolean onDown(MotionEvent event) {
		// Reports the down event as consumed; GestureDetector returns this from onTouchEvent for
		// that event.
		return true; 
	}
	
	/**
	 * onFling() method called from GestureDetector.
	 * 
	 * @param e1 MotionEvent object.
	 * @param e2 MotionEvent object.
	 * @param velocityX Indicates fling speed.
	 * @param velocityY Indicates fling speed.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		try {
			// Example: start (400, 300), end (250, 320) with velocityX -900 passes here with 20 px
			// vertical travel, then counts as right-to-left since 150 > 120 and 900 > 200, showing
			// the next slide.
			if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
				return false;
			}
			
			// Right to left swipe
			if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				viewFlipper.setInAnimation(slideLeftIn);
				viewFlipper.setOutAnimation(slideLeftOut);
				// The listener goes on the in animation so onProgressEnd runs once the new slide
				// has finished arriving.
				viewFlipper.getInAnimation().setAnimationListener(animationListener);
				viewFlipper.showNext();
			}
			// Left to right swipe
			else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				viewFlipper.setInAnimation(slideRightIn);
				viewFlipper.setOutAnimation(slideRightOut);
				viewFlipper.getInAnimation().setAnimationListener(animationListener);
				viewFlipper.showPrevious();
			}
			else {
				// Too short or too slow in both directions, so the fling is left unhandled.
				return false;
			}
		}
		catch (Exception e) {
			// Any exception during the check or the page change reports the fling as unhandled.
			return false;
		}
		
		return true;
	}
}
