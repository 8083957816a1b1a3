// Stand-in for the Tencent IM SDK enum com.tencent.TIMGroupSystemElemType (not served).
package com.tencent;

public enum TIMGroupSystemElemType {
    TIM_GROUP_SYSTEM_DELETE_GROUP_TYPE
}
