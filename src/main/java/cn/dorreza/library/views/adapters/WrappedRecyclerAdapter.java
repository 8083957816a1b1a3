/*
 * Passes every adapter call straight to a wrapped RecyclerView.Adapter, so it can stand wherever
 * that adapter is expected. The constructor listens for the wrapped adapter's change, insert and
 * remove events and re-issues each through the wrapper's own notify methods. Observer registration
 * is passed to the wrapped adapter, and getWrappedAdapter hands back the inner instance.
 */
package cn.dorreza.library.views.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public class WrappedRecyclerAdapter extends RecyclerView.Adapter
{
	/**
	 * Final and used in the constructor, so a null adapter fails at construction.
	 */
	private final RecyclerView.Adapter wrapped;

	public WrappedRecyclerAdapter(RecyclerView.Adapter adapter)
	{
		this.wrapped = adapter;
		// Each forwarded event keeps the same start position and item count, since the wrapper's
		// positions equal the wrapped ones.
		wrapped.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver()
		{
			@Override public void onChanged()
			{
				WrappedRecyclerAdapter.this.notifyDataSetChanged();
			}

			@Override public void onItemRangeChanged(int positionStart, int itemCount)
			{
				WrappedRecyclerAdapter.this.notifyItemRangeChanged(positionStart, itemCount);
			}

			@Override public void onItemRangeInserted(int positionStart, int itemCount)
			{
				WrappedRecyclerAdapter.this.notifyItemRangeInserted(positionStart, itemCount);
			}

			@Override public void onItemRangeRemoved(int positionStart, int itemCount)
			{
				WrappedRecyclerAdapter.this.notifyItemRangeRemoved(positionStart, itemCount);
			}
		});
	}

	@Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
	{
		return wrapped.onCreateViewHolder(viewGroup, viewType);
	}

	@Override public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
	{
		wrapped.onBindViewHolder(viewHolder, position);
	}

	@Override public int getItemCount()
	{
		return wrapped.getItemCount();
	}

	@Override public int getItemViewType(int position)
	{
		return wrapped.getItemViewType(position);
	}

	@Override public long getItemId(int i)
	{
		return wrapped.getItemId(i);
	}

	@Override
	public void onViewRecycled(RecyclerView.ViewHolder holder)
	{
		wrapped.onViewRecycled(holder);
	}

	@Override
	public boolean onFailedToRecycleView(RecyclerView.ViewHolder holder)
	{
		return wrapped.onFailedToRecycleView(holder);
	}

	@Override
	public void onViewAttachedToWindow(RecyclerView.ViewHolder holder)
	{
		wrapped.onViewAttachedToWindow(holder);
	}

	@Override
	public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder)
	{
		wrapped.onViewDetachedFromWindow(holder);
	}

	@Override
	public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer)
	{
		// Observers registered through the wrapper, such as a RecyclerView it is set on, are
		// attached to the wrapped adapter and hear its notifications directly.
		wrapped.registerAdapterDataObserver(observer);
	}

	@Override
	public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer)
	{
		wrapped.unregisterAdapterDataObserver(observer);
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView)
	{
		wrapped.onAttachedToRecyclerView(recyclerView);
	}

	@Override
	public void onDetachedFromRecyclerView(RecyclerView recyclerView)
	{
		wrapped.onDetachedFromRecyclerView(recyclerView);
	}

	public RecyclerView.Adapter getWrappedAdapter()
	{
		return this.wrapped;
	}
}
