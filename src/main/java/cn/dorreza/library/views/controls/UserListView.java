/*
 * A ListView that passes every touch event to an optional GestureDetector before normal dispatch,
 * and reports each event as handled.
 */
package cn.dorreza.library.views.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ListView;

public class UserListView extends ListView {

	private GestureDetector gestureDetector;

	private void initialize() {

	}

	public UserListView(Context context) {
		super(context);
		initialize();
	}

	public UserListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public UserListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	/**
	 * The dispatch override below calls it directly, once one is set.
	 */
	public void setGestureDetector(GestureDetector gd) {
		gestureDetector = gd;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return super.onTouchEvent(ev);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (gestureDetector != null) {
			gestureDetector.onTouchEvent(ev);
		}
		// The superclass result is dropped and true returned, so this view keeps receiving the
		// rest of each gesture even when no child handles it.
		super.dispatchTouchEvent(ev);
		return true;
	}
}
