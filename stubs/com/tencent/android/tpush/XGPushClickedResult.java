// Stand-in for the Tencent XG push SDK class com.tencent.android.tpush.XGPushClickedResult
// (not served): the custom key-value JSON of a clicked notification.
package com.tencent.android.tpush;

public class XGPushClickedResult {
    private String customContent;

    XGPushClickedResult(String customContent) {
        this.customContent = customContent;
    }

    public String getCustomContent() {
        return customContent;
    }
}
