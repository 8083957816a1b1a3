/*
 * Plain holder for one entry of the package list: a number, a title, a show date and two picture
 * lists.
 */
package cn.dorreza.library.model;

import java.util.List;

/**
 * A recommended package of the package list.
 */
public class RecommendPackage {
    /**
     * SysNo is 0 until set; nothing here checks that it is positive or unique.
     */
    private int SysNo;
    private String Title;
    /**
     * Seconds since the epoch.
     */
    private long ShowDate;
    /**
     * HomePictures and BackgroundPictures are separate lists, each kept and returned by reference
     * as given.
     */
    private List<String> HomePictures;
    private List<String> BackgroundPictures;

    public int getSysNo() {
        return SysNo;
    }

    public void setSysNo(int sysNo) {
        SysNo = sysNo;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public long getShowDate() {
        return ShowDate;
    }

    public void setShowDate(long showDate) {
        ShowDate = showDate;
    }

    public List<String> getHomePictures() {
        return HomePictures;
    }

    public void setHomePictures(List<String> homePictures) {
        HomePictures = homePictures;
    }

    public List<String> getBackgroundPictures() {
        return BackgroundPictures;
    }

    public void setBackgroundPictures(List<String> backgroundPictures) {
        BackgroundPictures = backgroundPictures;
    }
}
