/*
 * Builds a HeaderGridView as the refreshable view; the readiness checks and the adapter forwarding
 * come from PullToRefreshAdapterViewBase.
 */
package cn.dorreza.library.lib.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;

import cn.dorreza.library.views.controls.HeaderGridView;

/** Pull-to-refresh around a HeaderGridView (created with this layout's attributes, id android.R.id.list). */
public class PullToRefreshGridView extends PullToRefreshAdapterViewBase<HeaderGridView> {

    public PullToRefreshGridView(Context context) {
        super(context);
    }

    public PullToRefreshGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected HeaderGridView createRefreshableView(Context context, AttributeSet attrs) {
        HeaderGridView gridView = new HeaderGridView(context, attrs);
        // Replaces the android:id taken from attrs, so only the outer layout keeps the layout's id
        // and the grid is found as android.R.id.list.
        gridView.setId(android.R.id.list);
        return gridView;
    }
}
