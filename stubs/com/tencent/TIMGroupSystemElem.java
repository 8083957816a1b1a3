// Stand-in for the Tencent IM SDK class com.tencent.TIMGroupSystemElem (not served): a group
// system notice (e.g. the group was deleted) delivered to the message listeners.
package com.tencent;

public class TIMGroupSystemElem extends TIMElem {
    private final TIMGroupSystemElemType subtype;

    public TIMGroupSystemElem(TIMGroupSystemElemType subtype) {
        super(TIMElemType.GroupSystem);
        this.subtype = subtype;
    }

    public TIMGroupSystemElemType getSubtype() {
        return subtype;
    }
}
