package com.jalneno;

import android.view.MotionEvent;
import android.view.View;

/**
 * Tells whether the last touch on a view was a horizontal swipe. It consumes nothing, so the tap
 * still reaches the list.
 */
public class SwipeDetector implements View.OnTouchListener {

	private static final int MIN_DISTANCE = 100;
	private float downX;
	private float downY;
	private boolean swiped = false;

	public boolean swipeDetected() {
		return swiped;
	}

	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
			swiped = false;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			float deltaX = event.getX() - downX;
			float deltaY = event.getY() - downY;
			swiped = Math.abs(deltaX) > MIN_DISTANCE && Math.abs(deltaX) > Math.abs(deltaY);
		}
		return false;
	}
}
