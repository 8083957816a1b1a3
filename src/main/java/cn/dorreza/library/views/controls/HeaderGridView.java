/*
 * Shows fixed header views at the top of a GridView by placing its own adapter between the grid
 * and the caller's adapter. setAdapter wraps the given adapter, while addHeaderView and onMeasure
 * change the header list or the column count and then fire the wrapper's observers so the grid
 * rebuilds its cells. The wrapper reads the outer headerViews list and its own numColumns to turn
 * each position into a header cell, a filler cell or an item of the wrapped adapter.
 */
package cn.dorreza.library.views.controls;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * GridView with header rows above the items. Each header fills one whole row: the adapter is
 * wrapped so that a header takes the first cell of its row, stretched to the grid's width, and
 * the row's other cells are empty. Positions given to item listeners count those cells, and
 * getAdapter().getItem(position) maps them back to the header or the item.
 */
public class HeaderGridView extends GridView {

    /**
     * Every wrapper shares this list, so headers added after setAdapter count at once because the
     * wrapper reads the list on each call.
     */
    private final List<View> headerViews = new ArrayList<View>();
    /**
     * This is null until an adapter is set and again after setAdapter(null), and each setAdapter
     * replaces it with a new one.
     */
    private HeaderViewGridAdapter wrapper;

    public HeaderGridView(Context context) {
        super(context);
    }

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addHeaderView(View view) {
        headerViews.add(view);
        // Without an adapter there is nothing to refresh, and the header shows once an adapter is
        // set.
        if (wrapper != null) {
            wrapper.notifyDataSetChanged();
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (adapter == null) {
            wrapper = null;
            super.setAdapter(null);
            return;
        }
        wrapper = new HeaderViewGridAdapter(adapter);
        int columns = getNumColumns();
        // A count of 0 or less means the columns are not known yet (GridView reports AUTO_FIT, -1,
        // before layout), so the wrapper keeps 1 until onMeasure sets the real count.
        if (columns > 0) {
            wrapper.numColumns = columns;
        }
        super.setAdapter(wrapper);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The column count is known only after measuring; re-measure when it changes the rows.
        int columns = getNumColumns();
        if (wrapper != null && columns > 0 && wrapper.numColumns != columns) {
            wrapper.numColumns = columns;
            wrapper.notifyDataSetChanged();
            // Measuring again lets the grid lay out the new number of header cells in this same
            // pass.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /** Holds a header and measures it at the grid's full inner width. */
    private class FullWidthLayout extends FrameLayout {

        FullWidthLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // This is the grid's inner width: a measured width of 720 minus 16 px of padding on
            // each side gives 688 px, which is then forced EXACTLY.
            int width = HeaderGridView.this.getMeasuredWidth()
                    - HeaderGridView.this.getPaddingLeft() - HeaderGridView.this.getPaddingRight();
            // Before the grid has a measured width this value is 0 or less, and the incoming spec
            // is used unchanged.
            if (width > 0) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private class HeaderViewGridAdapter implements WrapperListAdapter {

        private final ListAdapter adapter;
        private final DataSetObservable observable = new DataSetObservable();
        /**
         * It starts at 1, so each header takes one cell until the real column count is known.
         */
        int numColumns = 1;

        HeaderViewGridAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        private int headerCells() {
            // Each header takes a whole row: 2 headers in 3 columns take cells 0 to 5, and item 0
            // of the wrapped adapter sits at position 6.
            return headerViews.size() * numColumns;
        }

        void notifyDataSetChanged() {
            observable.notifyChanged();
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public int getCount() {
            return headerCells() + adapter.getCount();
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Header cells are never enabled, so when any header exists, not all items are
            // enabled.
            return headerViews.isEmpty() && adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            int cells = headerCells();
            // Header and filler cells cannot be tapped, and item positions are shifted down by the
            // header cells before the wrapped adapter is asked.
            return position >= cells && adapter.isEnabled(position - cells);
        }

        @Override
        public Object getItem(int position) {
            int cells = headerCells();
            if (position < cells) {
                // Header rows have no item, so with 3 columns and one header, positions 0 to 2
                // give null.
                return null;
            }
            return adapter.getItem(position - cells);
        }

        @Override
        public long getItemId(int position) {
            int cells = headerCells();
            if (position < cells) {
                // -1 marks header cells, which have no id in the wrapped adapter.
                return -1;
            }
            return adapter.getItemId(position - cells);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int cells = headerCells();
            if (position < cells) {
                // Dividing by the column count gives the header's row: position 4 in 3 columns is
                // header 1.
                View header = headerViews.get(position / numColumns);
                // Only the row's first cell carries the header: with 3 columns, position 3 is
                // header 1's own cell and positions 4 and 5 are fillers.
                if (position % numColumns == 0) {
                    // A header that is already wrapped is handed back as its container, so the
                    // view is never placed in two parents.
                    if (header.getParent() instanceof FullWidthLayout) {
                        return (View) header.getParent();
                    }
                    // A header still attached to some other parent must be detached first, because
                    // addView throws for a child that already has a parent.
                    if (header.getParent() != null) {
                        ((ViewGroup) header.getParent()).removeView(header);
                    }
                    FullWidthLayout container = new FullWidthLayout(parent.getContext());
                    container.addView(header);
                    return container;
                }
                // Empty cell beside the header, as tall as the header so the row keeps its height.
                View filler = new View(parent.getContext());
                filler.setVisibility(View.INVISIBLE);
                // The filler takes the height of the header's container, or of the header itself
                // before it is wrapped; before layout that height is 0 and the filler has no
                // minimum.
                filler.setMinimumHeight(header.getParent() instanceof View
                        ? ((View) header.getParent()).getHeight() : header.getHeight());
                return filler;
            }
            return adapter.getView(position - cells, convertView, parent);
        }

        @Override
        public int getItemViewType(int position) {
            if (position < headerCells()) {
                // Header and filler cells use the type that AbsListView keeps out of recycling, so
                // their views are never passed as convertView to the wrapped adapter.
                return ITEM_VIEW_TYPE_HEADER_OR_FOOTER;
            }
            return adapter.getItemViewType(position - headerCells());
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return getCount() == 0;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // The observer goes both to this wrapper's observable, which header and column changes
            // fire, and to the wrapped adapter, so a change from either side makes the grid
            // reload.
            observable.registerObserver(observer);
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            observable.unregisterObserver(observer);
            adapter.unregisterDataSetObserver(observer);
        }
    }
}
