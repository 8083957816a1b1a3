// Stand-in for the Tencent MTA analytics SDK class com.tencent.stat.StatService (not served).
// Page and event tracking are accepted and dropped: there is no analytics server, and nothing
// in the app reads tracked events back.
package com.tencent.stat;

import android.content.Context;

import java.util.Properties;

public class StatService {

    public static void trackBeginPage(Context context, String pageName) {
    }

    public static void trackEndPage(Context context, String pageName) {
    }

    public static void trackCustomEvent(Context context, String eventId, String... args) {
    }

    public static void trackCustomKVEvent(Context context, String eventId, Properties properties) {
    }
}
