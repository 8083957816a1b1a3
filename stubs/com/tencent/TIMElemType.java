// Stand-in for the Tencent IM SDK enum com.tencent.TIMElemType (not served).
package com.tencent;

public enum TIMElemType {
    /**
     * The SDK enum has further kinds, such as Sound, Custom, File, Face and Location.
     */
    Text, Image, GroupTips, GroupSystem
}
