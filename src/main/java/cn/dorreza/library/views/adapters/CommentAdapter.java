/*
 * Binds a list of comments into RecyclerView rows. Each row shows the avatar, nickname, a star
 * rating, the date, the text and the like count. The list is supplied by the caller and read
 * directly, not copied. User actions are not handled here but passed out through
 * OnCommentListener. A long press on the row reports the comment number and position. A tap on the
 * like count does the same, but only once the user is logged in; otherwise the login screen is
 * started.
 */
package cn.dorreza.library.views.adapters;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.model.Comment;

import com.facebook.drawee.view.SimpleDraweeView;
import com.drabeto.borrow.R;

import java.util.List;

public class CommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * This stays null until setOnCommentListener is called. Both click paths check it, so taps
     * before then do nothing.
     */
    private OnCommentListener listener;
    /**
     * 存储数据的List
     */
    private List<Comment> comments;
    /**
     * Inflater 对象
     */
    private LayoutInflater inflater;

    private Context context;

    public CommentAdapter(Context context, List<Comment> comments) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.comments = comments;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = inflater.inflate(R.layout.item_comment, null);
        CommentViewHolder itemViewHolder = new CommentViewHolder(rootView);

        itemViewHolder.rootLayout = (RelativeLayout) rootView.findViewById(R.id.rl_comment_content);
        itemViewHolder.headImage = (SimpleDraweeView) rootView.findViewById(R.id.user_head_img);
        itemViewHolder.nameText = (TextView) rootView.findViewById(R.id.tv_user_name);
        itemViewHolder.ratingBar = (RatingBar) rootView.findViewById(R.id.tv_user_rate);
        itemViewHolder.timeText = (TextView) rootView.findViewById(R.id.tv_comment_time);
        itemViewHolder.contentText = (TextView) rootView.findViewById(R.id.tv_comment);
        itemViewHolder.likeText = (TextView) rootView.findViewById(R.id.tv_like_comment);
        return itemViewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof CommentViewHolder) {
            CommentViewHolder itemViewHolder = (CommentViewHolder) holder;
            final Comment comment = comments.get(position);
            // Both listeners are set again on every bind, so a recycled holder reports the comment
            // it now shows. Returning false leaves the long press unconsumed.
            itemViewHolder.rootLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listener != null) {
                        listener.onCommentLongClicked(comment.getCommentNo(), position);
                    }
                    return false;
                }
            });
            itemViewHolder.headImage.setImageURI(Uri.parse(comment.getHeadPictureUrl()));
            itemViewHolder.nameText.setText(comment.getNickName());
            // A score of 0 is shown as 7, which becomes 3.5 stars after halving. Any other score
            // is halved, so 8 shows as 4 stars.
            float rate = comment.getCommentScore() == 0 ? 7 : comments.get(position).getCommentScore();
            itemViewHolder.ratingBar.setRating(rate / 2);
            itemViewHolder.timeText.setText(AppUtils.formatDate(comment.getCommentTime(), "yyyy-MM-dd"));
            itemViewHolder.contentText.setText(comment.getContent());
            itemViewHolder.likeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Signed-out users are sent to login and the listener is not called, so no
                    // like action reaches the caller for them.
                    if(!AppUtils.isLoggedIn()){
                        AppUtils.startLogin(context);
                        return;
                    }
                    if (listener != null) {
                        listener.onLikeClicked(comment.getCommentNo(), position);
                    }
                }
            });
            // The selected state marks a comment the user has liked. Both the state and the count
            // are reset on every bind, so a recycled row never keeps the old values.
            itemViewHolder.likeText.setSelected(comments.get(position).isLiked());
            itemViewHolder.likeText.setText(String.valueOf(comments.get(position).getLikeCount()));
        }
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    public void setOnCommentListener(OnCommentListener mOnCommentListener) {
        listener = mOnCommentListener;
    }

    /**
     * Both callbacks get the comment number and the adapter position captured when the row was
     * bound.
     */
    public interface OnCommentListener {
        void onLikeClicked(int commentId, int position);

        void onCommentLongClicked(int commentId, int position);
    }

    class CommentViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout rootLayout;
        private SimpleDraweeView headImage;
        private TextView nameText;
        private RatingBar ratingBar;
        private TextView timeText;
        private TextView contentText;
        private TextView likeText;

        public CommentViewHolder(View itemView) {
            super(itemView);
        }
    }
}
