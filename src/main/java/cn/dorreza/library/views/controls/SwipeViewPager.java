/*
 * Watches each gesture's down and up points on their way into the pager. When the pager is on its
 * first page and the gesture ends as a wide rightward swipe, it tells the swipe-out listener. The
 * event is then still dispatched to the pager, so paging works as usual.
 */
package cn.dorreza.library.views.controls;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that reports a swipe to the right made on its first page, where there is no page
 * to go back to, as a swipe out (the screens close on it).
 */
public class SwipeViewPager extends ViewPager {

    public interface SwipeOutListener {
        void onSwipeOut();
    }

    private SwipeOutListener swipeOutListener;
    private float downX;
    private float downY;

    public SwipeViewPager(Context context) {
        super(context);
    }

    public SwipeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSwipeOutListener(SwipeOutListener listener) {
        this.swipeOutListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The start point is kept until the matching up event, so only the net
                // displacement between down and up counts, not the path in between.
                downX = ev.getX();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                // A rightward swipe of a quarter of the width, more sideways than up or down.
                if (swipeOutListener != null && getCurrentItem() == 0
                        && dx > getWidth() / 4f && dx > Math.abs(dy)) {
                    swipeOutListener.onSwipeOut();
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
