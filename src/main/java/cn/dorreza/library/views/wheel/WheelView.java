/*
 * Draws a vertical list of item texts centred on the current item and moves it with one pixel
 * offset, scrollOffset, instead of scrolling the view. A drag changes the offset within the range
 * clampOffset allows. Release or cancel starts settle, which animates the offset to a whole number
 * of rows with a Scroller stepped by settleStep. finishScroll then turns that offset into a new
 * current item through setCurrentItem, which clears the offset and notifies listeners. The current
 * item therefore changes only when a settle completes or setCurrentItem is called.
 */
package cn.dorreza.library.views.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical picker wheel: shows visibleItems rows of the adapter's texts with the current item
 * in the middle between two lines. Dragging scrolls the texts; on release it settles on the
 * nearest item, and the changing listeners are told the old and new index.
 */
public class WheelView extends View {

    private ArrayWheelAdapter<?> adapter;
    private int currentItem;
    /**
     * Rows shown at once. It sets the measured height and how many rows are drawn on each side of
     * the middle.
     */
    private int visibleItems = 5;
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint centerTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private final int itemHeight;
    private final int touchSlop;
    private final Scroller scroller;

    /** Offset in pixels of the texts from the current item's resting place (positive = moved down). */
    private float scrollOffset;
    private float lastY;
    private float downY;
    private boolean dragging;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // The row height is fixed at 36 density-independent pixels, and every offset in this class
        // is measured against it.
        itemHeight = (int) (36 * density);
        textPaint.setTextSize(15 * density);
        textPaint.setColor(0xFF999999);
        textPaint.setTextAlign(Paint.Align.CENTER);
        centerTextPaint.setTextSize(17 * density);
        centerTextPaint.setColor(0xFF333333);
        centerTextPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setColor(0xFFDDDDDD);
        linePaint.setStrokeWidth(Math.max(1, density));
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scroller = new Scroller(context);
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    /** Sets the items; the current item stays unless it is past the new last item. */
    public void setViewAdapter(ArrayWheelAdapter<?> viewAdapter) {
        adapter = viewAdapter;
        scroller.forceFinished(true);
        scrollOffset = 0;
        int count = getItemsCount();
        if (currentItem >= count) {
            // An empty adapter leaves the current item at 0. Listeners are not told of this clamp.
            currentItem = count > 0 ? count - 1 : 0;
        }
        invalidate();
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** Selects index (clamped to the items) and tells the listeners when it changes. */
    public void setCurrentItem(int index) {
        int count = getItemsCount();
        // With no items the call does nothing, and the current item and offset stay unchanged.
        if (count == 0) {
            return;
        }
        index = Math.max(0, Math.min(count - 1, index));
        // Any settle in progress is stopped and the offset dropped, so the new item shows at rest
        // straight away.
        scroller.forceFinished(true);
        scrollOffset = 0;
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            // Listeners are called over a copy, so one may add a listener during its callback
            // without disturbing the loop.
            for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
                listener.onChanged(this, old, currentItem);
            }
        }
        invalidate();
    }

    private int getItemsCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: at density 2 a row is 72 pixels, so five rows ask for 360 pixels plus padding.
        int height = itemHeight * visibleItems + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2f;
        float centerX = getWidth() / 2f;
        // The two divider lines frame the middle row and are drawn even when there are no items.
        canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
        canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        // shift is how many rows the offset currently covers, and the drawn range widens by it so
        // that rows brought in by a long drag are still drawn. With five visible rows and no
        // offset, rows -3 to 3 around the current item are tried.
        int shift = Math.round(scrollOffset / itemHeight);
        int half = visibleItems / 2 + 1;
        for (int i = -half - Math.abs(shift); i <= half + Math.abs(shift); i++) {
            int index = currentItem + i;
            if (index < 0 || index >= count) {
                continue;
            }
            float rowCenter = centerY + i * itemHeight + scrollOffset;
            // Rows whose centre is more than one row height outside the view are skipped.
            if (rowCenter < -itemHeight || rowCenter > getHeight() + itemHeight) {
                continue;
            }
            // The row within half a row of the middle gets the larger, darker text, so the
            // emphasis moves with the drag.
            Paint paint = Math.abs(rowCenter - centerY) < itemHeight / 2f ? centerTextPaint : textPaint;
            // ascent is negative, so this puts the baseline where the text's glyph box is centred
            // on rowCenter.
            float baseline = rowCenter - (paint.descent() + paint.ascent()) / 2f;
            canvas.drawText(adapter.getItemText(index).toString(), centerX, baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getItemsCount() == 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                lastY = downY = event.getY();
                dragging = false;
                if (getParent() != null) {
                    // Asked at once on down so that a scrolling parent does not take the vertical
                    // drag away.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(event.getY() - downY) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    // A finger moving down adds to the offset and brings earlier items towards the
                    // middle.
                    scrollOffset += event.getY() - lastY;
                    clampOffset();
                    invalidate();
                }
                // lastY follows every move, even before the slop is passed, so the slop distance
                // itself is never added to the offset.
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    // A tap above or below the middle row moves to the tapped row.
                    int rows = Math.round((event.getY() - getHeight() / 2f) / itemHeight);
                    // Example: 72-pixel rows, height 360, tap at y 300: (300 - 180) / 72 rounds to
                    // 2, the offset becomes -144, and the settle then selects the item two places
                    // later. A tap on the middle row gives 0 and changes nothing.
                    scrollOffset = -rows * itemHeight;
                    clampOffset();
                }
                settle();
                return true;
            case MotionEvent.ACTION_CANCEL:
                settle();
                return true;
            default:
                return true;
        }
    }

    /** Keeps the offset between the first and the last item. */
    private void clampOffset() {
        float max = currentItem * itemHeight;
        // Example: 10 items, current 3, 72-pixel rows: the offset stays between -432 (item 9 in
        // the middle) and 216 (item 0 in the middle).
        float min = -(getItemsCount() - 1 - currentItem) * itemHeight;
        scrollOffset = Math.max(min, Math.min(max, scrollOffset));
    }

    /** Scrolls smoothly to the nearest item, then selects it. */
    private void settle() {
        // The target is the nearest whole row. The start is truncated to whole pixels for the
        // scroller, and the animation runs for 200 ms.
        int target = Math.round(scrollOffset / itemHeight) * itemHeight;
        scroller.startScroll(0, (int) scrollOffset, 0, (int) (target - scrollOffset), 200);
        // Only one step runnable is kept pending, so two settles never drive the offset at once.
        removeCallbacks(settleStep);
        postOnAnimation(settleStep);
    }

    /** Moves one animation frame further; at the end selects the item in the middle. */
    private final Runnable settleStep = new Runnable() {
        @Override
        public void run() {
            // If a new touch force-finished the scroller, computeScrollOffset returns false and
            // the chain stops without changing the item.
            if (!scroller.computeScrollOffset()) {
                return;
            }
            scrollOffset = scroller.getCurrY();
            // The last step ends the settle and updates the item before the redraw below.
            if (scroller.isFinished()) {
                finishScroll();
            } else {
                postOnAnimation(this);
            }
            invalidate();
        }
    };

    private void finishScroll() {
        // The texts moved down by rows items, so the item that many places earlier is now in the middle.
        int rows = Math.round(scrollOffset / itemHeight);
        // The offset is cleared before the item changes. setCurrentItem clears it too, and it
        // tells listeners only when rows is not 0.
        scrollOffset = 0;
        setCurrentItem(currentItem - rows);
    }
}
