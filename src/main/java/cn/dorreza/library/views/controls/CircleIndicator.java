/*
 * Registers with a TwoWayGallery as its selection observer and redraws in onSelectionChanged. Dot
 * views are added or removed only when the item count changes, and all dots are repainted each
 * time. Dot layout params depend on the orientation, so setOrientation rebuilds them for the dots
 * already present.
 */
package cn.dorreza.library.views.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.drabeto.borrow.R;

/**
 * Row (or, with setOrientation(VERTICAL), column) of dots, one per item of a TwoWayGallery, with
 * the selected item's dot filled. Dot size and gap come from ci_width, ci_height and ci_margin.
 */
public class CircleIndicator extends LinearLayout implements TwoWayAdapterView.SelectionObserver {

    private final int dotWidth;
    private final int dotHeight;
    private final int dotMargin;

    public CircleIndicator(Context context) {
        this(context, null);
    }

    public CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 5 dp rounded to the nearest pixel, used for each of the three sizes whose attribute is
        // absent.
        int defaultSize = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleIndicator);
        dotWidth = a.getDimensionPixelSize(R.styleable.CircleIndicator_ci_width, defaultSize);
        dotHeight = a.getDimensionPixelSize(R.styleable.CircleIndicator_ci_height, defaultSize);
        dotMargin = a.getDimensionPixelSize(R.styleable.CircleIndicator_ci_margin, defaultSize);
        a.recycle();
        setGravity(Gravity.CENTER);
    }

    /** Follows the gallery's item count and selection from now on. */
    public void setViewPager(TwoWayGallery gallery) {
        gallery.addSelectionObserver(this);
    }

    @Override
    public void setOrientation(int orientation) {
        super.setOrientation(orientation);
        // The gap between dots runs along the new direction.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setLayoutParams(dotParams());
        }
    }

    private LayoutParams dotParams() {
        LayoutParams params = new LayoutParams(dotWidth, dotHeight);
        if (getOrientation() == VERTICAL) {
            // Margins go on both sides along the orientation, so neighbouring dots sit 2 *
            // ci_margin apart.
            params.topMargin = params.bottomMargin = dotMargin;
        } else {
            params.leftMargin = params.rightMargin = dotMargin;
        }
        return params;
    }

    @Override
    public void onSelectionChanged(int count, int position) {
        // Rebuilding only on a count change keeps the same views while the selection moves.
        if (getChildCount() != count) {
            removeAllViews();
            for (int i = 0; i < count; i++) {
                addView(new View(getContext()), dotParams());
            }
        }
        // For example, with count 3 and position 1, dot 1 is opaque white and dots 0 and 2 are
        // half-transparent; a position outside 0..count-1 leaves every dot unfilled.
        for (int i = 0; i < count; i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(i == position ? 0xFFFFFFFF : 0x80FFFFFF);
            getChildAt(i).setBackground(dot);
        }
    }
}
