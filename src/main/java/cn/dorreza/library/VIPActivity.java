/*
 * Lists the user's memberships, each with its cutoff date and days left, from one gateway request
 * made on every onResume. Records become string maps keyed MemberType, CutoffDate and Day, which
 * the inner adapter renders. When the server returns no records, a single placeholder row of type
 * "1" with empty dates is shown instead, which reveals the exchange button. Days left are measured
 * against the device clock corrected by a stored time offset. A loading dialog is created once in
 * onCreate and shown and hidden around each request.
 */
package cn.dorreza.library;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.DialogUtils;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.lib.http.JsonResponseHandler;

import com.drabeto.borrow.R;
import com.google.gson.JsonObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VIPActivity extends Activity {

    private ListView listView;
    private RelativeLayout topLayout;
    private Button exchangeButton;
    MemberAdapter adapter;
    /**
     * The list the adapter reads; each map holds MemberType, CutoffDate as yyyy-MM-dd or empty,
     * and Day as a number or empty.
     */
    private List<Map<String, String>> memberList = new ArrayList<Map<String, String>>();
    private Dialog loadingDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip);
        // This only creates the dialog; showDialog in loadMembership is what displays it.
        showLoadingDialog();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, so the list is fresh after returning from ExchangeActivity or
        // the mall page.
        loadMembership();
    }

    private String currentDateTime() {
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar calendar = Calendar.getInstance();
        // The stored offset is added to the device time in seconds before converting back to
        // milliseconds, so it is treated as a number of seconds; the result is formatted to whole
        // seconds.
        calendar.setTimeInMillis(((System.currentTimeMillis() / 1000) + FFApp
                .getInstance().getDqcPrefs().getTimeOffset()) * 1000);
        return formatter.format(calendar.getTime());
    }

    private void loadMembership() {
        showDialog();
        String currentTime = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("time", currentTime);
        JsonObject jsonObject = RequestHelper
                .toJson(hashMap);
        List<NameValuePair> nameValuePairs = RequestHelper
                .toNameValuePairs(hashMap);
        ApiClient.postFormToGateway(this,
                "MemberShip/GetEffectiveRecordingByFancyId", nameValuePairs,
                jsonObject, currentTime, new JsonResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                        hideDialog();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                  String responseString) {
                        try {
                            JSONObject success = new JSONObject(responseString);
                            AppUtils.logInfo("ssss", "=========responseString========="
                                    + responseString);
                            Map<String, String> map;
                            // Only an OK reply rebuilds the list; any other code leaves the old
                            // rows on screen and just hides the dialog below.
                            if (success.get("Code").equals("OK")) {
                                memberList.clear();
                                JSONArray Result = (JSONArray) success.get("Result");
                                map = new HashMap<String, String>();
                                // An empty Result produces one placeholder row of type "1" with an
                                // empty CutoffDate, which the adapter shows without a date and
                                // with the exchange button.
                                if(Result.length() <= 0){
                                    map.put("MemberType", "1");//1代表小小阅读
                                    map.put("CutoffDate", "");//截止日期
                                    map.put("Day", "");//剩余
                                    memberList.add(map);
                                }
                                for (int i = 0; i < Result.length(); i++) {
                                    map = new HashMap<String, String>();
                                    JSONObject temp = (JSONObject) Result.get(i);
                                    map.put("MemberType", temp.get("MemberType")+"");
                                    // TsCutoffDate is in seconds and is multiplied by 1000 to get
                                    // milliseconds for both formatting and the day count.
                                    long CutoffDate = temp.getLong("TsCutoffDate")*1000;
                                    map.put("CutoffDate", formatDate(CutoffDate));//截止日期
                                    map.put("Day", remainingDays(CutoffDate)+"");//剩余
                                    memberList.add(map);
                                }
                                adapter.notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Placed after the try, so the dialog is hidden whether the reply parsed
                        // or threw a JSONException.
                        hideDialog();
                    }
                });
    }

    private void initViews() {
        topLayout = (RelativeLayout) findViewById(R.id.top_ll);
        AppUtils.initTitleBar(VIPActivity.this, topLayout, "NG KIDS CLUB");
        listView = (ListView) findViewById(R.id.listView);
        adapter = new MemberAdapter();
        listView.setAdapter(adapter);
        exchangeButton = (Button) findViewById(R.id.exchage_bt);
        // The page-level button opens ExchangeActivity; the button inside each row opens the mall
        // page instead.
        exchangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(VIPActivity.this, ExchangeActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Formats epoch milliseconds as yyyy-MM-dd in the device's default time zone, returning an
     * empty string if formatting throws.
     */
    private String formatDate(long CutoffDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String dateStr = "";
        try {
            Date data = new Date(CutoffDate);
            dateStr = sdf.format(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dateStr;
    }

    class MemberAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return memberList.size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mViewHolder;
            // The row view is inflated once and its child views cached in a ViewHolder tag, then
            // reused for later rows on scroll.
            if (convertView == null) {
                mViewHolder = new ViewHolder();
                convertView = LayoutInflater.from(VIPActivity.this).inflate(
                        R.layout.activity_vip_item, null);
                convertView.setTag(mViewHolder);
                mViewHolder.nameView = (TextView) convertView
                        .findViewById(R.id.activityName);
                mViewHolder.timeView = (TextView) convertView
                        .findViewById(R.id.activityTime);
                mViewHolder.exchangeButton = (Button) convertView.findViewById(R.id.exChange);
            } else {
                mViewHolder = (ViewHolder) convertView.getTag();
            }
            Map<String, String> item = memberList.get(position);
            // Type "1" gets one label and every other type the second label.
            if(item.get("MemberType").equals("1")){
                mViewHolder.nameView.setText("小小阅读家计划");
            } else {
                mViewHolder.nameView.setText("牛娃妈妈说");
            }
            // An empty CutoffDate, as in the placeholder row, hides the date and shows the
            // exchange button; a dated row shows "date(剩N天）" and hides the button.
            if(item.get("CutoffDate").equals("")){
                mViewHolder.timeView.setVisibility(View.GONE);
                mViewHolder.exchangeButton.setVisibility(View.VISIBLE);
            } else {
                mViewHolder.timeView.setVisibility(View.VISIBLE);
                mViewHolder.timeView.setText(item.get("CutoffDate").toString() + "(剩" + item.get("Day")
                         + "天）");
                mViewHolder.exchangeButton.setVisibility(View.GONE);
            }
            // The listener is set again on every bind, because recycled rows may have belonged to
            // another position.
            mViewHolder.exchangeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(VIPActivity.this, MallCommonH5Activity.class);
                    intent.putExtra("url", ApiClient.getGoodsDetailUrl());
                    startActivity(intent);
                }
            });
            return convertView;
        }
    }

    class ViewHolder {
        TextView nameView;
        TextView timeView;
        Button exchangeButton;
    }

    private void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = DialogUtils.createLoadingDialog(this, "正在获取信息");
        }
    }

    private void showDialog() {
        if (loadingDialog != null) {
            loadingDialog.show();
        }
    }

    private void hideDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * 计算时间之间的差异天数
     */
    public long remainingDays(long endDateStr) {
        // Counts days from the offset-corrected current time to the end date given in
        // milliseconds, rounding any remainder over 200 ms up. For example, 2.5 days gives 2 whole
        // days plus 12 hours, so the result is 3. A date 1.5 days in the past gives -1, because
        // the division truncates toward zero and the negative remainder is not over 200.
        String beginDateStr = currentDateTime();
        long day = 0;
        SimpleDateFormat format = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        Date beginDate;
        try {
            beginDate = format.parse(beginDateStr);
            long temp = endDateStr - beginDate.getTime();
            day = temp / (24 * 60 * 60 * 1000);
            if((temp - (day * 24 * 60 * 60 * 1000)) > 200 ) {
                day = day + 1;
            }
        } catch (Exception e) {
            // If parsing fails, the method returns 0.
            e.printStackTrace();
        }
        return day;
    }


}
