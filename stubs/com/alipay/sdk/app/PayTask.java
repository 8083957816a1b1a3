// Stand-in for the Alipay SDK class com.alipay.sdk.app.PayTask (not served). There is no Alipay
// app or server: pay(...) answers at once with the result string of a payment the user cancelled
// (resultStatus 6001), in the SDK's "resultStatus={..};memo={..};result={..}" shape, unless a test
// calls setPaySucceeds(true), in which case it answers a successful payment (resultStatus 9000)
// whose result echoes the order string with success="true".
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    private static volatile boolean paySucceeds;

    /**
     * The activity is ignored here; the SDK's PayTask uses it to open the Alipay app or its web
     * checkout.
     */
    public PayTask(Activity activity) {
    }

    /** Blocks like the SDK does, so callers run it off the main thread. */
    public String pay(String orderInfo) {
        if (paySucceeds) {
            return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
        }
        return "resultStatus={6001};memo={操作已经取消。};result={}";
    }

    /** Stand-in hook: whether the next payments succeed. */
    public static void setPaySucceeds(boolean succeeds) {
        paySucceeds = succeeds;
    }
}
