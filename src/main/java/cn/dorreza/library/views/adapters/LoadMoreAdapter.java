/*
 * Wraps another RecyclerView adapter and adds a trailing pending row, on by default, and an
 * optional leading one. When the leading row is present, wrapped positions shift by one. Binding a
 * pending row asks the listener for more data, with a flag per end so repeated binds do not repeat
 * the request. Callers report completion through onLoadFinished, which clears the trailing flag
 * and decides whether the trailing row stays.
 */
package cn.dorreza.library.views.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drabeto.borrow.R;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wraps an existing adapter and adds pending views that request loading more items.
 */
public class LoadMoreAdapter extends WrappedRecyclerAdapter {

    public interface LoadMoreListener {

        void onLoadMore();
        void onLoadPrevious();
    }

    static class PendingViewHolder extends RecyclerView.ViewHolder {

        public PendingViewHolder(View itemView) {
            super(itemView);
        }
    }

    private final Context context;
    private final int pendingViewId;

    /**
     * Called from onBindViewHolder without a null check, so it must be set.
     */
    private LoadMoreListener loadMoreListener;

    //By default require more (developer needs to manually set it to false)!
    private AtomicBoolean keepAfter;
    /**
     * Set only by the constructor, so the leading row is present or absent for the adapter's whole
     * life.
     */
    private AtomicBoolean keepBefore;

    /**
     * Set when a request is sent and cleared by onLoadFinished; while it is set, rebinding the
     * pending row sends nothing.
     */
    private AtomicBoolean afterRequested;
    private AtomicBoolean beforeRequested;

    public LoadMoreAdapter(Context context, RecyclerView.Adapter wrapped, LoadMoreListener requestToLoadMoreListener){

        // Defaults: item_loading layout, trailing row shown, leading row hidden.
        this(context, wrapped, requestToLoadMoreListener, R.layout.item_loading, true, false);
    }

    public LoadMoreAdapter(Context context, RecyclerView.Adapter wrapped, LoadMoreListener requestToLoadMoreListener, int pendingViewResId, boolean keepOnAppendingAfter, boolean keepOnAppendingBefore){

        super(wrapped);

        this.context = context;
        this.loadMoreListener = requestToLoadMoreListener;
        this.pendingViewId = pendingViewResId;

        this.keepAfter = new AtomicBoolean(keepOnAppendingAfter);
        this.keepBefore = new AtomicBoolean(keepOnAppendingBefore);

        this.afterRequested = new AtomicBoolean(false);
        this.beforeRequested = new AtomicBoolean(false);
    }

    /**
     * Call this after loading more data has completed.
     */
    public void onLoadFinished(boolean keepOnAppending){

        // Clearing the flag first lets the next bind of the trailing row request again; passing
        // false removes that row from getItemCount.
        this.afterRequested.set(false);
        this.setKeepOnAppendingAfter(keepOnAppending);
    }

    private void setKeepOnAppendingAfter(boolean newValue){

        keepAfter.set(newValue);
        // Notifies the wrapped adapter, not this one.
        this.getWrappedAdapter().notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {

        int wrappedCount = super.getItemCount();
        // For example, 10 wrapped items with both rows on give 12.
        return wrappedCount + (this.keepAfter.get() ? 1 : 0) + (this.keepBefore.get() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {

        //Pending view type code is 999
        if(keepAfter.get() && position == (getItemCount() - 1)) {

            return 999;
        }

        // Continuing the example: position 11 is 999, position 0 is 888, and position 5 maps to
        // wrapped position 4.
        if(keepBefore.get() && position == 0){

            return 888;
        }

        // Wrapped view types must avoid 999 and 888, or their rows would be created as pending
        // views.
        return super.getItemViewType(this.toWrappedPosition(position));
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(toWrappedPosition(position));
    }

    private int toWrappedPosition(int position){

        return this.keepBefore.get() ? position - 1 : position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if(viewType == 999 || viewType == 888){

            return new PendingViewHolder(this.createPendingView(parent));

        } else {

            return super.onCreateViewHolder(parent, viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if(getItemViewType(position) == 999){

            if(!this.afterRequested.get()) {

                this.afterRequested.set(true);
                this.loadMoreListener.onLoadMore();
            }

        } else if(getItemViewType(position) == 888) {

            if(!this.beforeRequested.get()) {

                this.beforeRequested.set(true);
                this.loadMoreListener.onLoadPrevious();
            }

        } else {

            //Map to the wrapped adapter's position
            super.onBindViewHolder(holder, toWrappedPosition(position));
        }
    }

    private View createPendingView(ViewGroup viewGroup){

        // Inflated against the parent without attaching, so the parent's layout parameters apply.
        return LayoutInflater.from(this.context).inflate(this.pendingViewId, viewGroup, false);
    }
}
