/*
 * A PullToRefreshScrollView whose inner ScrollView notifies mOnChangeListener after every scroll.
 * Its touch dispatch offers every event to mOnScrollYChangedListener first. Its mTopDistance
 * setter raises the threshold that PullToRefreshBase uses for pulls from the start. The inner view
 * is built during the superclass constructor, and the listener fields are read only when events
 * happen.
 */
package cn.dorreza.library.lib.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * The pull-to-refresh ScrollView of the NG club screens. It also reports each touch event to an
 * OnScrollYChangedListener (before handling it), each scroll of the inner ScrollView to an
 * OnChangeListener, and takes the height of an image covering its top (setTopDistance), which a pull
 * must pass before the header shows and the refresh starts.
 */
public class NGPullToRefreshScrollView extends PullToRefreshScrollView {

    public interface OnScrollYChangedListener {
        /** Returns true to consume the event. */
        boolean onScrollYChanged(MotionEvent ev);
    }

    public interface OnChangeListener {
        void onChange();
    }

    private OnScrollYChangedListener mOnScrollYChangedListener;
    private OnChangeListener mOnChangeListener;

    public NGPullToRefreshScrollView(Context context) {
        super(context);
    }

    public NGPullToRefreshScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
        // Built from the superclass constructor, before this class's fields are assigned; the
        // anonymous class reads mOnChangeListener at each scroll, so a listener set later is still
        // seen.
        ScrollView scrollView = new ScrollView(context, attrs) {
            @Override
            protected void onScrollChanged(int l, int t, int oldl, int oldt) {
                // Runs after super, so the listener sees the new position; it fires for every
                // scroll change, including programmatic ones.
                super.onScrollChanged(l, t, oldl, oldt);
                if (mOnChangeListener != null) {
                    mOnChangeListener.onChange();
                }
            }
        };
        // attrs carry the layout's android:id, which the ScrollView would otherwise take; clearing
        // it leaves that id on the outer view only.
        scrollView.setId(View.NO_ID);
        return scrollView;
    }

    public void setOnRefreshScrollYChangedListener(OnScrollYChangedListener listener) {
        mOnScrollYChangedListener = listener;
    }

    public void setOnChangeListen(OnChangeListener listener) {
        mOnChangeListener = listener;
    }

    /** The pull offset: negative while pulled down, 0 at rest. */
    public int getScrollYValue() {
        // This is the scroll of the outer layout, set by pullTo, so a 300 px finger pull gives
        // -150; the inner ScrollView's own scroll is not included.
        return getScrollY();
    }

    public void setTopDistance(int topDistance) {
        // Read by refreshDistance for pulls from the start. With a 60 dp header at density 2 (120
        // px) and topDistance 300, the pull must reach 420 px, which is 840 px of finger travel.
        mTopDistance = topDistance;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Runs before interception and the pull logic; a true return stops the event here, so
        // neither the pull nor the ScrollView sees it.
        if (mOnScrollYChangedListener != null && mOnScrollYChangedListener.onScrollYChanged(ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }
}
