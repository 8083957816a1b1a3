/*
 * Fills a grid of second-level classifications with an icon from a URI string and a name. Recycled
 * cells keep a ClassifyHolder in their tag. A null or empty list gives no cells.
 */
package cn.dorreza.library.views.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dorreza.library.model.SecondClassifyModel;

import com.drabeto.borrow.R;

import java.util.ArrayList;

public class SecondClassifyAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<SecondClassifyModel> items;
    /**
     * Both fields are overwritten on each getView call and hold only the most recently bound
     * cell's data.
     */
    private ClassifyHolder holder;
    private SecondClassifyModel currentItem;

    public SecondClassifyAdapter(Context mContext, ArrayList<SecondClassifyModel> classifyModels) {
        this.context = mContext;
        this.items = classifyModels;
    }

    @Override
    public int getCount() {
        // Gives 0 for a null list, so a grid can be set up before data arrives.
        return items != null && items.size() > 0 ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (null == convertView) {
            convertView = View.inflate(context, R.layout.item_second_classify_grid, null);
            holder = new ClassifyHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ClassifyHolder) convertView.getTag();
        }
        // The same guard as getCount, so no lookup is attempted on a null list.
        if (items != null && items.size() > 0) {
            currentItem = items.get(position);
            // A name-based typed reference, but the icon still loads from the URI set here.
            holder.iconView.setImageURI(Uri.parse(currentItem.getSecondMenuPic()));
            holder.nameText.setText(currentItem.getSecondMenuName());
        }


        return convertView;
    }

    private static class ClassifyHolder {
        private ImageView iconView;
        private TextView nameText;

        public ClassifyHolder(View convertView) {
            nameText = (TextView) convertView.findViewById(R.id.typeName_gridView);
            iconView = (ImageView) convertView.findViewById(R.id.icon_gridView);
        }
    }
}
