/*
 * Recharges a wallet in two server steps and then pays with Alipay. submitRecharge stores the
 * activity and callback and posts the EduSysNo and amount to the gateway's recharge-apply
 * endpoint. On Code "OK" it passes the Result object to submitDeposit. submitDeposit takes the
 * Alipay channel from Result's Channels list, posts the deposit form to the service URL, and hands
 * the returned order string to startAlipay. startAlipay's worker reports back through handler. The
 * callback interface has no request start or end events.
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

import com.alibaba.fastjson.JSON;
import com.alipay.sdk.app.PayTask;
import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class WalletPayManager {

    /**
     * Shared instance, created on the first getInstance call.
     */
    private static WalletPayManager instance;
    private Activity activity;
    /**
     * Stored by submitRecharge and read by submitDeposit and handler, so submitDeposit relies on
     * submitRecharge having run first.
     */
    private WalletPayCallback callback;

    /**
     * onSuccess, onProcessing and onFailure come only from the Alipay result. onError carries a
     * message text.
     */
    public interface WalletPayCallback {
        void onSuccess();
        void onProcessing();
        void onFailure();
        void onError(String errMsg);
    }

    private WalletPayManager() {

    }

    public static WalletPayManager getInstance() {
        if (instance == null) {
            instance = new WalletPayManager();
        }

        return instance;
    }

    /**
     * aequestAmount is sent unchanged as RequestAmount. Only the time, EduSysNo and RequestAmount
     * keys are posted.
     */
    public void submitRecharge(Activity act, String eduSysNo, String aequestAmount, final WalletPayCallback listener) {
        this.activity = act;
        this.callback = listener;

        String currentTime = String.valueOf(AppUtils.getCurrentTime());

        HashMap<String, String> data = new HashMap<>();
        data.put("time", currentTime);
        data.put("EduSysNo", eduSysNo);
        data.put("RequestAmount", aequestAmount);

        JsonObject json = RequestHelper.toSortedJson(data);
        List<NameValuePair> pairs = RequestHelper.toNameValuePairs(data);

        // This step posts to the gateway, while the deposit step posts to the service URL.
        ApiClient.postFormToGateway(act,  "wallet/recharge/apply", pairs, json, currentTime, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                AppUtils.log("wallet/recharge/apply", res);

                try {
                    JSONObject resObj = new JSONObject(res);

                    String code = resObj.getString("Code");
                    String msg = resObj.getString("Message");

                    if (code.equals("OK")){
                        // Result must be a JSON object. getJSONObject throws otherwise, and the
                        // catch below reports onError.
                        submitDeposit(resObj.getJSONObject("Result"));

                    } else {
                        // listener is the same object as callback, which the later steps use.
                        listener.onError(msg);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onError("数据异常");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable error) {
                listener.onError("数据异常");
            }
        });
    }

    /**
     * jsonObj needs a Channels JSON array plus AccountNo, OrderNo, OrderAmount, a URL-encoded
     * OrderSubject and BizCallbackUrl. A missing key ends in onError.
     */
    public void submitDeposit(JSONObject jsonObj) {
        try {
            String currentTime = String.valueOf(AppUtils.getCurrentTime());
            HashMap<String, String> data = new HashMap<>();

            // fastjson maps each array element onto Channel. A missing or non-array Channels value
            // throws into the outer catch.
            ArrayList<Channel> channels = (ArrayList) JSON.parseArray(jsonObj.getString("Channels"), Channel.class);
            // Every type 1, category 0 channel writes the same keys, so with several matches the
            // last one's ChannelId and description win. With no match, data stays empty and the
            // empty form is still posted.
            for (Channel c : channels) {
                if (c.type == 1 && c.category == 0) {
                    data.put("time", currentTime);
                    data.put("ChannelId", c.channelId);
                    data.put("AccountNo", jsonObj.getString("AccountNo"));
                    data.put("OrderNo", jsonObj.getString("OrderNo"));
                    data.put("Amount", jsonObj.getString("OrderAmount"));
                    data.put("Subject",URLDecoder.decode(jsonObj.getString("OrderSubject"), "utf-8"));
                    data.put("Description", c.description);
                    data.put("CallbackUrl", jsonObj.getString("BizCallbackUrl"));
                }
            }

            JsonObject json = RequestHelper.toSortedJson(data);
            List<NameValuePair> pairs = RequestHelper.toNameValuePairs(data);

            ApiClient.postFormToServiceUrl(activity, "payment/deposit/submit", pairs, json, currentTime, new JsonResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String res) {

                    try {
                        JSONObject resObj = new JSONObject(res);

                        String code = resObj.getString("Code");
                        String msg = resObj.getString("Message");

                        if (code.equals("OK")){
                            // There is no category check here: an "OK" Result always goes to
                            // Alipay.
                            startAlipay(resObj.getString("Result"));

                        }else{
                            // Forwards the server's Message when Code is anything other than
                            // exactly "OK".
                            callback.onError(msg);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onError("数据异常");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable error) {
                    callback.onError("数据异常");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError("数据异常");
        }
    }

    /**
     * Bound to the Looper of the thread that first called getInstance, which is where callback
     * results are delivered.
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
                        callback.onSuccess();
                    } else if (TextUtils.equals(resultStatus, "8000")) {
                        callback.onProcessing();
                    } else {
                        // 判断resultStatus 为非"9000"则代表可能支付失败
                        callback.onFailure();
                    }
                    break;
            }
        }
    };


    /**
     * An empty or null payStr gives onError and starts no thread. The returned instance is
     * ignored.
     */
    private WalletPayManager startAlipay(final String payStr) {

        if (TextUtils.isEmpty(payStr)) {
            callback.onError("数据异常");
            return instance;
        }

        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // pay blocks until the Alipay flow returns, so it runs on this worker thread, and
                // the raw result is posted to handler as message 1.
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
}
