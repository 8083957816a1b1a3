/*
 * A base activity that closes itself on a fast rightward fling. Every event reaching onTouchEvent
 * is passed to a GestureDetector. Its listener remembers the last down event and, on a fling,
 * calls finish when the move is mostly horizontal and fast.
 */
package cn.dorreza.library;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class SwipeBackActivity extends FragmentActivity  {

	public SwipeBackActivity() {
	}

	protected GestureDetector gestureDetector;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent arg0) {
				// Kept so that onFling still has a start event when the detector passes null as
				// e1.
				lastDownEvent = arg0;
				return false;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				boolean result = true;
				if (e1 == null)
					e1 = lastDownEvent;

				if (e1 == null || e2 == null)
					return false;

				float diffY  = e2.getRawY() - e1.getRawY();
				// A vertical move of more than 200 px in either direction ends the check without
				// finishing. For example, a down at x=100 and an up at x=400 with a 50 px vertical
				// change and velocityX 1500 finishes the activity.
				if (diffY > 200 || e1.getRawY() - e2.getRawY() > 200){
					result = true;
				} else {
					// a fast, mostly horizontal fling to the right closes the screen
					if (e2.getX() - e1.getX() >0f && e1.getX() >= 0f && e1.getX() <= 1000 
							&& Math.abs(e2.getX() - e1.getX()) > Math.abs(e2.getY() - e1.getY())
							&&  Math.abs(velocityX)>1000 
							)  {
						finish();
					}
					result = super.onFling(e1, e2, velocityX, velocityY);
				}
				return result;
			}
		});

	
	}

	private MotionEvent lastDownEvent = null;
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// The detector only observes the event; default handling still runs on it.
		gestureDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}
}
