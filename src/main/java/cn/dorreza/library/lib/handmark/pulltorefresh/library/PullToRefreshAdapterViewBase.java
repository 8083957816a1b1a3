/*
 * Answers the two readiness checks that PullToRefreshBase runs before starting a drag, using the
 * adapter and the positions of the first and last visible children. Adapter, click and empty-view
 * setup go to mRefreshableView. The empty view is placed in the wrapper FrameLayout, so it
 * overlays the list inside the same area that the pull moves.
 */
package cn.dorreza.library.lib.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

/**
 * Pull-to-refresh around a list or grid: ready to pull from the start when the first item shows at
 * its top, from the end when the last item shows at its bottom; adapter, item clicks and the empty
 * view go to the inner view.
 */
public abstract class PullToRefreshAdapterViewBase<T extends AbsListView> extends PullToRefreshBase<T> {

    public PullToRefreshAdapterViewBase(Context context) {
        super(context);
    }

    public PullToRefreshAdapterViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(ListAdapter adapter) {
        // Goes to the inner list, the same view the readiness checks read the adapter from.
        mRefreshableView.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mRefreshableView.setOnItemClickListener(listener);
    }

    /** Puts emptyView over the list (moving it from any parent it has) and shows it while the adapter is empty. */
    public void setEmptyView(View emptyView) {
        ViewGroup parent = (ViewGroup) emptyView.getParent();
        // A view already in the wrapper is left in place, so calling this twice with the same view
        // does not add it again.
        if (parent != getRefreshableViewWrapper()) {
            if (parent != null) {
                parent.removeView(emptyView);
            }
            // The empty view fills the wrapper over the list; AdapterView.setEmptyView below then
            // switches visibility between it and the list.
            getRefreshableViewWrapper().addView(emptyView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        mRefreshableView.setEmptyView(emptyView);
    }

    @Override
    protected boolean isReadyForPullStart() {
        ListAdapter adapter = mRefreshableView.getAdapter();
        // With nothing to show, both directions are ready, so an empty list can still be pulled.
        if (adapter == null || adapter.isEmpty()) {
            return true;
        }
        if (mRefreshableView.getFirstVisiblePosition() > 0) {
            return false;
        }
        View first = mRefreshableView.getChildAt(0);
        // With no child yet, before layout, the list counts as ready; otherwise the first row must
        // sit at or below the top padding, not be scrolled partly out.
        return first == null || first.getTop() >= mRefreshableView.getPaddingTop();
    }

    @Override
    protected boolean isReadyForPullEnd() {
        ListAdapter adapter = mRefreshableView.getAdapter();
        if (adapter == null || adapter.isEmpty()) {
            return true;
        }
        int lastPosition = mRefreshableView.getLastVisiblePosition();
        // For example, with 10 items and the last visible at position 8, 8 < 9 means not ready;
        // only when the last item is on screen can the check pass.
        if (lastPosition < adapter.getCount() - 1) {
            return false;
        }
        // getChildAt counts only visible children, so the index is relative: first visible 3 and
        // last visible 9 give child 6.
        View last = mRefreshableView.getChildAt(lastPosition - mRefreshableView.getFirstVisiblePosition());
        // The bottom of the last row must not extend past the inner height less the bottom
        // padding.
        return last == null || last.getBottom() <= mRefreshableView.getHeight() - mRefreshableView.getPaddingBottom();
    }
}
