// Stand-in for the Tencent IM SDK class com.tencent.TIMManager (not served). There is no IM
// cloud: login accepts a user with an identifier and a signature, conversations live in memory
// for the run (see TIMConversation), and callbacks and listeners run on the main looper.
// deliverNewMessage is the stand-in's own hook for a run or test to deliver a message from
// another group member: it is stored in the group's conversation and the message listeners are
// told, in order, until one returns true.
package com.tencent;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TIMManager {
    private static final TIMManager instance = new TIMManager();
    private final List<TIMMessageListener> messageListeners = new ArrayList<TIMMessageListener>();
    private final Map<String, TIMConversation> conversations = new HashMap<String, TIMConversation>();
    private TIMUserStatusListener userStatusListener;
    private TIMGroupAssistantListener groupAssistantListener;
    private volatile String loginUser;

    public static TIMManager getInstance() {
        return instance;
    }

    /**
     * Stored but never called in this stub; the IM SDK calls it when the user is forced offline or
     * the signature expires.
     */
    public void setUserStatusListener(TIMUserStatusListener listener) {
        this.userStatusListener = listener;
    }

    public void setGroupAssistantListener(TIMGroupAssistantListener listener) {
        this.groupAssistantListener = listener;
    }

    public synchronized void addMessageListener(TIMMessageListener listener) {
        if (listener != null && !messageListeners.contains(listener)) {
            messageListeners.add(listener);
        }
    }

    public synchronized void removeMessageListener(TIMMessageListener listener) {
        messageListeners.remove(listener);
    }

    public synchronized TIMConversation getConversation(TIMConversationType type, String peer) {
        String key = type + "/" + peer;
        TIMConversation conversation = conversations.get(key);
        if (conversation == null) {
            conversation = new TIMConversation(type, peer);
            conversations.put(key, conversation);
        }
        return conversation;
    }

    /**
     * sdkAppId is ignored and userSig is only checked for being non-empty in this stub, unlike the
     * IM SDK, which verifies both with its server.
     */
    public void login(int sdkAppId, TIMUser user, String userSig, final TIMCallBack callback) {
        if (user == null || user.getIdentifier() == null || user.getIdentifier().length() == 0
                || userSig == null || userSig.length() == 0) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(6017, "invalid parameters");
                }
            });
            return;
        }
        loginUser = user.getIdentifier();
        post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess();
            }
        });
    }

    public void logout(final TIMCallBack callback) {
        loginUser = null;
        TIMGroupManager.getInstance().clear();
        post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess();
            }
        });
    }

    /** Stand-in hook: a message from another member of the group arrives. */
    public void deliverNewMessage(String groupId, String senderNickName,
                                  TIMGroupMemberRoleType senderRole, TIMMessage msg) {
        msg.setSender(false, senderNickName, senderRole);
        TIMConversation conversation = getConversation(TIMConversationType.Group, groupId);
        synchronized (conversation.messages) {
            conversation.messages.add(msg);
        }
        final List<TIMMessage> msgs = Collections.singletonList(msg);
        post(new Runnable() {
            @Override
            public void run() {
                List<TIMMessageListener> listeners;
                synchronized (TIMManager.this) {
                    listeners = new ArrayList<TIMMessageListener>(messageListeners);
                }
                for (TIMMessageListener listener : listeners) {
                    if (listener.onNewMessages(msgs)) {
                        break;
                    }
                }
            }
        });
    }

    String getLoginUser() {
        return loginUser;
    }

    void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
