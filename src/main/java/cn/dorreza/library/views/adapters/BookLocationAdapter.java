/*
 * Shows a list of image addresses, one per row, each loaded into the SimpleDraweeView of an
 * item_book_location row. Rows are recycled through a LocationViewHolder kept in the view tag, so
 * only new rows are inflated and searched by id. The list given to the constructor is kept and
 * read directly.
 */
package cn.dorreza.library.views.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.facebook.drawee.view.SimpleDraweeView;
import com.drabeto.borrow.R;

import java.util.List;

public class BookLocationAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<String> locations;

    public BookLocationAdapter(Context context, List<String> bookLocationList) {
        inflater = LayoutInflater.from(context);
        this.locations = bookLocationList;
    }

    @Override
    public int getCount() {
        return locations.size();
    }

    @Override
    public Object getItem(int position) {
        return getLocation(position);
    }

    public String getLocation(int position) {
        return locations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LocationViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_book_location, null);
            holder = new LocationViewHolder();
            holder.image = (SimpleDraweeView)convertView.findViewById(R.id.book_location_img);
            convertView.setTag(holder);
        } else {
            holder = (LocationViewHolder) convertView.getTag();
        }

        // Each string is parsed into a Uri as it stands and handed to the Fresco view, which loads
        // and shows the image.
        holder.image.setImageURI(Uri.parse(locations.get(position)));

        return convertView;
    }

    class LocationViewHolder {
        SimpleDraweeView image;
    }

}
