/*
 * Plain holder for one read-book entry of an activity, filled by setters and read by getters with
 * no logic between them.
 */
package cn.dorreza.library.model;

/**
 * A book read in a reading activity, with whether its test is answered.
 */
public class Record {
    /**
     * SysNo is an int while ActivitySysNo is a String, so the two numbers cannot be compared
     * directly without conversion.
     */
    private int SysNo;
    private String ISBN;
    private String ActivitySysNo;
    private String BookName;
    private String BookAuthor;
    private String BookCover;
    /**
     * ShowBookTag and WayName are free strings, null when unset.
     */
    private String ShowBookTag;
    /**
     * ReadDate is a long kept as set; no unit or conversion is applied here.
     */
    private long ReadDate;
    private String WayName;
    private boolean IsAnswered;

    public int getSysNo() {
        return SysNo;
    }

    public void setSysNo(int sysNo) {
        SysNo = sysNo;
    }

    public String getISBN() {
        return ISBN;
    }

    public void setISBN(String iSBN) {
        ISBN = iSBN;
    }

    public String getActivitySysNo() {
        return ActivitySysNo;
    }

    public void setActivitySysNo(String activitySysNo) {
        ActivitySysNo = activitySysNo;
    }

    public String getBookName() {
        return BookName;
    }

    public void setBookName(String bookName) {
        BookName = bookName;
    }

    public String getBookAuthor() {
        return BookAuthor;
    }

    public void setBookAuthor(String bookAuthor) {
        BookAuthor = bookAuthor;
    }

    public String getBookCover() {
        return BookCover;
    }

    public void setBookCover(String bookCover) {
        BookCover = bookCover;
    }

    public String getShowBookTag() {
        return ShowBookTag;
    }

    public void setShowBookTag(String showBookTag) {
        ShowBookTag = showBookTag;
    }

    public long getReadDate() {
        return ReadDate;
    }

    public void setReadDate(long readDate) {
        ReadDate = readDate;
    }

    public String getWayName() {
        return WayName;
    }

    public void setWayName(String wayName) {
        WayName = wayName;
    }

    /**
     * The getter is isAnswered but the setter is setIsAnswered, so the two accessor names differ
     * in their Is prefix; IsAnswered is false until set.
     */
    public boolean isAnswered() {
        return IsAnswered;
    }

    public void setIsAnswered(boolean isAnswered) {
        IsAnswered = isAnswered;
    }
}
