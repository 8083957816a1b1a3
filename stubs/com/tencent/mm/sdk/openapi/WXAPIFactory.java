// Stand-in for the WeChat open SDK class com.tencent.mm.sdk.openapi.WXAPIFactory (not served).
// There is no WeChat app: isWXAppInstalled() is false unless a test calls setWXAppInstalled(true).
// sendReq records the request (getLastRequest()) and, like the SDK, answers whether it could be
// handed to WeChat, i.e. whether WeChat counts as installed. No response ever comes back (the
// app has no IWXAPIEventHandler), so a WeChat payment stays unpaid.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class WXAPIFactory {
    private static volatile boolean wxAppInstalled;
    private static volatile BaseReq lastRequest;

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, false);
    }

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
