/*
 * Describes one family guardian: nickname, portrait, member id, mobile number, and whether this
 * guardian leads the family. It is Serializable, and its fields are only Strings and a boolean, so
 * a whole Parent can be written with Java serialization.
 */
package cn.dorreza.library.model;

import java.io.Serializable;

/**
 * A guardian of the family, as the family list returns it.
 */
public class Parent implements Serializable {
    private String NickName;
    private String Portrait;
    private String MemberId;
    private String Mobile;
    /**
     * Starts false, so a guardian counts as not leading until setIsLeader(true) is called.
     */
    private boolean IsLeader;

    public String getNickName() {
        return NickName;
    }

    public void setNickName(String nickName) {
        NickName = nickName;
    }

    public String getPortrait() {
        return Portrait;
    }

    public void setPortrait(String portrait) {
        Portrait = portrait;
    }

    public String getMemberId() {
        return MemberId;
    }

    public void setMemberId(String memberId) {
        MemberId = memberId;
    }

    public String getMobile() {
        return Mobile;
    }

    public void setMobile(String mobile) {
        Mobile = mobile;
    }

    public boolean isIsLeader() {
        return IsLeader;
    }

    public void setIsLeader(boolean isLeader) {
        IsLeader = isLeader;
    }
}
