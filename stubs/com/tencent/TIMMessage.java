// Stand-in for the Tencent IM SDK class com.tencent.TIMMessage (not served): a list of elements,
// plus who sent it (this user, or a group member with a nickname and a role).
package com.tencent;

import java.util.ArrayList;
import java.util.List;

public class TIMMessage {
    private final List<TIMElem> elements = new ArrayList<TIMElem>();
    private boolean self;
    private TIMUserProfile senderProfile;
    private TIMGroupMemberInfo senderGroupMemberProfile;

    /** Returns 0 when the element was added, 1 for a null element (as the SDK does). */
    public int addElement(TIMElem elem) {
        if (elem == null) {
            return 1;
        }
        elements.add(elem);
        return 0;
    }

    public int getElementCount() {
        return elements.size();
    }

    public TIMElem getElement(int i) {
        return elements.get(i);
    }

    public boolean isSelf() {
        return self;
    }

    public TIMUserProfile getSenderProfile() {
        return senderProfile;
    }

    public TIMGroupMemberInfo getSenderGroupMemberProfile() {
        return senderGroupMemberProfile;
    }

    void setSender(boolean self, String nickName, TIMGroupMemberRoleType role) {
        this.self = self;
        this.senderProfile = new TIMUserProfile(nickName);
        this.senderGroupMemberProfile = new TIMGroupMemberInfo(role);
    }

    void prepareForSend() {
        for (TIMElem elem : elements) {
            if (elem instanceof TIMImageElem) {
                ((TIMImageElem) elem).fillImages();
            }
        }
    }
}
