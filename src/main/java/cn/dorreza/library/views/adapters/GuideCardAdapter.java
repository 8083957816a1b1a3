/*
 * Shows guide cards, each with a page reference, text content and an image. Rows are recycled
 * through a holder kept in the tag.
 */
package cn.dorreza.library.views.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.dorreza.library.model.GuideCard;

import com.facebook.drawee.view.SimpleDraweeView;
import com.drabeto.borrow.R;

import java.util.ArrayList;

public class GuideCardAdapter extends BaseAdapter {
    private ArrayList<GuideCard> cards = new ArrayList<>();
    private Context context;
    private LayoutInflater inflater;

    public GuideCardAdapter(Context context, ArrayList<GuideCard> cardArrayList) {
        this.context = context;
        this.cards = cardArrayList;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return cards.size();
    }

    @Override
    public Object getItem(int position) {
        return cards.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a fresh row gets a new holder. The tag is read back below for both fresh and
        // recycled rows.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_guide_card, null);
            GuideCardViewHolder holder = new GuideCardViewHolder();
            holder.pageIndex = (TextView) convertView.findViewById(R.id.tv_page_index);
            holder.cardContent = (TextView) convertView.findViewById(R.id.tv_card_content);
            holder.cardImage = (SimpleDraweeView) convertView.findViewById(R.id.card_img);
            convertView.setTag(holder);
        }
        GuideCardViewHolder holder = (GuideCardViewHolder) convertView.getTag();
        GuideCard guideCard = cards.get(position);
        // An empty page number leaves the text blank. Otherwise the number is wrapped in the
        // phrase, so "12" becomes 书中第12页. Because equals is called on the value, the page number
        // must be non-null.
        holder.pageIndex.setText(guideCard.getCardPageNum().equals("") ? "" : "书中第" + guideCard.getCardPageNum() + "页");
        holder.cardContent.setText(guideCard.getCardContent());
        // Uri.parse needs a non-null string, so every card needs an image address.
        holder.cardImage.setImageURI(Uri.parse(guideCard.getCardImg()));
        return convertView;
    }

    class GuideCardViewHolder {
        TextView pageIndex;
        SimpleDraweeView cardImage;
        TextView cardContent;
    }
}
