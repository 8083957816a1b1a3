// Stand-in for the Tencent XG push SDK logger com.tencent.android.tpush.logging.TLog (not served):
// hands on to android.util.Log.
package com.tencent.android.tpush.logging;

import android.util.Log;

public class TLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
