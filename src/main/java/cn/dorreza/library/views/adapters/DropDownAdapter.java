/*
 * Lists plain strings for a drop-down menu and marks the selected one with dark text while the
 * others stay grey. Rows are recycled through a holder in the tag. Changing the selection with
 * setSelectedPosition rebinds every visible row.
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

public class DropDownAdapter extends BaseAdapter {
    private Context context;
    private List<String> items;

    /**
     * Starts at 0, so the first entry is selected until the selection is changed. A value of -1
     * means no selection.
     */
    private int selectedPosition = 0;

    public DropDownAdapter(Context context, List<String> list) {
        this.context = context;
        this.items = list;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        // notifyDataSetChanged makes the list rebind its visible rows, so the new colours appear
        // at once.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for every position, so callers take the string from their own list by
        // position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        DropDownViewHolder viewHolder;
        if (convertView != null) {
            viewHolder = (DropDownViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_list_drop_down, null);
            viewHolder = new DropDownViewHolder(convertView);
            convertView.setTag(viewHolder);
        }
        bindItem(position, viewHolder);
        return convertView;
    }

    private void bindItem(int position, DropDownViewHolder viewHolder) {
        viewHolder.label.setText(items.get(position));
        // With -1 no colour is applied and the label keeps its current colour. Unselected rows
        // also lose any compound drawables, while the selected row keeps the drawables it already
        // has.
        if (selectedPosition != -1) {
            if (selectedPosition == position) {
                viewHolder.label.setTextColor(context.getResources().getColor(R.color.skin_black));
            } else {
                viewHolder.label.setTextColor(context.getResources().getColor(R.color.skin_gray));
                viewHolder.label.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
        }
    }

    static class DropDownViewHolder {
        TextView label;

        DropDownViewHolder(View item) {
            label = (TextView) item.findViewById(R.id.text);
        }
    }
}
