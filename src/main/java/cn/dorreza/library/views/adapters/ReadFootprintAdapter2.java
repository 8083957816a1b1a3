/*
 * Lays out reading-footprint books as cards through CardAdapter. createViewHolder inflates
 * adapter_read_book and wraps its BookItemViewHolder in a CardViewHolder. bindViewHolder fills the
 * name, author and cover from each card's ReadFootprint, and a card tap opens BookInfoActivity for
 * that book's ISBN.
 */
package cn.dorreza.library.views.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import cn.dorreza.library.BookInfoActivity;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.model.ReadFootprint;
import cn.dorreza.library.views.cards.CardAdapter;
import cn.dorreza.library.views.cards.CardChildViews.ChildViewsClickHandler;
import cn.dorreza.library.views.cards.CardData.CardDataHolder;
import cn.dorreza.library.views.cards.CardViewHolder;

import com.drabeto.borrow.R;

/**
 * 读书足迹的书籍表
 */
public class ReadFootprintAdapter2 extends CardAdapter<ReadFootprint, BookItemViewHolder> {

    private Context context;

    public ReadFootprintAdapter2(Context context, int totalCardsInRow) {
        super(context, totalCardsInRow);
        this.context = context;
    }

    @Override
    protected CardViewHolder<BookItemViewHolder> createViewHolder(int cardWidth) {
        View layout = LayoutInflater.from(context).inflate(R.layout.adapter_read_book, null);
        BookItemViewHolder cardViewHolder = new BookItemViewHolder(layout);
        return new CardViewHolder<BookItemViewHolder>(layout, cardViewHolder);
    }

    @Override
    protected void bindViewHolder(CardDataHolder<ReadFootprint> cardDataHolder, BookItemViewHolder viewHolder) {
        ReadFootprint readFootprint = cardDataHolder.getData();
        viewHolder.nameText.setText(readFootprint.getBookName());
        viewHolder.authorText.setText(readFootprint.getAuthor());
        // The "/lwh_h200" suffix is appended to the cover address before AppUtils.getImageUri
        // turns it into a URI.
        viewHolder.cover.setImageURI(AppUtils.getImageUri(readFootprint.getBookCover()+"/lwh_h200"));
    }

    @Override
    protected void bindChildViews(BookItemViewHolder cardViewHolder, ChildViewsClickHandler childViewsClickHandler) {

    }

    @Override
    protected void onChildClicked(View v, ReadFootprint cardData, int viewId) {

    }

    @Override
    protected void onCardClicked(ReadFootprint cardData) {
        Intent intent = new Intent(context, BookInfoActivity.class).putExtra("ISBN", cardData.getISBN());
        // FLAG_ACTIVITY_NEW_TASK is needed because the stored context may not be an Activity, and
        // starting an activity from such a context without this flag fails.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public int getColumnCount() {
        // Returns four times the column count from CardAdapter, so a base value of 2 gives 8.
        return super.getColumnCount() * 4;
    }

    @Override
    protected void setRowBackground(View row, int position) {
        // Every row gets the same font_color_white color resource, whatever its position.
        row.setBackgroundColor(getContext().getResources().getColor(R.color.font_color_white));
    }
}
