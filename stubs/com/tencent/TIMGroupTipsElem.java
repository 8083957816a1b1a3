// Stand-in for the Tencent IM SDK class com.tencent.TIMGroupTipsElem (not served): a group tips
// notice (members joined, muted, ...) delivered to the message listeners.
package com.tencent;

import java.util.ArrayList;
import java.util.List;

public class TIMGroupTipsElem extends TIMElem {
    /**
     * Only the member list here; the IM SDK's element also gives the tips type and operator.
     */
    private final List<TIMGroupTipsElemMemberInfo> memberInfoList;

    public TIMGroupTipsElem(List<TIMGroupTipsElemMemberInfo> memberInfoList) {
        super(TIMElemType.GroupTips);
        this.memberInfoList = memberInfoList != null ? memberInfoList
                : new ArrayList<TIMGroupTipsElemMemberInfo>();
    }

    public List<TIMGroupTipsElemMemberInfo> getMemberInfoList() {
        return memberInfoList;
    }
}
