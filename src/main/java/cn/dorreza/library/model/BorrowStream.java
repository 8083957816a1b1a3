/*
 * Records one step of a borrowing's history as a numeric type code, a creation time held as a long
 * and a breakage type string. Setters store values unchecked, and type is a raw code whose meaning
 * is left to callers.
 */
package cn.dorreza.library.model;

/**
 * One event of a borrow case: reserved, cancelled, taken, returned and so on.
 */
public class BorrowStream {
    private int borrowStreamId;
    private int type;
    private long createDate;
    private String breakageType;

    public void setBorrowStreamId(int borrowStreamId) {
        this.borrowStreamId = borrowStreamId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public String getBreakageType() {
        return breakageType;
    }

    public void setBreakageType(String breakageType) {
        this.breakageType = breakageType;
    }
}
