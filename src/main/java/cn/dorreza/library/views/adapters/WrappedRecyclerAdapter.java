package cn.dorreza.library.views.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public class WrappedRecyclerAdapter extends RecyclerView.a_2
{
	/**
	 * Every call on this adapter is forwarded unchanged to this one.
	 */
	private final RecyclerView.a_2 wrapped;

	public WrappedRecyclerAdapter(RecyclerView.a_2 adapter)
	{
		this.wrapped = adapter;
		// An observer is registered on the wrapped adapter. Each of its four callbacks calls a
		// method on this wrapper with the same arguments, so listeners of the wrapper hear the
		// wrapped adapter's calls.
		wrapped.a(new RecyclerView.c()
		{
			@Override public void a()
			{
				WrappedRecyclerAdapter.this.c();
			}

			@Override public void a(int positionStart, int itemCount)
			{
				WrappedRecyclerAdapter.this.a(positionStart, itemCount);
			}

			@Override public void b(int positionStart, int itemCount)
			{
				WrappedRecyclerAdapter.this.b(positionStart, itemCount);
			}

			@Override public void c(int positionStart, int itemCount)
			{
				WrappedRecyclerAdapter.this.c(positionStart, itemCount);
			}
		});
	}

	@Override public RecyclerView.t a(ViewGroup viewGroup, int viewType)
	{
		return wrapped.a(viewGroup, viewType);
	}

	@Override public void a(RecyclerView.t viewHolder, int position)
	{
		wrapped.a(viewHolder, position);
	}

	@Override public int a()
	{
		return wrapped.a();
	}

	@Override public int a(int position)
	{
		return wrapped.a(position);
	}

	@Override public long b(int i)
	{
		return wrapped.b(i);
	}

	@Override
	public void a(RecyclerView.t holder)
	{
		wrapped.a(holder);
	}

	@Override
	public boolean b(RecyclerView.t holder)
	{
		return wrapped.b(holder);
	}

	@Override
	public void c(RecyclerView.t holder)
	{
		wrapped.c(holder);
	}

	@Override
	public void d(RecyclerView.t holder)
	{
		wrapped.d(holder);
	}

	/**
	 * Observers given to the wrapper are registered on the wrapped adapter itself.
	 */
	@Override
	public void a(RecyclerView.c observer)
	{
		wrapped.a(observer);
	}

	@Override
	public void b(RecyclerView.c observer)
	{
		wrapped.b(observer);
	}

	@Override
	public void a(RecyclerView recyclerView)
	{
		wrapped.a(recyclerView);
	}

	@Override
	public void b(RecyclerView recyclerView)
	{
		wrapped.b(recyclerView);
	}

	/**
	 * Returns the adapter passed to the constructor.
	 */
	public RecyclerView.a_2 getWrappedAdapter()
	{
		return this.wrapped;
	}
}
