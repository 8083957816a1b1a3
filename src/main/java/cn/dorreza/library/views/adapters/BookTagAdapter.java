/*
 * Shows a list of tag strings with one TextView per row, keeping each row's holder in its view tag
 * so that the lookup happens only when the row is first inflated. getItem and getTag return the
 * string at a position.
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

public class BookTagAdapter extends BaseAdapter {
    private List<String> tags;
    private LayoutInflater inflater;

    @Override
    public Object getItem(int position) {
        return getTag(position);
    }

    public BookTagAdapter(Context context, List<String> bookTagList){
        inflater= LayoutInflater.from(context);
        // The caller's list is held by reference, and getCount and getView read it as it is at
        // call time.
        tags=bookTagList;
    }

    @Override
    public int getCount() {
        return tags.size();
    }

    /**
     * Returns the tag string at this position. It is unrelated to the View tags that getView uses
     * to hold row holders.
     */
    public  String getTag(int position){
        return tags.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a new row is inflated; the holder is then read back from the tag for every row.
        if(convertView==null){
            convertView=inflater.inflate(R.layout.item_book_tag,null);
            TagViewHolder viewHolder=new TagViewHolder();
            viewHolder.tagText=(TextView) convertView.findViewById(R.id.tv_book_tag);
            convertView.setTag(viewHolder);
        }
        TagViewHolder holder=(TagViewHolder)convertView.getTag();
        holder.tagText.setText(tags.get(position));
        return convertView;
    }

    /**
     * Caches the single text view of a tag row.
     */
    class TagViewHolder{
        TextView tagText;
    }

}
