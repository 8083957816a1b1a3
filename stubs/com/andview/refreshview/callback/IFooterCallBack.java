// Stand-in for the widget library interface com.andview.refreshview.callback.IFooterCallBack (not
// served): a load-more footer, driven by XRefreshView through the list's BaseRecyclerAdapter.
package com.andview.refreshview.callback;

import com.andview.refreshview.XRefreshView;

public interface IFooterCallBack {
    /** Load-more is not automatic: the footer may start it through the listener. */
    void callWhenNotAutoLoadMore(XRefreshView.XRefreshViewListener listener);

    void onStateReady();

    void onStateRefreshing();

    void onStateFinish(boolean hideFooter);

    void onStateComplete();

    void show(boolean show);

    boolean isShowing();

    int getFooterHeight();
}
