/*
 * Plain holder for one recording shown in a story list: its number, audio links, book details,
 * narrator details, counts, duration and three display flags. Each field has a getter and setter
 * that pass values through unchanged, so any change to a count or flag is made by the caller.
 */
package cn.dorreza.library.model;

import java.util.List;

/**
 * A recording of the story station or of the user's collection.
 */
public class StoryRadioSet {
    private int storyRadioNo;
    /**
     * storyRadioUrl is a list held and returned by reference, so one recording may carry several
     * audio links and callers share the same list.
     */
    private List<String> storyRadioUrl;
    private String bookName;
    private String bookISBN;
    private String bookImgUrl;
    private String teacherHeadUrl;
    /**
     * fancyId is a string whose format is not checked here.
     */
    private String fancyId;
    private String teacherName;
    /**
     * playCount and collectCount are plain ints, and nothing here keeps collectCount in step with
     * isCollected.
     */
    private int playCount;
    /**
     * duration is a long kept as set; this class applies no unit or conversion to it.
     */
    private long duration;
    private int collectCount;
    /**
     * The three booleans are false until set; setIsCollected pairs with isCollected and
     * setIsVolumeVisible with isVolumeVisible, while the third getter keeps its full name
     * isCanPlay.
     */
    private boolean isCollected;
    private boolean isVolumeVisible;
    private boolean isCanPlay;

    public int getStoryRadioNo() {
        return storyRadioNo;
    }

    public void setStoryRadioNo(int storyRadioNo) {
        this.storyRadioNo = storyRadioNo;
    }

    public List<String> getStoryRadioUrl() {
        return storyRadioUrl;
    }

    public void setStoryRadioUrl(List<String> storyRadioUrl) {
        this.storyRadioUrl = storyRadioUrl;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public String getBookISBN() {
        return bookISBN;
    }

    public void setBookISBN(String bookISBN) {
        this.bookISBN = bookISBN;
    }

    public String getBookImgUrl() {
        return bookImgUrl;
    }

    public void setBookImgUrl(String bookImgUrl) {
        this.bookImgUrl = bookImgUrl;
    }

    public String getTeacherHeadUrl() {
        return teacherHeadUrl;
    }

    public void setTeacherHeadUrl(String teacherHeadUrl) {
        this.teacherHeadUrl = teacherHeadUrl;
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

    public int getPlayCount() {
        return playCount;
    }

    public void setPlayCount(int playCount) {
        this.playCount = playCount;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getCollectCount() {
        return collectCount;
    }

    public void setCollectCount(int collectCount) {
        this.collectCount = collectCount;
    }

    public boolean isCollected() {
        return isCollected;
    }

    public void setIsCollected(boolean isCollected) {
        this.isCollected = isCollected;
    }

    public boolean isVolumeVisible() {
        return isVolumeVisible;
    }

    public void setIsVolumeVisible(boolean isVolumeVisible) {
        this.isVolumeVisible = isVolumeVisible;
    }

    public boolean isCanPlay() {
        return isCanPlay;
    }

    public void setIsCanPlay(boolean isCanPlay) {
        this.isCanPlay = isCanPlay;
    }
}
