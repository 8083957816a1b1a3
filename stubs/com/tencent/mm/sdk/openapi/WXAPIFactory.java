// Stand-in for the WeChat open SDK class com.tencent.mm.sdk.openapi.WXAPIFactory (not served).
// There is no WeChat app: isWXAppInstalled() is false unless a test calls setWXAppInstalled(true).
// sendReq records the request (getLastRequest()) and, like the SDK, answers whether it could be
// handed to WeChat, i.e. whether WeChat counts as installed. WeChat itself never answers: a run
// plays its part by starting the app's callback screen with an answer's extras
// (SendAuth.Resp.toBundle), which handleIntent reads; no payment answer is read, so a WeChat
// payment stays unpaid.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendAuth;

public class WXAPIFactory {
    private static volatile boolean wxAppInstalled;
    private static volatile BaseReq lastRequest;

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, false);
    }

    /**
     * appId and checkSignature are ignored here; the WeChat SDK registers with the appId and, when
     * asked, checks WeChat's signature.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String appId) {
                return true;
            }

            @Override
            public boolean isWXAppInstalled() {
                return wxAppInstalled;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                lastRequest = req;
                return wxAppInstalled;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                // Requests from WeChat never reach onReq in this stub, unlike the WeChat SDK.
                if (intent == null || intent.getExtras() == null || !"auth".equals(intent.getStringExtra("wx_resp_type"))) {
                    return false;
                }
                SendAuth.Resp resp = new SendAuth.Resp();
                resp.fromBundle(intent.getExtras());
                handler.onResp(resp);
                return true;
            }
        };
    }

    /** Stand-in hook: whether a WeChat app counts as installed. */
    public static void setWXAppInstalled(boolean installed) {
        wxAppInstalled = installed;
    }

    /** Stand-in hook: the last request given to sendReq, or null. */
    public static BaseReq getLastRequest() {
        return lastRequest;
    }
}
