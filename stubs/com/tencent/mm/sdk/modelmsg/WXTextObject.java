// Stand-in for the WeChat open SDK class com.tencent.mm.sdk.modelmsg.WXTextObject (not served).
package com.tencent.mm.sdk.modelmsg;

public class WXTextObject implements WXMediaMessage.IMediaObject {
    public String text;
}
