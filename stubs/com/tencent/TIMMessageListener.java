// Stand-in for the Tencent IM SDK interface com.tencent.TIMMessageListener (not served).
// Returning true ends the listener chain.
package com.tencent;

import java.util.List;

public interface TIMMessageListener {
    boolean onNewMessages(List<TIMMessage> msgs);
}
