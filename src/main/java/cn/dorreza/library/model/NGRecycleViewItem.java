/*
 * Holds one tile of a floor list: a number, a title, description text, two long time values, a
 * channel id and a list of picture URLs. Accessors pass values through unchanged, and the picture
 * list is shared by reference with whoever set it.
 */
package cn.dorreza.library.model;

import java.util.List;

/**
 * A course or resource pack tile of an NG club floor.
 */
public class NGRecycleViewItem {
    private int no;
    private String title;
    private String descripte;
    /**
     * time and creatTime are separate longs; nothing here relates them or fixes their units, and
     * both read 0 until set.
     */
    private long time;
    private long creatTime;
    private String channelId;
    private List<String> picUrlList;

    public int getNo() {
        return no;
    }

    public void setNo(int no) {
        this.no = no;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescripte() {
        return descripte;
    }

    public void setDescripte(String descripte) {
        this.descripte = descripte;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getCreatTime() {
        return creatTime;
    }

    public void setCreatTime(long creatTime) {
        this.creatTime = creatTime;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public List<String> getPicUrlList() {
        return picUrlList;
    }

    public void setPicUrlList(List<String> picUrlList) {
        this.picUrlList = picUrlList;
    }
}
