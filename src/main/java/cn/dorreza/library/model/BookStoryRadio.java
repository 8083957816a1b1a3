/*
 * Describes one recorded telling of a book: its number, a list of audio URLs, who recorded it,
 * play and collect counts, a duration and several flags for its row. Identity comes only from
 * bookStoryRadioNo, because equals and hashCode ignore every other field. Two objects with the
 * same number but different counts, URLs or flags therefore count as one entry in lists and hash
 * sets.
 */
package cn.dorreza.library.model;

import java.util.List;

/**
 * A storyteller's recording of a book, as the book page lists them.
 */
public class BookStoryRadio {
    private int bookStoryRadioNo;
    /**
     * Returned and stored by reference, so a caller's edits to the list show in this object.
     */
    private List<String> bookStoryRadioUrlList;
    private String userPath;
    private String fancyId;
    private String teacherName;
    private int playCount;
    private long duration;
    private int collectCount;
    private boolean isCollected;
    private boolean isVolumeVisible;
    private boolean isCanPlay;
    private boolean isLoadMoreVisible;

    public int getBookStoryRadioNo() {
        return bookStoryRadioNo;
    }

    public void setBookStoryRadioNo(int bookStoryRadioNo) {
        this.bookStoryRadioNo = bookStoryRadioNo;
    }

    public List<String> getBookStoryRadioUrlList() {
        return bookStoryRadioUrlList;
    }

    public void setBookStoryRadioUrlList(List<String> bookStoryRadioUrlList) {
        this.bookStoryRadioUrlList = bookStoryRadioUrlList;
    }

    public String getUserPath() {
        return userPath;
    }

    public void setUserPath(String userPath) {
        this.userPath = userPath;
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

    public boolean isLoadMoreVisible() {
        return isLoadMoreVisible;
    }

    public void setIsLoadMoreVisible(boolean isLoadMoreVisible) {
        this.isLoadMoreVisible = isLoadMoreVisible;
    }

    // The book page's load-more keeps the rows already shown by matching on the radio's SysNo.
    @Override
    public boolean equals(Object o) {
        // Rows with an equal bookStoryRadioNo match whatever their play count, collect state or
        // URLs; a null argument fails the instanceof test and gives false.
        return o instanceof BookStoryRadio && ((BookStoryRadio) o).bookStoryRadioNo == bookStoryRadioNo;
    }

    @Override
    public int hashCode() {
        // Returns the number itself, so equal objects always share a hash. Keep bookStoryRadioNo
        // fixed while the object is in a hash set or is a map key, or it stays filed under its old
        // hash.
        return bookStoryRadioNo;
    }
}
