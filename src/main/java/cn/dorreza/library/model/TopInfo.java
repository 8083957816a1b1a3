/*
 * Plain holder for one information article: id, title, source, picture path, body text, creation
 * time, type, two counts, a video list and two per-user flags, each reached through its own
 * accessor.
 */
package cn.dorreza.library.model;

import java.util.List;

/**
 * An information article.
 */
public class TopInfo {
    private int SysNo;
    private String Title;
    private String Source;
    private String PicPath;
    private String InfoContent;
    private long CreateDate;
    /**
     * InfoType is an int, and this class defines no set of allowed values for it.
     */
    private int InfoType;
    /**
     * PriceNum and ReaderNum are plain ints that nothing in this class changes after they are set.
     */
    private int PriceNum;
    private int ReaderNum;
    /**
     * VideoList is kept and returned by reference, so a caller that changes it changes this
     * object's list.
     */
    private List<String> VideoList;
    private boolean IsExistPraise;
    private boolean IsExistCollect;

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

    public String getSource() {
        return Source;
    }

    public void setSource(String source) {
        Source = source;
    }

    public String getPicPath() {
        return PicPath;
    }

    public void setPicPath(String picPath) {
        PicPath = picPath;
    }

    public String getInfoContent() {
        return InfoContent;
    }

    public void setInfoContent(String infoContent) {
        InfoContent = infoContent;
    }

    public long getCreateDate() {
        return CreateDate;
    }

    public void setCreateDate(long createDate) {
        CreateDate = createDate;
    }

    public int getInfoType() {
        return InfoType;
    }

    public void setInfoType(int infoType) {
        InfoType = infoType;
    }

    public int getPriceNum() {
        return PriceNum;
    }

    public void setPriceNum(int priceNum) {
        PriceNum = priceNum;
    }

    public int getReaderNum() {
        return ReaderNum;
    }

    public void setReaderNum(int readerNum) {
        ReaderNum = readerNum;
    }

    public List<String> getVideoList() {
        return VideoList;
    }

    public void setVideoList(List<String> videoList) {
        VideoList = videoList;
    }

    /**
     * The praise getter is isExistPraise but the collect getter is isIsExistCollect, so the two
     * flag getters follow different naming patterns.
     */
    public boolean isExistPraise() {
        return IsExistPraise;
    }

    public void setIsExistPraise(boolean isExistPraise) {
        IsExistPraise = isExistPraise;
    }

    public boolean isIsExistCollect() {
        return IsExistCollect;
    }

    public void setIsExistCollect(boolean isExistCollect) {
        IsExistCollect = isExistCollect;
    }
}
