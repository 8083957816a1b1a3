// Stand-in for the WeChat open SDK class com.tencent.mm.sdk.modelbase.BaseResp (not served): the base
// of every answer WeChat sends back to the app's IWXAPIEventHandler. Its fields travel in the
// extras of the intent WeChat starts the app's callback screen with.
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public abstract class BaseResp {

    public interface ErrCode {
        /**
         * Only ERR_OK exists here; the WeChat SDK also defines failure codes such as
         * ERR_USER_CANCEL.
         */
        int ERR_OK = 0;
    }

    public int errCode;

    public void toBundle(Bundle bundle) {
        bundle.putInt("wx_resp_err_code", errCode);
    }

    public void fromBundle(Bundle bundle) {
        errCode = bundle.getInt("wx_resp_err_code");
    }
}
