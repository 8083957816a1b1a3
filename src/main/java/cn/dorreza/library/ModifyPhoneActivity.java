/*
 * Changes the user's mobile number in three steps: a code sent to the current phone, a code sent
 * to the new phone, then a submit carrying both codes. Each send control, SMS or voice, first
 * checks the number. It then starts a one-second countdown on a new Timer that disables that
 * button pair for 60 ticks and posts to the matching server endpoint. A reply that is not OK, or a
 * network failure, re-enables the pair early through resetCodeButtons, which finds the Timer again
 * through the button's tag. When the submit returns OK, the new number goes back to the caller as
 * "new_phone" with RESULT_OK.
 */
package cn.dorreza.library;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.lib.http.JsonResponseHandler;

import com.drabeto.borrow.R;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述: 修改手机
 */
public class ModifyPhoneActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * Taken from the "exist_phone" extra and shown in the field; onClick reads the field rather
     * than this value, so what is validated is whatever the field holds at click time.
     */
    private String existPhone;
    /**
     * Replaced by every send. CountdownTask copies the current value into its button's tag, so
     * each button pair can still cancel its own timer after a later send has replaced this field.
     */
    private Timer countdownTimer;               // 倒计时
    private ImageButton backButton;
    private EditText existPhoneEdit;
    private Button getExistCodeButton;              // 获取原手机验证码
    private EditText existPhoneCodeEdit;
    private TextView getVoiceExistCodeText;
    private EditText newPhoneEdit;
    private Button getNewCodeButton;
    private EditText newCodeEdit;
    private TextView getVoiceNewCodeText;
    private Button modifyPhoneButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_phone);

        existPhone = getIntent().getStringExtra("exist_phone");

        initViews();
    }

    private void initViews() {
        backButton = (ImageButton) findViewById(R.id.back_img);
        backButton.setOnClickListener(this);
        existPhoneEdit = (EditText) findViewById(R.id.et_exist_phone_number);
        existPhoneEdit.setText(existPhone);
        getExistCodeButton = (Button) findViewById(R.id.btn_get_exist_code);
        existPhoneCodeEdit = (EditText) findViewById(R.id.et_exist_phone_code);
        getVoiceExistCodeText = (TextView) findViewById(R.id.tv_get_voice_exist_code);
        getExistCodeButton.setOnClickListener(this);
        getVoiceExistCodeText.setOnClickListener(this);
        newPhoneEdit = (EditText) findViewById(R.id.et_new_phone_number);
        getNewCodeButton = (Button) findViewById(R.id.btn_get_new_code);
        newCodeEdit = (EditText) findViewById(R.id.et_new_code);
        getVoiceNewCodeText = (TextView) findViewById(R.id.tv_get_voice_new_code);
        getNewCodeButton.setOnClickListener(this);
        getVoiceNewCodeText.setOnClickListener(this);
        modifyPhoneButton = (Button) findViewById(R.id.btn_modify_phone);
        modifyPhoneButton.setOnClickListener(this);
    }

    /**
     * 验证输入
     *
     * @param existPhoneCode 原手机验证码
     * @param newPhone       新手机号码
     */
    private void checkInputAndModify(String existPhoneCode, String newPhone) {
        // 验证输入
        if (existPhoneCode.equals("")) {
            // The checks run in order and only the first failing one shows a toast. existPhoneCode
            // arrives from onClick without trimming, while the new-phone code is trimmed below.
            Toast.makeText(this, "请输入原手机验证码", Toast.LENGTH_SHORT).show();
        } else if (newPhone.equals("")) {
            Toast.makeText(this, "请输入新手机号码", Toast.LENGTH_SHORT).show();
        } else if (!AppUtils.isMobileNumber(newPhone)) {
            Toast.makeText(this, "新手机号码不合法,请重新输入", Toast.LENGTH_SHORT).show();
        } else if (newCodeEdit.getText().toString().trim().equals("")) {
            Toast.makeText(this, "请输入新手机验证码", Toast.LENGTH_SHORT).show();
        } else {
            // Reached only when both codes are present and the new number passes
            // AppUtils.isMobileNumber.
            submitPhoneChange(this);        // 提交手机修改
        }
    }

    /**
     * 倒计时任务
     */
    public class CountdownTask extends TimerTask {
        /**
         * The button shows the seconds left; the paired voice text is greyed and made unclickable
         * for the same period.
         */
        private Button button;
        private TextView voiceText;
        /**
         * Decremented once per tick on the UI thread; the tick that reaches zero restores both
         * controls.
         */
        long secondsLeft;

        public CountdownTask(Button btnGetCode, TextView tvGetVoiceCode, long seconds) {
            button = btnGetCode;
            voiceText = tvGetVoiceCode;
            secondsLeft = seconds;
            button.setClickable(false);
            voiceText.setClickable(false);
            // Both send methods assign a new Timer to countdownTimer just before building this
            // task, so the tag holds the Timer that will run this task. resetCodeButtons later
            // cancels that Timer through the tag.
            button.setTag(countdownTimer);
        }

        @Override
        public void run() {
            // Timer ticks run on a background thread, so every view change is posted to the UI
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    button.setClickable(false);
                    // Starting from 60, the first tick one second after scheduling shows "59 s".
                    // The sixtieth tick, about a minute in, reaches 0 and resetCodeButtons cancels
                    // the timer and restores "发送验证码".
                    secondsLeft--;
                    String secondsString = (secondsLeft + " s");
                    button.setText(secondsString);
                    voiceText.setTextColor(getResources().getColor(R.color.ff_font_light_gray));
                    voiceText.setClickable(false);
                    if (secondsLeft == 0) {
                        resetCodeButtons(button, voiceText);
                    }
                }
            });
        }
    }

    /**
     * 发送验证码(原手机和新手机验证码)
     *
     * @param phone          手机号
     * @param isCheckNewTel  是否新手机发送验证码
     * @param isGetVoiceCode 是否语音验证码
     */
    private void requestCode(String phone, final boolean isCheckNewTel, boolean isGetVoiceCode) {
        if (phone.equals("")) {
            // An empty or invalid number shows a message worded for the current or the new phone,
            // and then nothing is sent and no countdown starts.
            Toast.makeText(this, isCheckNewTel ? "请输入新手机号码" : "原手机号不存在", Toast.LENGTH_SHORT).show();
        } else if (!AppUtils.isMobileNumber(phone)) {
            Toast.makeText(this, isCheckNewTel ? "新手机号码不合法,请重新输入" : "原手机号不合法", Toast.LENGTH_SHORT).show();
        } else {
            // 请求服务器
            if (isGetVoiceCode) {
                sendVoiceCode(this, phone, isCheckNewTel);
            } else {
                sendSmsCode(this, phone, isCheckNewTel);
            }
        }
    }

    /**
     * 发送短信验证码
     */
    private void sendSmsCode(final Context context, final String mobile, final boolean isNewPhone) {
        // 倒计时
        countdownTimer = new Timer();
        // The countdown is started before the request, so the controls are locked right away and
        // stay locked unless the reply rejects the request.
        TimerTask task = isNewPhone ? new CountdownTask(getNewCodeButton, getVoiceNewCodeText, 60L)
                : new CountdownTask(getExistCodeButton, getVoiceExistCodeText, 60L);

        // The first tick fires after a one-second delay and then every second until the timer is
        // cancelled.
        countdownTimer.schedule(task, 1000L, 1000L);

        // Only the new-phone request carries a "Mobile" field; the current-phone request sends
        // just the timestamp.
        final String url = isNewPhone ? "sms/send/user/vc/change" : "sms/send/user/vc/unbind";
        String timeStamp = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> map = new HashMap<>();
        map.put("time", timeStamp);
        if (isNewPhone) {
            map.put("Mobile", mobile);
        }
        // The same map is sent both as a JSON body and as form pairs, and the timestamp is also
        // passed to ApiClient on its own.
        JsonObject requestJson = RequestHelper.toJson(map);
        List<NameValuePair> form = RequestHelper.toNameValuePairs(map);
        ApiClient.postFormRaw(context, url, form, requestJson, timeStamp, new JsonResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                AppUtils.log(url, responseBody);
                try {
                    JSONObject jsonObject = new JSONObject(responseBody);
                    String code = jsonObject.getString("Code");
                    String message = jsonObject.getString("Message");
                    // An OK reply leaves the countdown running; any other code ends it early and
                    // shows the server's message.
                    if (!code.equals("OK")) {
                        resetCodeButtons(
                                isNewPhone ? getNewCodeButton : getExistCodeButton,
                                isNewPhone ? getVoiceNewCodeText : getVoiceExistCodeText);
                        AppUtils.log(url, message);
                        AppUtils.showToast(context, message);
                    }
                } catch (JSONException e) {
                    // A reply that cannot be parsed is only printed, so the countdown carries on
                    // to its end.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A transport failure also unlocks the pair at once so the user can retry.
                resetCodeButtons(
                        isNewPhone ? getNewCodeButton : getExistCodeButton,
                        isNewPhone ? getVoiceNewCodeText : getVoiceExistCodeText);
                AppUtils.log(url, responseString);
            }
        });
    }

    /**
     * 语音验证码
     */
    private void sendVoiceCode(final Context context, final String mobile, final boolean isNewPhone) {
        // 倒计时
        countdownTimer = new Timer();
        // Same flow as sendSmsCode; only the endpoint paths differ, which select voice delivery.
        TimerTask task = isNewPhone ? new CountdownTask(getNewCodeButton, getVoiceNewCodeText, 60L)
                : new CountdownTask(getExistCodeButton, getVoiceExistCodeText, 60L);

        countdownTimer.schedule(task, 1000L, 1000L);

        // As in the SMS path, only the new-phone request carries "Mobile".
        final String url = isNewPhone ? "sms/send/user/vc/voice/change" : "sms/send/user/vc/voice/unbind";
        String timeStamp = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> map = new HashMap<>();
        map.put("time", timeStamp);
        if (isNewPhone) {
            map.put("Mobile", mobile);
        }
        JsonObject requestJson = RequestHelper.toJson(map);
        List<NameValuePair> form = RequestHelper.toNameValuePairs(map);
        ApiClient.postFormRaw(context, url, form, requestJson, timeStamp, new JsonResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                AppUtils.log(url, responseBody);
                try {
                    JSONObject jsonObject = new JSONObject(responseBody);
                    String code = jsonObject.getString("Code");
                    String message = jsonObject.getString("Message");
                    if (!code.equals("OK")) {
                        resetCodeButtons(
                                isNewPhone ? getNewCodeButton : getExistCodeButton,
                                isNewPhone ? getVoiceNewCodeText : getVoiceExistCodeText);
                        AppUtils.log(url, message);
                        AppUtils.showToast(context, message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                resetCodeButtons(
                        isNewPhone ? getNewCodeButton : getExistCodeButton,
                        isNewPhone ? getVoiceNewCodeText : getVoiceExistCodeText);
                AppUtils.log(url, responseString);
            }
        });
    }

    /**
     * 提交手机修改
     */
    private void submitPhoneChange(final Context context) {
        final String url = "User/ChangeMobile";
        String timeStamp = String.valueOf(AppUtils.getCurrentTime());

        HashMap<String, String> map = new HashMap<>();
        map.put("time", timeStamp);
        // The field text is sent without trimming, and the key names are sent exactly as written
        // here.
        map.put("Mobile", String.valueOf(newPhoneEdit.getText()));
        map.put("OrginalCheckCode", String.valueOf(existPhoneCodeEdit.getText()));
        map.put("NewCheckCode", String.valueOf(newCodeEdit.getText()));

        JsonObject requestJson = RequestHelper.toJson(map);
        List<NameValuePair> form = RequestHelper.toNameValuePairs(map);

        ApiClient.postFormRaw(context, url, form, requestJson, timeStamp, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                AppUtils.log("ModifyPhoneActivity", responseBody);
                try {
                    JSONObject jsonObject = new JSONObject(responseBody);
                    String code = jsonObject.getString("Code");
                    String message = jsonObject.getString("Message");
                    // Only an OK code closes the screen; any other code leaves it open and shows
                    // the server's message.
                    if (code.equals("OK")) {
                        AppUtils.showToast(context, "手机修改成功");
                        Intent intent = new Intent();
                        // The number is read again from the field when the reply arrives, so it is
                        // whatever the field holds at that moment.
                        intent.putExtra("new_phone", String.valueOf(newPhoneEdit.getText()));
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        AppUtils.showToast(context, message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A failed submit is only logged; the user sees no message and the screen stays
                // open.
                AppUtils.log("ModifyPhoneActivity", responseString);
            }
        });
    }

    /**
     * 重置验证码按钮
     *
     * @param btnGetCode      验证码按钮
     * @param tvGetVoiceCode 语音验证码按钮
     */
    private void resetCodeButtons(Button btnGetCode, TextView tvGetVoiceCode) {
        // The tag holds a Timer only after a countdown has been started for this button; otherwise
        // the cancel is skipped and only the views are reset.
        Object timer = btnGetCode.getTag();
        if (timer instanceof Timer) {
            ((Timer) timer).cancel();
        }

        btnGetCode.setClickable(true);
        btnGetCode.setText("发送验证码");

        // Restores the orange colour and clickability that CountdownTask took away on each tick.
        tvGetVoiceCode.setTextColor(getResources().getColor(R.color.modify_phone_orange));
        tvGetVoiceCode.setClickable(true);
    }

    @Override
    public void onClick(View v) {
        // Both numbers are read and trimmed on every click, whichever view was tapped.
        String existPhone = existPhoneEdit.getText().toString().trim();
        String newPhone = newPhoneEdit.getText().toString().trim();
        switch (v.getId()) {
            case R.id.back_img:
                finish();
                break;
            case R.id.btn_get_exist_code:
                // 请求服务器发送验证码
                requestCode(existPhone, false, false);
                break;
            case R.id.tv_get_voice_exist_code:
                // 发送语音验证码
                requestCode(existPhone, false, true);
                break;
            case R.id.btn_get_new_code:
                // 请求服务器发送验证码
                requestCode(newPhone, true, false);
                break;
            case R.id.tv_get_voice_new_code:
                // 发送语音验证码
                requestCode(newPhone, true, true);
                break;
            case R.id.btn_modify_phone:
                // The current-phone code is passed without trimming, unlike the new-phone code
                // checked inside checkInputAndModify.
                checkInputAndModify(String.valueOf(existPhoneCodeEdit.getText()), newPhone);
                break;
        }
    }
}
