/*
 * Shows a user's flower records in one list that switches between a sent side and a received side,
 * each fetched page by page from its own service path. loadRecords builds a timestamped, paged
 * form request. Its reply handler either sets the tab row's visibility (the one-time received
 * probe from initList) or, when the reply's side matches isSendTab, fills the shared records list,
 * updates the header through showBalance and appends rows via parseRecords. Both tabs share
 * pageIndex and records, so a tab click reloads page 1 and the auto-load listener asks for the
 * next page of whichever tab is shown. Header tabs and links are handled in onClick.
 */
package cn.dorreza.library;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.FlowerRecord;
import cn.dorreza.library.views.adapters.FlowerRecordAdapter;
import cn.dorreza.library.views.controls.CustomListView;

import cn.dorreza.library.common.Logger;
import com.drabeto.borrow.R;
import com.google.gson.JsonObject;
import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFlowerActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Starts true (sent side, the list loaded first) and changes only when a tab is clicked.
     */
    private boolean isSendTab = true;
    /**
     * 1-based page number sent as PageIndex; every first-page load resets it to 1 and every
     * next-page load bumps it, whichever side issued the request.
     */
    private int pageIndex = 1;
    /**
     * Backing list handed to the adapter; both sides write into this one list, so a first-page
     * reply replaces its content and a next-page reply appends to it.
     */
    private ArrayList<FlowerRecord> records = new ArrayList<FlowerRecord>();
    private FlowerRecordAdapter adapter;

    private ImageButton backButton;
    private CustomListView recordList;
    /**
     * Header row inflated once and added above the list; it holds the tab row and both balance
     * panels.
     */
    private View headView;
    private View footView;
    /**
     * Row holding the two tabs; the received probe hides it when the received side has no records.
     */
    private LinearLayout sendReceiveOption;
    private TextView sendRecordTab;
    private TextView receiveRecordTab;
    private LinearLayout sendFlowerPanel;
    private TextView leaveFlowerText;
    private TextView exchangeFlowerText;
    private LinearLayout receiveFlowerPanel;
    private TextView receiveTotalText;
    private TextView focusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_flower);
        // initViews must run first, since initList uses recordList and headView, which are both
        // set there.
        initViews();
        initList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.trackBeginPage(this, "MyFlower");
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.trackEndPage(this, "MyFlower");
    }

    /**
     * 初始化页面控件
     */
    private void initViews() {
        backButton = (ImageButton) findViewById(R.id.my_flower_back_img);
        recordList = (CustomListView) findViewById(R.id.lv_my_flower);

        headView = LayoutInflater.from(this).inflate(R.layout.item_flower_record_head, null);
        footView = LayoutInflater.from(this).inflate(R.layout.item_flower_record_foot, null);
        sendReceiveOption = (LinearLayout) headView.findViewById(R.id.ll_send_receive_option);
        sendRecordTab = (TextView) headView.findViewById(R.id.tv_send_flower_record);
        receiveRecordTab = (TextView) headView.findViewById(R.id.tv_receive_flower_record);
        sendFlowerPanel = (LinearLayout) headView.findViewById(R.id.ll_send_flower);
        leaveFlowerText = (TextView) headView.findViewById(R.id.tv_leave_total_flower);
        exchangeFlowerText = (TextView) headView.findViewById(R.id.tv_exchange_flower);
        receiveFlowerPanel = (LinearLayout) headView.findViewById(R.id.ll_receive_flower);
        receiveTotalText = (TextView) headView.findViewById(R.id.tv_receive_total_flower);
        focusText = (TextView) headView.findViewById(R.id.tv_focus);

        backButton.setOnClickListener(this);
        sendRecordTab.setOnClickListener(this);
        receiveRecordTab.setOnClickListener(this);
        focusText.setOnClickListener(this);
        exchangeFlowerText.setOnClickListener(this);
    }

    private void initList() {
        // Pull-to-refresh is off; only scrolling to the end triggers a further request, through
        // the listener below.
        recordList.setCanRefresh(false);
        recordList.setAutoLoadMore(true);
        recordList.setCanLoadMore(true);
        recordList.setOnLoadListener(new CustomListView.OnLoadMoreListener() {

            @Override
            public void onLoadMore() {
                // Reads isSendTab at scroll time, so the next page is always for the side
                // currently shown.
                loadRecords(isSendTab, true, false);
            }
        });
        // The header is added before setAdapter, the order ListView requires on older platform
        // versions.
        recordList.addHeaderView(headView);
        adapter = new FlowerRecordAdapter(MyFlowerActivity.this, records);
        recordList.setAdapter(adapter);
        // The first call is the received probe: with isFirstGetReceiveFlower true, its reply only
        // decides whether the tab row shows and touches neither the list nor the balance. The
        // second call loads page 1 of the sent side, matching the initial isSendTab.
        loadRecords(false, false, true);
        loadRecords(true, false, false);
    }

    /**
     * Shows only the panel of the given side: the sent side shows the remaining count taken from
     * Balance, the received side the total taken from Count. The other number is ignored.
     */
    private void showBalance(boolean isSendFlower, int leaveFlowerNum, int receiveFlowerNum) {
        if (isSendFlower) {
            receiveFlowerPanel.setVisibility(View.GONE);
            sendFlowerPanel.setVisibility(View.VISIBLE);
            leaveFlowerText.setText(String.valueOf(leaveFlowerNum));
        } else {
            receiveFlowerPanel.setVisibility(View.VISIBLE);
            sendFlowerPanel.setVisibility(View.GONE);
            receiveTotalText.setText(String.valueOf(receiveFlowerNum));
        }
    }

    private void loadRecords(final boolean isSendFlower, final boolean isNextPage,
            final boolean isFirstGetReceiveFlower) {
        // The same timestamp goes both into the form fields and, separately, to
        // postFormToServiceUrl.
        String currentTime = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("time", currentTime);
        // The counter changes before the request is sent, and a failed request of a next page rolls
        // it back.
        if (isNextPage) {
            pageIndex++;
        } else {
            pageIndex = 1;
        }
        hashMap.put("PageIndex", String.valueOf(pageIndex));
        hashMap.put("PageSize", String.valueOf(20));

        // Both encodings come from the same map, so the JSON form and the name-value pairs carry
        // identical fields.
        JsonObject requestJson = RequestHelper.toSortedJson(hashMap);
        List<NameValuePair> nameValuePairs = RequestHelper.toNameValuePairs(hashMap);

        String url = null;
        // The service path is chosen by side, because sent and received records come from separate
        // endpoints.
        if (isSendFlower) {
            url = "flower/n/info";
        } else {
            url = "flower/g/info";
        }
        ApiClient.postFormToServiceUrl(this, url, nameValuePairs, requestJson, currentTime,
                new JsonResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        Logger.log(responseString);
                        try {
                            JSONObject response = new JSONObject(responseString);
                            // optString gives an empty string for a missing key and the text null
                            // for a JSON null, which is what the null comparisons below test.
                            String code = response.optString("Code");
                            String message = response.optString("Message");
                            String result = response.optString("Result");

                            if (code.equals("OK")) {
                                if (isFirstGetReceiveFlower) {
                                    // A null Result counts as no received records.
                                    int flowerNum = result.equals("null") ? 0 :
                                            response.optJSONObject("Result").optJSONObject("Details")
                                                    .optJSONArray("TValues").length();
                                    // Example: a probe reply with 3 entries in TValues shows the
                                    // tab row, while 0 entries or a null Result hides it. When
                                    // isSendFlower is true the row is always shown.
                                    sendReceiveOption.setVisibility(isSendFlower || flowerNum != 0
                                            ? View.VISIBLE : View.GONE);
                                    // Returns before finishLoadMore; this is the only success path
                                    // that skips it.
                                    return;
                                } else if (isSendFlower == isSendTab) {
                                    // A reply for the tab no longer shown is dropped. A null
                                    // Result leaves the current list and balance unchanged.
                                    if (!result.equals("null")) {
                                        if (!isNextPage) {
                                            records.clear();
                                        }
                                        JSONObject jsonObject = response.optJSONObject("Result");
                                        if (jsonObject != null) {
                                            showBalance(isSendFlower, jsonObject.optInt("Balance"),
                                                    jsonObject.optInt("Count"));

                                            JSONArray jsonArray =
                                                    jsonObject.optJSONObject("Details")
                                                            .optJSONArray("TValues");

                                            int resultLength = jsonArray.length();
                                            // Example: a first page with 7 entries hides
                                            // auto-load-more. A next page with 7 entries keeps it,
                                            // and only an empty next page hides it.
                                            if (resultLength == 0
                                                    || (!isNextPage && resultLength < 10)) {
                                                recordList.setAutoLoadMoreDisappear(true);
                                            } else {
                                                recordList.setAutoLoadMoreDisappear(false);
                                            }
                                            // Runs after the clear above, so a first page replaces
                                            // the list and a next page appends to it.
                                            parseRecords(jsonArray, isSendFlower);
                                            adapter.notifyDataSetChanged();

                                        }
                                    }
                                }
                            } else {
                                // A non-OK reply shows the server's Message and leaves the list
                                // unchanged.
                                AppUtils.showToast(MyFlowerActivity.this, message);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Reached after OK, non-OK and unparsable replies alike, and ends the
                        // list's loading state.
                        recordList.finishLoadMore();

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString,
                            Throwable throwable) {
                        AppUtils.logError("MyFlowerActivity", responseString);
                        // A failed first page of the tab shown empties the shared list; a failed
                        // next page keeps the records shown and steps the page back.
                        if (isSendFlower == isSendTab) {
                            if (isNextPage) {
                                pageIndex--;
                            } else {
                                records.clear();
                            }
                        }
                        adapter.notifyDataSetChanged();
                        recordList.finishLoadMore();
                    }
                });
    }

    /**
     * Turns each TValues entry into a FlowerRecord and appends it to records; the caller clears
     * records first when a new first page arrives. Sent records take the recipient fields,
     * received ones the sender fields.
     */
    private void parseRecords(JSONArray jsonArray, boolean isSendFlower) {
        try {
            FlowerRecord flowerRecord = null;
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                flowerRecord = new FlowerRecord();
                JSONObject sendFlowerRecordJson = jsonArray.getJSONObject(i);
                // 收到的记录中跳过变动类型为 2 和 3 的条目
                if (isSendFlower || (sendFlowerRecordJson.optInt("ChangeType") != 2)
                        && sendFlowerRecordJson.optInt("ChangeType") != 3) {
                    if (isSendFlower) {
                        flowerRecord.setUserId(sendFlowerRecordJson.optString("ToUser"));
                        flowerRecord.setNickName(sendFlowerRecordJson.optString("ToNickName"));
                        flowerRecord.setIsSendFlower(true);
                    } else {
                        flowerRecord.setUserId(sendFlowerRecordJson.optString("FromUser"));
                        flowerRecord.setNickName(sendFlowerRecordJson.optString("FromNickName"));
                        flowerRecord.setIsSendFlower(false);
                    }
                    flowerRecord.setFlowerAmount(sendFlowerRecordJson.optInt("Amount"));
                    flowerRecord.setRecordDate(sendFlowerRecordJson.optLong("CreateDate"));
                    flowerRecord.setRecordType(sendFlowerRecordJson.optInt("ChangeType"));
                    records.add(flowerRecord);
                }
            }
        } catch (JSONException e) {
            // A malformed entry stops the loop, and entries already added stay in records.
            e.printStackTrace();
        }
    }

    /**
     * Tags the event with the FID read from the app's stored preferences.
     */
    private void trackEvent(String eventId) {
        Properties prop = new Properties();
        prop.put("FID", FFApp.getInstance().getDqcPrefs().getFid());
        AppUtils.trackEvent(this, eventId, prop);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.my_flower_back_img:
                finish();
                break;

            // Highlights the sent tab, marks it current and requests page 1 of the sent side; the
            // list is replaced only when that reply arrives.
            case R.id.tv_send_flower_record:
                sendRecordTab.setTextColor(Color.parseColor("#3a3e40"));
                receiveRecordTab.setTextColor(getResources().getColor(R.color.white));
                sendRecordTab.setBackgroundDrawable(
                        getResources().getDrawable(R.drawable.shape_anchor_btn_white));
                receiveRecordTab.setBackgroundColor(getResources().getColor(R.color.transparent));
                isSendTab = true;
                loadRecords(true, false, false);
                break;

            // Mirror of the sent-tab case, switching the shared list to page 1 of the received
            // side.
            case R.id.tv_receive_flower_record:
                receiveRecordTab.setTextColor(Color.parseColor("#3a3e40"));
                sendRecordTab.setTextColor(getResources().getColor(R.color.white));
                sendRecordTab.setBackgroundColor(getResources().getColor(R.color.transparent));
                receiveRecordTab.setBackgroundDrawable(
                        getResources().getDrawable(R.drawable.shape_anchor_btn_white));
                isSendTab = false;
                loadRecords(false, false, false);
                break;

            case R.id.tv_focus:
                // The tutorial page is opened at a path resolved through ApiClient.getFundUrl.
                AppUtils.openUrl(MyFlowerActivity.this,
                        ApiClient.getFundUrl("w/Integral/CollectFlowerTutorial"));
                break;

            case R.id.tv_exchange_flower:
                trackEvent("MyFlower-Exchange");
                AppUtils.openUrl(MyFlowerActivity.this,
                        ApiClient.getFundUrl("w/Integral/ExchangeFlowers"));
                break;

            default:
                break;
        }
    }
}
