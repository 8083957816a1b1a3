// Stand-in for the WeChat open SDK class com.tencent.mm.sdk.modelbase.BaseReq (not served):
// the base of every request sent to WeChat through IWXAPI.sendReq.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
    public String transaction;
}
