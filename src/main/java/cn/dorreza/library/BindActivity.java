/*
 * Drives a screen that binds a phone number to the user's account, or, when the intent asks for
 * cancel mode, verifies that number in order to cancel an existing binding. A code-request click
 * validates the phone and asks the server whether the number exists. The answer shows or hides a
 * password area, relabels the bind button, and then requests an SMS or voice code while a
 * 60-second countdown locks the request controls. A later click on the bind button reads its own
 * label to choose the next step: SMS login, registration followed by SMS login, or cancel-auth. A
 * successful login stores the token, broadcasts it, and starts the WeChat bind, which closes the
 * screen when it succeeds. The bind button label, passwordRequired and countDownTimer are the
 * state shared across these steps.
 */
package cn.dorreza.library;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.common.WeChatBindManager;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.lib.http.ResponseCallback;

import com.drabeto.borrow.R;
import com.google.gson.JsonObject;
import com.tencent.stat.StatConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class BindActivity extends FragmentActivity implements View.OnClickListener {

    private TextView titleText;
    private TextView attentionText;
    private EditText phoneEdit;
    private EditText verifyCodeEdit;
    private EditText passwordEdit;
    private Button getVerifyCodeButton;
    private TextView audioVerifyCodeText;
    private Button bindButton;
    private ImageView passwordOptionImg;

    /**
     * Read from the launching intent and used only after a successful SMS login, as the argument
     * to bindWechat. It is null when the intent carries no such extra.
     */
    private String ticket;

    /**
     * At most one countdown runs at a time: requestVerifyCode cancels the previous timer before
     * creating a new one, and resetVerifyButton cancels the current one.
     */
    private Timer countDownTimer;

    /**
     * Set to true only when checkMobileRegistered finds a new number. While true, validateInput
     * also checks the password field.
     */
    private boolean passwordRequired = false;
    /**
     * True while the password field is masked. Each tap on the eye image flips it.
     */
    private boolean passwordHidden = true;
    /**
     * Both values are set once in onCreate. When cancelBind is true, the labels change, the phone
     * field is locked, and code requests and the bind click go to the cancel-auth endpoints.
     */
    private boolean cancelBind;
    private String cancelBindPhone;


    /**
     * Watches both the verify-code field and the password field. Only the field that just changed
     * decides the button background, so typing a password while the code field is empty still
     * shows the active background. Clicks are gated by validateInput, not by this look.
     */
    private TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Example: the code field becomes "1" (length 1) and the button gets bg_login; the
            // field is cleared (length 0) and it goes back to bg_login_default.
            bindButton.setBackgroundResource(s.length() > 0 ?
                    R.drawable.bg_login : R.drawable.bg_login_default);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_phone);
        ticket = getIntent().getStringExtra("ticket");
        // The flag defaults to false, so a plain launch opens in bind mode.
        cancelBind = getIntent().getBooleanExtra("is_cancel_bind", false);
        cancelBindPhone = getIntent().getStringExtra("cancel_bind_phone_number");
        initViews();
    }

    private void initViews() {
        ImageButton backImg = (ImageButton) findViewById(R.id.btn_back);
        backImg.setOnClickListener(this);
        titleText = (TextView) findViewById(R.id.txt_title);
        attentionText = (TextView) findViewById(R.id.tv_attention);

        phoneEdit = (EditText) findViewById(R.id.edt_phone);
        verifyCodeEdit = (EditText) findViewById(R.id.edt_verify_code);
        verifyCodeEdit.addTextChangedListener(inputWatcher);
        passwordEdit = (EditText) findViewById(R.id.edt_password);
        passwordEdit.addTextChangedListener(inputWatcher);
        passwordLayout = (LinearLayout) findViewById(R.id.ll_password);
        getVerifyCodeButton = (Button) findViewById(R.id.btn_get_verify_code);
        getVerifyCodeButton.setOnClickListener(this);
        audioVerifyCodeText = (TextView) findViewById(R.id.tv_audio_verify_code);
        audioVerifyCodeText.setOnClickListener(this);
        bindButton = (Button) findViewById(R.id.btn_bind_phone);
        bindButton.setOnClickListener(this);
        passwordOptionImg = (ImageView) findViewById(R.id.password_option_img);
        passwordOptionImg.setOnClickListener(this);

        // The bind button text set here is also the state onClick reads. Cancel mode therefore
        // starts with the cancel action, and bind mode starts with the login action until
        // setPasswordArea relabels it.
        titleText.setText(cancelBind
                ? getResources().getString(R.string.login_verify_phone)
                : getResources().getString(R.string.login_bind_phone));
        attentionText.setVisibility(cancelBind ? View.GONE : View.VISIBLE);
        bindButton.setText(cancelBind
                ? getResources().getString(R.string.login_cancel_bind_now)
                : getResources().getString(R.string.login_bind_now));
        // In cancel mode the number comes from the intent and cannot be edited. The field is still
        // read back as text when a code is requested.
        if (cancelBind) {
            phoneEdit.setText(cancelBindPhone);
            phoneEdit.setTextColor(getResources().getColor(R.color.login_gray));
            phoneEdit.setEnabled(false);
        } else {
            phoneEdit.setEnabled(true);
            phoneEdit.setTextColor(getResources().getColor(R.color.font_color_black));
        }
    }

    /**
     * Assigned in initViews, so setPasswordArea must not run before initViews has completed.
     */
    private LinearLayout passwordLayout;
    /**
     * Changes three things together: the password area's visibility, the button label that onClick
     * uses to pick the request, and the flag that makes validateInput check the password. Changing
     * only one of them would let the label and the validation disagree.
     */
    private void setPasswordArea(int visibility, String title, boolean required) {
        passwordLayout.setVisibility(visibility);
        bindButton.setText(title);
        passwordRequired = required;
    }

    /**
     * Runs the checks in a fixed order, and the first one that fails shows a toast and returns
     * false. With verifyCode false (a code request), it checks only that the phone is non-empty,
     * plus the password rules when they apply. With verifyCode true (the bind click), it also
     * checks the mobile format and that a code was entered.
     */
    private boolean validateInput(boolean verifyCode) {
        boolean canRequestVerifyCode = false;
        // The values are trimmed before they are checked, so a field holding only spaces counts as
        // empty. The callers still send the untrimmed field text to the server.
        String phone = phoneEdit.getText().toString().trim();
        String code = verifyCodeEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString().trim();
        if (phone.equals("")) {
            AppUtils.showToast(this, getResources().getString(R.string.login_edit_phone));
            return canRequestVerifyCode;
        } else if (verifyCode && !AppUtils.isMobileNumber(phone)) {
            AppUtils.showToast(this, getResources().getString(R.string.login_edit_valid_phone));
            return canRequestVerifyCode;
        } else if (verifyCode && code.equals("")) {
            AppUtils.showToast(this, getResources().getString(R.string.login_edit_verify_code));
            return canRequestVerifyCode;
        } else if (passwordRequired && password.equals("")) {
            AppUtils.showToast(this, getResources().getString(R.string.login_edit_password));
            return canRequestVerifyCode;
        } else if (passwordRequired && !Pattern
                .matches("^[0-9a-zA-Z]{6,20}", password)) {
            AppUtils.showToast(this, getResources().getString(
                    R.string.login_edit_range_password));
            return canRequestVerifyCode;
        }
        canRequestVerifyCode = true;
        return canRequestVerifyCode;
    }

    /**
     * The sendVerifyCode flag is only passed on to requestVerifyCode, where it chooses the voice
     * path or the SMS path. If the server gives a non-OK code, or the request fails, the UI stays
     * as it is and no code is requested or countdown started.
     */
    private void checkMobileRegistered(final String phone, final boolean sendVerifyCode) {
        // The same timestamp string goes into the parameter map and into the separate postFormRaw
        // argument, so both carry one value.
        String timeVal = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> param = new HashMap<>();
        param.put("time", timeVal);
        param.put("Mobile", phone);

        // The JSON and the name-value pairs are built from the same map, so they hold the same
        // keys and values.
        JsonObject json = RequestHelper.toSortedJson(param);
        List<NameValuePair> pairs = RequestHelper.toNameValuePairs(param);
        ApiClient.postFormRaw((Context) this, "User/MobileExists", pairs, json, timeVal
                , (ResponseCallback) new JsonResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        AppUtils.log("hasUserRegister", responseString);
                        try {
                            JSONObject data = new JSONObject(responseString);
                            // getString throws JSONException when a key is missing. The catch
                            // below only prints the stack trace and leaves the screen unchanged.
                            String code = data.getString("Code");
                            String result = data.getString("Result");
                            if (code.equals("OK")) {
                                // A new number ("false") shows the password area and the
                                // register-and-bind label. A registered one gives plain login.
                                if (result.equals("false")) {
                                    setPasswordArea(View.VISIBLE, getResources().getString(R.string.login_register_and_bind),
                                            true);
                                    // Passing true as the registered argument makes
                                    // requestVerifyCode use the "Mobile" key and the register
                                    // paths.
                                    requestVerifyCode(phone, sendVerifyCode, true, cancelBind);
                                } else {
                                    setPasswordArea(View.GONE, getResources().getString(R.string.login_bind_now),
                                            false);
                                    requestVerifyCode(phone, sendVerifyCode, false, cancelBind);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString,
                                   Throwable throwable) {
                        AppUtils.log("BindActivity", responseString);
                    }
                });
    }

    /**
     * The countdown starts before the request is sent, so the controls lock at once. A non-OK
     * reply or a failed request calls resetVerifyButton to unlock them. The cancelBind parameter
     * hides the field of the same name inside this method.
     */
    private void requestVerifyCode(final String phone,
                                    final boolean sendVerifyCode,
                                    boolean registered, boolean cancelBind) {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        countDownTimer = new Timer();
        // The first tick comes after 1000 ms and then one comes every 1000 ms. CountdownTask(60)
        // first shows "59 s" and reaches zero on the 60th tick, about 60 seconds later.
        countDownTimer.schedule(new CountdownTask(60), 1000l, 1000l);

        String timeVal = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> param = new HashMap<>();
        param.put("time", timeVal);
        // In cancel mode the request sends AppNo and Channel instead of the phone, so the phone
        // argument is not used on this branch.
        if (cancelBind) {
            param.put("AppNo", "1001");
            param.put("Channel", "0");
        } else {
            // When registered is true the phone goes under "Mobile"; when it is false it goes
            // under "UserIdentity".
            param.put(registered ? "Mobile" : "UserIdentity", phone);
        }

        JsonObject json = RequestHelper.toSortedJson(param);
        List<NameValuePair> pairs = RequestHelper.toNameValuePairs(param);
        String path;
        // sendVerifyCode true picks the voice variant of each path. For example, with registered
        // false and sendVerifyCode true, the path is "sms/send/user/vc/voice/login".
        if (cancelBind) {
            path = sendVerifyCode ? "sms/send/user/vc/voice/cancelauth"
                    : "sms/send/user/vc/cancelauth";
        } else {
            path = registered ? (sendVerifyCode ? "sms/send/user/vc/voice/register"
                    : "sms/send/user/vc/register")
                    : (sendVerifyCode ? "sms/send/user/vc/voice/login"
                    : "sms/send/user/vc/login");
        }
        ApiClient.postFormRaw((Context) this, path, pairs, json, timeVal
                , (ResponseCallback) new JsonResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        AppUtils.log("getVerifyCode", responseString);
                        try {
                            JSONObject data = new JSONObject(responseString);
                            String code = data.getString("Code");
                            String message =  data.getString("Message");
                            // Only a non-OK reply is handled here. On OK the countdown keeps
                            // running until it finishes.
                            if (!code.equals("OK")) {
                                resetVerifyButton();
                                AppUtils.showToast(BindActivity.this, message);
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString,
                                    Throwable throwable) {
                        resetVerifyButton();
                        AppUtils.log("BindActivity", responseString);
                    }
                });
    }

    /**
     * On an OK reply it reads Token and FancyId, where optString gives "" if a key is absent,
     * stores both in prefs, broadcasts them, and then starts the WeChat bind with ticket. A non-OK
     * reply shows the server's message, and a failed request is only logged.
     */
    private void loginWithSmsCode(final String phone, String verifyCode) {
        String timeVal = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> param = new HashMap<>();
        param.put("time", timeVal);
        param.put("AppNo", "1001");
        param.put("UserIdentity", phone);
        param.put("CheckCode", verifyCode);

        JsonObject json = RequestHelper.toSortedJson(param);
        List<NameValuePair> pairs = RequestHelper.toNameValuePairs(param);
        ApiClient.postFormRaw((Context) this, "User/SmsLogin", pairs, json, timeVal
                , (ResponseCallback) new JsonResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        try {
                            JSONObject data = new JSONObject(responseString);
                            String code = data.getString("Code");
                            String message = data.getString("Message");
                            if (code.equals("OK")) {
                                JSONObject result = data.getJSONObject("Result");
                                String token = result.optString("Token");
                                String FancyId = result.optString("FancyId");
                                // The order is fixed: the values are stored first, then broadcast,
                                // and only then is the bind started.
                                FFApp.getInstance().getDqcPrefs().setToken(token);
                                FFApp.getInstance().getDqcPrefs().setFancyId(FancyId);
                                broadcastLogin(token, FancyId);
                                bindWechat(ticket);
                            } else {
                                AppUtils.showToast(BindActivity.this, message);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString,
                                   Throwable throwable) {
                        AppUtils.log("BindActivity", responseString);
                    }
                });
    }

    /**
     * Starts bindJointUser on the shared manager and then sets its success listener. On success it
     * shows the "My-WechatBound" config text, or the built-in fallback when that text is empty,
     * and finishes the screen.
     */
    private void bindWechat(String ticket) {
        WeChatBindManager.getInstance().bindJointUser(this, ticket);
        WeChatBindManager.getInstance().setBindListener(new WeChatBindManager.BindSuccessListener() {
            @Override
            public void onBindSuccess() {
                AppUtils.showToast(BindActivity.this, (AppUtils.getConfigText("My-WechatBound")).equals("")
                        ? "微信绑定成功" : AppUtils.getConfigText("My-WechatBound"));
                finish();
            }
        });
    }

    private void broadcastLogin(String token, String fancyId) {
        Intent intent = new Intent("cn.dorreza.library.views.LoginActivity");
        // setPackage limits delivery to receivers inside this app's own package.
        intent.setPackage(getPackageName());
        intent.putExtra("token", token);
        intent.putExtra("fancyId", fancyId);
        sendBroadcast(intent);
    }

    /**
     * Records a registration event carrying the FID returned by registration and the install
     * channel reported by StatConfig.
     */
    private void trackRegisterSuccess(String fid) {
        Properties properties = new Properties();
        properties.put("FID", fid);
        properties.put("Channel", StatConfig.getInstallChannel(this));
        AppUtils.trackEvent(this, "Register-Success-Channel", properties);
    }

    /**
     * On an OK reply, the string Result is taken as the FID and tracked. It then logs in again
     * with the same mobile and code through loginWithSmsCode, which goes on to the WeChat bind.
     * The password is sent as typed, even though it was validated after trimming.
     */
    private void registerAndBind(final String mobile, String pwd, final String verifyCode) {
        String timeVal = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> param = new HashMap<>();
        param.put("time", timeVal);
        param.put("AppNo", "1001");
        param.put("Mobile", mobile);
        param.put("Password", pwd);
        param.put("CheckCode", verifyCode);

        JsonObject json = RequestHelper.toSortedJson(param);
        List<NameValuePair> pairs = RequestHelper.toNameValuePairs(param);
        ApiClient.postFormRaw((Context) this, "User/MobileRegist", pairs, json, timeVal
                , (ResponseCallback) new JsonResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        AppUtils.log("smsRegisterAndBind", responseString);
                        try {
                            JSONObject data = new JSONObject(responseString);
                            String code = data.getString("Code");
                            String message = data.getString("Message");
                            if (code.equals("OK")) {
                                String fid = data.getString("Result");
                                trackRegisterSuccess(fid);
                                loginWithSmsCode(mobile, verifyCode);
                            } else {
                                AppUtils.showToast(BindActivity.this, message);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString,
                                   Throwable throwable) {
                        AppUtils.log("BindActivity", responseString);
                    }
                });
    }

    /**
     * Shares its name with the cancelBind field. It sends only the code with AppNo and Channel,
     * not the phone. The screen closes with RESULT_OK only when the reply is OK and Result is
     * "true"; an OK reply with any other Result shows nothing and the screen stays open.
     */
    private void cancelBind(String code) {
        String timeVal = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> param = new HashMap<>();
        param.put("time", timeVal);
        param.put("AppNo", "1001");
        param.put("Channel", "0");
        param.put("CheckCode", code);

        JsonObject json = RequestHelper.toSortedJson(param);
        List<NameValuePair> pairs = RequestHelper.toNameValuePairs(param);
        ApiClient.postFormRaw((Context) this, "User/CancelAuth", pairs, json, timeVal
                , (ResponseCallback) new JsonResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        // Called first in both callbacks, so the loading indicator is dismissed
                        // whatever the outcome.
                        RequestHelper.dismissLoading();
                        AppUtils.log("cancelThirdUser", responseString);
                        try {
                            JSONObject data = new JSONObject(responseString);
                            String code = data.getString("Code");
                            if (code.equals("OK")) {
                                String result = data.getString("Result");
                                if (result.equals("true")) {
                                    AppUtils.showToast(BindActivity.this, "解绑成功");
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            } else {
                                String message = data.getString("Message");
                                AppUtils.showToast(BindActivity.this, message);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString,
                                   Throwable throwable) {
                        RequestHelper.dismissLoading();
                        AppUtils.log("BindActivity", responseString);
                    }
                });
    }

    /**
     * Changes the code button and the voice-code text together, so SMS and voice requests are
     * locked and unlocked as one.
     */
    private void setVerifyButtonState(boolean clickable, String time,
                                      int textColor, int background, int audioColor) {
        getVerifyCodeButton.setClickable(clickable);
        getVerifyCodeButton.setText(time);

        getVerifyCodeButton.setTextColor(textColor);
        getVerifyCodeButton.setBackgroundResource(background);

        audioVerifyCodeText.setTextColor(audioColor);
        audioVerifyCodeText.setClickable(clickable);
    }

    /**
     * Called when the countdown reaches zero and when a code request fails. It restores the
     * original label and the orange styling.
     */
    private void resetVerifyButton() {
        countDownTimer.cancel();
        setVerifyButtonState(true,
                getResources().getString(R.string.login_bind_get_verify_code),
                getResources().getColor(R.color.login_orange),
                R.drawable.bg_get_verify_vode,
                getResources().getColor(R.color.login_orange));
    }

    /**
     * Reads the phone field without trimming and sends it through the existence check, which then
     * decides the request path and the password area.
     */
    private void sendVerifyCode(boolean sendVerifyCode) {
        String phone = String.valueOf(phoneEdit.getText());
        checkMobileRegistered(phone, sendVerifyCode);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_get_verify_code:
                // With false, only a non-empty phone (and the password, if required) is checked
                // here. Cancel mode skips the existence check and passes registered false, which
                // its branch in requestVerifyCode ignores anyway.
                if (validateInput(false)) {
                    if (cancelBind) {
                        requestVerifyCode(String.valueOf(phoneEdit.getText()),
                                false, false, cancelBind);
                    } else {
                        sendVerifyCode(false);
                    }
                }
                break;
            case R.id.password_option_img:

                if (passwordHidden) {
                    passwordHidden = false;
                    passwordOptionImg.setImageDrawable(getResources().getDrawable(R.drawable.password_eyes_close));
                    // A null transformation method shows the password as plain text.
                    passwordEdit.setTransformationMethod(null);
                } else {
                    passwordHidden = true;
                    passwordOptionImg.setImageDrawable(getResources().getDrawable(R.drawable.password_eyes_open));
                    passwordEdit.setTransformationMethod(new PasswordTransformationMethod());
                }
                break;
            case R.id.tv_audio_verify_code:
                if (validateInput(false)) {
                    if (cancelBind) {
                        requestVerifyCode(String.valueOf(phoneEdit.getText()),
                                true, false, cancelBind);
                    } else {
                        sendVerifyCode(true);
                    }
                }
                break;
            case R.id.btn_bind_phone:
                // The button label serves as the mode. It is compared with three string resources
                // set by initViews and setPasswordArea, and if it matches none of them the click
                // does nothing.
                if (String.valueOf(bindButton.getText())
                        .equals(getResources().getString(R.string.login_bind_now))) {
                    if (validateInput(true)) {
                        // The field text is passed without trimming, even though validateInput
                        // checked the trimmed values.
                        loginWithSmsCode(String.valueOf(phoneEdit.getText()),
                                String.valueOf(verifyCodeEdit.getText()));
                    }
                } else if (String.valueOf(bindButton.getText())
                        .equals(getResources().getString(R.string.login_register_and_bind))) {
                    if (validateInput(true)) {
                        registerAndBind(String.valueOf(phoneEdit.getText()),
                                String.valueOf(passwordEdit.getText()),
                                String.valueOf(verifyCodeEdit.getText()));
                    }
                } else if (String.valueOf(bindButton.getText())
                        .equals(getResources().getString(R.string.login_cancel_bind_now))) {
                    if (validateInput(true)) {
                        cancelBind(String.valueOf(verifyCodeEdit.getText()));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Counts down the delay before another verify code can be requested, once per second.
     */
    public class CountdownTask extends TimerTask {
        /**
         * Seconds remaining. It is decremented inside the posted Runnable, so it changes on the
         * main thread, where the views are also updated.
         */
        long count;

        public CountdownTask(long count) {
            this.count = count;
        }

        @Override
        public void run() {
            // Timer ticks arrive on the timer's background thread, so the view updates are posted
            // to the UI thread.
            BindActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    count--;
                    String time = count + " s";
                    setVerifyButtonState(false, time,
                            getResources().getColor(R.color.login_light_gray),
                            R.drawable.bg_bind_seconds_count,
                            getResources().getColor(R.color.ff_font_light_gray));
                    // Example: from 60 it shows 59 s down to 1 s, then draws "0 s" and replaces it
                    // at once through resetVerifyButton, which also cancels the timer so no
                    // further ticks arrive.
                    if (count == 0) {
                        resetVerifyButton();
                    }
                }
            });
        }
    }
}
