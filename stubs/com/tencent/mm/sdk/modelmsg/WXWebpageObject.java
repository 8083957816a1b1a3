// Stand-in for the WeChat open SDK class com.tencent.mm.sdk.modelmsg.WXWebpageObject (not served).
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;
}
