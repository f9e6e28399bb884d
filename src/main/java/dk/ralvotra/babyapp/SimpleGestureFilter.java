/*
 * Wraps a GestureDetector whose callbacks are this object. An activity forwards each MotionEvent
 * to onTouchEvent and gets swipe directions and double taps on its SimpleGestureListener.
 */
package dk.ralvotra.babyapp;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns flings into onSwipe(1 up, 2 down, 3 left, 4 right) and double taps into onDoubleTap.
 */
public class SimpleGestureFilter extends GestureDetector.SimpleOnGestureListener {

	private static final int SWIPE_MIN_DISTANCE = 100;
	private static final int SWIPE_MIN_VELOCITY = 100;

	private GestureDetector detector;
	private SimpleGestureListener listener;

	public SimpleGestureFilter(Activity context, SimpleGestureListener sgl) {
		this.detector = new GestureDetector(context, this);
		this.listener = sgl;
	}

	public boolean onTouchEvent(MotionEvent me) {
		return this.detector.onTouchEvent(me);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A fling counts when the longer axis moved at least 100 px at at least 100 px/s along
		// that axis. Example: dx -150, dy 40 and velocityX -300 give 3.
		if (e1 == null || e2 == null) return false;
		float dx = e2.getX() - e1.getX();
		float dy = e2.getY() - e1.getY();
		if (Math.abs(dx) > Math.abs(dy)) {
			if (Math.abs(dx) < SWIPE_MIN_DISTANCE || Math.abs(velocityX) < SWIPE_MIN_VELOCITY) return false;
			this.listener.onSwipe(dx < 0 ? 3 : 4);
		} else {
			if (Math.abs(dy) < SWIPE_MIN_DISTANCE || Math.abs(velocityY) < SWIPE_MIN_VELOCITY) return false;
			this.listener.onSwipe(dy < 0 ? 1 : 2);
		}
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		this.listener.onDoubleTap();
		return true;
	}

	public interface SimpleGestureListener {
		void onSwipe(int direction);
		void onDoubleTap();
	}
}
