/*
 * Bundles what one editor page needs to locate and show its content: the page kind, record
 * numbers, course and facade ids, the comment text and a media path. Getters and setters pass
 * values through unchanged, so the code that fills an instance decides which fields matter for a
 * given page kind.
 */
package cn.dorreza.library.model;

/**
 * The tag of a page of the course media editor: what the page shows and which comment it edits.
 */
public class NgMediaViewHolder {
    /**
     * Kind of the page: 1 text, 2 audio, 3 video.
     */
    private int position;
    /**
     * sysNo is an int and attachIndex is a String, each stored as given; sysNo reads 0 until set.
     */
    private int sysNo;
    private String attachIndex;
    private String courseId;
    private String facadeId;
    private String comment;
    private String mediaPath;

    /**
     * Returns the page kind as stored; any value outside the kinds listed for the field is
     * accepted and returned without complaint.
     */
    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getSysNo() {
        return sysNo;
    }

    public void setSysNo(int sysNo) {
        this.sysNo = sysNo;
    }

    public String getAttachIndex() {
        return attachIndex;
    }

    public void setAttachIndex(String attachIndex) {
        this.attachIndex = attachIndex;
    }

    public String getCourseId() {
        return courseId;
    }

    public void setCourseId(String courseId) {
        this.courseId = courseId;
    }

    public String getFacadeId() {
        return facadeId;
    }

    public void setFacadeId(String facadeId) {
        this.facadeId = facadeId;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getMediaPath() {
        return mediaPath;
    }

    public void setMediaPath(String mediaPath) {
        this.mediaPath = mediaPath;
    }
}
