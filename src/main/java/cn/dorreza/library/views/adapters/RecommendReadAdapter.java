/*
 * Feeds a grid of at most eight recommended books, each shown by its cover and type name. The
 * constructor cuts the caller's list down through trimBooks. Recycled views keep a ReadBookHolder
 * in their tag. Their two click listeners are attached only when the view is first inflated and
 * read the bound position from the clicked view's tag. Tapping the cover opens BookInfoActivity
 * with the book's ISBN. Tapping the type button opens FancySearchResultActivity searching by that
 * type name.
 */
package cn.dorreza.library.views.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import cn.dorreza.library.BookInfoActivity;
import cn.dorreza.library.FancySearchResultActivity;
import cn.dorreza.library.model.RecommendReadBook;

import com.facebook.drawee.view.SimpleDraweeView;
import com.drabeto.borrow.R;

import java.util.ArrayList;

/**
 * 推荐阅读书籍的网格适配器，最多显示8本
 */
public class RecommendReadAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Starts as an empty list that trimBooks fills when the caller passes more than eight books.
     */
    private ArrayList<RecommendReadBook> books = new ArrayList<>();

    @Override
    public Object getItem(int i) {
        return getBook(i);
    }

    public RecommendReadAdapter(Context context, ArrayList<RecommendReadBook> books) {
        this.context = context;
        this.books = trimBooks(books);
        inflater = LayoutInflater.from(context);
    }
    /**
     * With more than eight books, it copies the first eight into the field list and returns that
     * list. With 11 books, for example, indexes 0 to 7 are kept. With eight or fewer, it returns
     * the caller's own list, so the adapter then shares it with the caller.
     */
    private ArrayList<RecommendReadBook> trimBooks(ArrayList<RecommendReadBook> books){
        // Called only from the constructor, while the field is still the empty initial list, so
        // this clear starts the copy from nothing.
        this.books.clear();
        int length = books.size();
        if(length > 8){
            for(int i =0;i<8;i++){
                this.books.add(books.get(i));
            }
            books = this.books;
        }
        return books;
    }

    @Override
    public int getCount() {
        return books.size();
    }

    public RecommendReadBook getBook(int position) {
        return books.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ReadBookHolder viewHolder = null;
        if (convertView == null) {
            // The listeners below are created only here, once per new view. A recycled view keeps
            // them, so they must not capture the position parameter.
            convertView = inflater.inflate(R.layout.item_grid_recommond_read, parent, false);
            viewHolder = new ReadBookHolder();
            viewHolder.cover = (SimpleDraweeView) convertView.findViewById(R.id.recommend_read_img);
            viewHolder.cover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent bookIntent = new Intent();
                    // The tag is the Integer position written in getView, so this lookup follows
                    // whichever book the recycled view currently shows.
                    bookIntent.putExtra("ISBN", books.get((Integer) v.getTag()).getBookISBN());
                    bookIntent.putExtra("is_from_user_page", true);
                    bookIntent.setClass(context, BookInfoActivity.class);
                    context.startActivity(bookIntent);
                }
            });
            viewHolder.typeButton = (Button) convertView.findViewById(R.id.btn_recommend_read_type);
            viewHolder.typeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent searchIntent = new Intent();
                    searchIntent.putExtra("book_tag", books.get((Integer) v.getTag()).getBookTypeName());
                    searchIntent.putExtra("is_book_tag", true);
                    searchIntent.setClass(context, FancySearchResultActivity.class);
                    context.startActivity(searchIntent);
                }
            });
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ReadBookHolder)convertView.getTag();
        }

        RecommendReadBook recommendReadBook = books.get(position);
        viewHolder.cover.setImageURI(Uri.parse(recommendReadBook.getBookPicUrl()));
        viewHolder.typeButton.setText(recommendReadBook.getBookTypeName());
        // Both tags are rewritten on every bind because a recycled view's listeners read the
        // position from them.
        viewHolder.cover.setTag(position);
        viewHolder.typeButton.setTag(position);
        return convertView;
    }

    class ReadBookHolder {

        private SimpleDraweeView cover;
        private Button typeButton;
    }
}
