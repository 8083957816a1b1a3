/*
 * Shared helpers for the app's HTTP calls. They turn a parameter map into key-sorted JSON and into
 * form fields, and sign that JSON for the request headers. They also manage one app-wide loading
 * dialog, map HTTP status codes to toast messages, and log the user out when authentication fails.
 * Callers build the map, call toSortedJson before toNameValuePairs or buildRequestParams, and pass
 * the JSON on for signing.
 */
package cn.dorreza.library.common;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import cn.dorreza.library.FFApp;
import cn.dorreza.library.LoginActivity;
import cn.dorreza.library.lib.http.AsyncClient;
import cn.dorreza.library.lib.http.RequestParams;

import com.google.gson.JsonObject;
import com.tencent.android.tpush.XGPushManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RequestHelper {

    /**
     * Null whenever no dialog is shown; both methods below reset it to null after dismissing.
     */
    private static Dialog loadingDialog = null;

    /**
     * Double MD5: first over the key followed by the JSON text, then over that digest followed by
     * the key. Because toSortedJson orders the keys, the same entries inserted in a different
     * order still produce the same JSON text and so the same signature.
     */
    private static String computeSign(JsonObject requestJson, String requestKey) {
        String sign = null;
        sign = AppUtils.md5(requestKey + requestJson.toString());
        sign = AppUtils.md5(sign + requestKey);

        return sign;
    }

    public static void handleHttpError(Context context, int statusCode) {
        Logger.log("context:" + context.getClass() + "statusCode:" + statusCode);
        // 403 shows a login-failure toast and logs the user out. 400, 401, 408 and 500 show a
        // generic system-error toast. Any other code, including 0, shows a network message.
        switch (statusCode) {
            case 403:
                AppUtils.showToast(context, "用户登录验证失败");
                logout(context);
                break;
            case 400:
            case 401:
            case 408:
            case 500:
                AppUtils.showToast(context, "系统错误，请稍后再试");
                break;
            case 0:
            default:
                AppUtils.showToast(context, "网络不给力，请稍后再试");
        }

    }

    /**
     * show default loading dialog
     * @param dialogMessage
     */
    public static void showLoading(Context context, String dialogMessage){
        // An existing dialog is closed first, so a second showLoading never leaves an earlier
        // dialog on screen without a reference to it.
        if(loadingDialog != null){
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        loadingDialog = DialogUtils.createLoadingDialog(context, dialogMessage);
        loadingDialog.show();
    }

    public static void dismissLoading(){
        if(loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    public static synchronized AsyncClient addHeaders(AsyncClient asyncHttpClient,
                                                      JsonObject requestJson, String currentTime,  String requestKey) {
        // Headers are added to the client passed in, and that same client is returned for
        // chaining. The user id and token are read from preferences on every call, so values
        // cleared by logout are sent from the next request on.
        asyncHttpClient.addHeader("X-FANCY-APPNO", "1001");
        asyncHttpClient.addHeader("X-FANCY-APIVERSION", "v1.0");
        asyncHttpClient.addHeader("X-FANCY-TIMESTAMP", currentTime);
        asyncHttpClient.addHeader("X-FANCY-SIGN", computeSign(requestJson, requestKey));
        asyncHttpClient.addHeader("X-FANCY-USERID", FFApp.getInstance().getDqcPrefs().getUserId());
        asyncHttpClient.addHeader("X-FANCY-USERTOKEN", FFApp.getInstance().getDqcPrefs().getUserToken());
        asyncHttpClient.addHeader("X-FANCY-PLATFORM", "Android");
        asyncHttpClient.addHeader("X-FANCY-APPVERSION", FFApp.getInstance().getVersionName());
        return  asyncHttpClient;
    }

    public static AsyncClient addVersionedHeaders(AsyncClient asyncHttpClient,String version,
                                                               JsonObject requestJson, String currentTime,  String requestKey) {
        asyncHttpClient.addHeader("X-FANCY-APPNO", "1001");
        // Only an empty version string keeps v1.0; any other value sends v1.1. Unlike addHeaders,
        // this adds no platform or app-version header.
        asyncHttpClient.addHeader("X-FANCY-APIVERSION", version.equals("") ? "v1.0" : "v1.1");
        asyncHttpClient.addHeader("X-FANCY-TIMESTAMP", currentTime);
        asyncHttpClient.addHeader("X-FANCY-SIGN", computeSign(requestJson, requestKey));
        asyncHttpClient.addHeader("X-FANCY-USERID", FFApp.getInstance().getDqcPrefs().getUserId());
        asyncHttpClient.addHeader("X-FANCY-USERTOKEN", FFApp.getInstance().getDqcPrefs().getUserToken());

        return  asyncHttpClient;
    }




    /**
     * The session is cleared before push is unregistered and the login screen opens.
     * FLAG_ACTIVITY_NEW_TASK allows starting from a non-Activity context, and CLEAR_TOP removes
     * activities above an existing LoginActivity.
     */
    public static void logout(Context context) {
        clearUserSession();

        // Unregister push
        XGPushManager.unregisterPush(context.getApplicationContext());

        // go login
        Intent intent = new Intent();
        intent.setClass(context, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static void clearUserSession(){
        FFApp.getInstance().getDqcPrefs().setUserToken("");
        FFApp.getInstance().getDqcPrefs().setUserName("");
        FFApp.getInstance().getDqcPrefs().setUserId("");
    }



    /**
     * Keys are compared in lower case. For time and SysNo, sysno sorts before time, so SysNo comes
     * first in the JSON. Keys that differ only in case compare equal and keep HashMap iteration
     * order, because Collections.sort is stable.
     */
    public static JsonObject toSortedJson(HashMap<String, String> params) {

        JsonObject requestJson = new JsonObject();
        List<Object> keys = new ArrayList<Object>(params.keySet());
        Collections.sort(keys, new Comparator<Object>() {
            @Override
            public int compare(Object a1, Object a2) {
                String str1 = a1.toString().toLowerCase();
                String str2 = a2.toString().toLowerCase();
                return str1.compareTo(str2);
            }
        });
        for (Object key : keys) {
            requestJson.addProperty(String.valueOf(key), params.get(key));

        }

        return requestJson;
    }
    // Other names callers use for toSortedJson and toNameValuePairs.
    public static JsonObject toJson(HashMap<String, String> params) { return toSortedJson(params); }
    public static JsonObject buildJson(HashMap<String, String> params) { return toSortedJson(params); }
    public static JsonObject buildJsonBody(HashMap<String, String> params) { return toSortedJson(params); }
    public static JsonObject buildJsonParams(HashMap<String, String> params) { return toSortedJson(params); }
    public static JsonObject toJsonParams(HashMap<String, String> params) { return toSortedJson(params); }
    public static JsonObject toJsonObject(HashMap<String, String> params) { return toSortedJson(params); }
    public static List<NameValuePair> buildNameValuePairs(HashMap<String, String> params) { return toNameValuePairs(params); }
    public static List<NameValuePair> buildParams(HashMap<String, String> params) { return toNameValuePairs(params); }
    public static List<NameValuePair> buildHttpParams(HashMap<String, String> params) { return toNameValuePairs(params); }
    public static List<NameValuePair> toParams(HashMap<String, String> params) { return toNameValuePairs(params); }

    public static List<NameValuePair> toNameValuePairs(HashMap<String, String> params){
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

        // This removes time from the caller's own map, so any later use of that map, such as
        // toSortedJson, no longer sees it. The remaining pairs follow HashMap order, not sorted
        // order.
        if(params.containsKey("time")) params.remove("time");
        Set set = params.keySet();
        for (Object key : set) {
            nameValuePairs.add(new BasicNameValuePair(String.valueOf(key), params.get(key)));

        }
        return nameValuePairs;
    }
    /**
     * The time key is skipped, and the file goes under the field name Files. If
     * FileNotFoundException is thrown, it is only printed, and the params built up to that point
     * are returned.
     */
    public static RequestParams buildRequestParams(HashMap<String, String> map, File file, String conentType){
        RequestParams params = new RequestParams();
        try {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                if(!entry.getKey().equals("time")) params.put(entry.getKey(), entry.getValue());
            }
            params.putFile("Files", file, conentType);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return params;
    }

    //发送广播，刷新fragment
    public static void sendRefreshBroadcast(Context context,boolean refresh){
        // A receiver must register for this exact action string to get the broadcast; the boolean
        // travels in the extra named refresh.
        Intent intent = new Intent("cn.dorreza.library.views.UserFragment");
        intent.putExtra("refresh",refresh);
        context.sendBroadcast(intent);
    }





}
