/*
 * Lists reading records for the hosting ReviewTabActivity, showing cover, name, author, tag and
 * read date. An evaluation button appears only for records not yet answered. The adapter itself is
 * the click listener for each row's tag and button, and the row index is stored in each clicked
 * view's tag. A tag tap opens FancySearchResultActivity filtered by that tag. A button tap runs
 * loadQuestions. loadQuestions posts the ISBN and activity number to "Reader/GetQuestions" and, on
 * an OK reply, opens ReviewActivity with the parsed questions.
 */
package cn.dorreza.library.views.adapters;

import cn.dorreza.library.common.Logger;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.dorreza.library.FancySearchResultActivity;
import cn.dorreza.library.ReviewActivity;
import cn.dorreza.library.ReviewTabActivity;
import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.lib.http.TextResponseHandler;
import cn.dorreza.library.model.Question;
import cn.dorreza.library.model.Record;

import com.alibaba.fastjson.JSON;
import com.facebook.drawee.view.SimpleDraweeView;
import com.drabeto.borrow.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ReviewRecordAdapter extends BaseAdapter implements View.OnClickListener {

    private ArrayList<Record> records;
    private ReviewTabActivity activity;

    @Override
    public Object getItem(int i) {
        return getRecord(i);
    }

    public ReviewRecordAdapter(ReviewTabActivity context, ArrayList<Record> records) {
        this.activity = context;
        this.records = records;
    }


    @Override
    public int getCount() {
        return records.size();
    }

    public Record getRecord(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Record item;
        RecordHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            // Inflated with a null parent, so the layout's root layout parameters are not applied.
            convertView = inflater.inflate(R.layout.adapter_illustrated_item, null);
            holder = new RecordHolder();
            holder.cover = (SimpleDraweeView) convertView.findViewById(R.id.search_book_img);
            holder.bookName = (TextView) convertView.findViewById(R.id.tv_search_book_name);
            holder.author = (TextView) convertView.findViewById(R.id.tv_search_book_author);
            holder.addButton = (TextView) convertView.findViewById(R.id.tv_book_add);
            holder.borrowCount = (TextView) convertView.findViewById(R.id.tv_borrow_count);
            holder.ratingBar = (RatingBar) convertView.findViewById(R.id.book_borrowed_rating_bar);
            holder.wayName = (TextView) convertView.findViewById(R.id.tv_book_wayname);
            holder.bookType = (TextView) convertView.findViewById(R.id.tv_book_type);
            convertView.setTag(holder);
        } else {
            holder = (RecordHolder) convertView.getTag();
        }

        item = records.get(position);
        // A fixed suffix is appended to the cover path before AppUtils.getImageUri builds the URI.
        holder.cover.setImageURI(AppUtils.getImageUri(item.getBookCover() + "/lwh_h200"));
        holder.bookName.setText(item.getBookName());
        holder.author.setText(item.getBookAuthor());
        // Borrow count and rating are shared with other screens' use of this layout and are always
        // hidden here.
        holder.borrowCount.setVisibility(View.GONE);
        holder.ratingBar.setVisibility(View.GONE);

        // The shared onClick reads these tags to find the row's record, so they must be reset on
        // each bind of a recycled view.
        holder.addButton.setTag(position);
        holder.bookType.setTag(position);

        holder.addButton.setOnClickListener(this);
        holder.bookType.setVisibility(View.VISIBLE);
        holder.wayName.setVisibility(View.VISIBLE);

        holder.bookType.setText(item.getShowBookTag());
        holder.bookType.setOnClickListener(this);
        // Read date and way name are joined with no separator.
        holder.wayName.setText(AppUtils.formatDate(item.getReadDate(), "yyyy-MM-dd") + item.getWayName());

        // Only unanswered records get the "测评" button. Answered records hide it.
        if (!item.isAnswered()) {
            holder.addButton.setText("测评");
            holder.addButton.setVisibility(View.VISIBLE);
            holder.addButton.setOnClickListener(this);
        } else {
            holder.addButton.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Serves the tag view and the add button of every row. The view id picks the action and the
     * tag gives the row.
     */
    @Override
    public void onClick(View v) {
        // Both clickable views always carry an Integer tag from getView, which unboxes here.
        int position = (int) v.getTag();
        Record record = records.get(position);
        switch (v.getId()) {
            case R.id.tv_book_type:

                Intent resultIntent = new Intent();
                resultIntent.setClass(activity,FancySearchResultActivity.class);
                resultIntent.putExtra("is_book_tag",true);
                resultIntent.putExtra("book_tag",record.getShowBookTag());
                activity.startActivity(resultIntent);
                break;
            case R.id.tv_book_add:
                loadQuestions(record);
                break;

        }

    }

    class RecordHolder {
        SimpleDraweeView cover;
        TextView bookName;
        TextView author;
        TextView addButton;
        TextView wayName;
        TextView bookType;
        TextView borrowCount;
        RatingBar ratingBar;
    }

    /**
     * Shows a loading dialog, then posts the time, ISBN and ActivitySysNo to the gateway. The
     * loading dialog is dismissed at the start of both callbacks.
     */
    private void loadQuestions(final Record record) {

        RequestHelper.showLoading(activity,"正在加载测评问题");
        // The same timestamp string goes both into the parameters and into the gateway call, so
        // the two carry one value.
        String currentTime = String.valueOf(AppUtils.getCurrentTime()); //当前时间
        HashMap<String, String> map = new HashMap<>();
        map.put("time", currentTime);
        map.put("ISBN", record.getISBN());
        map.put("ActivitySysNo",record.getActivitySysNo());

        // The same map is sent in two forms, as sorted JSON and as form pairs.
        com.google.gson.JsonObject paramJson = RequestHelper.toSortedJson(map);

        List<NameValuePair> paramList = RequestHelper.toNameValuePairs(map);
        ApiClient.postFormToGateway(activity, "Reader/GetQuestions", paramList, paramJson, currentTime, new TextResponseHandler() {
            @Override
            public void onSuccess(int statusCode, org.apache.http.Header[] headers, String responseString) {
                RequestHelper.dismissLoading();
                Logger.json(responseString);
                String Message;
                String Code;
                try {
                    JSONObject jsonData = new JSONObject(responseString);
                    // A missing Code or Message throws JSONException. That is caught below, where
                    // only the stack trace is printed and no toast appears.
                    Code = jsonData.getString("Code");
                    Message = jsonData.getString("Message");
                    if (Code.equals("OK")) {
                        // Result holds a JSON array string that fastjson turns into Question
                        // objects.
                        String Result = jsonData.getString("Result");
                        ArrayList<Question> questions = (ArrayList<Question>) JSON.parseArray(Result, Question.class);
                        if (questions != null) {
                            Intent intent = new Intent(activity, ReviewActivity.class);
                            // Passing the list as an extra needs ArrayList to be Serializable,
                            // which it is, and Question to be serializable too.
                            intent.putExtra("questions", questions);
                            intent.putExtra("bookName", record.getBookName());
                            intent.putExtra("recordSysNo", String.valueOf(record.getSysNo()));
                            // BabySysNo is forwarded from the intent that launched the host
                            // activity, and is null if that intent lacks it.
                            intent.putExtra("BabySysNo",activity.getIntent().getStringExtra("BabySysNo"));
                            activity.startActivity(intent);
                        } else {
                            AppUtils.showToast(activity, "数据异常");
                        }
                    } else {
                        // On a non-OK code, the server's Message is shown to the user.
                        AppUtils.showToast(activity, Message);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, org.apache.http.Header[] headers, String responseString, Throwable error) {
                // A failed request only closes the loading dialog.
                RequestHelper.dismissLoading();
            }
        });

    }

}
