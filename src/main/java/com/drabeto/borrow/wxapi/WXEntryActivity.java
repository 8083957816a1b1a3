/*
 * Handles the intent WeChat launches. onCreate hands that intent to the API held by
 * WeChatShareManager, which calls onReq or onResp. The activity then finishes at once without ever
 * setting a layout. Only a successful sign-in response is acted on: its code goes to
 * WeChatBindManager along with this activity.
 */
package com.drabeto.borrow.wxapi;

import android.app.Activity;
import android.os.Bundle;

import cn.dorreza.library.common.WeChatBindManager;
import cn.dorreza.library.common.WeChatShareManager;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

/**
 * WeChat's answers come back to this screen (WeChat starts it in the app package's wxapi). A
 * granted sign-in hands its code to WeChatBindManager; the screen shows nothing and finishes.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WeChatShareManager.getInstance().api.handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // A refused or cancelled sign-in, and every other kind of response, is ignored.
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            WeChatBindManager.getInstance().bindWeChat(this, ((SendAuth.Resp) resp).code);
        }
    }
}
