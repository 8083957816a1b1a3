/*
 * A vertical layout whose first child is a collapsible header. Vertical drags and flings scroll
 * the whole layout between 0 and the header height minus the action bar height. Once the header is
 * fully collapsed, the rest of an upward fling goes to ScrollHelper through fling2.
 * dispatchTouchEvent follows every gesture itself: it decides the direction, scrolls on drags,
 * starts flings and still passes events to the children. scrollTo is the one place that clamps,
 * records currentScrollY and notifies the listener and the action bar fade. setActionBar should
 * run before measuring.
 */
package cn.dorreza.library.views.controls;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.drabeto.borrow.R;

public class ScrollableLayout extends LinearLayout {

    /**
     * Receives the rest of upward flings through fling2; its isAtTop answer decides whether this
     * layout may scroll while collapsed or during a downward fling.
     */
    private ScrollHelper helper;
    private ViewPager viewPager;
    private HeaderScrollListener scrollListener;

    private Drawable actionBarBackground;

    private Scroller scroller;
    private VelocityTracker velocityTracker;

    public void setOnScrollListener(HeaderScrollListener onScrollListener) {
        this.scrollListener = onScrollListener;
    }

    public ScrollHelper getHelper() {
        return helper;
    }


    public ScrollableLayout(Context context) {
        super(context);
        init(context);
    }

