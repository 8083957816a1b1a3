/*
 * Abstract adapter that supplies item views for a FlowLayout from a list of items of type T. It
 * also holds a package-visible set of selected positions and one data-change listener, which
 * notifyDataChanged calls directly.
 */
package cn.dorreza.library.views.FlowLayout;

import android.view.View;

import java.util.HashSet;
import java.util.List;

/**
 * Tag适配器
 */
public abstract class TagAdapter<T> {
	private List<T> datas;
	private HashSet<Integer> selectedPositions = new HashSet<Integer>();

	private 
	OnDataChangedListener dataChangedListener;

	/**
	 * set DataChanged Listener
	 */
	void setOnDataChangedListener(OnDataChangedListener listener)
	{
		dataChangedListener = listener;
	}

	HashSet<Integer> getSelectedPositions()
	{
		return selectedPositions;
	}

	public TagAdapter(List<T> datas)
	{
		this.datas = datas;
	}

	public int getCount()
	{
		// A null list counts as empty, so the count is 0 rather than an exception.
		return this.datas == null ? 0 : this.datas.size();
	}

	public void notifyDataChanged()
	{
		dataChangedListener.onDataChanged();
	}

	public T getItem(int position)
	{
		return datas.get(position);
	}

	public abstract View getView(FlowLayout parent, int position, T t);


	interface OnDataChangedListener
	{
		void onDataChanged();
	}


}
