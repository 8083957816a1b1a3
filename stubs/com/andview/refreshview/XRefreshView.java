// Stand-in for the widget library class com.andview.refreshview.XRefreshView (not served): wraps
// one list (a RecyclerView child from the layout). Pulling down at the top of the list shows the
// custom header and, released far enough, calls onRefresh until stopRefresh(). Scrolling to the
// last row calls onLoadMore, with the adapter's load-more footer (BaseRecyclerAdapter's custom
// load-more view) showing loading, until stopLoadMore(); setLoadComplete(true) shows the footer's
// "complete" state and stops further loading.
package com.andview.refreshview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.andview.refreshview.callback.IFooterCallBack;
import com.andview.refreshview.recyclerview.BaseRecyclerAdapter;

public class XRefreshView extends LinearLayout {
    private View headerView;
    private RecyclerView recyclerView;
    private XRefreshViewListener listener;
    private boolean pullLoadEnable;
    private boolean moveForHorizontal;
    private boolean loadComplete;
    private boolean refreshing;
    private boolean loadingMore;
    private final int touchSlop;
    private float downX;
    private float downY;
    private int pullOffset;

    public interface XRefreshViewListener {
        void onRefresh();

        void onLoadMore(boolean isSilence);

        void onHeaderMove(double headerMovePercent, int offsetY);
    }

    public XRefreshView(Context context) {
        this(context, null);
    }

    public XRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (recyclerView == null && child instanceof RecyclerView) {
            recyclerView = (RecyclerView) child;
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView view, int dx, int dy) {
                    checkLoadMore();
                }
            });
        }
    }

    public void setCustomHeaderView(View header) {
        if (headerView != null) {
            removeView(headerView);
        }
        headerView = header;
        header.setVisibility(View.GONE);
        addView(header, 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
    }

    public void setMoveForHorizontal(boolean moveForHorizontal) {
        this.moveForHorizontal = moveForHorizontal;
    }

    public void setXRefreshViewListener(XRefreshViewListener listener) {
        this.listener = listener;
    }

    /** true: no more data, the footer shows it and load-more stops; false: loading is allowed again. */
    public void setLoadComplete(boolean complete) {
        loadComplete = complete;
        loadingMore = false;
        IFooterCallBack footer = footer();
        if (footer != null) {
            if (complete) {
                footer.onStateComplete();
            } else {
                footer.onStateReady();
            }
        }
    }

    public void stopRefresh() {
        refreshing = false;
        pullOffset = 0;
        if (headerView != null) {
            // The header is hidden at once here, while the library's XRefreshView scrolls it back
            // out of sight.
            headerView.setVisibility(View.GONE);
        }
    }

    public void stopLoadMore() {
        if (!loadingMore) {
            return;
        }
        loadingMore = false;
        IFooterCallBack footer = footer();
        if (footer != null && !loadComplete) {
            footer.onStateFinish(false);
        }
    }

    private IFooterCallBack footer() {
        if (recyclerView != null && recyclerView.getAdapter() instanceof BaseRecyclerAdapter) {
            View view = ((BaseRecyclerAdapter) recyclerView.getAdapter()).getCustomLoadMoreView();
            if (view instanceof IFooterCallBack) {
                return (IFooterCallBack) view;
            }
        }
        return null;
    }

    private void checkLoadMore() {
        if (!pullLoadEnable || loadComplete || loadingMore || refreshing || listener == null
                || !(recyclerView.getAdapter() instanceof BaseRecyclerAdapter)
                || !(recyclerView.getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }
        BaseRecyclerAdapter adapter = (BaseRecyclerAdapter) recyclerView.getAdapter();
        int last = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
        if (adapter.getAdapterItemCount() > 0 && last >= adapter.getItemCount() - 1) {
            loadingMore = true;
            IFooterCallBack footer = footer();
            if (footer != null) {
                footer.onStateRefreshing();
            }
            // isSilence is always false here; the library passes true when its silent load-more
            // mode is on.
            listener.onLoadMore(false);
        }
    }

    private boolean listAtTop() {
        return recyclerView == null || !recyclerView.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                if (moveForHorizontal && Math.abs(dx) > Math.abs(dy)) {
                    return false;
                }
                if (headerView != null && !refreshing && !loadingMore && dy > touchSlop
                        && listAtTop()) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (headerView == null || refreshing) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                pullOffset = Math.max(0, (int) ((ev.getY() - downY) / 2));
                headerView.setVisibility(pullOffset > 0 ? View.VISIBLE : View.GONE);
                if (listener != null) {
                    listener.onHeaderMove(pullOffset / (double) refreshDistance(), pullOffset);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pullOffset >= refreshDistance() && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    startRefresh();
                } else {
                    stopRefresh();
                }
                return true;
            default:
                return true;
        }
    }

    private int refreshDistance() {
        int height = headerView.getHeight();
        return height > 0 ? height : (int) (60 * getResources().getDisplayMetrics().density);
    }

    private void startRefresh() {
        refreshing = true;
        headerView.setVisibility(View.VISIBLE);
        if (listener != null) {
            listener.onRefresh();
        }
    }
}