    public ScrollableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public ScrollableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ScrollableLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }


    private void init(Context context) {
        helper = new ScrollHelper();
        scroller = new Scroller(context);

        ViewConfiguration conf = ViewConfiguration.get(context);
        touchSlop = conf.getScaledTouchSlop();
        minFlingVelocity = conf.getScaledMinimumFlingVelocity();
        maxFlingVelocity = conf.getScaledMaximumFlingVelocity();
    }

    /**
     * Read from the action bar on each measure; stays 0 when no bar is set.
     */
    private int actionBarHeight = 0;
    private int touchSlop;
    private int minFlingVelocity;
    private int maxFlingVelocity;
    private int minScrollY = 0;

    public boolean isAtMaxScroll() {
        // currentScrollY is written only by scrollTo, which clamps, so exact equality means fully
        // collapsed.
        boolean iss = currentScrollY == maxScrollY;
        return iss;
    }

    private int maxScrollY = 0;

    /**
     * Direction of the last fling; UP means scrollY is increasing, so the content moves up.
     */
    enum DIRECTION {
        UP, DOWN
    }


    private float downX, downY;

    /**
     * Header bottom in content coordinates, equal to maxScrollY; a touch at y with scroll s is on
     * the header when y + s is at most this.
     */
    private int headerOffset;

    // 是否处理位移事件。
    private boolean moveHandled;

    private boolean headerAtTop;

    private boolean childCanScroll;

    /**
     * Extra height below the header within which downward flings and collapsed drags still move
     * the layout.
     */
    private int expandHeight;

    public void setClickHeadExpand(int expandHeight) {
        this.expandHeight = expandHeight;
    }


    private boolean directionUndecided;
    private boolean verticalScroll;
    private int currentScrollY;

    private float lastY;
    private DIRECTION direction;
    private int lastFlingY;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float curX = ev.getX();
        float curY = ev.getY();

        final int dx = (int) (curX - downX);
        final int dy = (int) (curY - downY);
        final int dx_abs = Math.abs(dx);
        final int dy_abs = Math.abs(dy);
        boolean ret;

        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                moveHandled = false;

                directionUndecided = true;
                verticalScroll = true;

                downX = curX;
                downY = curY;
                lastY = curY;
                // Both tests use the scroll position at finger-down, so their results hold for the
                // whole gesture.
                updateHeaderAtTop((int) curY, headerOffset, getScrollY());
                updateChildScrollable((int) curY, headerOffset, getScrollY());

                resetVelocityTracker();
                velocityTracker.addMovement(ev);
                // 禁止Fling
                scroller.forceFinished(true);
                break;

            case MotionEvent.ACTION_UP:
                if (verticalScroll) {
                    if (dy_abs > dx_abs && dy_abs > touchSlop) {
                        boolean consumed = false;
                        // Velocity in pixels per second, capped at the system maximum; negated so
                        // a positive value means the finger moved up.
                        velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                        float rawVelocity = -velocityTracker.getYVelocity();
                        if (Math.abs(rawVelocity) > minFlingVelocity) {
                            direction = rawVelocity > 0 ? DIRECTION.UP : DIRECTION.DOWN;
                            // An upward fling while collapsed, or a downward fling at scroll 0
                            // before collapse, has no room to move, so no fling starts.
                            if (direction == DIRECTION.UP && isAtMaxScroll()
                                    || (!isAtMaxScroll() && getScrollY() == 0 && direction == DIRECTION.DOWN)) {
                                consumed = true;
                            } else {
                                // The range is unbounded here; scrollTo clamps each step into the
                                // scroll limits.
                                scroller.fling(0, getScrollY(), 0, (int) rawVelocity, 0, 0,
                                        -Integer.MAX_VALUE, Integer.MAX_VALUE);
                                scroller.computeScrollOffset();
                                lastFlingY = getScrollY();
                                invalidate();
                            }
                        }
                        // 在垂直滚动的过程中，确保Child的事件全被取消
                        if (!consumed && (headerAtTop || !isAtMaxScroll())) {
                            // Children get ACTION_CANCEL instead of the finger-up, so a drag does
                            // not end in a click. The original action is put back because the same
                            // event object is passed on.
                            int oldAction = ev.getAction();
                            ev.setAction(MotionEvent.ACTION_CANCEL);
                            ret = super.dispatchTouchEvent(ev);
                            ev.setAction(oldAction);

                            return ret;
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:

                if (moveHandled) {
                    break;
                }
                ensureVelocityTracker();
                velocityTracker.addMovement(ev);
                // Positive when the finger moves up, which scrolls the layout up.
                float off = lastY - curY;

                // The direction is fixed once movement along the dominant axis passes the touch
                // slop, and it stays for the rest of the gesture.
                if (directionUndecided) {
                    if (dx_abs > touchSlop && dx_abs > dy_abs) {
                        //下面这两个值表示水平滑动
                        directionUndecided = false;
                        verticalScroll = false;
                    } else if (dy_abs > touchSlop && dy_abs > dx_abs) {
                        directionUndecided = false;
                        verticalScroll = true;
                    }

                }
                if (verticalScroll && dy_abs > touchSlop && dy_abs > dx_abs) {
                    // When fully collapsed, the helper is not at its top, and the touch is below
                    // the expandable zone, the layout stays put and leaves the move to its
                    // children.
                    if (isAtMaxScroll() && !helper.isAtTop() && !childCanScroll) {

                    } else {
                        if (viewPager != null) {
                            // Keeps the ViewPager from intercepting the rest of the gesture as a
                            // horizontal swipe.
                            viewPager.requestDisallowInterceptTouchEvent(true);
                        }
                        // Adding 0.5 then truncating rounds only upward drags: 3.6 becomes 4, but
                        // -3.6 becomes -3.
                        scrollBy(0, (int) (off + 0.5));
                    }
                }

                lastY = curY;

                break;
            default:
                break;
        }

        super.dispatchTouchEvent(ev);

        return true;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private int getFlingVelocity(int distance, int timestamp) {
        // From API 14 the scroller's own velocity is used; otherwise the average speed over the
        // remaining distance and time.
        return scroller == null ? 0 :
                (Build.VERSION.SDK_INT >= 14) ?
                        (int) scroller.getCurrVelocity() : distance / timestamp;
    }

    private int getRemainingTime(int duration, int timepass) {
        return duration - timepass;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            int currY = scroller.getCurrY();
            if (direction == DIRECTION.UP) {
                // Example: finalY 3000 and currY 1200 give a distance of 1800. With a 2000 ms
                // duration and 500 ms passed, 1500 ms remain for the helper, and this layout's
                // fling stops.
                if (isAtMaxScroll()) {
                    int distance = scroller.getFinalY() - currY;
                    int timeSpan = getRemainingTime(scroller.getDuration(), scroller.timePassed());
                    helper.fling2(getFlingVelocity(distance, timeSpan), distance, timeSpan);
                    scroller.forceFinished(true);
                    return;
                }

                // An absolute position; scrollTo clamps it to maxScrollY.
                scrollTo(0, currY);

            } else {
                if (helper.isAtTop() || childCanScroll) {
                    // Applies only the step since the last frame to the current scroll, so frames
                    // skipped while the gate was closed cause no jump.
                    int deltaY = currY - lastFlingY;
                    int absDy = getScrollY() + deltaY;
                    scrollTo(0, absDy);

                    if (currentScrollY <= minScrollY) {
                        scroller.forceFinished(true);
                        return;
                    }
                }
                invalidate();
            }
            lastFlingY = currY;
        }
    }

    @Override
    public void scrollBy(int x, int y) {
        int from = getScrollY();
        // Turns the relative delta into a clamped absolute target: from 100 with y 50 and a max of
        // 120, the target is 120, so the super call moves by 20.
        if (y + from >= maxScrollY) {
            y = maxScrollY;
        } else if (y + from <= minScrollY) {
            y = minScrollY;
        } else {
            y += from;
        }
        super.scrollBy(x, y - from);
    }

    @Override
    public void scrollTo(int x, int y) {
        if (y >= maxScrollY) {
            y = maxScrollY;
        } else if (y <= minScrollY) {
            y = minScrollY;
        }
        // The only place currentScrollY changes, so isAtMaxScroll relies on every scroll going
        // through here.
        currentScrollY = y;
        if (scrollListener != null) {
            scrollListener.onHeaderScrolled(currentScrollY, maxScrollY);

            if (actionBarBackground != null) {
                // The fade is applied only when a scroll listener is set.
                actionBarBackground.setAlpha(getTitleAlpha(y));
            }
        }
        super.scrollTo(x, y);
    }

    private TextView titleView;

    /**
     * Needs titleView from setActionBar. Alpha rises linearly, so a max of 400 and y of 200 give
     * 127; the title shows only when fully collapsed.
     */
    private int getTitleAlpha(int y) {
        int alpha;
        if (y >= maxScrollY) {
            titleView.setVisibility(VISIBLE);
            alpha = 255;
        } else {
            titleView.setVisibility(GONE);
            alpha = (int) ((float) (y * 255) / maxScrollY);
        }

        return alpha;
    }

    private View firstChild;
    private View actionBar;

    public void setActionBar(View actionBar) {
        if (actionBar != null) {
            this.actionBar = actionBar;
            titleView = (TextView) this.actionBar.findViewById(R.id.txt_title);
            // The title text is fixed here and replaces any text from the layout.
            titleView.setText("欧洲古典音乐治疗计划");
            actionBarBackground = actionBar.getBackground();
            if (actionBarBackground == null) {
                // With no background, a transparent color drawable is used so the alpha changes
                // still have a target.
                actionBarBackground = new ColorDrawable(0);
            }
            actionBarBackground.setAlpha(0);
            // setBackground exists from API 16; older versions use setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= 16) {

                this.actionBar.setBackground(actionBarBackground);
            } else {

                this.actionBar.setBackgroundDrawable(actionBarBackground);
            }
        }
    }


    private void resetVelocityTracker() {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        } else {
            velocityTracker.clear();
        }
    }

    private void ensureVelocityTracker() {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
    }


    private void updateHeaderAtTop(int moveY, int offset, int scrollY) {
        headerAtTop = moveY + scrollY <= offset;
    }

    private void updateChildScrollable(int moveY, int offset, int scrollY) {
        if (expandHeight <= 0) {
            childCanScroll = false;
        }
        // True when the touch is on the header or up to expandHeight below it.
        childCanScroll = moveY + scrollY <= offset + expandHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (actionBar != null) {
            // getHeight returns 0 until the bar has been laid out.
            actionBarHeight = actionBar.getHeight();
        }

        // The first child is taken as the header and measured with the parent's width and height
        // spec.
        firstChild = getChildAt(0);
        measureChildWithMargins(firstChild, widthMeasureSpec, 0, 0, 0);
        // 重新计算大小
        maxScrollY = firstChild.getMeasuredHeight() - actionBarHeight;
        headerOffset = firstChild.getMeasuredHeight() - actionBarHeight;
        // The layout is measured taller by maxScrollY, so 1000 px becomes exactly 1450 and the
        // content below the header fills the view once collapsed.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec) + maxScrollY, MeasureSpec.EXACTLY));
    }

    public void resetBackgroundAlpha() {
        if (actionBarBackground != null) {
            actionBarBackground.setAlpha(255);
        }
    }

    @Override
    protected void onFinishInflate() {
        if (firstChild != null && !firstChild.isClickable()) {
            firstChild.setClickable(true);
        }

        // Records a direct-child ViewPager; if there are several, the last one wins.
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childAt = getChildAt(i);
            if (childAt != null) {
                if (childAt instanceof ViewPager) {
                    viewPager = (ViewPager) childAt;

                }
            }
        }

        super.onFinishInflate();

    }

    public interface HeaderScrollListener {

        /**
         * Called from every scrollTo with the clamped position and the maximum.
         */
        public void onHeaderScrolled(int currentY, int maxY);

    }

}
