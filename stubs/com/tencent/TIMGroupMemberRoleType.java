// Stand-in for the Tencent IM SDK enum com.tencent.TIMGroupMemberRoleType (not served).
package com.tencent;

public enum TIMGroupMemberRoleType {
    /**
     * The SDK enum also has NotMember.
     */
    Normal, Admin, Owner
}
