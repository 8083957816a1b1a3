// Stand-in for the Tencent IM SDK class com.tencent.TIMGroupMemberInfo (not served): a sender's
// profile within the group.
package com.tencent;

public class TIMGroupMemberInfo {
    private final TIMGroupMemberRoleType role;

    TIMGroupMemberInfo(TIMGroupMemberRoleType role) {
        this.role = role != null ? role : TIMGroupMemberRoleType.Normal;
    }

    public TIMGroupMemberRoleType getRole() {
        return role;
    }
}
