/*
 * Lists the user's messages on a refreshable list screen, and marks them read on the server when
 * the screen sets up its adapter. The base RefreshActivity loads from "message/getmessages" with
 * no extra parameters. It reports the response text back through the TextCallback methods here.
 * Both callbacks parse that text as a JSON array of Notice objects into the list the adapter is
 * bound to.
 */
package cn.dorreza.library;

import cn.dorreza.library.common.Logger;
import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.common.TextCallback;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.Notice;
import cn.dorreza.library.views.adapters.NoticeListAdapter;

import com.alibaba.fastjson.JSON;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeActivity extends RefreshActivity implements TextCallback {

    private NoticeListAdapter adapter;
    /**
     * Shared with the adapter, so it is changed in place and the adapter is notified, rather than
     * given a new list.
     */
    private ArrayList<Notice> notices = new ArrayList<>();

    @Override
    protected void setupAdapter() {
        initListView();
        this.setOnLoadListener(this);
        adapter = new NoticeListAdapter(this, notices);
        listView.setAdapter(adapter);
    }

    @Override
    protected String getApiPath() {
        return "message/getmessages";
    }

    @Override
    protected HashMap<String, String> getRequestParams() {
        HashMap<String, String> hash = new HashMap<String, String>();
        return hash;
    }

    @Override
    protected String getTitleText() {
        return "我的消息";
    }

    @Override
    protected String getPageName() {
        return "Message";
    }

    @Override
    public void onSuccess(String content) {
        // A successful load replaces the list; onFailure below appends without clearing.
        notices.clear();
        parseNotices(content);
    }

    @Override
    public void onFailure(String content) {
        Logger.json(content);
        parseNotices(content);
    }

    private void parseNotices(String content) {
        // fastjson parses the text as an array of Notice, and text that is not a JSON array makes
        // it throw.
        ArrayList<Notice> items = (ArrayList<Notice>) JSON.parseArray(content, Notice.class);
        this.notices.addAll(items);
        adapter.notifyDataSetChanged();
    }

    private void initListView(){
        // The same current time goes into the form parameters, into the sorted JSON built from
        // them, and into the separate timestamp argument.
        String timestamp = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> params = new HashMap<>();
        params.put("time", timestamp);

        JsonObject jsonObject= RequestHelper.toSortedJson(params);
        List<NameValuePair> data = RequestHelper.toNameValuePairs(params);
        ApiClient.postFormToGateway(this, "message/batchread", data, jsonObject, timestamp, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String content) {
                Logger.json(content);
                try {
                    // getString throws JSONException if Code or Message is missing, and that is
                    // caught and printed. The response does not change the list.
                    JSONObject jsonObject=new JSONObject(content);
                    String code=jsonObject.getString("Code");
                    String msg=jsonObject.getString("Message");
                    code.equals("OK");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            }
         });
    }
}
