/*
 * Holds the package number and its home and background picture lists; implementing Serializable
 * lets Java serialization write it out.
 */
package cn.dorreza.library.model;

import java.io.Serializable;
import java.util.List;

/**
 * The package a recommendation detail screen opens.
 */
public class RecommendPackageEntity implements Serializable {
    private int SysNo;
    /**
     * Serializing this object also serializes the lists it holds, so they must be serializable
     * list types or the write fails.
     */
    private List<String> HomePictures;
    private List<String> BackgroundPictures;

    public int getSysNo() {
        return SysNo;
    }

    public void setSysNo(int sysNo) {
        SysNo = sysNo;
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
