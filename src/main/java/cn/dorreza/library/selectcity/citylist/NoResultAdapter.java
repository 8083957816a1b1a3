/*
 * Always reports exactly one row, inflated from empty_search_city_item, with no data behind it.
 * The row cannot be clicked or selected.
 */
package cn.dorreza.library.selectcity.citylist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.drabeto.borrow.R;

/**
 * Shown by searchactivity while a search finds nothing: a single, inert "no such city" row.
 */
public class NoResultAdapter extends BaseAdapter {
    private Context context;

    public NoResultAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public Object getItem(int position) {
        // There is no data behind the row, so there is no item to return.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Disabling the only position keeps the list from treating the row as a choice.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The row shows no data, so a recycled view is returned unchanged.
            convertView = LayoutInflater.from(context).inflate(R.layout.empty_search_city_item, parent, false);
        }
        return convertView;
    }
}
