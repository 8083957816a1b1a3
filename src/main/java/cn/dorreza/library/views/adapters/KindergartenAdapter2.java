/*
 * Binds BeautifulKindergarten entries to list rows showing an image, an optional label, a name and
 * a description. New rows are inflated once and keep their view lookups in a holder stored in the
 * tag, which recycled rows read back before the fields are set again from the entry at that
 * position.
 */
package cn.dorreza.library.views.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.dorreza.library.model.BeautifulKindergarten;

import com.facebook.drawee.view.SimpleDraweeView;
import com.drabeto.borrow.R;

import java.util.ArrayList;

public class KindergartenAdapter2 extends BaseAdapter {

    /**
     * The empty initial list is replaced by the caller's list in the constructor, so the row count
     * follows that list.
     */
    private ArrayList<BeautifulKindergarten> kindergartens = new ArrayList<>();
    private Context context;
    private LayoutInflater inflater;

    public KindergartenAdapter2(Context context, ArrayList<BeautifulKindergarten> beautifulKindergartens) {
        this.context = context;
        this.kindergartens = beautifulKindergartens;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return kindergartens.size();
    }

    @Override
    public Object getItem(int position) {
        return kindergartens.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        KindergartenViewHolder viewHolder;
        // Looks up the four views once per new row; recycled rows skip the lookups.
        if (convertView == null) {
            viewHolder = new KindergartenViewHolder();
            convertView = inflater.inflate(R.layout.item_beautiful_kindergarten, null);
            viewHolder.imageView = (SimpleDraweeView) convertView.findViewById(R.id.beautiful_kindergarten_img);
            viewHolder.labelText = (TextView) convertView.findViewById(R.id.tv_beautiful_kindergarten_label);
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.tv_beautiful_kindergarten_name);
            viewHolder.descriptionText = (TextView) convertView.findViewById(R.id.tv_beautiful_kindergarten_des);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (KindergartenViewHolder) convertView.getTag();
        }

        BeautifulKindergarten kindergarten = kindergartens.get(position);
        viewHolder.imageView.setImageURI(Uri.parse(kindergarten.getKindergartenUrl()));
        // The label is hidden when it equals the empty string; calling equals on it means
        // getKindergartenLabel must not return null.
        viewHolder.labelText.setVisibility(kindergarten.getKindergartenLabel().equals("") ? View.GONE : View.VISIBLE);
        viewHolder.labelText.setText(kindergarten.getKindergartenLabel());
        viewHolder.nameText.setText(kindergarten.getKindergartenName());
        viewHolder.descriptionText.setText(kindergarten.getKindergartenDescription());


        return convertView;
    }

    /**
     * Holds the looked-up views of one row and lives in that row's tag.
     */
    class KindergartenViewHolder {
        private SimpleDraweeView imageView;
        private TextView labelText; //标签
        private TextView nameText; //名字
        private TextView descriptionText; //描述
    }
}
