/*
 * Lists the books in a child's borrow history in a plain list view. Each row shows the title, the
 * cover, a star rating and the action date. Rows are recycled through a holder kept in the view's
 * tag, and bindView fills them from the item at that position.
 */
package cn.dorreza.library.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.model.RankDetails;

import com.facebook.drawee.view.SimpleDraweeView;
import com.drabeto.borrow.R;

import java.util.List;

public class ReadAdapter extends BaseAdapter {

    private List<RankDetails.ResultEntity.BorrowItemsEntity> items;
    private Context context;

    public ReadAdapter(Context context, List<RankDetails.ResultEntity.BorrowItemsEntity> items) {
        this.context = context;
        this.items = items;

    }


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ReadViewHolder viewHolder;
        // Views are looked up once per inflated row. Recycled rows reuse the holder stored in the
        // tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_read_item, null);
            viewHolder = new ReadViewHolder(convertView);
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ReadViewHolder) convertView.getTag();
        }
        bindView(position, viewHolder);

        return convertView;
    }

    private void bindView(int position, ReadViewHolder viewHolder) {
        RankDetails.ResultEntity.BorrowItemsEntity mBorrowItem = items.get(position);
        viewHolder.bookNameText.setText(mBorrowItem.getBookName());
        // The cover id gets the /lwh_h200 suffix before AppUtils.getImageUri turns it into a URI.
        viewHolder.coverImage.setImageURI(AppUtils.getImageUri(mBorrowItem.getBookCoverId() + "/lwh_h200"));
        // A score of 0 is shown as 10, which gives 5 full stars after halving. Any other score is
        // halved, so 7 shows 3.5 stars.
        float rate = (mBorrowItem.getScore() == 0f) ? 10 : mBorrowItem.getScore();
        viewHolder.ratingBar.setRating((float) (rate / 2));
        viewHolder.timeText.setText(AppUtils.formatDate(mBorrowItem.getActionDate(), "yyyy-MM-dd"));

    }

    class ReadViewHolder{
        TextView bookNameText;
        TextView timeText;
        RatingBar ratingBar;
        SimpleDraweeView coverImage;
        RelativeLayout itemLayout;

        ReadViewHolder(View view){
            bookNameText = (TextView) view.findViewById(R.id.adapter_read_book_name);
            timeText = (TextView) view.findViewById(R.id.adapter_read_book_time);
            ratingBar = (RatingBar) view.findViewById(R.id.adapter_read_book_rating_bar);
            coverImage = (SimpleDraweeView) view.findViewById(R.id.adapter_read_book_img);
            itemLayout = (RelativeLayout) view.findViewById(R.id.read_item_layout);
        }
    }



}
