/*
 * Keeps one child view per adapter item, laid end to end along the chosen axis and centred across
 * it. It moves through them by scrolling the whole view rather than moving the children. Touches
 * pass through onInterceptTouchEvent and onTouchEvent, which share the gesture fields between
 * startGesture and endGesture. On release, settleTo picks the final item, reports the selection at
 * once and animates the scroll with a Scroller stepped by settleStep. Adapter changes rebuild
 * every child, and onLayout re-centres the selection whenever no drag or settle is running.
 */
package cn.dorreza.library.views.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.Scroller;

import com.drabeto.borrow.R;

/**
 * Gallery that runs horizontally or vertically (attribute gorientation, or android:orientation:
 * 0 horizontal, 1 vertical). The adapter's items sit one after another, spacing pixels apart
 * (attribute spacing), and the selected item is centred. A drag scrolls them; on release the
 * gallery settles on the item nearest the centre, or the next one in the direction of a fling,
 * and selects it. A tap on an item selects it and reports the click.
 */
public class TwoWayGallery extends TwoWayAdapterView<Adapter> {

    private static final int HORIZONTAL = 0;
    private static final int SETTLE_DURATION = 250;
    /**
     * The platform orientation attribute is read first so that the library's own gorientation
     * attribute can override it.
     */
    private static final int[] ANDROID_ATTRS = {android.R.attr.orientation};

