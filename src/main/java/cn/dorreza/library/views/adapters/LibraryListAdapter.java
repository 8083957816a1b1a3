/*
 * Shows library names as single-text rows, one string per row. The first bind of a row inflates it
 * and stores a holder in its tag, and every bind then reads the holder back from the tag and sets
 * that position's name.
 */
package cn.dorreza.library.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drabeto.borrow.R;

import java.util.ArrayList;

public class LibraryListAdapter extends BaseAdapter {

    /**
     * Holds the caller's list object itself, so the row count follows that list.
     */
    private ArrayList<String> libraryNames;
    private LayoutInflater layoutInflater;

    public LibraryListAdapter(Context context, ArrayList<String> libraryNames) {
        this.libraryNames = libraryNames;
        layoutInflater = LayoutInflater.from(context);
    }


    @Override
    public int getCount() {
        return libraryNames.size();
    }

    @Override
    public Object getItem(int position) {

        return getLibraryName(position);
    }

    /**
     * Gives callers the name at a position as a String, without the cast that getItem's Object
     * result needs.
     */
    public String getLibraryName(int position) {
        return libraryNames.get(position);
    }

    @Override
    public long getItemId(int position) {

        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LibraryViewHolder holder;

        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.item_select_library, null);
            holder = new LibraryViewHolder();

            holder.nameText = (TextView) convertView.findViewById(R.id.tv_library_name);
            convertView.setTag(holder);
        }

        // Read back from the tag in both cases; this works because a newly inflated row has its
        // holder stored just above.
        holder = (LibraryViewHolder) convertView.getTag();
        holder.nameText.setText(libraryNames.get(position));

        return convertView;
    }

    class LibraryViewHolder {
        TextView nameText;
    }
}
