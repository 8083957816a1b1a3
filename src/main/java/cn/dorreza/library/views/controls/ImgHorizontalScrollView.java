/*
 * Copies an adapter's views once into a horizontal LinearLayout inside the scroll view. Unlike an
 * AdapterView it keeps no link to the adapter, so later data changes show only after setAdapter is
 * called again. Clicks on each view go to whichever listener is set at that moment, along with the
 * item's index.
 */
package cn.dorreza.library.views.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * Horizontally scrolling row of the views an adapter gives, one per item, reporting which item
 * was tapped.
 */
public class ImgHorizontalScrollView extends HorizontalScrollView {

    public interface OnItemClickListener {
        void onClick(View view, int position);
    }

    private final LinearLayout container;
    private OnItemClickListener itemClickListener;

    public ImgHorizontalScrollView(Context context) {
        this(context, null);
    }

    public ImgHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        // This is the single child a HorizontalScrollView allows, and it sizes to the total width
        // of its items so the row can scroll.
        addView(container, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /** Builds the row from the adapter's current items and scrolls back to the start. */
    public void setAdapter(Adapter adapter) {
        container.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The click callback needs a final copy of the loop index.
            final int position = i;
            // No convertView is passed, so every item view is made anew on each setAdapter.
            View item = adapter.getView(i, null, container);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read on each click, so one set after setAdapter still
                    // receives the taps.
                    if (itemClickListener != null) {
                        itemClickListener.onClick(v, position);
                    }
                }
            });
            container.addView(item);
        }
        // Scrolling back to the start keeps a rebuilt row from opening at the old position.
        scrollTo(0, 0);
    }
}
