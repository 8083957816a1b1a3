/*
 * A ScrollView that passes every touch event to an optional GestureDetector before normal
 * handling. It reports each scroll change to a ScrollListener, plus a separate call once the
 * viewport reaches the bottom. It turns off the automatic scroll that brings a focused or
 * requested rectangle into view. A touch listener starts a 100 ms poll at finger-up that keeps
 * running while scrollY is still changing.
 */
package cn.dorreza.library.views.controls;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * 可监听滚动的ScrollView
 *
 */
public class ScrollViewX extends ScrollView {
    private Context context;

    public ScrollViewX(Context context) {
        super(context);
        initScrollListeners();
    }

    public ScrollViewX(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initScrollListeners();
    }

    public ScrollViewX(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initScrollListeners();
    }

    private GestureDetector gestureDetector;

    public void setGestureDetector(GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }


    @Override
    protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
        // A zero delta means focus changes and child rectangle requests never move the scroll
        // position.
        return 0;
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees each event first but cannot stop it; the event still goes through
        // normal dispatch.
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(ev);
        }
        super.dispatchTouchEvent(ev);
        // Always claims the event, whatever the children and the ScrollView returned.
        return true;
    }


    private Runnable scrollChecker;

    private int lastScrollY;

    private void initScrollListeners() {

        scrollChecker = new Runnable() {
            @Override
            public void run() {
                int newScroll = ScrollViewX.this.getScrollY();
                // Reposts itself only while the position has changed since the last check, so
                // polling ends after the first 100 ms without movement.
                if (lastScrollY != newScroll) {
                    lastScrollY = ScrollViewX.this.getScrollY();
                    ScrollViewX.this.postDelayed(scrollChecker, 100);
                }
            }
        };

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    lastScrollY = ScrollViewX.this.getScrollY();
                    ScrollViewX.this.postDelayed(scrollChecker, 100);

                }
                // Returning false lets the ScrollView still handle the finger-up itself.
                return false;
            }
        });


    }

    private ScrollListener scrollListener;

    public void setOnScrollListener(ScrollListener onScrollListener) {
        scrollListener = onScrollListener;
    }

    /**
     * 滚动监听器 定义用户滚动监听器
     */
    public interface ScrollListener {


        //滚动到底部时触发
        void onScrollBottom();

        //滚动时触发
        void onScrolled(int x, int y, int oldX, int oldY);

    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        System.currentTimeMillis();
        if (scrollListener != null) {
            scrollListener.onScrolled(x, y, oldx, oldy);

            // Bottom means y has reached the content height minus the visible viewport height.
            if (y >= getScrollRange() - (getHeight() - getPaddingTop() - getPaddingBottom())) {
                // Example: 2000 px of content in an 800 px view with no padding reports the bottom
                // for every y from 1200 up, so this can fire on several scroll changes in a row.
                scrollListener.onScrollBottom();
            }
        }
    }

    /**
     * 获取纵向滚动范围
     */
    public int getScrollRange() {
        // Content height from computeVerticalScrollRange; the bottom check subtracts the viewport
        // height from it.
        return computeVerticalScrollRange();
    }
}
