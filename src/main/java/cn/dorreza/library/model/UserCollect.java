/*
 * Adds a collection date and a record type to the fields inherited from BookInfo.
 */
package cn.dorreza.library.model;

/**
 * A book the user has collected: the book plus the date it was collected.
 */
public class UserCollect extends BookInfo {
    private long collectDate;
    /**
     * recordType is 0 until setRecordType is called.
     */
    private int recordType;

    public long getCollectDate() {
        return collectDate;
    }

    public void setCollectDate(long collectDate) {
        this.collectDate = collectDate;
    }

    public void setRecordType(int recordType) {
        this.recordType = recordType;
    }
}
