/*
 * Keeps direct references to the cover image and the name and author text views of one book row,
 * looked up once from the given row view so that later binding does not repeat findViewById.
 */
package cn.dorreza.library.views.adapters;

import android.view.View;

import cn.dorreza.library.views.controls.HandyTextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.drabeto.borrow.R;

class BookItemViewHolder {
    SimpleDraweeView cover;
    HandyTextView nameText;
    HandyTextView authorText;

    public BookItemViewHolder(View view) {
        this.cover = (SimpleDraweeView) view.findViewById(R.id.book_drawee_view);
        this.nameText = (HandyTextView) view.findViewById(R.id.label_book_name);
        this.authorText = (HandyTextView) view.findViewById(R.id.label_book_author);
    }
}
