// Stand-in for the Tencent XG push SDK class com.tencent.android.tpush.XGPushConfig (not served).
// getToken answers the token registerPush gave this run, or "" before registration.
package com.tencent.android.tpush;

import android.content.Context;

import java.util.UUID;

public class XGPushConfig {
    private static String token = "";

    /**
     * Does nothing in this stub, unlike the XG SDK, which switches on its debug logging.
     */
    public static void enableDebug(Context context, boolean debug) {
    }

    public static String getToken(Context context) {
        return token;
    }

    static synchronized void assignToken() {
        if (token.length() == 0) {
            token = UUID.randomUUID().toString().replace("-", "");
        }
    }

    static synchronized void clearToken() {
        token = "";
    }
}
