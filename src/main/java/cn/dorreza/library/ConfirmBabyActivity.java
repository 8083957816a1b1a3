/*
 * Shows a child's name, nickname and birthday, fetches the reading activities open to that child
 * and lets the user enter the child into one. loadActivities posts to Reader/GetActivities,
 * parseActivities refills the shared activities list, and showActivities decides which of four
 * option views to show, selects the first choice, rebuilds the birthday picker and enables the
 * confirm button only when at least one activity came back. A confirm click runs confirmBaby,
 * which turns the current selection into an activity number through chooseActivityNo and posts
 * Reader/Enter. Picking a date posts Family/ModifyKiddieInfo and, on success, reloads the
 * activities; the back key hands the possibly changed birthday back to the caller.
 */
package cn.dorreza.library;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.Activities;

import com.bigkoo.pickerview.TimePickerView;
import com.drabeto.borrow.R;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmBabyActivity extends FragmentActivity implements View.OnClickListener {

    private String kidNo;
    private String babyRealName;
    private String babyBirthday;

    private TextView tvRealName;
    private TextView tvNickName;
    private TextView tvBirthday;

    private TextView tvOneStandard;
    private TextView tvFirstStandard;
    private TextView tvSecondStandard;
    private TextView tvThirdStandard;
    private Button confirmButton;

    /**
     * Size of the list at the last showActivities call; chooseActivityNo switches on it, so it
     * must stay in step with activities.
     */
    private int activityCount;
    /**
     * Set by chooseActivityNo right before each Reader/Enter request is built.
     */
    private int activityNo;
    /**
     * Positions 0, 1 and 2 of this list match the first, second and third option views.
     */
    private ArrayList<Activities> activities = new ArrayList<>();

    /**
     * Null until the first successful activity load, then replaced by a new picker on every
     * showActivities call.
     */
    private TimePickerView birthdayPicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_confirm_baby);

        // The TextView fields are only assigned in initViews, so it must run before the extras are
        // written into them.
        initViews();

        kidNo = getIntent().getStringExtra("kid_no");
        babyRealName = getIntent().getStringExtra("baby_real_name");
        babyBirthday = getIntent().getStringExtra("baby_birthday");

        tvRealName.setText(babyRealName);
        tvNickName.setText(getIntent().getStringExtra("baby_nick_name"));
        tvBirthday.setText(babyBirthday);

        // Runs after kidNo is read, because the request sends it as KiddieSysNo.
        loadActivities();
    }

    private void initViews() {
        ImageView closeImg = (ImageView) findViewById(R.id.confirm_close_img);
        closeImg.setOnClickListener(this);

        tvRealName = (TextView) findViewById(R.id.tv_real_name);
        tvNickName = (TextView) findViewById(R.id.tv_nick_name);

        tvBirthday = (TextView) findViewById(R.id.tv_birthday);

        tvOneStandard = (TextView) findViewById(R.id.tv_one_standard);
        tvOneStandard.setOnClickListener(this);

        tvFirstStandard = (TextView) findViewById(R.id.tv_first_standard);
        tvFirstStandard.setOnClickListener(this);
        tvSecondStandard = (TextView) findViewById(R.id.tv_second_standard);
        tvSecondStandard.setOnClickListener(this);
        tvThirdStandard = (TextView) findViewById(R.id.tv_third_standard);
        tvThirdStandard.setOnClickListener(this);

        TextView tvUpdateBirthday = (TextView) findViewById(R.id.tv_update_birthday);
        tvUpdateBirthday.setOnClickListener(this);

        confirmButton = (Button) findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(this);
    }

    private void loadActivities() {
        String time = String.valueOf(AppUtils.getCurrentTime());

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("time", time);
        params.put("KiddieSysNo", kidNo);

        JsonObject obj = RequestHelper.toSortedJson(params);
        List<NameValuePair> nameValuePairs = RequestHelper.toNameValuePairs(params);

        ApiClient.postFormToGateway(this, "Reader/GetActivities", nameValuePairs, obj, time, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                AppUtils.log("ConfirmBabyActivity", responseString);
                try {
                    JSONObject jo = new JSONObject(responseString);
                    String code = jo.getString("Code");
                    String message = jo.getString("Message");

                    if (code.equals("OK")) {
                        // parseActivities catches its own JSON errors after clearing the list, so
                        // a missing Result array still reaches showActivities as the empty case.
                        parseActivities(jo);

                        showActivities(activities);
                    } else {
                        AppUtils.showToast(ConfirmBabyActivity.this, message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                AppUtils.log("ConfirmBabyActivity", responseString);
            }
        });
    }

    private void confirmBaby() {
        String time = String.valueOf(AppUtils.getCurrentTime());

        // Reads the selection as it is at click time, so the number sent is whichever option view
        // is selected at that moment.
        chooseActivityNo();

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("time", time);
        params.put("KiddieSysNo", kidNo);
        params.put("ActivitySysNo", String.valueOf(activityNo));

        JsonObject obj = RequestHelper.toSortedJson(params);
        List<NameValuePair> nameValuePairs = RequestHelper.toNameValuePairs(params);

        ApiClient.postFormToGateway(this, "Reader/Enter", nameValuePairs, obj, time, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                AppUtils.log("ConfirmBabyActivity", responseString);
                try {
                    JSONObject jo = new JSONObject(responseString);
                    String code = jo.getString("Code");
                    String message = jo.getString("Message");

                    if (code.equals("OK")) {
                        String result = jo.getString("Result");
                        // Only a Result of "true" closes the screen; an OK code with any other
                        // Result leaves it open with no message.
                        if (result.equals("true")) {
                            AppUtils.showToast(ConfirmBabyActivity.this, babyRealName + "的阅读报告获取成功，快快开始阅读吧");
                            setResult(RESULT_OK);
                            finish();
                        }
                    } else {
                        AppUtils.showToast(ConfirmBabyActivity.this, message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                AppUtils.log("ConfirmBabyActivity", responseString);
            }
        });
    }

    private void modifyBirthday(String selectBirthday) {
        String time = String.valueOf(AppUtils.getCurrentTime());

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("time", time);
        // This endpoint takes the child's id under KiddieId, while the other two requests send the
        // same kidNo as KiddieSysNo.
        params.put("KiddieId", kidNo);
        params.put("Birthday", selectBirthday);

        JsonObject obj = RequestHelper.toSortedJson(params);
        List<NameValuePair> nameValuePairs = RequestHelper.toNameValuePairs(params);

        ApiClient.postFormToGateway(this, "Family/ModifyKiddieInfo", nameValuePairs, obj, time, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                AppUtils.log("ConfirmBabyActivity", responseString);
                try {
                    JSONObject jo = new JSONObject(responseString);
                    String code = jo.getString("Code");
                    String message = jo.getString("Message");

                    if (code.equals("OK")) {
                        String result = jo.getString("Result");
                        if (result.equals("true")) {
                            AppUtils.showToast(ConfirmBabyActivity.this, "宝宝生日更新成功");

                            // The available activities depend on the birthday, so reload them
                            loadActivities();
                        }
                    } else {
                        AppUtils.showToast(ConfirmBabyActivity.this, message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                AppUtils.log("ConfirmBabyActivity", responseString);
            }
        });
    }

    /**
     * Clears first so that a reload after a birthday change replaces the list instead of appending
     * to it. The loop's local variable shadows the field, hence this.activities for the add. A
     * missing SysNo becomes 0 through optInt and a missing ScopeDesc becomes an empty string
     * through optString.
     */
    private void parseActivities(JSONObject jo) {
        try {
            activities.clear();
            JSONArray resultJsonArray = jo.getJSONArray("Result");

            int length = resultJsonArray.length();
            for (int i = 0; i < length; i++) {
                Activities activities = new Activities();

                JSONObject ro = resultJsonArray.getJSONObject(i);

                activities.setActivityNo(ro.optInt("SysNo"));
                activities.setActivityDes(ro.optString("ScopeDesc"));

                this.activities.add(activities);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Zero or one activity uses the single view, which onClick does not handle, so it is plain
     * text; two show the first and second views; three or more show only the first three. For
     * example, with five activities the last two are never shown or selectable. With two or more,
     * the first view starts selected.
     */
    private void showActivities(ArrayList<Activities> activities) {
        activityCount = activities.size();

        switch (activityCount) {
            case 0:
                setStandardsVisible(true, false, false, false);
                tvOneStandard.setText("暂无");
                break;
            case 1:
                setStandardsVisible(true, false, false, false);
                tvOneStandard.setText(activities.get(0).getActivityDes());
                break;
            case 2:
                setStandardsVisible(false, true, true, false);
                tvFirstStandard.setText(activities.get(0).getActivityDes());
                tvSecondStandard.setText(activities.get(1).getActivityDes());

                setStandardsSelected(true, false, false);
                break;
            default:
                setStandardsVisible(false, true, true, true);
                tvFirstStandard.setText(activities.get(0).getActivityDes());
                tvSecondStandard.setText(activities.get(1).getActivityDes());
                tvThirdStandard.setText(activities.get(2).getActivityDes());

                setStandardsSelected(true, false, false);
                break;
        }

        // The picker is rebuilt with the current babyBirthday, so after a birthday change and
        // reload it opens at the new date.
        showBirthdayPicker(babyBirthday);

        // The button style follows its enabled state, so with no activities it looks and acts
        // unavailable.
        if (activityCount == 0) {
            confirmButton.setEnabled(false);
            confirmButton.setBackgroundResource(R.drawable.bg_un_buy_btn);
        } else {
            confirmButton.setEnabled(true);
            confirmButton.setBackgroundResource(R.drawable.bg_buy_btn);
        }
    }

    private void setStandardsVisible(boolean canOneStandardVisible, boolean canFirstStandardVisible, boolean canSecondStandardVisible, boolean canThirdStandardVisible) {
        tvOneStandard.setVisibility(canOneStandardVisible ? View.VISIBLE : View.GONE);
        tvFirstStandard.setVisibility(canFirstStandardVisible ? View.VISIBLE : View.GONE);
        tvSecondStandard.setVisibility(canSecondStandardVisible ? View.VISIBLE : View.GONE);
        tvThirdStandard.setVisibility(canThirdStandardVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Each onClick case passes exactly one true, which keeps a single option selected.
     */
    private void setStandardsSelected(boolean canFirstStandardSelected, boolean canSecondStandardSelected, boolean canThirdStandardSelected) {
        tvFirstStandard.setSelected(canFirstStandardSelected);
        tvSecondStandard.setSelected(canSecondStandardSelected);
        tvThirdStandard.setSelected(canThirdStandardSelected);
    }

    // Picks the activity number matching the currently selected standard
    private void chooseActivityNo() {
        // For example, with two activities and the second view selected, the first is not
        // selected, so activityNo becomes activities.get(1).getActivityNo().
        switch (activityCount) {
            case 1:
                activityNo = activities.get(0).getActivityNo();
                break;
            case 2:
                activityNo = tvFirstStandard.isSelected() ?
                        activities.get(0).getActivityNo() : activities.get(1).getActivityNo();
                break;
            default:
                // Three or more: only the first three are shown, so one of them is selected.
                if (tvFirstStandard.isSelected())
                    activityNo = activities.get(0).getActivityNo();
                else if (tvSecondStandard.isSelected())
                    activityNo = activities.get(1).getActivityNo();
                else
                    activityNo = activities.get(2).getActivityNo();
                break;
        }
    }

    private void showBirthdayPicker(String babyBirthday) {
        birthdayPicker = new TimePickerView(this, TimePickerView.Type.YEAR_MONTH_DAY);

        Calendar calendar = Calendar.getInstance();
        // Years run from ten before the current year up to the current year, so in year Y the
        // choices are Y-10 to Y.
        birthdayPicker.setRange(calendar.get(Calendar.YEAR) - 10, calendar.get(Calendar.YEAR));
        birthdayPicker.setTime(AppUtils.parseDate(babyBirthday));

        // Cyclic off stops the wheels wrapping past the ends of the range.
        birthdayPicker.setCyclic(false);
        birthdayPicker.setCancelable(true);

        birthdayPicker.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date) {
                // The formatted date is stored in babyBirthday so that the back key returns the
                // new value, and the same text is sent to the server.
                tvBirthday.setText(AppUtils.formatDate(date));
                ConfirmBabyActivity.this.babyBirthday = AppUtils.formatDate(date);
                modifyBirthday(AppUtils.formatDate(date));
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes an open picker first; only a second press leaves the screen. Other keys are
        // reported as unhandled.
        boolean isHandled = true;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The picker only exists once the activities have loaded
            if (birthdayPicker != null && birthdayPicker.isShowing()) {
                birthdayPicker.dismiss();
            } else {
                Intent intent = new Intent();
                // RESULT_OK is sent even when the birthday was not changed; the extra then holds
                // the value passed in.
                intent.putExtra("baby_birthday", babyBirthday);
                setResult(RESULT_OK, intent);
                finish();
            }
        } else {
            isHandled = false;
        }

        return isHandled;
    }

    @Override
    public void finish() {
        // Every close path, including setResult returns and the back key, goes through here and
        // gets the fade-out animation.
        super.finish();

        overridePendingTransition(0, R.anim.abc_fade_out);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.confirm_close_img:
                finish();
                overridePendingTransition(0, R.anim.abc_fade_out);
                break;
            case R.id.tv_update_birthday:
                // The picker is null until the activities have loaded, so a tap before that does
                // nothing.
                if (birthdayPicker != null) {
                    birthdayPicker.show();
                }
                break;
            case R.id.tv_first_standard:
                setStandardsSelected(true, false, false);
                break;
            case R.id.tv_second_standard:
                setStandardsSelected(false, true, false);
                break;
            case R.id.tv_third_standard:
                setStandardsSelected(false, false, true);
                break;
            case R.id.btn_confirm:
                confirmBaby();
                break;
        }
    }
}
