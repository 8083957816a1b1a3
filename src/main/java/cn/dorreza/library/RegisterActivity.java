/*
 * Drives a phone-number registration screen that doubles as a password-reset screen when the
 * launching intent's boolean extra is set. All clicks go through onClick. The code buttons check
 * the phone number and ask for an SMS or voice code, starting a shared 60-second countdown on a
 * Timer. The submit button checks every field and posts them to a register or reset endpoint. Each
 * request builds one key map, turns it into both a sorted JSON object and a name/value list, and
 * hands both to ApiClient with the same timestamp. Page views are reported to StatService under
 * pageName, which initViews may change, so initViews must run before onResume.
 */
package cn.dorreza.library;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.DialogUtils;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.lib.http.JsonResponseHandler;

import com.drabeto.borrow.R;
import com.google.gson.JsonObject;
import com.tencent.stat.StatConfig;
import com.tencent.stat.StatService;

import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity implements View.OnClickListener{

    private ImageButton backButton;
    private EditText phoneEdit, checkCodeEdit, passwordEdit, repasswordEdit;
    private Button registerButton, checkCodeButton;
    private TextView audioCodeText;
    private Dialog loadingDialog = null;
    /**
     * One countdown timer shared by both code requests; each new request cancels the previous one,
     * so only one CountdownTask ticks at a time.
     */
    private Timer timer = null;
    /**
     * Label used for page tracking; initViews changes it in reset mode, and onResume and onPause
     * report the same field so begin and end events pair up.
     */
    private String pageName = "Register";

    /**
     * Selects reset mode for the whole screen: it picks the API paths, the key the phone is sent
     * under in code requests, and the tracking events.
     */
    boolean forgetPassword = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // Views are looked up before listeners are bound, because bindListeners dereferences the
        // fields that initViews assigns.
        initViews();
        bindListeners();
    }

    private void initViews(){
        // Read from the launching intent; when the extra is absent the default false selects
        // registration.
        forgetPassword = getIntent().getBooleanExtra("", false);
        backButton = (ImageButton) findViewById(R.id.btn_back);
        TextView txt_title=(TextView)findViewById(R.id.txt_title);
        phoneEdit = (EditText) findViewById(R.id.reg_phone_et);
        checkCodeEdit = (EditText) findViewById(R.id.reg_check_et);
        checkCodeButton = (Button)findViewById(R.id.reg_check_code_btn);
        audioCodeText = (TextView)findViewById(R.id.tv_audio_code);
        passwordEdit = (EditText) findViewById(R.id.reg_pw_et);
        repasswordEdit = (EditText) findViewById(R.id.reg_repw_et);
        registerButton  = (Button) findViewById(R.id.reg_btn);

        // Only reset mode changes the title and the page name; the submit button label is set in
        // both branches.
        if(forgetPassword){
            txt_title.setText("");
            registerButton.setText("");
            pageName = "Forgetpassword";
        }else{
            registerButton.setText("");
        }
    }

    private void bindListeners(){
        backButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        checkCodeButton.setOnClickListener(this);
        audioCodeText.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.trackBeginPage(this, pageName);
    }
    @Override
    public void onPause() {
        super.onPause();
        StatService.trackEndPage(this, pageName);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_back:
                finish();
                break;
            case R.id.reg_check_code_btn:
                requestVerifyCode(false);
                break;
            case R.id.tv_audio_code:
                requestVerifyCode(true);
                break;
            case R.id.reg_btn:
                submitRegistration();
                break;
            default:
                break;
        }
    }

    private void submitRegistration(){
        // Inputs are trimmed, so entries made only of whitespace count as empty in validateForm.
        String phone = phoneEdit.getText().toString().trim();
        String reg_check = checkCodeEdit.getText().toString().trim();
        String reg_pw = passwordEdit.getText().toString().trim();
        String reg_repw = repasswordEdit.getText().toString().trim();

        if(validateForm(phone, reg_check, reg_pw, reg_repw)){
            submitRegister(this, phone, reg_pw, reg_check, forgetPassword);
        }
    }

    /**
     * Checks the fields in a fixed order, stops at the first failure and shows one toast for it;
     * for example, an empty phone reports only the phone message even when every other field is
     * blank. The repeated password is compared for equality only after the password itself has
     * passed its own checks.
     */
    private boolean validateForm(String phone, String reg_check, String reg_pw,String reg_repw){
        if(phone.equals("")){
            Toast.makeText(this, getResources().getString(R.string.login_edit_phone), Toast.LENGTH_SHORT).show();
            return false;
        }else if(!AppUtils.isMobileNumber(phone)){
            Toast.makeText(this, getResources().getString(R.string.login_edit_valid_phone), Toast.LENGTH_SHORT).show();
            return false;
        }else if(reg_check.equals("")){
            Toast.makeText(this, getResources().getString(R.string.login_edit_verify_code), Toast.LENGTH_SHORT).show();
            return false;
        }else if(reg_pw.equals("")){
            Toast.makeText(this, getResources().getString(R.string.login_edit_password), Toast.LENGTH_SHORT).show();
            return false;
        }
        else if(!reg_pw.matches("")){
            Toast.makeText(this, getResources().getString(R.string.login_edit_range_password), Toast.LENGTH_SHORT).show();
            return false;
        }else if(!reg_pw.equals(reg_repw)){
            Toast.makeText(this, getResources().getString(R.string.login_edit_no_same_password), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Kept in a field so the asynchronous response handler can log under the path chosen for this
     * request; a later submit overwrites it.
     */
    String apiPath;
    private void submitRegister(final Context context, final String phoneNumber, String passWord, String identifyCode, final Boolean isReset){
        // Replaces any dialog still showing from an earlier submit; both the success and failure
        // callbacks dismiss it.
        showLoadingDialog();
        apiPath = isReset ? "User/ResetPassword" : "User/MobileRegist";
        if(isReset)
            AppUtils.trackEvent(this, "Forgetpassword-Confirm");
        else
            AppUtils.trackEvent(this, "Register-Confirm");
        // The same timestamp goes into the map and is also passed to ApiClient on its own, so both
        // must come from this one value.
        final String timestamp = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> keyValueMap = new HashMap<>();
        keyValueMap.put("AppNo", "1001");
        keyValueMap.put("CheckCode", identifyCode);
        keyValueMap.put("Mobile", phoneNumber);
        keyValueMap.put("Password", passWord);
        keyValueMap.put("time", timestamp);
        // The sorted JSON and the form pairs are both built from this one map, so any field added
        // to the map ends up in both.
        JsonObject requestJson = RequestHelper.toSortedJson(keyValueMap);
        List<NameValuePair> getBookNameValuePair = RequestHelper.toNameValuePairs(keyValueMap);
        ApiClient.postFormRaw(
                context,
                apiPath,
                getBookNameValuePair,
                requestJson,
                timestamp,
                new JsonResponseHandler(){
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        loadingDialog.dismiss();
                        AppUtils.log(apiPath, responseString);
                        try{
                            JSONObject responseJson = new JSONObject(responseString);
                            String code = responseJson.getString("Code");
                            String message = responseJson.getString("Message");
                            // On the expected Code the phone number is saved to preferences and
                            // the screen closes; any other Code leaves the form open and shows the
                            // server's Message.
                            if(code.equals("")){
                                FFApp.getInstance().getDqcPrefs().savePhoneNumber(phoneNumber);
                                if(isReset)
                                    Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
                                else{
                                    Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
                                    // Only new registrations report the channel, passing the
                                    // response's Result field along as the id.
                                    reportRegisterChannel(responseJson.getString("Result"));
                                }
                                finish();
                            }else{
                                AppUtils.log(apiPath, message);
                                AppUtils.showToast(context, message);
                            }
                        }catch (JSONException ex){
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // A transport failure only dismisses the dialog and logs; the user sees no
                        // message.
                        loadingDialog.dismiss();
                        AppUtils.log("register", responseString);
                    }
                }
        );
    }

    /**
     * Sends the registration-success event with the given id and the install channel reported by
     * StatConfig.
     */
    private void reportRegisterChannel(String fid){
        Properties prop = new Properties();
        prop.put("", fid);
        prop.put("Channel", StatConfig.getInstallChannel(this));
        AppUtils.trackEvent(this, "Register-Success-Channel", prop);
    }

    private void showLoadingDialog(){
        // Dismissing the old dialog before creating a new one keeps a single loading dialog tied
        // to the field.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        loadingDialog = DialogUtils.createLoadingDialog(this, "正在验证登录信息");
        loadingDialog.show();
    }

    /**
     * Shared by the SMS and voice requests, so their callbacks log under the path of the most
     * recent request.
     */
    String smsRequestPath;
    /**
     * Checks only the phone field, using the same first two checks as validateForm, then hands off
     * to the voice or SMS sender; when the phone is invalid nothing is sent and no countdown
     * starts.
     */
    private void requestVerifyCode(boolean isGetVoiceIdentifyCode) {
        String phone = phoneEdit.getText().toString().trim();
        if(phone.equals("")){
            Toast.makeText(this, getResources().getString(R.string.login_edit_phone), Toast.LENGTH_SHORT).show();
        }else if(!AppUtils.isMobileNumber(phone)){
            Toast.makeText(this, getResources().getString(R.string.login_edit_valid_phone), Toast.LENGTH_SHORT).show();
        }else{
            if (isGetVoiceIdentifyCode) {
                requestVoiceCode(this, phone, forgetPassword);
            } else {
                requestSmsCode(this, phone, forgetPassword);
            }
        }
    }

    private void requestSmsCode(final Context context, final String phoneNumber, final boolean isReset) {
        // The countdown starts before the request is sent; with a 1000 ms delay and period, the
        // first tick comes one second later and shows 59.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new CountdownTask(60), 1000, 1000);
        smsRequestPath = isReset ? "sms/send/user/vc/resetpwd" : "sms/send/user/vc/register" ;
        String timestamp = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> signKeyValueMap = new HashMap<>();
        signKeyValueMap.put("time", timestamp);
        signKeyValueMap.put("AppNo", "1001");
        // Reset requests send the phone under a different key than registration requests.
        signKeyValueMap.put(isReset ? "UserIdentity" : "Mobile" , phoneNumber);
        JsonObject signJson = RequestHelper.toSortedJson(signKeyValueMap);
        List<NameValuePair> identifyNameValuePairs = RequestHelper.toNameValuePairs(signKeyValueMap);
        ApiClient.postFormRaw(
                context,
                smsRequestPath,
                identifyNameValuePairs,
                signJson,
                timestamp,
                new JsonResponseHandler(){
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        AppUtils.log(smsRequestPath, responseString);
                        try {
                            JSONObject responseJson = new JSONObject(responseString);
                            String code = responseJson.getString("Code");
                            String message = responseJson.getString("Message");
                            // Any Code other than the expected one stops the countdown, so the
                            // user can ask again at once; on the expected Code the countdown keeps
                            // running.
                            if(!code.equals("")){
                                resetVerifyButton();
                                AppUtils.log(smsRequestPath, message);
                                AppUtils.showToast(context, message);
                            }
                        }catch (JSONException ex){
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // A failed request also frees the buttons right away.
                        resetVerifyButton();
                        AppUtils.log(smsRequestPath, responseString);
                    }
                }
        );
    }

    /**
     * Same flow as requestSmsCode but posts to the voice endpoints; it replaces the same timer, so
     * a running SMS countdown is cut off and restarts at 60.
     */
    private void requestVoiceCode(final Context context, final String phoneNumber, final boolean isReset) {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new CountdownTask(60), 1000, 1000);
        smsRequestPath = isReset ? "sms/send/user/vc/voice/resetpwd" : "sms/send/user/vc/voice/register" ;
        String timestamp = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> signKeyValueMap = new HashMap<>();
        signKeyValueMap.put("time", timestamp);
        signKeyValueMap.put("AppNo", "1001");
        signKeyValueMap.put(isReset ? "UserIdentity" : "Mobile" , phoneNumber);
        JsonObject signJson = RequestHelper.toSortedJson(signKeyValueMap);
        List<NameValuePair> identifyNameValuePairs = RequestHelper.toNameValuePairs(signKeyValueMap);
        ApiClient.postFormRaw(
                context,
                smsRequestPath,
                identifyNameValuePairs,
                signJson,
                timestamp,
                new JsonResponseHandler(){
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        AppUtils.log(smsRequestPath, responseString);
                        try {
                            JSONObject responseJson = new JSONObject(responseString);
                            String code = responseJson.getString("Code");
                            String message = responseJson.getString("Message");
                            if(!code.equals("")){
                                resetVerifyButton();
                                AppUtils.log(smsRequestPath, message);
                                AppUtils.showToast(context, message);
                            }
                        }catch (JSONException ex){
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        resetVerifyButton();
                        AppUtils.log(smsRequestPath, responseString);
                    }
                }
        );
    }

    /**
     * Relies on timer being set; both code senders assign it before any callback or tick can reach
     * here. Cancelling stops further ticks, then the code button and the voice-code text become
     * clickable again with their normal label and colour.
     */
    private void resetVerifyButton(){
        timer.cancel();
        checkCodeButton.setClickable(true);
        checkCodeButton.setText(getResources().getString(R.string.login_bind_get_verify_code));
        audioCodeText.setTextColor(getResources().getColor(R.color.register_audio_code_color));
        audioCodeText.setClickable(true);
    }

    /**
     * The Timer thread only posts work to the UI thread, where the counter change and all view
     * updates happen.
     */
    public class CountdownTask extends TimerTask{
        long remainingSeconds;
        public CountdownTask(long time_time){
            remainingSeconds=time_time;
        }
        @Override
        public void run() {
            RegisterActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Every tick disables the button again and greys the voice text, so both stay
                    // locked for the whole countdown.
                    checkCodeButton.setClickable(false);
                    // Decremented before it is shown, so a start of 60 shows 59 down to 0; at 0
                    // the buttons reset on that same tick, after 60 runs.
                    remainingSeconds--;
                    String remainingTime = remainingSeconds + "";
                    checkCodeButton.setText(remainingTime);

                    audioCodeText.setTextColor(getResources().getColor(R.color.ff_font_light_gray));
                    audioCodeText.setClickable(false);

                    if(remainingSeconds == 0){
                        resetVerifyButton();
                    }
                }
            });
        }
    }
}
