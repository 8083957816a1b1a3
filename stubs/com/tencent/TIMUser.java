// Stand-in for the Tencent IM SDK class com.tencent.TIMUser (not served): the account that logs in.
// Only the identifier matters here (it marks the messages this user sends); account type and app id
// are accepted for the SDK's cloud login, which is not rebuilt.
package com.tencent;

public class TIMUser {
    private String identifier;

    public void setAccountType(String accountType) {
    }

    public void setAppIdAt3rd(String appIdAt3rd) {
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }
}
