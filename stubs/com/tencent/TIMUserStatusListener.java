// Stand-in for the Tencent IM SDK interface com.tencent.TIMUserStatusListener (not served).
package com.tencent;

public interface TIMUserStatusListener {
    void onForceOffline();

    void onUserSigExpired();
}
