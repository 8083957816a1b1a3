/*
 * Backs a list view of the user's collected books, one row per UserCollect in the list passed to
 * the constructor, which the adapter keeps by reference. getView inflates item_list_book once per
 * new row, caches its child views in a CollectViewHolder stored as the row's tag, and on each bind
 * fills the title, author, collect date, comment count, a 100dp square cover and a star rating.
 */
package cn.dorreza.library.views.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.model.BookInfo;
import cn.dorreza.library.model.UserCollect;

import com.facebook.drawee.view.SimpleDraweeView;
import com.drabeto.borrow.R;

import java.util.ArrayList;

public class CollectAdapter extends BaseAdapter {

    private ArrayList<UserCollect> collects;
    private Context context;

    public CollectAdapter(Context c, ArrayList<UserCollect> theBooks){
        collects=theBooks;
        context=c;
    }

    @Override
    public int getCount() {
        return collects.size();
    }

    /**
     * Returns the UserCollect itself typed as BookInfo, which compiles only because UserCollect is
     * a BookInfo; getItem delegates here.
     */
    public BookInfo getBook(int arg0){
        return collects.get(arg0);
    }

    @Override
    public Object getItem(int arg0) {
        return getBook(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    static class CollectViewHolder {
        SimpleDraweeView cover;
        TextView titleText;
        TextView authorText;
        TextView timeText;
        TextView commentText;
        RatingBar ratingBar;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if(convertView==null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_list_book, null);
            CollectViewHolder holder = new CollectViewHolder();
            holder.cover = (SimpleDraweeView) convertView.findViewById(R.id.book_item_image);
            holder.titleText = (TextView) convertView.findViewById(R.id.book_item_title);
            holder.authorText = (TextView) convertView.findViewById(R.id.book_item_author);
            holder.timeText = (TextView) convertView.findViewById(R.id.book_item_time);
            holder.commentText = (TextView) convertView.findViewById(R.id.book_item_save);
            holder.ratingBar=(RatingBar)convertView.findViewById(R.id.book_item_ratingBar);
            convertView.setTag(holder);
        }
        // Works for both fresh and recycled rows because the holder is set as the tag when a row
        // is first inflated.
        CollectViewHolder holder = (CollectViewHolder) convertView.getTag();
        UserCollect curBook = collects.get(position);
        holder.titleText.setText(curBook.getBookName());
        holder.authorText.setText("作者: "+curBook.getAuthor());
        holder.timeText.setText("收藏日期:" + AppUtils.formatDate(curBook.getCollectDate(), "yyyy-MM-dd"));
        holder.commentText.setText("评论 " + curBook.getCommentNum());
        holder.cover.setImageURI(Uri.parse(curBook.getBookPicUrl()));

        // The cover size is reset to 100dp by 100dp on every bind, converted to pixels for the
        // screen density.
        ViewGroup.LayoutParams lp = holder.cover.getLayoutParams();
        lp.width= AppUtils.dip2px(context,100);
        lp.height= AppUtils.dip2px(context,100);
        holder.cover.setLayoutParams(lp);

        // unrated books show a default score of 7 (out of 10)
        int score = curBook.getCommentScore()==0?7:curBook.getCommentScore();
        // The score becomes stars at half value, cast to float so odd scores keep their half star:
        // 7 gives 3.5 stars and 10 gives 5, where integer division would turn 7 into 3.
        holder.ratingBar.setRating((float)score/2);

        return convertView;
    }

}
