// Stand-in for the Tencent IM SDK class com.tencent.TIMGroupManager (not served). Joining or
// quitting a group answers on the main looper; the logged-in user must be set and the group id
// given. The joined groups are kept for this run, and only members can send to a group.
package com.tencent;

import java.util.HashSet;
import java.util.Set;

public class TIMGroupManager {
    private static final TIMGroupManager instance = new TIMGroupManager();
    private final Set<String> joined = new HashSet<String>();

    public static TIMGroupManager getInstance() {
        return instance;
    }

    public void applyJoinGroup(final String groupId, String reason, final TIMCallBack callback) {
        final int code;
        final String desc;
        if (TIMManager.getInstance().getLoginUser() == null) {
            code = 6014;
            desc = "not logged in";
        } else if (groupId == null || groupId.length() == 0) {
            code = 10015;
            desc = "invalid group id";
        } else {
            // Any non-empty id is joined at once here, while in the SDK a group whose join option
            // needs approval only files the request.
            code = 0;
            desc = "";
            synchronized (joined) {
                joined.add(groupId);
            }
        }
        answer(callback, code, desc);
    }

    public void quitGroup(String groupId, TIMCallBack callback) {
        boolean wasMember;
        synchronized (joined) {
            wasMember = joined.remove(groupId);
        }
        if (wasMember) {
            answer(callback, 0, "");
        } else {
            answer(callback, 10007, "not a member of the group");
        }
    }

    boolean isMember(String groupId) {
        synchronized (joined) {
            return joined.contains(groupId);
        }
    }

    void clear() {
        synchronized (joined) {
            joined.clear();
        }
    }

    private static void answer(final TIMCallBack callback, final int code, final String desc) {
        TIMManager.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (code == 0) {
                    callback.onSuccess();
                } else {
                    callback.onError(code, desc);
                }
            }
        });
    }
}
