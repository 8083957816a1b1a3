/*
 * Shows recommended books in a BaseAdapter, using a recycled holder per row. Each entry is a
 * comma-separated string; its first field is the cover path and its third field is the media type
 * that picks the corner icon.
 */
package cn.dorreza.library.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.dorreza.library.common.AppUtils;

import com.facebook.drawee.view.SimpleDraweeView;
import com.drabeto.borrow.R;

import java.util.ArrayList;

public class RecommendBookAdapter extends BaseAdapter {

    private Context context;

    private ArrayList<String> books;



    @Override
    public Object getItem(int i) {
        return getBook(i);
    }

    public RecommendBookAdapter(Context mContext,ArrayList<String> mBooks) {
        context = mContext;
        books = mBooks;
    }

    @Override
    public int getCount() {
        return books.size();
    }

    public String getBook(int position) {
        return (String) books.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it shifts when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BookViewHolder holder;
        if(convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_recommend_book,null);
            holder = new BookViewHolder();
            holder.photoView = (SimpleDraweeView) convertView.findViewById(R.id.iv_book1);

            holder.typeIcon = (ImageView) convertView.findViewById(R.id.book_type);

            convertView.setTag(holder);
        }else{
            holder = (BookViewHolder) convertView.getTag();
        }

        // An entry needs at least three fields, or index 2 throws. For "covers/a.jpg,x,audio", the
        // cover is "covers/a.jpg" and the type is "audio"; the second field is not used here.
        String[] mBookInfo = books.get(position).split(",");

        // 图片的地址拼接，缩放处理。
        holder.photoView.setImageURI(AppUtils.getImageUri(mBookInfo[0] + "/sscc_h350_w280"));

        // 根据图书类型显示不同的图标。

        String bookType = mBookInfo[2];

        // "none" hides the icon, while "audio" and "video" show their own drawables. Any other
        // value leaves the icon as it was on the reused view.
        if(bookType.equals("none")){
            holder.typeIcon.setVisibility(View.GONE);
        }else{
            if(bookType.equals("audio")){
                holder.typeIcon.setVisibility(View.VISIBLE);
                holder.typeIcon.setImageResource(R.drawable.icon_audio);  // 语音图标。

            }else if(bookType.equals("video")){
                holder.typeIcon.setVisibility(View.VISIBLE);
                holder.typeIcon.setImageResource(R.drawable.icon_video);
            }
        }


        return convertView;
    }

    static class BookViewHolder{
        SimpleDraweeView photoView;
        ImageView typeIcon;
    }
}
