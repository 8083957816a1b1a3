// Stand-in for the WeChat open SDK class com.tencent.mm.sdk.modelmsg.SendAuth (not served):
// the WeChat login request and WeChat's answer to it (the auth code).
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public final class SendAuth {

    public static class Req extends BaseReq {
        public String scope;
        public String state;
    }

    public static class Resp extends BaseResp {
        /**
         * Only the code travels here; the WeChat SDK's Resp also carries state, lang and country.
         */
        public String code;

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putString("wx_resp_type", "auth");
            bundle.putString("wx_resp_auth_code", code);
        }

        @Override
        public void fromBundle(Bundle bundle) {
            super.fromBundle(bundle);
            code = bundle.getString("wx_resp_auth_code");
        }
    }
}
