/*
 * Shows the user's point balance, a notice for points due to expire and the latest point changes
 * in a list under a header. loadPointInfo sends one timestamped request when the activity is
 * created. On an OK reply with a Result, it clears records, fills the header through showPointInfo
 * and rebuilds the list through parseRecords before refreshing the adapter. There is no paging:
 * the list holds only what that reply's LastDetails returns, and onClick opens the other pages
 * through links.
 */
package cn.dorreza.library;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.PointRecord;
import cn.dorreza.library.views.adapters.PointRecordAdapter;

import com.drabeto.borrow.R;
import com.google.gson.JsonObject;
import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPointActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Adapter's backing list, cleared and refilled on each successful reply.
     */
    private ArrayList<PointRecord> records = new ArrayList<PointRecord>();
    private PointRecordAdapter adapter;

    private ImageButton backButton;
    private TextView topRightText;
    private ListView pointList;

    private View headView;
    private TextView expireAttentionText;
    private TextView pointText;
    private TextView recordMoreText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_point);
        initViews();
        // initViews must come first, because the reply writes into the header views and the
        // adapter created there.
        loadPointInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.trackBeginPage(this, "MyPoints");
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.trackEndPage(this, "MyPoints");
    }

    /**
     * 初始化页面控件
     */
    private void initViews() {
        backButton = (ImageButton) findViewById(R.id.my_point_back_img);
        topRightText = (TextView) findViewById(R.id.tv_top_right);
        pointList = (ListView) findViewById(R.id.lv_my_point);

        headView = LayoutInflater.from(this).inflate(R.layout.item_my_point_head, null);
        expireAttentionText=(TextView) headView.findViewById(R.id.tv_leave_point_attention);
        pointText=(TextView) headView.findViewById(R.id.tv_point);
        recordMoreText=(TextView) headView.findViewById(R.id.tv_point_record_more);

        backButton.setOnClickListener(this);
        topRightText.setOnClickListener(this);
        recordMoreText.setOnClickListener(this);
        // The header is added before setAdapter, the order older ListView versions require.
        pointList.addHeaderView(headView);
        adapter = new PointRecordAdapter(MyPointActivity.this, records);
        pointList.setAdapter(adapter);
    }

    /**
     * Reads Balance for the total and the Expires object for the points due soon. Expires is read
     * without a null check, so the reply must contain it.
     */
    private void showPointInfo(JSONObject jsonObject) {
        int totalPoint = jsonObject.optInt("Balance");

        JSONObject expireJson = jsonObject.optJSONObject("Expires");

        String expireDate = AppUtils.formatDate(expireJson.optLong("ExpireDate"), "yyyy-MM-dd");
        int toBeExpiredPoint = expireJson.optInt("Count");
        String leavePointAttention =
                "您有" + toBeExpiredPoint + "积分即将于" + expireDate + "过期，请尽快使用";
        // The notice shows only for a positive count. For example, a Count of 0 hides it, even
        // though its text is still set with the formatted date.
        expireAttentionText.setVisibility(toBeExpiredPoint>0?View.VISIBLE:View.GONE);
        expireAttentionText.setText(leavePointAttention);
        pointText.setText(String.valueOf(totalPoint));

    }

    private void loadPointInfo() {

        String currentTime = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("time", currentTime);
        JsonObject requestJson = RequestHelper.toSortedJson(hashMap);
        List<NameValuePair> nameValuePairs = RequestHelper.toNameValuePairs(hashMap);

        // The only field sent is the timestamp, passed both inside the form and separately.
        ApiClient.postFormToServiceUrl(this, "bp/getinfo", nameValuePairs, requestJson,
                currentTime, new JsonResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        try {
                            JSONObject response = new JSONObject(responseString);
                            String code = response.optString("Code");
                            String message = response.optString("Message");
                            String result = response.optString("Result");

                            if (code.equals("OK")) {
                                // A null Result on an OK reply keeps the current list and header
                                // unchanged.
                                if (!result.equals("null")) {
                                    records.clear();
                                    JSONObject resultJson = response.optJSONObject("Result");
                                    // The header is filled before the list, so both come from the
                                    // same Result object.
                                    showPointInfo(resultJson);
                                    parseRecords(resultJson);
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                AppUtils.showToast(MyPointActivity.this, message);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString,
                            Throwable throwable) {
                        // A failure is only logged, and the screen keeps whatever it showed
                        // before.
                        AppUtils.logError("MyPointActivity", responseString);
                    }
                });
    }

    /**
     * Appends one PointRecord per LastDetails entry, in server order. ChangeType is read as text
     * and used as the row title.
     */
    private void parseRecords(JSONObject jsonObject) {

        JSONArray jsonArray = jsonObject.optJSONArray("LastDetails");
        int length = jsonArray.length();
        for (int i = 0; i < length; i++) {
            PointRecord pointRecord = new PointRecord();
            JSONObject pointRecordJson = jsonArray.optJSONObject(i);
            pointRecord.setPointNumber(pointRecordJson.optInt("Amount"));
            pointRecord.setPointRecordTitle(pointRecordJson.optString("ChangeType"));
            pointRecord.setPointDate(pointRecordJson.optLong("CreateDate"));
            records.add(pointRecord);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.my_point_back_img:
                finish();
                break;

            case R.id.tv_top_right:
                AppUtils.openUrl(MyPointActivity.this,
                        ApiClient.getFundUrl("w/Integral/IntegralInstruction"));
                break;

            case R.id.tv_point_record_more:
                AppUtils.openUrl(MyPointActivity.this,
                        ApiClient.getFundUrl("w/Integral/BonusPointFlow"));
                break;

            default:
                break;
        }
    }

}
