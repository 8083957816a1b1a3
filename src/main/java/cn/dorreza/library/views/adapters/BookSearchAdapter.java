/*
 * Lists book search results, binding each BookSearchResult into a recycled row that shows a cover,
 * title, author, introduction, reader count and star rating. Child views are looked up once per
 * inflated row and kept in a SearchViewHolder that is stored as the row's tag. getView reads that
 * tag back on every call, so new and recycled rows take the same binding path.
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

import cn.dorreza.library.model.BookSearchResult;

import com.facebook.drawee.view.SimpleDraweeView;
import com.drabeto.borrow.R;

import java.util.ArrayList;

public class BookSearchAdapter extends BaseAdapter {
    private ArrayList<BookSearchResult> results=new ArrayList<BookSearchResult>();
    private Context context;

    @Override
    public Object getItem(int position) {
        return getBookSearchResult(position);
    }

    public BookSearchAdapter(Context context,ArrayList<BookSearchResult> list){
        this.context=context;
        // The caller's list is held by reference, so getCount and getView see later changes to it.
        results=list;
    }
    @Override
    public int getCount() {
        return results.size();
    }

    public BookSearchResult getBookSearchResult(int position){
        return results.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a new row is inflated and given a holder; the tag is then read back the same way
        // for new and recycled rows.
        if(convertView==null){
            convertView= LayoutInflater.from(context).inflate(R.layout.item_search_result,null);
            SearchViewHolder holder=new SearchViewHolder();
            holder.cover=(SimpleDraweeView)convertView.findViewById(R.id.search_book_img);
            holder.nameText=(TextView)convertView.findViewById(R.id.tv_search_book_name);
            holder.authorText=(TextView)convertView.findViewById(R.id.tv_search_book_author);
            holder.introText=(TextView)convertView.findViewById(R.id.tv_search_book_des);
            holder.borrowCountText=(TextView)convertView.findViewById(R.id.tv_borrow_count);
            holder.ratingBar=(RatingBar)convertView.findViewById(R.id.book_borrowed_rating_bar);
            convertView.setTag(holder);
        }
        SearchViewHolder holder=(SearchViewHolder) convertView.getTag();
        BookSearchResult bookSearchResult=results.get(position);
        // The cover URL is parsed into a Uri, and the drawee view loads the image from it.
        holder.cover.setImageURI(Uri.parse(bookSearchResult.getBookPicUrl()));
        holder.nameText.setText(bookSearchResult.getBookName());
        holder.authorText.setText(bookSearchResult.getAuthor());
        // The literal text "null" coming from the result is shown as an empty introduction.
        String intro=bookSearchResult.getBookIntroduction().equals("null")?"":bookSearchResult.getBookIntroduction();
        holder.introText.setText(intro);
        // A count of zero hides the label. The text is still set on every bind so that a recycled
        // row never keeps an earlier count, for example 12 readers.
        holder.borrowCountText.setVisibility(bookSearchResult.getBorrowCount()==0?View.GONE:View.VISIBLE);
        holder.borrowCountText.setText(bookSearchResult.getBorrowCount()+"人阅读");
        // unrated books show a default score of 7 on a 10-point scale
        int score=bookSearchResult.getCommentScore()==0?7:bookSearchResult.getCommentScore();
        // The score is halved into stars: a score of 8 shows 4 stars, and an unrated 0 falls back
        // to 7 and shows 3.5.
        holder.ratingBar.setRating(score/2f);
        return convertView;
    }

    /**
     * Caches one search row's child views, stored in the row's tag.
     */
    class SearchViewHolder{
        SimpleDraweeView cover;
        TextView nameText;
        TextView authorText;
        TextView introText;
        TextView borrowCountText;
        RatingBar ratingBar;
    }
}
