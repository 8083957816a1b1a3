// Stand-in for the Tencent IM SDK class com.tencent.TIMElem (not served): one element (text,
// image, group tips, group system notice) of a message.
package com.tencent;

public abstract class TIMElem {
    private final TIMElemType type;

    protected TIMElem(TIMElemType type) {
        this.type = type;
    }

    public TIMElemType getType() {
        return type;
    }
}
