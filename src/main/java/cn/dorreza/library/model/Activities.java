/*
 * Plain holder of an activity's number and description, set and read through standard getters and
 * setters.
 */
package cn.dorreza.library.model;

/**
 * A reading activity a child can enrol in, built from "Reader/GetActivities".
 */
public class Activities {
    private int activityNo;
    private String activityDes;

    public int getActivityNo() {
        return activityNo;
    }

    public void setActivityNo(int activityNo) {
        this.activityNo = activityNo;
    }

    public String getActivityDes() {
        return activityDes;
    }

    public void setActivityDes(String activityDes) {
        this.activityDes = activityDes;
    }
}
