/*
 * Describes one storyteller of a kindergarten: a number and a fancyId, a display name, an avatar
 * URL, an introduction, a list of member type codes, three counters and a start date. The class
 * only stores what its setters receive, and it keeps the member list by reference, so the caller
 * and the model see the same list.
 */
package cn.dorreza.library.model;

import java.util.ArrayList;

/**
 * A storyteller of a kindergarten.
 */
public class KindergartenTeacher {
    private int teacherNo;
    private String fancyId;
    private String teacherName;
    private String teacherHeadUrl;
    private String teacherIntroduction;
    /**
     * Kept by reference, so adding to the list passed to setMemberTypes later also changes what
     * getMemberTypes returns.
     */
    private ArrayList<Integer> memberTypes;
    /**
     * The play, like and collect counts are independent ints, and nothing here keeps them in step.
     */
    private int playCount;
    private int likeCount;
    private int collectCount;
    /**
     * A long with no unit fixed here; it reads 0 until set.
     */
    private long startDate;

    public int getTeacherNo() {
        return teacherNo;
    }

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

    public String getTeacherIntroduction() {
        return teacherIntroduction;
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

    public int getLikeCount() {
        return likeCount;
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

    public long getStartDate() {
        return startDate;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }
}
