/*
 * Holds one story or book entry: ids, ISBN, cover image, title, play and collect counts, a
 * recording date, flags for recommended, collected, volume visibility and playability, and a list
 * of preview file paths. It is Serializable, so Java serialization writes every field. For the
 * path list to be written, the list implementation stored there must also be Serializable. The
 * accessors only store and return values; nothing here computes counts or flags.
 */
package cn.dorreza.library.model;

import java.io.Serializable;
import java.util.List;

/**
 * 模拟的二级的故事的实体类
 *
 */
public class Story implements Serializable {

    /**
     * SysNo : 1
     * BookISBN : 9787533241464
     * Title : 图书名称
     * PlayCount : 50
     * RecordingDate : 20170203
     * CollectCount : 88
     */
    private boolean IsCanPlay;//用户自定义的是否是可以播放的课程
    private int SysNo;
    private String BookISBN;
    private String BookImg;
    private String Title;
    private int PlayCount;
    /**
     * Stored as a raw long; nothing here parses it as a date, so any meaning of its digits is left
     * to callers.
     */
    private long RecordingDate;
    private int CollectCount;
    /**
     * Boolean flags default to false until set, so an unset entry reads as not recommended, not
     * collected, not playable and with volume hidden.
     */
    private boolean IsRecommended;
    private boolean IsCollect;
    private boolean IsVolumeVisible;

    public boolean isCanPlay() {
        return IsCanPlay;
    }

    public void setCanPlay(boolean canPlay) {
        IsCanPlay = canPlay;
    }

    public boolean isVolumeVisible() {
        return IsVolumeVisible;
    }

    public int getSysNo() {
        return SysNo;
    }

    public void setVolumeVisible(boolean volumeVisible) {
        IsVolumeVisible = volumeVisible;
    }
    //用户试听的文件路径
    private List<String> TaletelingPath;//试听的路径
    public void setSysNo(int SysNo) {
        this.SysNo = SysNo;
    }

    public String getBookISBN() {
        return BookISBN;
    }

    public void setBookISBN(String BookISBN) {
        this.BookISBN = BookISBN;
    }

    public String getBookImg() {
        return BookImg;
    }

    public void setBookImg(String BookImg) {
        this.BookImg = BookImg;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String Title) {
        this.Title = Title;
    }

    public int getPlayCount() {
        return PlayCount;
    }

    public void setPlayCount(int PlayCount) {
        this.PlayCount = PlayCount;
    }

    public long getRecordingDate() {
        return RecordingDate;
    }

    public void setRecordingDate(long RecordingDate) {
        this.RecordingDate = RecordingDate;
    }

    public int getCollectCount() {
        return CollectCount;
    }

    public void setCollectCount(int CollectCount) {
        this.CollectCount = CollectCount;
    }

    public boolean isIsRecommended() {
        return IsRecommended;
    }

    public void setIsRecommended(boolean IsRecommended) {
        this.IsRecommended = IsRecommended;
    }

    public boolean isIsCollect() {
        return IsCollect;
    }

    public void setIsCollect(boolean IsCollect) {
        this.IsCollect = IsCollect;
    }

    /**
     * Returns the stored list itself, so a caller that adds or removes paths changes this Story;
     * it is null if never set.
     */
    public List<String> getTaletelingPath() {
        return TaletelingPath;
    }

    public void setTaletelingPath(List<String> TaletelingPath) {
        this.TaletelingPath = TaletelingPath;
    }
}
