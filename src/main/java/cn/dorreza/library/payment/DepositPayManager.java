/*
 * Submits a deposit order to the payment service and hands the server's reply to the Alipay or
 * WeChat SDK, reporting progress through a DepositPayListener. submitDepositPay stores the
 * activity and listener on the single shared instance, builds a form from the order JSON and the
 * channel, and posts it. On a reply whose Code is "OK", the Result string goes to startAlipay or
 * startWechatPay depending on the channel category. The Alipay path runs PayTask on a worker
 * thread and posts the raw result back to handler, which maps its status to a listener callback.
 * Activity and listener are plain fields on the singleton, so each submit replaces the ones that
 * earlier submits are still reading.
 */
package cn.dorreza.library.payment;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.Channel;

import com.alipay.sdk.app.PayTask;
import com.google.gson.JsonObject;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class DepositPayManager {
    /**
     * Shared instance, created on the first getInstance call and reused afterwards.
     */
    private static DepositPayManager instance;
    /**
     * Stored on every submit and read later by the PayTask worker and by WXAPIFactory.
     */
    private Activity activity;

    /**
     * Set by startWechatPay and then read by sendWechatRequest, which must run after it.
     */
    IWXAPI wxApi;
    PayReq payReq;

    /**
     * Replaced on every submit and read by the HTTP callbacks, handler and the WeChat path.
     */
    private DepositPayListener listener;

    /**
     * onRequestStart and onRequestEnd bracket the HTTP call and the WeChat handoff. onSuccess,
     * onProcessing and onFailure fire only from the Alipay result. onError carries a message text.
     */
    public interface DepositPayListener {
        void onSuccess();

        void onProcessing();

        void onFailure();

        void onError(String errMsg);

        void onRequestStart();

        void onRequestEnd();
    }

    private DepositPayManager() {

    }

    public static DepositPayManager getInstance() {
        if (instance == null) {
            instance = new DepositPayManager();
        }
        return instance;
    }


    /**
     * jsonObj must contain AccountNo, OrderNo, OrderAmount, a URL-encoded OrderSubject and
     * BizCallbackUrl. A missing key throws JSONException, which the outer catch turns into
     * onError. listener must be non-null, because it is called before the try block.
     */
    public void submitDepositPay(Activity act, JSONObject jsonObj, Channel channel, final DepositPayListener listener) {

        this.listener = listener;
        this.activity = act;
        this.listener.onRequestStart();

        try {
            String currentTime = String.valueOf(AppUtils.getCurrentTime());

            HashMap<String, String> data = new HashMap<String, String>();


            // Only type 1 channels fill data. Categories 0 and 1 build identical maps and differ
            // only in how the reply is handled. Any other channel leaves data empty, and the empty
            // form is still posted.
            if (channel.type == 1 && channel.category == 0) {
                data.put("time", currentTime);
                data.put("ChannelId", channel.channelId);
                data.put("AccountNo", jsonObj.getString("AccountNo"));
                data.put("OrderNo", jsonObj.getString("OrderNo"));
                data.put("Amount", jsonObj.getString("OrderAmount"));
                // URLDecoder also turns '+' into a space, so "Book%20fee" and "Book+fee" both
                // become "Book fee". A malformed escape throws and ends in onError.
                data.put("Subject", URLDecoder.decode(jsonObj.getString("OrderSubject"), "utf-8"));
                data.put("Description", channel.description);
                data.put("CallbackUrl", jsonObj.getString("BizCallbackUrl"));
            } else if (channel.type == 1 && channel.category == 1) {
                data.put("time", currentTime);
                data.put("ChannelId", channel.channelId);
                data.put("AccountNo", jsonObj.getString("AccountNo"));
                data.put("OrderNo", jsonObj.getString("OrderNo"));
                data.put("Amount", jsonObj.getString("OrderAmount"));
                data.put("Subject", URLDecoder.decode(jsonObj.getString("OrderSubject"), "utf-8"));
                data.put("Description", channel.description);
                data.put("CallbackUrl", jsonObj.getString("BizCallbackUrl"));
            }

            // The same map is passed twice, as sorted JSON and as form pairs, together with the
            // same currentTime.
            JsonObject json = RequestHelper.toSortedJson(data);
            List<NameValuePair> pairs = RequestHelper.toNameValuePairs(data);

            ApiClient.postFormToServiceUrl(act, "payment/deposit/submit", pairs, json, currentTime, new JsonResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String res) {

                    AppUtils.log("FFAPP", "======FFAPP=======" + res);
                    // Fired as soon as any reply arrives, before parsing, so parse errors below
                    // follow an onRequestEnd.
                    listener.onRequestEnd();

                    try {
                        JSONObject resObj = new JSONObject(res);

                        String code = resObj.getString("Code");
                        String msg = resObj.getString("Message");

                        // Only the exact string "OK" counts as success. Any other Code forwards
                        // the server's Message to onError.
                        if (code.equals("OK")) {
                            if (channel.type == 1 && channel.category == 0) {
                                AppUtils.log("response", resObj.getString("Result"));
                                startAlipay(resObj.getString("Result"));
                            } else if (channel.type == 1 && channel.category == 1) {
                                // Every backslash is removed, including any inside values, so
                                // {\"appid\":\"x\"} becomes {"appid":"x"} before it is parsed.
                                String str = resObj.getString("Result").replace("\\", "");
                                startWechatPay(str.toString());
                            }
                        } else {
                            listener.onError(msg);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        // Also catches the JSONException that startWechatPay throws for a missing
                        // key.
                        listener.onError("数据异常");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable error) {
                    listener.onError("数据异常");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            listener.onError("数据异常");
        }
    }

    /**
     * Created while the instance is constructed, so it binds to the Looper of the thread that
     * first calls getInstance, and Alipay results are delivered on that thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                // what 1 is the only message type, and only startAlipay's worker sends it.
                case 1:
                    PayResult payResult = new PayResult((String) msg.obj);
                    payResult.getResult();

                    String resultStatus = payResult.getResultStatus();

                    // "9000" goes to onSuccess and "8000" to onProcessing. Anything else,
                    // including a null status (TextUtils.equals handles null), goes to onFailure.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        listener.onSuccess();
                    } else if (TextUtils.equals(resultStatus, "8000")) {
                        listener.onProcessing();
                    } else {
                        // 判断resultStatus 为非"9000"则代表可能支付失败
                        listener.onFailure();
                    }
                    break;
            }
        }
    };


    /**
     * A null or empty payStr reports onError and starts no thread. The return value is the
     * instance, and callers here ignore it.
     */
    private DepositPayManager startAlipay(final String payStr) {

        if (TextUtils.isEmpty(payStr)) {
            listener.onError("数据异常");
            return instance;
        }

        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // pay blocks until the Alipay flow returns, which is why it runs on a separate
                // thread instead of the caller's.
                PayTask alipay = new PayTask(activity);
                String resultStr = alipay.pay(payStr);

                Message msg = new Message();
                msg.what = 1;
                msg.obj = resultStr;
                handler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
        return instance;
    }

    /**
     * str must be a JSON object with all seven keys. A missing key throws JSONException up to the
     * reply handler, which then reports onError.
     */
    private void startWechatPay(String str) throws JSONException {
        payReq = new PayReq();

        // Built from the stored activity with a null app id. The id is supplied later by
        // registerApp.
        wxApi = WXAPIFactory.createWXAPI(activity, null);

        JSONObject json = new JSONObject(str);

        payReq.appId = json.getString("appid");
        payReq.partnerId = json.getString("partnerid");
        payReq.prepayId = json.getString("prepayid");
        payReq.packageValue = json.getString("package");
        payReq.nonceStr = json.getString("noncestr");
        payReq.timeStamp = json.getString("timestamp");
        payReq.sign = json.getString("sign");

        sendWechatRequest();
    }

    private void sendWechatRequest() {
        // Opens a second start/end pair around the handoff, and both branches below close it.
        this.listener.onRequestStart();
        // 将应用的appid注册到微信
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
        // No Alipay-style result follows on this path: after sendReq, none of onSuccess,
        // onProcessing or onFailure fires.
        boolean fag = wxApi.sendReq(payReq);

        if (fag) {
            this.listener.onRequestEnd();
            // 会直接跳转到微信发起支付
        } else {
            // A false return shows a toast asking the user to install WeChat instead of calling
            // onError.
            this.listener.onRequestEnd();
            AppUtils.showToast(activity, "请先安装微信");
        }

    }

}
