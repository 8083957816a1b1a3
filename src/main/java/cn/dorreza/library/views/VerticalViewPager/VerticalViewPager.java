/*
 * Wraps every page transformer in VerticalTransformer and routes every touch through swapXY. As a
 * result, the pager's horizontal paging logic drives a vertical layout unchanged.
 */
package cn.dorreza.library.views.VerticalViewPager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * ViewPager whose pages are stacked top to bottom and paged by vertical swipes. It is a
 * ViewPager turned on its side: touches are given to it with x and y swapped, and every page is
 * moved from its place in the row to its place in the column. A page transformer set by the
 * caller runs first; its translationY is kept as an extra offset.
 */
public class VerticalViewPager extends ViewPager {

    /**
     * The caller's transformer, called from VerticalTransformer; null selects the default fade.
     */
    private PageTransformer userTransformer;

    public VerticalViewPager(Context context) {
        this(context, null);
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Installed through super so pages are placed vertically even if the caller never sets a
        // transformer.
        super.setPageTransformer(false, new VerticalTransformer());
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    @Override
    public void setPageTransformer(boolean reverseDrawingOrder, PageTransformer transformer) {
        userTransformer = transformer;
        super.setPageTransformer(reverseDrawingOrder, new VerticalTransformer());
    }

    private class VerticalTransformer implements PageTransformer {
        @Override
        public void transformPage(View page, float position) {
            // Reset first so the sum below starts from the caller's value, not the one left over
            // from the previous frame.
            page.setTranslationY(0);
            if (userTransformer != null) {
                userTransformer.transformPage(page, position);
            } else {
                // Without a caller transformer, pages more than one page away are hidden.
                page.setAlpha(position < -1 || position > 1 ? 0 : 1);
            }
            // Cancel the sideways place and put the page above or below instead.
            page.setTranslationX(page.getWidth() * -position);
            // Example: the next page has position 1, so translationX of -width pulls it back to
            // the left edge and translationY of +height puts it one page below.
            page.setTranslationY(page.getTranslationY() + position * page.getHeight());
        }
    }

    /** Swaps the touch's x and y, scaled to this view's size. */
    private MotionEvent swapXY(MotionEvent ev) {
        float width = getWidth();
        float height = getHeight();
        // Before layout the size is zero, so the event is left as it is instead of dividing by
        // zero.
        if (width > 0 && height > 0) {
            // Each axis is rescaled to the other's length. In a 400 x 800 view, a touch at (100,
            // 400) becomes (200, 200), and a second swap gives (100, 400) back.
            float newX = (ev.getY() / height) * width;
            float newY = (ev.getX() / width) * height;
            ev.setLocation(newX, newY);
        }
        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
        // Give the child its touch back as it was.
        swapXY(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(swapXY(ev));
    }
}
