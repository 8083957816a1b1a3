/*
 * Shows book labels as a menu list in which one row, chosen by index through setSelectedItem, is
 * highlighted with a pressed background and white text. The other rows have no background and grey
 * text. Rows are recycled through a holder kept in each row's tag.
 */
package cn.dorreza.library.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dorreza.library.model.BookLabel;

import com.drabeto.borrow.R;

import java.util.ArrayList;

public class BookLabelAdapter  extends BaseAdapter {

    private ArrayList<BookLabel> labels;
    private Context context;
    /**
     * Index of the highlighted row. It starts at 0, so the first row is highlighted until another
     * index is set.
     */
    private int selectedItem;

    /**
     * Starts with an empty list and a null context, while getView reads the context to inflate
     * rows and resolve colours.
     */
    public BookLabelAdapter() {
        this(null, new ArrayList<BookLabel>());
    }

    public BookLabelAdapter(Context context, ArrayList<BookLabel> labels) {
        this.context = context;
        this.labels = labels;
    }

    @Override
    public Object getItem(int position) {
        return getLabel(position);
    }

    @Override
    public int getCount() {
        return labels.size();
    }


    public BookLabel getLabel(int position) {
        return labels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    static class MenuViewHolder {
        ImageView icon;
        TextView text;
    }

    /**
     * Only stores the index. Rows show the new highlight once the list rebinds them, for instance
     * after notifyDataSetChanged.
     */
    public void setSelectedItem(int selectItem) {
        this.selectedItem = selectItem;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MenuViewHolder viewHolder;

        if(convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.menu_list_item, null);

            viewHolder = new MenuViewHolder();
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
            viewHolder.text = (TextView) convertView.findViewById(R.id.menu_list_item_text);

            convertView.setTag(viewHolder);
        }

        viewHolder = (MenuViewHolder) convertView.getTag();

        viewHolder.text.setText(labels.get(position).labelName);
        if (selectedItem == position) {
            convertView.setBackgroundResource(R.drawable.navigation_list_pressed_color);
            viewHolder.text.setTextColor(context.getResources().getColor(R.color.font_color_white));
        } else {
            // A background resource of 0 removes the background. Both branches set the background
            // and text colour, so a recycled row never keeps another row's highlight.
            convertView.setBackgroundResource(0);
            viewHolder.text.setTextColor(context.getResources().getColor(R.color.font_color_666666));
        }

        return convertView;
    }
}
