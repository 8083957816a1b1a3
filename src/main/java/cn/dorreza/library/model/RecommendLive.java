/*
 * Plain holder for one recommended live show: a title, start and end times and a picture list,
 * with plain accessors.
 */
package cn.dorreza.library.model;

import java.util.List;

/**
 * A recommended live show.
 */
public class RecommendLive {
    private String Title;
    /**
     * StartTime and EndTime are strings kept as set; nothing parses them or checks that the end
     * follows the start.
     */
    private String StartTime;
    private String EndTime;
    private List<String> RecommendPictures;

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public String getStartTime() {
        return StartTime;
    }

    public void setStartTime(String startTime) {
        StartTime = startTime;
    }

    public String getEndTime() {
        return EndTime;
    }

    public void setEndTime(String endTime) {
        EndTime = endTime;
    }

    public List<String> getRecommendPictures() {
        return RecommendPictures;
    }

    public void setRecommendPictures(List<String> recommendPictures) {
        RecommendPictures = recommendPictures;
    }
}
