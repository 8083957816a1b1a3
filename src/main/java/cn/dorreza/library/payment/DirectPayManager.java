/*
 * Pays an order passed in by a caller: the order fields are first checked against their sign, then
 * resubmitted to the direct-payment endpoint, and the reply is handed to Alipay or WeChat by
 * channel category. Activity and listener are stored only after the check passes. The Alipay
 * result comes back through handler just as in the deposit flow. Here the WeChat path uses the
 * application context, checks that WeChat is installed before sending, and catches its own JSON
 * errors. Only the channel category is checked here, not its type.
 */
package cn.dorreza.library.payment;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.dorreza.library.FFApp;
import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.common.SignForUCUtil;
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
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectPayManager {
    /**
     * Shared instance, created on the first getInstance call.
     */
    private static DirectPayManager instance;
    private Activity activity;
    private DirectPayListener listener;
    /**
     * Set by startWechatPay and read by sendWechatRequest.
     */
    IWXAPI wxApi;
    PayReq payReq;

    /**
     * onSuccess, onProcessing and onFailure come only from the Alipay result. onError carries a
     * message text.
     */
    public interface DirectPayListener {
        void onSuccess();
        void onProcessing();
        void onFailure();
        void onError(String errMsg);
        void onRequestStart();
        void onRequestEnd();
    }

    private DirectPayManager() {

    }

    public static DirectPayManager getInstance() {
        if (instance == null) {
            instance = new DirectPayManager();
        }

        return instance;
    }

    /**
     * jsonObj must hold amount, orderNo, URL-encoded description, subject and callBackUrl, time
     * and sign. get throws JSONException for a missing key. Values are read through toString, so a
     * numeric amount such as 12.5 becomes "12.5".
     */
    public void submitDirectPay(Activity act,JSONObject jsonObj,Channel channel,final DirectPayListener listener) {
        try {

            // Holds the decoded values under lowercase keys, and only these are checked against
            // the sign.
            Map<String, String> params = new HashMap<>();
            params.put("amount", jsonObj.get("amount").toString());
            params.put("orderNo", jsonObj.get("orderNo").toString());
            params.put("description",URLDecoder.decode(jsonObj.get("description").toString(), "utf-8"));
            params.put("subject", URLDecoder.decode(jsonObj.get("subject").toString(), "utf-8"));
            params.put("callBackUrl", URLDecoder.decode(jsonObj.get("callBackUrl").toString(), "utf-8"));
            params.put("time", jsonObj.get("time").toString());

            // The sign is checked with the fixed "1004" argument. When the check fails, the user
            // sees a toast, nothing is stored and the listener is never called.
            if (SignForUCUtil.verify(params, jsonObj.get("sign").toString(), "1004")) {
                this.activity = act;
                this.listener = listener;

                this.listener.onRequestStart();
                // The request uses a fresh client time. The caller's time field is used only for
                // the sign check.
                String currentTime = String.valueOf(AppUtils.getCurrentTime());

                // Repeats the same fields under the server's capitalized keys. Unlike a deposit,
                // no AccountNo is sent.
                HashMap<String, String> data = new HashMap<>();
                data.put("time", currentTime);
                data.put("ChannelId", channel.channelId);
                data.put("OrderNo", jsonObj.get("orderNo").toString());
                data.put("Amount", jsonObj.get("amount").toString());
                data.put("Subject", URLDecoder.decode(jsonObj.get("subject").toString(), "utf-8"));
                data.put("Description", URLDecoder.decode(jsonObj.get("description").toString(), "utf-8"));
                data.put("CallbackUrl", URLDecoder.decode(jsonObj.get("callBackUrl").toString(), "utf-8"));

                JsonObject json = RequestHelper.toSortedJson(data);
                List<NameValuePair> pairs = RequestHelper.toNameValuePairs(data);

                ApiClient.postFormToServiceUrl(act, "payment/direct", pairs, json, currentTime, new JsonResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String res) {

                        // Fired before parsing, so any onError below comes after onRequestEnd.
                        listener.onRequestEnd();

                        try {
                            JSONObject resObj = new JSONObject(res);

                            String code = resObj.getString("Code");
                            String msg = resObj.getString("Message");

                            if (code.equals("OK")){
                                // Branches on category alone. For other categories an "OK" reply
                                // leads to no further callback.
                                if(channel.category == 0){
                                    startAlipay(resObj.getString("Result"));
                                }else if(channel.category == 1){
                                    // Strips every backslash so the escaped Result string parses
                                    // as a JSON object.
                                    String str = resObj.getString("Result").replace("\\", "");
                                    startWechatPay(str.toString());
                                }
                            } else {
                                listener.onError(msg);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            // Reached on bad JSON, a missing Code, Message or Result, or an
                            // exception from startAlipay.
                            AppUtils.log("MSS", "=======11111====");
                            listener.onError("数据异常");
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String res, Throwable error) {
                        AppUtils.log("MSS", "========statusCode======"+statusCode);
                        listener.onError("数据异常");
                    }
                });
            }else{
                // A failed sign check shows this toast and never reaches the listener.
                AppUtils.showToast(act,"订单无效");
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.log("MSS", "=SSSSS===");
            // Uses the listener parameter, so missing fields or bad escapes are reported even when
            // the sign check was never reached.
            listener.onError("数据异常");
        }
    }

    /**
     * Bound to the Looper of the thread that constructed the instance. It maps the Alipay status
     * to listener callbacks.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 1:
                    PayResult payResult = new PayResult((String) msg.obj);
                    payResult.getResult();

                    String resultStatus = payResult.getResultStatus();

                    // "9000" means onSuccess and "8000" onProcessing. Anything else, including
                    // null, means onFailure.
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
     * An empty or null payStr gives onError without starting a thread. The returned instance is
     * ignored by callers.
     */
    private DirectPayManager startAlipay(final String payStr) {

        if (TextUtils.isEmpty(payStr)) {
            listener.onError("数据异常");
            return instance;
        }

        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // pay blocks until the Alipay flow returns, so it runs on this worker, and the
                // result is posted back to handler.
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
     * str must be a JSON object with all seven keys. JSON errors are only printed here, so no
     * listener callback fires in that case.
     */
    private void startWechatPay(String str){
        payReq = new PayReq();

        // Uses the application context instead of the stored activity.
        wxApi = WXAPIFactory.createWXAPI(FFApp.getInstance().getApplicationContext(), null);

        try {
            JSONObject json = new JSONObject(str);

            payReq.appId = json.getString("appid");
            payReq.partnerId = json.getString("partnerid");
            payReq.prepayId = json.getString("prepayid");
            payReq.packageValue = json.getString("package");
            payReq.nonceStr = json.getString("noncestr");
            payReq.timeStamp = json.getString("timestamp");
            payReq.sign = json.getString("sign");

            sendWechatRequest();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    private void sendWechatRequest(){
        // onRequestStart and onRequestEnd fire back to back before sendReq, so the pair does not
        // span the handoff.
        this.listener.onRequestStart();
        // 将应用的appid注册到微信
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
        this.listener.onRequestEnd();

        // 检查微信是否已安装
        if (wxApi.isWXAppInstalled()) {
            // The install check runs before this call. The boolean sendReq returns is ignored.
            wxApi.sendReq(payReq);
            // 会直接跳转到微信发起支付
        }else{
            AppUtils.showToast(FFApp.getInstance().getApplicationContext(),"请先安装微信");
        }
    }
}
