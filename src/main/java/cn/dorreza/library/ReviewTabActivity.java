/*
 * Shows a reader's review records in two pull-to-refresh tabs: the first holds records not yet
 * answered and the second holds answered ones. Each tab has its own page counter, record list and
 * ReviewRecordAdapter. initTabLayouts and initData wire the lists, and loadRecords posts one paged
 * Reader/GetRecords request for a tab, replacing that tab's rows on a fresh load and appending
 * them on a pull-up. Both tabs reload at start, on a new intent carrying isRefresh, and on any
 * RESULT_OK returned to this screen. When the screen was opened from the user page, finishing it
 * sends a refresh broadcast.
 */
package cn.dorreza.library;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.lib.handmark.pulltorefresh.library.PullToRefreshBase;
import cn.dorreza.library.lib.handmark.pulltorefresh.library.PullToRefreshListView;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.Record;
import cn.dorreza.library.views.adapters.ReviewRecordAdapter;

import cn.dorreza.library.common.Logger;
import com.drabeto.borrow.R;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ReviewTabActivity extends BaseTabActivity {
	
	/**
	 * Child identifier taken from the launch intent's BabySysNo extra and sent as KiddieSysNo with
	 * every page request.
	 */
	private String babySysNo;
    private PullToRefreshListView unansweredRefreshList,answeredRefreshList;
    private ListView unansweredListView,answeredListView;
    private ReviewRecordAdapter unansweredAdapter;
    /**
     * Last page requested for the unanswered tab, counted from 1. A fresh load resets it to 1, a
     * load-more request increments it first, and a failed load-more decrements it again.
     */
    private int unansweredPageIndex = 1;
    /**
     * Passed to unansweredAdapter at construction; loadRecords changes it in place and then calls
     * notifyDataSetChanged.
     */
    private ArrayList<Record> unansweredRecords = new ArrayList<Record>();
    private ReviewRecordAdapter answeredAdapter;
    private int answeredPageIndex = 1;
    private ArrayList<Record> answeredRecords = new ArrayList<Record>();
    /**
     * One inflated placeholder, set as the empty view of whichever tab comes back with no records.
     */
    private View emptyView;
    /**
     * Read from the is_from_user_page extra; finish uses it to decide whether to send the refresh
     * broadcast.
     */
    private boolean fromUserPage;

    @Override
    protected String getPageName() {
        return null;
    }

    @Override
    protected String getTitleText() {
        return "评测";
    }

    @Override
    protected String getFirstTabText() {
        return "待评测";
    }

    @Override
    protected String getSecondTabText() {
        return "已评测";
    }

    @Override
    protected int getFirstTabLayoutId() {
        return R.layout.channel_bookshelf_borrowing;
    }

    @Override
    protected int getSecondTabLayoutId() {
        return R.layout.channel_bookshelf_borrowing;
    }

    @Override
    protected void initViews() {
        // Read before the loads at the end of this method, because each request puts babySysNo
        // into its parameters.
        babySysNo = getIntent().getStringExtra("BabySysNo");
        fromUserPage = getIntent().getBooleanExtra("is_from_user_page", false);
        super.initViews();
        emptyView = View.inflate(this, R.layout.include_emptyview, null);
        // The base class's back button becomes an add button: it shows the add icon and opens
        // AddIllustratedActivity with request code 11, forwarding this screen's activity_no extra.
        backButton.setVisibility(View.VISIBLE);
        backButton.setImageResource(R.drawable.icon_add);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(ReviewTabActivity.this, AddIllustratedActivity.class)
                        .putExtra("activity_no",getIntent().getStringExtra("activity_no")),11);
            }
        });
        // Both response callbacks use the refresh lists and adapters, so those must be set up
        // before a response arrives.
        findViews();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only an intent with isRefresh=true reloads both tabs. setIntent is not called, so
        // getIntent still returns the original launch intent and babySysNo keeps its first value.
        if (intent.getBooleanExtra("isRefresh",false)) {
            findViews();
        }
    }

    /**
     * Starts a fresh first-page load of both tabs: tab 1 is the unanswered list and tab 2 the
     * answered list. Old rows are replaced only when each response succeeds.
     */
    private void findViews(){
        loadRecords(1,false);
        loadRecords(2,false);
    }

    @Override
    protected void initTabLayouts() {
        // Both tabs inflate the same layout, so pull_refresh_list is looked up inside each tab's
        // own view to get two separate widgets.
        unansweredRefreshList = (PullToRefreshListView) firstTabView.findViewById(R.id.pull_refresh_list);
        // BOTH mode enables pull-down, which reloads page 1, and pull-up, which loads the next
        // page.
        unansweredRefreshList.setMode(PullToRefreshBase.Mode.BOTH);
        unansweredListView = unansweredRefreshList.getRefreshableView();
        unansweredListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        unansweredRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadRecords(1, false);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadRecords(1, true);
            }
        });
        unansweredAdapter = new ReviewRecordAdapter(this,unansweredRecords);
        unansweredRefreshList.setAdapter(unansweredAdapter);
    }

    @Override
    protected void initData() {
        // Sets up the second, answered tab the same way initTabLayouts sets up the first; here the
        // adapter is attached directly to the inner ListView.
        answeredRefreshList = (PullToRefreshListView) secondTabView.findViewById(R.id.pull_refresh_list);
        answeredRefreshList.setMode(PullToRefreshBase.Mode.BOTH);
        answeredListView = answeredRefreshList.getRefreshableView();
        answeredListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        answeredRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadRecords(2, false);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadRecords(2, true);
            }
        });
        ListView actualListView = answeredRefreshList.getRefreshableView();
        answeredAdapter = new ReviewRecordAdapter(this,answeredRecords);
        actualListView.setAdapter(answeredAdapter);
    }

    /**
     * Builds and posts one page request for a tab: 1 means unanswered, and any other value means
     * answered. With getMore=false the tab's page index resets to 1 and the response replaces its
     * list; with getMore=true the index advances and the response is appended. For example, with
     * unansweredPageIndex at 2 a pull-up sends PageIndex 3, and if that request fails the index
     * drops back to 2 so the next pull-up asks for 3 again.
     */
    private void loadRecords(final int tabIndex,boolean getMore){
        String url = "Reader/GetRecords";
        // The same timestamp goes into the parameter map and is also passed separately to
        // postFormToGateway.
        String currentTime = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("time", currentTime);
        if(tabIndex == 1){
            if (getMore){
                unansweredPageIndex++;
            }
            else {
                unansweredPageIndex = 1;
            }
            hashMap.put("PageIndex",String.valueOf(unansweredPageIndex));
            // The Answered flag is sent as the strings false and True, depending on the tab.
            hashMap.put("Answered","false");
        }
        else {
            if (getMore){
                answeredPageIndex++;
            }
            else {
                answeredPageIndex = 1;
            }
            hashMap.put("PageIndex",String.valueOf(answeredPageIndex));
            hashMap.put("Answered","True");
        }
        // Page size is fixed at 12 records per request for both tabs.
        hashMap.put("PageSize", String.valueOf(12));
        hashMap.put("KiddieSysNo",babySysNo);
        // The same map is sent in two forms: a JsonObject from toSortedJson and form name-value
        // pairs.
        JsonObject requestJson = RequestHelper.toSortedJson(hashMap);
        List<NameValuePair> reserveNameValuePair = RequestHelper.toNameValuePairs(hashMap);

        ApiClient.postFormToGateway(this, url, reserveNameValuePair, requestJson, currentTime, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Logger.log(responseString);
                try {
                    if(tabIndex == 1){
                        // The pull indicator is stopped before parsing, so it also stops when the
                        // body is not valid JSON or the Code is not OK.
                        unansweredRefreshList.onRefreshComplete();
                    }
                    else {
                        answeredRefreshList.onRefreshComplete();
                    }
                    JSONObject response = new JSONObject(responseString);
                    String responseCode = response.getString("Code");
                    String message = response.getString("Message");
                    JSONObject result = response.optJSONObject("Result");
                    // Only Code OK touches the list; any other code shows the server's Message as
                    // a toast and leaves the rows as they were.
                    if(responseCode.equals("OK")){
                        if(tabIndex == 1){
                            // A fresh load clears the old rows only here, after an OK response, so
                            // a failed reload keeps the previous rows visible.
                            if (!getMore){
                                unansweredRecords.clear();
                            }
                            // A missing Result object adds nothing, so a cleared list still
                            // reaches updateEmptyView and shows the empty view.
                            if(result != null){
                                // TValues is read as a string and parsed by fastjson into Record
                                // objects.
                                ArrayList<Record> records = (ArrayList<Record>) com.alibaba.fastjson.JSON.parseArray(result.optString("TValues"), Record.class);
                                unansweredRecords.addAll(records);
                            }
                            updateEmptyView(1, unansweredRecords);
                            unansweredAdapter.notifyDataSetChanged();
                        }
                        else {
                            if (!getMore){
                                answeredRecords.clear();
                            }
                            if(result != null){
                                ArrayList<Record> records =  (ArrayList<Record>) com.alibaba.fastjson.JSON.parseArray(result.optString("TValues"), Record.class);
                                answeredRecords.addAll(records);
                            }
                            updateEmptyView(2,answeredRecords);
                            answeredAdapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        AppUtils.showToast(ReviewTabActivity.this, message);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A failed load-more undoes its page increment so the same page is requested next
                // time; a failed fresh load leaves the index at 1.
                AppUtils.log("ReviewTabActivity", responseString);
                if(tabIndex == 1){
                    if (getMore){
                        unansweredPageIndex--;
                    }
                    unansweredRefreshList.onRefreshComplete();
                }
                else {
                    if (getMore){
                        answeredPageIndex--;
                    }
                    answeredRefreshList.onRefreshComplete();
                }
            }
        });
    }

    /**
     * Acts only on an empty list, attaching the shared emptyView to the given tab; a non-empty
     * list leaves that tab's empty-view setting unchanged.
     */
    private void updateEmptyView(int tabIndex,ArrayList<Record> list){
    	if(list.size() == 0){
    		switch(tabIndex){
    		case 1:
    			unansweredRefreshList.setEmptyView(emptyView);
    			break;
    		case 2:
    			answeredRefreshList.setEmptyView(emptyView);
    			break;
    		}
    	}
    }

	@Override
	public void onSwipeOut() {
	}

    /**
     * The broadcast goes out after super.finish, and only when the screen was opened from the user
     * page.
     */
    @Override
    public void finish() {
        super.finish();
        if(fromUserPage){
            sendRefreshBroadcast(true);
        }
    }

    private void sendRefreshBroadcast(boolean refreshFlag) {
        // Plain broadcast whose action string is the user fragment's class path, carrying refresh
        // set to the given flag.
        Intent intent = new Intent("cn.dorreza.library.views.UserFragment");
        intent.putExtra("refresh", refreshFlag);
        sendBroadcast(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK reloads both tabs, whatever the request code; request code 11 is the add
        // screen returning.
        if(resultCode == RESULT_OK){
            findViews();
        }
    }
}
