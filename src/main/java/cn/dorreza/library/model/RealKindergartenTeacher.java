/*
 * A plain mutable holder with no logic of its own. Each setter stores its argument exactly as
 * given, and each getter returns the stored value. There are no checks, copies or derived values,
 * so any validation falls to the caller. The fields come in matching pairs: the unprefixed ones
 * describe one teacher and the one-prefixed ones describe the other. The two sets never read or
 * write each other.
 */
package cn.dorreza.library.model;

import java.util.ArrayList;

/**
 * One row of the storyteller list: the first teacher, and the second (the one* fields) if there is one.
 */
public class RealKindergartenTeacher {
    /**
     * Until they are set, the int and long fields hold 0 and the String and list fields hold null.
     * So an object filled without a second teacher still reports 0 or null for every one-prefixed
     * field instead of failing.
     */
    private int teacherNo;
    private String fancyId;
    private String teacherName;
    private String teacherHeadUrl;
    private String teacherIntroduction;
    /**
     * Held by reference. setMemberTypes keeps the caller's list, and getMemberTypes hands back
     * that same list, so a change made on either side is seen by both.
     */
    private ArrayList<Integer> memberTypes;
    private int playCount;
    private int likeCount;
    private int collectCount;
    private long startDate;
    /**
     * Starts the second teacher's set, which mirrors the first set field for field, with the same
     * names behind the prefix and the same types.
     */
    private int oneTeacherNo;
    private String oneFancyId;
    private String oneTeacherName;
    private String oneTeacherHeadUrl;
    private String oneTeacherIntroduction;
    private ArrayList<Integer> oneMemberTypes;
    private int onePlayCount;
    private int oneLikeCount;
    private int oneCollectCount;
    private long oneStartDate;

    public void setTeacherNo(int teacherNo) {
        this.teacherNo = teacherNo;
    }

    public String getFancyId() {
        return fancyId;
    }

    public void setFancyId(String fancyId) {
        this.fancyId = fancyId;
    }

    public String getTeacherName() {
        return teacherName;
    }

    public void setTeacherName(String teacherName) {
        this.teacherName = teacherName;
    }

    public String getTeacherHeadUrl() {
        return teacherHeadUrl;
    }

    public void setTeacherHeadUrl(String teacherHeadUrl) {
        this.teacherHeadUrl = teacherHeadUrl;
    }

    public void setTeacherIntroduction(String teacherIntroduction) {
        this.teacherIntroduction = teacherIntroduction;
    }

    public ArrayList<Integer> getMemberTypes() {
        return memberTypes;
    }

    public void setMemberTypes(ArrayList<Integer> memberTypes) {
        this.memberTypes = memberTypes;
    }

    public int getPlayCount() {
        return playCount;
    }

    public void setPlayCount(int playCount) {
        this.playCount = playCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public int getCollectCount() {
        return collectCount;
    }

    public void setCollectCount(int collectCount) {
        this.collectCount = collectCount;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public void setOneTeacherNo(int oneTeacherNo) {
        this.oneTeacherNo = oneTeacherNo;
    }

    public String getOneFancyId() {
        return oneFancyId;
    }

    public void setOneFancyId(String oneFancyId) {
        this.oneFancyId = oneFancyId;
    }

    public String getOneTeacherName() {
        return oneTeacherName;
    }

    public void setOneTeacherName(String oneTeacherName) {
        this.oneTeacherName = oneTeacherName;
    }

    public String getOneTeacherHeadUrl() {
        return oneTeacherHeadUrl;
    }

    public void setOneTeacherHeadUrl(String oneTeacherHeadUrl) {
        this.oneTeacherHeadUrl = oneTeacherHeadUrl;
    }

    public void setOneTeacherIntroduction(String oneTeacherIntroduction) {
        this.oneTeacherIntroduction = oneTeacherIntroduction;
    }

    public ArrayList<Integer> getOneMemberTypes() {
        return oneMemberTypes;
    }

    /**
     * Like setMemberTypes, this keeps the caller's list itself rather than a copy, and a null
     * argument is stored as null.
     */
    public void setOneMemberTypes(ArrayList<Integer> oneMemberTypes) {
        this.oneMemberTypes = oneMemberTypes;
    }

    public int getOnePlayCount() {
        return onePlayCount;
    }

    public void setOnePlayCount(int onePlayCount) {
        this.onePlayCount = onePlayCount;
    }

    public void setOneLikeCount(int oneLikeCount) {
        this.oneLikeCount = oneLikeCount;
    }

    public int getOneCollectCount() {
        return oneCollectCount;
    }

    public void setOneCollectCount(int oneCollectCount) {
        this.oneCollectCount = oneCollectCount;
    }

    public void setOneStartDate(long oneStartDate) {
        this.oneStartDate = oneStartDate;
    }
}
