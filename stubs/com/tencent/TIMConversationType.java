// Stand-in for the Tencent IM SDK enum com.tencent.TIMConversationType (not served).
package com.tencent;

public enum TIMConversationType {
    /**
     * Only Group exists here; the SDK enum also has Invalid, C2C and System.
     */
    Group
}
