/*
 * Draws one dot per page of the attached ViewPager in a horizontally centred row, and redraws when
 * the pager selects another page. The page count and current page are read from the pager on every
 * draw, so the dots follow adapter changes only when something triggers a redraw.
 */
package cn.dorreza.library.views.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A centred row of dots, one per page of a ViewPager, with the current page's dot filled.
 */
public class ViewPagerCircleIndicator extends View {

    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint normalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final float gap;
    private ViewPager viewPager;

    public ViewPagerCircleIndicator(Context context) {
        this(context, null);
    }

    public ViewPagerCircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // Radius and gap are scaled by density, so they keep the same physical size on every
        // screen.
        radius = 3 * density;
        gap = 8 * density;
        selectedPaint.setColor(0xFFFFFFFF);
        // Both paints are white, with the unselected dots at about half alpha.
        normalPaint.setColor(0x80FFFFFF);
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Only a redraw is needed here, because onDraw reads the current page back from
                // the pager.
                invalidate();
            }
        });
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height fits one dot plus vertical padding; the width takes whatever the parent
        // offers.
        int height = (int) (radius * 2) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        int count = viewPager.getAdapter().getCount();
        if (count == 0) {
            return;
        }
        int current = viewPager.getCurrentItem();
        float step = radius * 2 + gap;
        // x is the first dot's centre. Example at density 1 with 3 pages: step 14 and row length 3
        // × 14 - 8 = 34, so in a 100-pixel view the dots are centred at 36, 50 and 64.
        float x = (getWidth() - (count * step - gap)) / 2f + radius;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(x + i * step, y, radius, i == current ? selectedPaint : normalPaint);
        }
    }
}
