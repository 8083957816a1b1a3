// Stand-in for the widget library class com.andview.refreshview.recyclerview.BaseRecyclerAdapter
// (not served): a RecyclerView adapter that adds an optional header view above the items and an
// optional load-more footer (an IFooterCallBack view) below them. Subclasses handle the items
// only, with positions counted from the first item.
package com.andview.refreshview.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.andview.refreshview.callback.IFooterCallBack;

/**
 * Position 0 is the header when one is set, and the last position is the footer; item positions
 * are shifted by getStart() before the subclass binds them, so with a header and 5 items, item 0
 * is position 1 and the footer is 6. Every item reports view type 0.
 */
public abstract class BaseRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER = -3;
    private static final int TYPE_FOOTER = -1;

    private View headerView;
    private View customLoadMoreView;

    public abstract RecyclerView.ViewHolder getViewHolder(View view);

    public abstract RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType, boolean isItem);

    public abstract void onBindViewHolder(RecyclerView.ViewHolder holder, int position, boolean isItem);

    public abstract int getAdapterItemCount();

    public void setHeaderView(View headerView, RecyclerView recyclerView) {
        this.headerView = headerView;
        if (headerView.getLayoutParams() == null) {
            headerView.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        notifyDataSetChanged();
    }

    /** The footer must be a view implementing IFooterCallBack. */
    public void setCustomLoadMoreView(View footerView) {
        if (!(footerView instanceof IFooterCallBack)) {
            throw new IllegalArgumentException("footer must implement IFooterCallBack");
        }
        this.customLoadMoreView = footerView;
        if (footerView.getLayoutParams() == null) {
            footerView.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        notifyDataSetChanged();
    }

    public View getCustomLoadMoreView() {
        return customLoadMoreView;
    }

    public int getStart() {
        return headerView != null ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        return getStart() + getAdapterItemCount() + (customLoadMoreView != null ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (headerView != null && position == 0) {
            return TYPE_HEADER;
        }
        if (customLoadMoreView != null && position == getItemCount() - 1) {
            return TYPE_FOOTER;
        }
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            detach(headerView);
            return getViewHolder(headerView);
        }
        if (viewType == TYPE_FOOTER) {
            detach(customLoadMoreView);
            return getViewHolder(customLoadMoreView);
        }
        return onCreateViewHolder(parent, viewType, true);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (type != TYPE_HEADER && type != TYPE_FOOTER) {
            onBindViewHolder(holder, position - getStart(), true);
        }
    }

    private static void detach(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
