// Stand-in for the Tencent IM SDK class com.tencent.TIMUserProfile (not served): a sender's
// user profile, as returned by TIMMessage.getSenderProfile().
package com.tencent;

public class TIMUserProfile {
    private final String nickName;

    TIMUserProfile(String nickName) {
        this.nickName = nickName;
    }

    public String getNickName() {
        return nickName;
    }
}
