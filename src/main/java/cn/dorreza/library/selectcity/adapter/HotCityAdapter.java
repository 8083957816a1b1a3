/*
 * Feeds a grid with one cell per string in the given list and shows the string as the cell's text.
 * The list is stored as given, so changes to it appear once the grid refreshes.
 */
package cn.dorreza.library.selectcity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drabeto.borrow.R;

import java.util.List;

/**
 * The hot-city grid of CityList: one name a cell. The cell layout city_hot_item_layout is a
 * single TextView.
 */
public class HotCityAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<String> names;

    public HotCityAdapter(Context context, List<String> names) {
        this.inflater = LayoutInflater.from(context);
        this.names = names;
    }

    @Override
    public int getCount() {
        // The list must not be null, because size() is called on it directly.
        return names.size();
    }

    @Override
    public Object getItem(int position) {
        return names.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell keeps its view and only its text is replaced below. The layout's root is
        // cast to TextView, so it must stay a bare TextView.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.city_hot_item_layout, parent, false);
        }
        ((TextView) convertView).setText(names.get(position));
        return convertView;
    }
}
