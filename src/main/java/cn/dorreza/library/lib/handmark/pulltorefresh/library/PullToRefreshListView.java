/*
 * Builds a ListView as the refreshable view and gives it one extra header row before any adapter
 * is set; everything else comes from PullToRefreshAdapterViewBase.
 */
package cn.dorreza.library.lib.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * Pull-to-refresh around a ListView (created with this layout's attributes, id android.R.id.list).
 * As in the library, the list's first header row is its own (an empty frame that is not
 * selectable), so item positions count it: callers subtract it.
 */
public class PullToRefreshListView extends PullToRefreshAdapterViewBase<ListView> {

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView listView = new ListView(context, attrs);
        // Takes android.R.id.list in place of the android:id taken from attrs, which stays on the
        // outer layout.
        listView.setId(android.R.id.list);
        // The false makes this row unselectable, so it takes no clicks; as a result, adapter item
        // 0 is reported at position 1.
        listView.addHeaderView(new FrameLayout(context), null, false);
        return listView;
    }
}
