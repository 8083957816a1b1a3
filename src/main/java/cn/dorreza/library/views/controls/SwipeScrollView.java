/*
 * Forwards every touch that reaches this scroll view to an optional gesture detector before normal
 * dispatch, so an outside detector sees the same event stream while scrolling behaves as usual.
 * setGestureDetector may be called at any time; with none set, touches pass straight through.
 */
package cn.dorreza.library.views.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView that also shows every touch to a gesture detector (the screen's swipe-back
 * detector), while it scrolls as usual.
 */
public class SwipeScrollView extends ScrollView {

    private GestureDetector gestureDetector;

    public SwipeScrollView(Context context) {
        super(context);
    }

    public SwipeScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setGestureDetector(GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector's result is ignored: it only observes, and the superclass dispatch below
        // always decides what the event does.
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }
}
