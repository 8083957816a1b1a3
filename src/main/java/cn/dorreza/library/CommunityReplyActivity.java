/*
 * A screen where the user types a reply to a community comment and posts it. onCreate reads the
 * comment id and an optional target user from the launching Intent, and initViews wires the back
 * and post buttons and sets a hint. A post click runs submitReply, which puts the fields in one
 * map, turns that map into both a sorted JSON object and form pairs, and posts them to
 * "community/reply". A response code of "OK" returns RESULT_OK and closes the screen; any other
 * code shows the server's message.
 */
package cn.dorreza.library;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.lib.http.JsonResponseHandler;

import com.drabeto.borrow.R;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunityReplyActivity extends FragmentActivity implements View.OnClickListener {
    private String communityReplyId;
    private String replyToUserId;
    private String replyToUserName;

    private ImageButton backButton;
    private TextView postButton;
    private EditText contentEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_community_reply);

        // getStringExtra gives null for a missing extra, so all three fields may be null if the
        // caller left them out.
        communityReplyId = getIntent().getStringExtra("community_reply_id");
        replyToUserName = getIntent().getStringExtra("reply_to_user_name");
        replyToUserId = getIntent().getStringExtra("reply_to_user_id");

        initViews();
    }

    private void initViews() {
        backButton = (ImageButton) findViewById(R.id.community_reply_back_img);
        postButton = (TextView) findViewById(R.id.tv_reply_post);
        contentEdit = (EditText) findViewById(R.id.et_reply_content);

        backButton.setOnClickListener(this);
        postButton.setOnClickListener(this);

        // The literal text "null" counts as no name, so the hint never reads "回复null"; with no
        // name the layout's own hint stays.
        if (replyToUserName != null && !replyToUserName.equals("null")) {
            String hint = "回复" + replyToUserName;
            contentEdit.setHint(hint);
        }
    }

    private void submitReply() {
        RequestHelper.showLoading(this, " 正在发表评论...");

        // The same time string goes into the params and is passed on its own to postFormToApi, so
        // both must come from this single value.
        String time = String.valueOf(AppUtils.getCurrentTime());

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("time", time);
        params.put("CommentId", communityReplyId);
        params.put("Content", String.valueOf(contentEdit.getText()));
        // ToUser follows the same rule as the hint: it is left out of the request when the id is
        // null or the text "null".
        if (replyToUserId != null && !replyToUserId.equals("null")) {
            params.put("ToUser", replyToUserId);
        }

        // Both forms are built from the same map, so the JSON object and the form pairs always
        // carry identical fields.
        JsonObject obj = RequestHelper.toSortedJson(params);
        List<NameValuePair> nameValuePairs = RequestHelper.toNameValuePairs(params);

        ApiClient.postFormToApi(this, "community/reply", nameValuePairs, obj, time, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // The loading dialog is closed first in both callbacks, so it goes away whatever
                // the outcome; a JSON parse error only prints a stack trace and keeps the screen
                // open.
                RequestHelper.dismissLoading();

                AppUtils.log("CommunityReplyActivity", responseString);
                try {
                    JSONObject jo = new JSONObject(responseString);
                    String code = jo.getString("Code");
                    String message = jo.getString("Message");

                    if (code.equals("OK")) {
                        AppUtils.showToast(CommunityReplyActivity.this, "评论成功");
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        AppUtils.showToast(CommunityReplyActivity.this, message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Failure only logs, with no toast, and the typed text stays in place so the user
                // can post again.
                RequestHelper.dismissLoading();
                AppUtils.log("CommunityReplyActivity", responseString);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.community_reply_back_img:
                finish();
                break;
            case R.id.tv_reply_post:
                submitReply();
                break;
        }
    }
}
