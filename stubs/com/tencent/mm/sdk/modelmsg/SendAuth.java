// Stand-in for the WeChat open SDK class com.tencent.mm.sdk.modelmsg.SendAuth (not served):
// the WeChat login request.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public final class SendAuth {

    public static class Req extends BaseReq {
        public String scope;
        public String state;
    }
}
