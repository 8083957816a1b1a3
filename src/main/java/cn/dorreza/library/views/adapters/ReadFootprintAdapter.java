/*
 * Binds a list of ReadFootprint records to book cards that show a name and a cover image, and
 * recycles rows through a view holder kept in each row's tag. Tapping a card first sends a
 * PersonIndex-Book analytics event carrying the FID, book name and ISBN. It then opens
 * BookInfoActivity with the ISBN passed as the "ISBN" extra. The list is kept by reference, so the
 * caller's later edits to it show up once the adapter is told the data changed.
 */
package cn.dorreza.library.views.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.dorreza.library.BookInfoActivity;
import cn.dorreza.library.FFApp;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.model.ReadFootprint;
import cn.dorreza.library.views.controls.HandyTextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.drabeto.borrow.R;

import java.util.ArrayList;
import java.util.Properties;

public class ReadFootprintAdapter extends BaseAdapter {
    private Context context;
    /**
     * Shared with the caller; getCount, getItem and getView all index it by list position, and the
     * row id is that same position.
     */
    private ArrayList<ReadFootprint> footprints;

    public ReadFootprintAdapter(Context context, ArrayList<ReadFootprint> readFootprints) {
        this.context = context;
        footprints = readFootprints;
    }

    @Override
    public int getCount() {
        return footprints.size();
    }

    @Override
    public Object getItem(int position) {
        return footprints.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        BookCardViewHolder bookCardViewHolder;
        if (convertView == null) {
            // A row is inflated only when the list offers no recycled view, and the holder is
            // stored as the tag so later binds skip the findViewById lookups. With a null parent,
            // the root's layout attributes from the XML are not applied.
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_book_card, null);
            bookCardViewHolder = new BookCardViewHolder(convertView);
            convertView.setTag(bookCardViewHolder);
        } else {
            bookCardViewHolder = (BookCardViewHolder) convertView.getTag();
        }

        // Final so the click listener below sees the item bound now. The listener is replaced on
        // every bind, so a recycled row opens its current book, not the one it showed before.
        final ReadFootprint mReadFootprint = footprints.get(position);
        bookCardViewHolder.name.setText(mReadFootprint.getBookName());
        // A fixed suffix is appended to the cover path before AppUtils.getImageUri turns it into
        // the URI the drawee view loads.
        bookCardViewHolder.cover.setImageURI(AppUtils.getImageUri(mReadFootprint.getBookCover() + "/sscc_h350_w280"));
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackBookClick(mReadFootprint);
                context.startActivity(new Intent(context, BookInfoActivity.class).putExtra("ISBN", mReadFootprint.getISBN()));
            }
        });
        return convertView;
    }

    /**
     * 统计行为
     */
    private void trackBookClick(ReadFootprint mReadFootprint) {
        // Runs on each tap before the activity starts; the FID comes from FFApp's getDqcPrefs()
        // and not from the footprint itself.
        Properties prop = new Properties();
        prop.put("FID", FFApp.getInstance().getDqcPrefs().getFid());
        prop.put("BookName", mReadFootprint.getBookName());
        prop.put("ISBN", mReadFootprint.getISBN());
        AppUtils.trackEvent(context, "PersonIndex-Book", prop);
    }

    class BookCardViewHolder {
        HandyTextView name;
        SimpleDraweeView cover;

        /**
         * Looks up the two child views once per inflated row; the casts assume these ids hold
         * these view types in adapter_book_card.
         */
        public BookCardViewHolder(View itemView) {
            cover = (SimpleDraweeView) itemView.findViewById(R.id.img_book_cover);
            name = (HandyTextView) itemView.findViewById(R.id.txt_book_name);
        }

    }
}