    private Adapter adapter;
    /**
     * Change and invalidation are handled alike: every child is thrown away and recreated from the
     * adapter.
     */
    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuild();
        }

        @Override
        public void onInvalidated() {
            rebuild();
        }
    };

    private int orientation = HORIZONTAL;
    private int spacing;
    private final Scroller scroller;
    private final int touchSlop;
    private final int minFlingVelocity;
    /**
     * Obtained lazily on the first tracked event and recycled in endGesture, so it exists only
     * during a gesture.
     */
    private VelocityTracker velocityTracker;
    private float downPos;
    private float lastPos;
    private boolean dragging;
    /**
     * Selection when the finger went down. A fling steps one item from here, not from wherever the
     * drag ended.
     */
    private int dragStartSelection;

    public TwoWayGallery(Context context) {
        this(context, null);
    }

    public TwoWayGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray platform = context.obtainStyledAttributes(attrs, ANDROID_ATTRS);
        // isVertical treats any value other than 0 as vertical.
        orientation = platform.getInt(0, HORIZONTAL);
        platform.recycle();
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TwoWayGalleryGallery);
        orientation = a.getInt(R.styleable.TwoWayGalleryGallery_gorientation, orientation);
        spacing = a.getDimensionPixelOffset(R.styleable.TwoWayGalleryGallery_spacing, 0);
        a.recycle();
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        // A release must be four times the platform's minimum fling speed to count as a fling;
        // slower releases settle on the nearest item.
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 4;
    }

    private boolean isVertical() {
        return orientation != HORIZONTAL;
    }

    @Override
    public Adapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(Adapter newAdapter) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(dataObserver);
        }
        adapter = newAdapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
        // Reset so that rebuild selects the first item of the new adapter instead of keeping an
        // index from the old one.
        selectedPosition = INVALID_POSITION;
        rebuild();
    }

    /** Makes one child per item, keeping the selection if it is still there. */
    private void rebuild() {
        removeAllViewsInLayout();
        int count = getCount();
        for (int i = 0; i < count; i++) {
            // No view is passed for reuse, so the adapter creates a fresh view for every item on
            // each rebuild.
            View child = adapter.getView(i, null, this);
            LayoutParams params = child.getLayoutParams();
            if (params == null) {
                params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            }
            // The child is added without a layout request per child; the single requestLayout
            // below covers all of them.
            addViewInLayout(child, i, params, true);
        }
        // Any running settle is stopped, because its target offset belonged to the old children.
        scroller.forceFinished(true);
        requestLayout();
        invalidate();
        if (count == 0) {
            // An empty adapter clears the selection, but listeners hear of it only if something
            // was selected before.
            if (selectedPosition != INVALID_POSITION) {
                selectionChanged(INVALID_POSITION, null);
            }
        } else if (selectedPosition == INVALID_POSITION || selectedPosition >= count) {
            // Example: with the selection at 5 and a new count of 3, the selection moves to 2;
            // with no selection yet, it moves to 0. A selection that is still valid is reported
            // again so listeners get the rebuilt child view.
            selectionChanged(selectedPosition == INVALID_POSITION ? 0 : count - 1,
                    getChildAt(selectedPosition == INVALID_POSITION ? 0 : count - 1));
        } else {
            selectionChanged(selectedPosition, getChildAt(selectedPosition));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = 0;
        int maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = child.getLayoutParams();
            // Each child is measured against the gallery's own specs less padding, so a
            // match_parent child takes the whole inner size.
            child.measure(getChildMeasureSpec(widthMeasureSpec, getPaddingLeft() + getPaddingRight(), lp.width),
                    getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(), lp.height));
            maxWidth = Math.max(maxWidth, child.getMeasuredWidth());
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
        }
        // The gallery asks for its largest child's size plus padding on each axis, whatever the
        // number of items.
        setMeasuredDimension(
                resolveSize(maxWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(maxHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int innerWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int innerHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // pos runs along the scroll axis: children are placed in adapter order from the leading
        // padding, each followed by spacing pixels.
        int pos = isVertical() ? getPaddingTop() : getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            if (isVertical()) {
                // Cross-axis centring: with an inner width of 300 and a 100-wide child, left is
                // the left padding plus 100.
                int left = getPaddingLeft() + (innerWidth - w) / 2;
                child.layout(left, pos, left + w, pos + h);
                pos += h + spacing;
            } else {
                int top = getPaddingTop() + (innerHeight - h) / 2;
                child.layout(pos, top, pos + w, top + h);
                pos += w + spacing;
            }
        }
        // Skipped during a drag or a settle so that a relayout does not pull the scroll away from
        // the finger or the animation. Otherwise the selection snaps to the centre, and with no
        // selection targetScroll gives 0.
        if (!dragging && scroller.isFinished()) {
            scrollToTarget(selectedPosition);
        }
    }

    /** Scroll offset that centres the item at position. */
    private int targetScroll(int position) {
        // Out-of-range positions, INVALID_POSITION included, give offset 0, the unscrolled start.
        if (position < 0 || position >= getChildCount()) {
            return 0;
        }
        View child = getChildAt(position);
        if (isVertical()) {
            int center = (child.getTop() + child.getBottom()) / 2;
            return center - (getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2);
        }
        // Example, horizontal, no padding, width 400: a child spanning 240 to 340 has centre 290,
        // so the scroll is 290 - 200 = 90.
        int center = (child.getLeft() + child.getRight()) / 2;
        return center - (getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2);
    }

    private void scrollToTarget(int position) {
        if (isVertical()) {
            scrollTo(0, targetScroll(position));
        } else {
            scrollTo(targetScroll(position), 0);
        }
    }

    private int currentScroll() {
        return isVertical() ? getScrollY() : getScrollX();
    }

    /** The item whose centre is nearest the gallery's centre at the current scroll. */
    private int nearestPosition() {
        int scroll = currentScroll();
        int best = INVALID_POSITION;
        int bestDistance = Integer.MAX_VALUE;
        // Ties keep the earlier item, because only a strictly smaller distance replaces the best.
        // With no children the result is INVALID_POSITION.
        for (int i = 0; i < getChildCount(); i++) {
            int distance = Math.abs(targetScroll(i) - scroll);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }

    private float axisPos(MotionEvent ev) {
        return isVertical() ? ev.getY() : ev.getX();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                // Past the touch slop along the scroll axis, the gallery takes the gesture from
                // its children and stops the parent from intercepting. lastPos restarts there so
                // the slop distance is not scrolled as a jump.
                if (Math.abs(axisPos(ev) - downPos) > touchSlop) {
                    dragging = true;
                    lastPos = axisPos(ev);
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                break;
            default:
                break;
        }
        // Events seen here, before the gallery owns the gesture, also go into the tracker, so the
        // velocity covers the whole drag.
        trackVelocity(ev);
        // Returning true sends the rest of this gesture to onTouchEvent instead of the children.
        return dragging;
    }

    private void startGesture(MotionEvent ev) {
        downPos = lastPos = axisPos(ev);
        dragging = false;
        // A new touch stops a settle mid-animation and leaves the scroll where it is.
        if (!scroller.isFinished()) {
            scroller.forceFinished(true);
        }
        dragStartSelection = selectedPosition;
        if (velocityTracker != null) {
            velocityTracker.clear();
        }
    }

    private void trackVelocity(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With no items the gallery declines the gesture, so it goes to the views behind it.
        if (getChildCount() == 0) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(ev);
                trackVelocity(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(ev);
                if (!dragging && Math.abs(axisPos(ev) - downPos) > touchSlop) {
                    dragging = true;
                    lastPos = axisPos(ev);
                }
                if (dragging) {
                    // Only whole pixels are scrolled, and the fraction stays in lastPos. Example:
                    // lastPos 100 with the finger at 97.6 gives delta 2 and lastPos 98, so the
                    // leftover 0.4 carries into the next move. A finger moving towards the start
                    // gives a positive delta and scrolls on to later items.
                    int delta = (int) (lastPos - axisPos(ev));
                    lastPos -= delta;
                    if (isVertical()) {
                        scrollBy(0, delta);
                    } else {
                        scrollBy(delta, 0);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                trackVelocity(ev);
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocity = isVertical() ? velocityTracker.getYVelocity() : velocityTracker.getXVelocity();
                    int target = nearestPosition();
                    // A negative velocity is a finger moving left or up, which brings later items
                    // in, hence plus one. If nothing was selected when the drag began, even a
                    // fling uses the nearest item.
                    if (Math.abs(velocity) > minFlingVelocity && dragStartSelection != INVALID_POSITION) {
                        // A fling moves one item on from where the drag started.
                        target = dragStartSelection + (velocity < 0 ? 1 : -1);
                    }
                    // Clamping makes a fling past either end stop on the first or last item.
                    settleTo(Math.max(0, Math.min(getChildCount() - 1, target)));
                } else {
                    // A tap centres and selects the item under it if it was not already selected.
                    // The click is reported either way.
                    int position = childAt(ev);
                    if (position != INVALID_POSITION) {
                        View child = getChildAt(position);
                        if (position != selectedPosition) {
                            settleTo(position);
                        }
                        performItemClick(child, position, adapter.getItemId(position));
                    }
                }
                endGesture();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    // A cancelled drag still settles, so the gallery never rests between two
                    // items.
                    settleTo(nearestPosition());
                }
                endGesture();
                return true;
            default:
                return true;
        }
    }

    private void endGesture() {
        dragging = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /** Index of the child under the touch, or INVALID_POSITION. */
    private int childAt(MotionEvent ev) {
        // Touch coordinates are shifted by the scroll, because the children's hit rectangles are
        // in the unscrolled content space set in onLayout.
        int x = (int) ev.getX() + getScrollX();
        int y = (int) ev.getY() + getScrollY();
        Rect frame = new Rect();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).getHitRect(frame);
            if (frame.contains(x, y)) {
                return i;
            }
        }
        return INVALID_POSITION;
    }

    /** Scrolls smoothly to centre position and selects it. */
    private void settleTo(int position) {
        int from = currentScroll();
        int distance = targetScroll(position) - from;
        if (isVertical()) {
            scroller.startScroll(0, from, 0, distance, SETTLE_DURATION);
        } else {
            scroller.startScroll(from, 0, distance, 0, SETTLE_DURATION);
        }
        // Any pending step is removed first so that only one runnable drives the scroller.
        removeCallbacks(settleStep);
        postOnAnimation(settleStep);
        // Listeners hear of the new selection when the animation starts, not when it ends.
        if (position != selectedPosition) {
            selectionChanged(position, getChildAt(position));
        }
    }

    /** Moves one animation frame further towards the settle target. */
    private final Runnable settleStep = new Runnable() {
        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {
                // Both coordinates come from the scroller; the axis not in use was started at 0
                // and stays there.
                scrollTo(scroller.getCurrX(), scroller.getCurrY());
                // Reposts itself every frame until the scroller finishes. A forceFinished from a
                // new touch makes computeScrollOffset return false and ends the chain.
                if (!scroller.isFinished()) {
                    postOnAnimation(this);
                }
            }
        }
    };
}
