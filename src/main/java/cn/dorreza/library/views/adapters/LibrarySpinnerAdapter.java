/*
 * Supplies a list of plain strings to a spinner or list, one text row per string, and reuses
 * inflated rows through a holder kept in the view tag.
 */
package cn.dorreza.library.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drabeto.borrow.R;

import java.util.List;

/**
 * 选择图书馆列表Adapter
 */
public class LibrarySpinnerAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<String> items;

    public LibrarySpinnerAdapter(Context context, List<String> ls) {

        inflater = LayoutInflater.from(context);
        items = ls;

    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the same String that getString gives for that index.
        return getString(i);

    }

    public String getString(int position) {
        return items.get(position);
    }


    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so callers cannot tell rows apart by id.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_select_library_spinner, null);
            LibraryViewHolder holder = new LibraryViewHolder();
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_select_library_name);
            convertView.setTag(holder);
        }
        // Read back from the tag in both branches, since a newly inflated row has just had its
        // holder stored by setTag.
        LibraryViewHolder holder = (LibraryViewHolder) convertView.getTag();

        holder.nameText.setText(items.get(position));

        return convertView;
    }

    static class LibraryViewHolder {
        TextView nameText;
    }

}
