/*
 * Holds a course's header data on top of the shared CourseEntity fields: its SysNo, title,
 * summary, category, book name and cover, two picture links, a praise count and state, and an
 * index link. The fields use capitalised names, and the getters and setters give them camel-case
 * accessors. Title here is separate from the inherited Title1, and setting one never touches the
 * other.
 */
package cn.dorreza.library.model;

/**
 * A course of the NG club, as "course/content" returns it.
 */
public class Course extends CourseEntity {
    /**
     * A String here, unlike the long SysNo in Discover, so ids cannot be compared across the two
     * without conversion.
     */
    private String SysNo;
    private String Title;
    private String Summary;
    private String Category;
    private String BookName;
    private String BookCover;
    private String BgPicture;
    private String AlertPicture;
    private int PraiseCount;
    /**
     * Stored apart from PraiseCount; setting the praised state does not change the count, so code
     * that toggles a praise must update both.
     */
    private boolean Praised;
    private String IndexAdUrl;

    public String getSysNo() {
        return SysNo;
    }

    public void setSysNo(String sysNo) {
        SysNo = sysNo;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public String getSummary() {
        return Summary;
    }

    public void setSummary(String summary) {
        Summary = summary;
    }

    public String getCategory() {
        return Category;
    }

    public void setCategory(String category) {
        Category = category;
    }

    public String getBookName() {
        return BookName;
    }

    public void setBookName(String bookName) {
        BookName = bookName;
    }

    public String getBookCover() {
        return BookCover;
    }

    public void setBookCover(String bookCover) {
        BookCover = bookCover;
    }

    public String getBgPicture() {
        return BgPicture;
    }

    public void setBgPicture(String bgPicture) {
        BgPicture = bgPicture;
    }

    public String getAlertPicture() {
        return AlertPicture;
    }

    public void setAlertPicture(String alertPicture) {
        AlertPicture = alertPicture;
    }

    public int getPraiseCount() {
        return PraiseCount;
    }

    public void setPraiseCount(int praiseCount) {
        PraiseCount = praiseCount;
    }

    public boolean isPraised() {
        return Praised;
    }

    public void setPraised(boolean praised) {
        Praised = praised;
    }

    public void setIndexAdUrl(String indexAdUrl) {
        IndexAdUrl = indexAdUrl;
    }
}
