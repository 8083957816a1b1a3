// Stand-in for the Tencent IM SDK class com.tencent.TIMGroupCacheInfo (not served): a cached
// group's details, passed to TIMGroupAssistantListener.
package com.tencent;

/**
 * Empty here, while the SDK class carries the group's details, read through getGroupInfo().
 */
public class TIMGroupCacheInfo {
}
