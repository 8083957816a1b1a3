// Stand-in for the Tencent XG push SDK class com.tencent.android.tpush.XGPushManager (not served).
// There is no push service: registering gives the device a token for this run, and no
// notification is ever clicked, so onActivityStarted reports no click (null).
package com.tencent.android.tpush;

import android.app.Activity;
import android.content.Context;

public class XGPushManager {

    public static void registerPush(Context context, String account) {
        // Ignores the account and sets the token at once; the XG SDK registers and binds it
        // asynchronously.
        XGPushConfig.assignToken();
    }

    public static void unregisterPush(Context context) {
        XGPushConfig.clearToken();
    }

    public static XGPushClickedResult onActivityStarted(Activity activity) {
        return null;
    }

    public static void onActivityStoped(Activity activity) {
    }
}
