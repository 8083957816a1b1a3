// Stand-in for the Tencent qcloud player SDK interface
// com.tencent.qcload.playersdk.util.PlayerListener (not served): told of each player state
// (VideoRootFrame.STATE_*) and of errors.
package com.tencent.qcload.playersdk.util;

public interface PlayerListener {
    void onStateChanged(int newState);

    void onError(Exception e);
}
