/*
 * Holds one kindergarten video entry: its number, its title, its duration, its creation time, a
 * single URL field and a list of further strings. Values pass through the accessors unchanged, so
 * the units of the two long fields are whatever the caller supplied.
 */
package cn.dorreza.library.model;

import java.util.ArrayList;

/**
 * A video of a kindergarten.
 */
public class KindergartenVideo {
    private int videoNo;
    private String videoTitle;
    private long videoDuration;
    private long videoCreateDate;
    /**
     * The picture of the video.
     */
    private String videoUrl;
    /**
     * The same ArrayList object is stored and returned, and it is null until set, so a caller that
     * iterates it should check for null first.
     */
    private ArrayList<String> videoList;

    public int getVideoNo() {
        return videoNo;
    }

    public void setVideoNo(int videoNo) {
        this.videoNo = videoNo;
    }

    public String getVideoTitle() {
        return videoTitle;
    }

    public void setVideoTitle(String videoTitle) {
        this.videoTitle = videoTitle;
    }

    public long getVideoDuration() {
        return videoDuration;
    }

    public void setVideoDuration(long videoDuration) {
        this.videoDuration = videoDuration;
    }

    public long getVideoCreateDate() {
        return videoCreateDate;
    }

    public void setVideoCreateDate(long videoCreateDate) {
        this.videoCreateDate = videoCreateDate;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public ArrayList<String> getVideoList() {
        return videoList;
    }

    public void setVideoList(ArrayList<String> videoList) {
        this.videoList = videoList;
    }
}
