// Stand-in for the Tencent qcloud player SDK interface
// com.tencent.qcload.playersdk.ui.UiChangeInterface (not served): told when full screen toggles.
package com.tencent.qcload.playersdk.ui;

public interface UiChangeInterface {
    void OnChange();
}
