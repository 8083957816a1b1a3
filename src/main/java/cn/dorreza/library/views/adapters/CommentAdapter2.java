/*
 * Backs a list of the user's own comments, one row per UserComment from the list given to the
 * constructor, which is kept by reference. Rows come from my_comment_item through a LayoutInflater
 * obtained once in the constructor, with child views cached in a CommentViewHolder tag so recycled
 * rows skip the lookups; each bind sets the book name, comment text, comment time down to seconds,
 * cover image and star rating.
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
import cn.dorreza.library.model.UserComment;

import com.facebook.drawee.view.SimpleDraweeView;
import com.drabeto.borrow.R;

import java.util.ArrayList;

public class CommentAdapter2 extends BaseAdapter {

    private ArrayList<UserComment> comments;
    private LayoutInflater inflater;

    public CommentAdapter2(Context c, ArrayList<UserComment> theBooks) {
        comments = theBooks;
        //layout inflater
        inflater = LayoutInflater.from(c);
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    public UserComment getComment(int arg0) {
        return comments.get(arg0);
    }

    @Override
    public Object getItem(int arg0) {
        return getComment(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        // Constant 0 for every row, so no row has a distinct id.
        return 0;
    }

    static class CommentViewHolder {
        SimpleDraweeView coverImage;
        TextView nameText;
        TextView infoText;
        TextView timeText;
        RatingBar ratingBar;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.my_comment_item, null);
            CommentViewHolder holder = new CommentViewHolder();
            holder.coverImage=(SimpleDraweeView)convertView.findViewById(R.id.my_comment_picture);
            holder.nameText = (TextView) convertView.findViewById(R.id.my_comment_name);
            holder.infoText = (TextView) convertView.findViewById(R.id.my_comment_info);
            holder.timeText = (TextView) convertView.findViewById(R.id.my_comment_time);
            holder.ratingBar=(RatingBar)convertView.findViewById(R.id.my_comment_ratingBar);
            convertView.setTag(holder);
        }
        // The tag is present on every row because it is set whenever a row is inflated above.
        CommentViewHolder holder = (CommentViewHolder) convertView.getTag();
        UserComment curBook = comments.get(position);
        holder.nameText.setText(curBook.getBookName());
        holder.infoText.setText(curBook.getContent());
        holder.timeText.setText(AppUtils.formatDate(curBook.getCommentTime(), "yyyy-MM-dd HH:mm:ss"));

        // The picture URL string is parsed as given and handed to the drawee view to load.
        holder.coverImage.setImageURI(Uri.parse(curBook.getBookPicUrl()));

        // unrated comments show a default score of 7 (out of 10)
        int score = curBook.getCommentScore() == 0 ? 7 : curBook.getCommentScore();
        // Halves the score into stars as a float: 8 becomes 4.0 and the default 7 becomes 3.5.
        holder.ratingBar.setRating((float) score / 2);

        return convertView;
    }

}
