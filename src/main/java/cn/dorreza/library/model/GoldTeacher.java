/*
 * Carries one gold-list storyteller: an id, display name, picture path, introduction, play and
 * collect counts, and a list of member type codes. Field names start with a capital letter, and a
 * reflection-based reader such as Gson with default naming takes each field name as the key it
 * fills, so renaming a field changes that key.
 */
package cn.dorreza.library.model;

import java.util.List;

/**
 * A storyteller of the gold teacher list.
 */
public class GoldTeacher {
    private String FancyId;
    private String NickName;
    private String UserPath;
    private String Introduction;
    /**
     * The counts are plain ints with no range check and read 0 until set.
     */
    private int PlayCount;
    private int CollectCount;
    /**
     * Stored and returned by reference, so the caller that set it shares the same list; it is null
     * until set.
     */
    private List<Integer> MemberType;

    public String getFancyId() {
        return FancyId;
    }

    public void setFancyId(String fancyId) {
        FancyId = fancyId;
    }

    public String getNickName() {
        return NickName;
    }

    public void setNickName(String nickName) {
        NickName = nickName;
    }

    public String getUserPath() {
        return UserPath;
    }

    public void setUserPath(String userPath) {
        UserPath = userPath;
    }

    public String getIntroduction() {
        return Introduction;
    }

    public void setIntroduction(String introduction) {
        Introduction = introduction;
    }

    public int getPlayCount() {
        return PlayCount;
    }

    public void setPlayCount(int playCount) {
        PlayCount = playCount;
    }

    public int getCollectCount() {
        return CollectCount;
    }

    public void setCollectCount(int collectCount) {
        CollectCount = collectCount;
    }

    public List<Integer> getMemberType() {
        return MemberType;
    }

    public void setMemberType(List<Integer> memberType) {
        MemberType = memberType;
    }
}
