/*
 * Handles WeChat sign-in and account binding from an authorization code. bindWeChat routes by
 * login state: a logged-in user binds directly through bindWeChatSelf, and otherwise
 * loginWithWeChat tries to log in. A NotFound login reply yields a ticket, which is either bound
 * through bindJointUser or handed to BindActivity. Results reach callers through the loginListener
 * and bindListener fields of the single shared instance, so the listeners must be set before a
 * reply arrives.
 */
package cn.dorreza.library.common;

import android.content.Context;
import android.content.Intent;

import cn.dorreza.library.BindActivity;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.lib.http.ResponseCallback;

import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class WeChatBindManager {

    /**
     * When set, it replaces the broadcast and toast after a successful bindJointUser;
     * bindWeChatSelf never uses it.
     */
    BindSuccessListener bindListener;

    /**
     * Receives Token and FancyId on a successful login; if it is null, the login result is
     * discarded.
     */
    LoginListener loginListener;

    private WeChatBindManager(){

    }
    /**
     * The instance is created on the first getInstance call, through holder class initialization.
     */
    private static class WeChatBindHolder{
        static WeChatBindManager instance = new WeChatBindManager();
    }

    public static WeChatBindManager getInstance(){
        return WeChatBindHolder.instance;
    }

    public void setBindListener(BindSuccessListener listener){
        this.bindListener = listener;
    }

    public void setLoginListener(LoginListener loginListener){
        this.loginListener = loginListener;
    }

    /**
     * 微信登录绑定
     */
    public void bindWeChat(Context context,String code){
        // AppUtils.isLoggedIn decides the route once, before any request is sent.
        if(AppUtils.isLoggedIn()){
            bindWeChatSelf(context,code);
        }else{
            loginWithWeChat(context,code);
        }

    }

    /**
     * 微信跳转至绑定界面
     */
    private void openBindActivity(Context context,String ticket){
        Intent intent = new Intent();
        intent.setClass(context, BindActivity.class);
        // The ticket is passed in the "ticket" extra.
        intent.putExtra("ticket", ticket);
        context.startActivity(intent);
    }

    /**
     * 微信用户登录(未登录情况下)
     */
    private void loginWithWeChat(final Context context, String code){

        // One timestamp goes into the parameter map and is also passed separately to
        // postUserRequest; all three requests here are built this way.
        String currentTime = String.valueOf(AppUtils.getCurrentTime());

        //设置好的参数用hash保存
        final HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("time", currentTime);
        // AppNo carries the same fixed value in all three requests of this class.
        hashMap.put("AppNo","1001");
        hashMap.put("Code", code);

        //把参数放入json里面
        com.google.gson.JsonObject jsonObject = RequestHelper.toJson(hashMap);
        //把参数放入NameValuePair保存
        List<NameValuePair> identifyNameValuePairs= RequestHelper.toNameValuePairs(hashMap);

        ApiClient.postUserRequest(context,"User/WeChatLogin", identifyNameValuePairs, jsonObject, currentTime, (ResponseCallback) new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // 响应中含有登录令牌，只记录状态码
                AppUtils.log("weChatLogin", String.valueOf(statusCode));
                // Parsing happens after the log call, so the status code is recorded even for
                // malformed replies.
                try {
                    JSONObject response = new JSONObject(responseString);
                    String responseCode = response.getString("Code");
                    String message = response.optString("Message");
                    if (responseCode.equals("OK")) {
                        // Result must be a JSON object; otherwise getJSONObject throws and the
                        // login reply is dropped.
                        JSONObject result = response.getJSONObject("Result");
                        if(loginListener != null){
                            String token = result.optString("Token");
                            String fancyId = result.optString("FancyId");
                            loginListener.onLoginSuccess(token,fancyId);
                        }

                    } else if (responseCode.equals("NotFound")) {
                        // For NotFound, the Message field carries the ticket rather than text for
                        // the user.
                        String ticket = message;
                        // Login state is checked again when the reply arrives instead of reusing
                        // the result from bindWeChat.
                        if(AppUtils.isLoggedIn()){
                            bindJointUser(context,ticket);
                        }else{
                            openBindActivity(context,ticket);
                        }
                    } else {
                        // Any Code other than OK or NotFound only shows the Message.
                        AppUtils.showToast(context, message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Failures are only logged; no callback or toast follows.
                AppUtils.log("WeChatLogin",responseString);
            }
        });
    }

    public interface LoginListener{
        void onLoginSuccess(String token,String fancyId);
    }

    /**
     * 微信用户账号绑定(登录情况下)
     */
    public void bindJointUser(final Context context, String ticket) {

        String currentTime = String.valueOf(AppUtils.getCurrentTime());

        //设置好的参数用hash保存
        final HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("time", currentTime);
        hashMap.put("AppNo","1001");

        hashMap.put("Ticket", ticket);

        //把参数放入json里面
        com.google.gson.JsonObject jsonObject = RequestHelper.toJson(hashMap);
        //把参数放入NameValuePair保存
        List<NameValuePair> identifyNameValuePairs= RequestHelper.toNameValuePairs(hashMap);
        ApiClient.postUserRequest(context,"User/BindJointUser",identifyNameValuePairs,jsonObject,currentTime,(ResponseCallback) new JsonResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {

                AppUtils.log("bindThirdUser", responseString);
                try {
                    JSONObject response = new JSONObject(responseString);
                    String responseCode = response.getString("Code");

                    if (responseCode.equals("OK")) {
                        // getString turns a JSON boolean true into "true", so either a boolean or
                        // a string Result passes; any other value gives no feedback.
                        String result = response.getString("Result");
                        if (result.equals("true")) {
                            if(bindListener != null){
                                bindListener.onBindSuccess();
                            }else{
                                Intent intent = new Intent("cn.dorreza.library.views.AccountActivity");
                                context.sendBroadcast(intent);
                                AppUtils.showToast(context, "绑定成功");
                            }
                        }

                    } else {
                        // Message is read only on failure; if it is absent, getString throws and
                        // no toast is shown.
                        String message = response.getString("Message");
                        AppUtils.showToast(context, message);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                AppUtils.log("bindThirdUser", responseString);
            }
        });
    }

    public interface BindSuccessListener{

        void onBindSuccess();
    }

    /**
     * 用户已登录情况下进行微信绑定
     */
    public void bindWeChatSelf(final Context context,String code){
        String currentTime = String.valueOf(AppUtils.getCurrentTime());

        //设置好的参数用hash保存
        final HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("time", currentTime);
        hashMap.put("AppNo","1001");
        // Only this request sends Channel, set to the string 0.
        hashMap.put("Channel",String.valueOf(0));
        hashMap.put("Code", code);

        //把参数放入json里面
        com.google.gson.JsonObject jsonObject = RequestHelper.toJson(hashMap);
        //把参数放入NameValuePair保存
        List<NameValuePair> identifyNameValuePairs= RequestHelper.toNameValuePairs(hashMap);

        ApiClient.postUserRequest(context,"User/AccordBindJointUser", identifyNameValuePairs, jsonObject, currentTime, (ResponseCallback) new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                AppUtils.log("selfBindWeChat", responseString);

                try {
                    JSONObject response = new JSONObject(responseString);
                    String responseCode = response.getString("Code");

                    if (responseCode.equals("OK")) {
                        String result = response.getString("Result");
                        if (result.equals("true")) {
                            Intent intent = new Intent("cn.dorreza.library.views.AccountActivity");
                            context.sendBroadcast(intent);

                            AppUtils.showToast(context, "绑定成功");
                        }

                    } else {
                        String message = response.getString("Message");
                        AppUtils.showToast(context, message);

                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                AppUtils.log("selfBindWeChat", responseString);
            }
        });
    }

}
