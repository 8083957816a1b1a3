/*
 * Lists illustrated books in a BaseAdapter for AddIllustratedActivity, showing cover, name,
 * author, borrow count and rating. When not opened from a record, each row has an add button. A
 * tap first posts to "Reader/IsActivityExistsBook" to check that the book belongs to the activity
 * named in the hosting intent. Only if that call returns true does the adapter post to
 * "optional/add". On success it flips the row's optional-reading flag, marks the activity as
 * refreshed and redraws the list.
 */
package cn.dorreza.library.views.adapters;

import cn.dorreza.library.common.Logger;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.dorreza.library.AddIllustratedActivity;
import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.Illustrated;

import com.facebook.drawee.view.SimpleDraweeView;
import com.drabeto.borrow.R;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class IllustratedAdapter extends BaseAdapter implements View.OnClickListener {
    private AddIllustratedActivity activity;
    private ArrayList<Illustrated> illustrateds = new ArrayList<>();
    /**
     * When true, getView skips the add and added buttons entirely: they get no tag, no listener
     * and no visibility change.
     */
    private boolean fromRecord;

    @Override
    public Object getItem(int i) {
        return getIllustrated(i);
    }


    /**
     * The list is kept by reference, so the flag toggles made after a successful add also change
     * the caller's objects.
     */
    public IllustratedAdapter(AddIllustratedActivity context, ArrayList<Illustrated> list, boolean isFromRecord) {
        activity = context;
        illustrateds = list;
        fromRecord = isFromRecord;
    }

    @Override
    public int getCount() {
        return illustrateds.size();
    }

    public Illustrated getIllustrated(int position) {
        return illustrateds.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        IllustratedViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.adapter_illustrated_item, null);
            holder = new IllustratedViewHolder();
            holder.cover = (SimpleDraweeView) convertView.findViewById(R.id.search_book_img);
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_search_book_name);
            holder.authorText = (TextView) convertView.findViewById(R.id.tv_search_book_author);
            holder.addButton = (TextView) convertView.findViewById(R.id.tv_book_add);
            holder.addedButton = (TextView) convertView.findViewById(R.id.tv_book_added);
            holder.borrowCountText = (TextView) convertView.findViewById(R.id.tv_borrow_count);
            holder.ratingBar = (RatingBar) convertView.findViewById(R.id.book_borrowed_rating_bar);

            // The holder rides on the view's tag, so a recycled convertView skips the findViewById
            // lookups.
            convertView.setTag(holder);
        } else {
            holder = (IllustratedViewHolder) convertView.getTag();
        }

        Illustrated bookSearchResult = illustrateds.get(position);
        // The cover URL is the book's picture path plus the "/lwh_h200" suffix, resolved by
        // AppUtils.getImageUri.
        holder.cover.setImageURI(AppUtils.getImageUri(bookSearchResult.getPicPath() + "/lwh_h200"));
        holder.nameText.setText(bookSearchResult.getBookName());
        holder.authorText.setText(bookSearchResult.getAuthor());


        //设置评分，如果后台没有评分，设置默认为7分。
        //借阅量
        holder.borrowCountText.setVisibility((bookSearchResult.getBorrowCount() == 0) ? View.GONE : View.VISIBLE);
        // The text is set even when the count is 0 and the view is hidden.
        holder.borrowCountText.setText(bookSearchResult.getBorrowCount() + "人阅读");
        // The server score is halved to fit the star bar. A score of 9 gives 4.5 stars, and a
        // missing score of 0 is replaced by 7, giving 3.5 stars. The 7f literal makes the division
        // floating point.
        holder.ratingBar.setRating(((bookSearchResult.getCommentScoreQty() == 0) ? 7f : bookSearchResult.getCommentScoreQty()) / 2); // 传过来的图书分数。

        if (!fromRecord) {
            // The tags are reset on every bind because recycled views may carry another row's
            // position. onClick reads the position back from the tag.
            holder.addButton.setTag(position);
            holder.addedButton.setTag(position);

            holder.addButton.setOnClickListener(this);
            // Exactly one of the two buttons is visible: "add" while the book is not yet optional
            // reading, "added" once it is.
            if (!bookSearchResult.isIsOptionalReading()) {
                holder.addButton.setVisibility(View.VISIBLE);
                holder.addedButton.setVisibility(View.GONE);
            } else {
                holder.addedButton.setVisibility(View.VISIBLE);
                holder.addButton.setVisibility(View.GONE);
            }
        }
        return convertView;
    }


    @Override
    public void onClick(View v) {
        // Only the add button gets this listener, so the tag is always the Integer set in getView.
        int position = (int) v.getTag();
        Illustrated mIllustrated = illustrateds.get(position);
        // A tap never adds directly; the membership check runs first and calls addToOptional only
        // on a true result.
        checkBookExists(position, mIllustrated.getISBN());
    }

    private void addToOptional(final int position, String isbn) {
        // The same timestamp goes into the parameters and into the gateway call, so both see one
        // value.
        String currentTime = String.valueOf(AppUtils.getCurrentTime());

        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("time", currentTime);
        hashMap.put("ISBN", isbn);
        // Each add requests a quantity of exactly one.
        hashMap.put("Qty", "1");

        JsonObject jsonObject = RequestHelper.buildJsonParams(hashMap);
        List<NameValuePair> nameValuePairs = RequestHelper.buildNameValuePairs(hashMap);

        ApiClient.postFormToGateway(activity, "optional/add", nameValuePairs, jsonObject, currentTime, new JsonResponseHandler() {
            @Override

            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Logger.json(responseString);

                try {
                    JSONObject response = new JSONObject(responseString);
                    String responseCode = response.getString("Code");
                    String message = response.getString("Message");
                    if (responseCode.equals("OK")) {
                        AppUtils.showToast(activity,"添加成功，并成功添加到阅读足迹");
                        activity.setRefreshed(true);
                        // The flag is toggled rather than set. Starting from false, a successful
                        // add makes it true, and the redraw then shows the "added" button.
                        illustrateds.get(position).setIsOptionalReading(!illustrateds.get(position).isIsOptionalReading());
                        notifyDataSetChanged();
                    } else {
                        AppUtils.showToast(activity,message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppUtils.showNetworkError(activity);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

            }
        });
    }


    private void checkBookExists(final int position, final String bookIsbn) {
        String currentTime = String.valueOf(AppUtils.getCurrentTime());

        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("time", currentTime);
        hashMap.put("ISBN", bookIsbn);
        // The activity number comes from the hosting activity's intent extra "activity_no".
        hashMap.put("ActivitySysNo", activity.getIntent().getStringExtra("activity_no"));

        JsonObject jsonObject = RequestHelper.buildJsonParams(hashMap);
        List<NameValuePair> nameValuePairs = RequestHelper.buildNameValuePairs(hashMap);

        ApiClient.postFormToGateway(activity, "Reader/IsActivityExistsBook", nameValuePairs, jsonObject, currentTime, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Logger.json(responseString);

                try {
                    JSONObject response = new JSONObject(responseString);
                    String responseCode = response.getString("Code");
                    String message = response.getString("Message");
                    if (responseCode.equals("OK")) {
                        // "Result" is read only when Code is "OK". True continues to the add
                        // request; false shows a tip dialog and the add request is never sent.
                        boolean isExits = response.getBoolean("Result");
                        if (isExits) {
                            addToOptional(position, bookIsbn);
                        } else {
                            AppUtils.showTipDialog(activity, "提示", "此图书不在当前的均衡阅读体系范围内，无法添加", "确定");
                        }
                    } else {
                        AppUtils.showToast(activity, message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppUtils.showNetworkError(activity);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

            }
        });
    }


    /**
     * Plain holder of the row's child views, stored as the row view's tag.
     */
    class IllustratedViewHolder {
        SimpleDraweeView cover;
        TextView nameText;
        TextView authorText;
        TextView addButton;
        TextView addedButton;
        TextView borrowCountText;
        RatingBar ratingBar;

    }
}
