// Stand-in for the Tencent IM SDK enum com.tencent.TIMImageType (not served).
package com.tencent;

public enum TIMImageType {
    Original, Thumb, Large
}
