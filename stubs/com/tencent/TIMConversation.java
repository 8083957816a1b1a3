// Stand-in for the Tencent IM SDK class com.tencent.TIMConversation (not served). There is no IM
// cloud: a conversation keeps the messages sent (and delivered) in this run in memory, and a send
// answers the callback on the main looper with the sent message.
package com.tencent;

import java.util.ArrayList;
import java.util.List;

public class TIMConversation {
    private final TIMConversationType type;
    private final String peer;
    final List<TIMMessage> messages = new ArrayList<TIMMessage>();

    TIMConversation(TIMConversationType type, String peer) {
        this.type = type;
        this.peer = peer;
    }

    public void sendMessage(final TIMMessage msg, final TIMValueCallBack<TIMMessage> callback) {
        final TIMManager manager = TIMManager.getInstance();
        final String user = manager.getLoginUser();
        if (user == null) {
            manager.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(6014, "not logged in");
                }
            });
            return;
        }
        if (type == TIMConversationType.Group && !TIMGroupManager.getInstance().isMember(peer)) {
            manager.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(10007, "not a member of the group");
                }
            });
            return;
        }
        msg.setSender(true, user, TIMGroupMemberRoleType.Normal);
        msg.prepareForSend();
        synchronized (messages) {
            messages.add(msg);
        }
        manager.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(msg);
            }
        });
    }
}
