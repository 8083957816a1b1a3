/*
 * Holds one change to a user's points: a title, the amount and its time. pointNumber is a signed
 * int, so a negative amount can be stored, and nothing here forces a sign; pointDate reads 0 until
 * set.
 */
package cn.dorreza.library.model;

/**
 * A change of the user's points.
 */
public class PointRecord {
    private String pointRecordTitle;
    private int pointNumber;
    private long pointDate;

    public String getPointRecordTitle() {
        return pointRecordTitle;
    }

    public void setPointRecordTitle(String pointRecordTitle) {
        this.pointRecordTitle = pointRecordTitle;
    }

    public int getPointNumber() {
        return pointNumber;
    }

    public void setPointNumber(int pointNumber) {
        this.pointNumber = pointNumber;
    }

    public long getPointDate() {
        return pointDate;
    }

    public void setPointDate(long pointDate) {
        this.pointDate = pointDate;
    }
}
