/*
 * Holds one flower transaction: who it involved, its direction, a type code, how many flowers and
 * when. The int, long and boolean fields read as zero or false until set, and no setter checks its
 * input.
 */
package cn.dorreza.library.model;

/**
 * A flower sent or received.
 */
public class FlowerRecord {
    private String userId;
    private String nickName;
    /**
     * True for a flower sent, false for one received; the setter is named setIsSendFlower while
     * the getter is isSendFlower.
     */
    private boolean isSendFlower;
    private int recordType;
    private int flowerAmount;
    private long recordDate;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public boolean isSendFlower() {
        return isSendFlower;
    }

    public void setIsSendFlower(boolean isSendFlower) {
        this.isSendFlower = isSendFlower;
    }

    public int getRecordType() {
        return recordType;
    }

    public void setRecordType(int recordType) {
        this.recordType = recordType;
    }

    public int getFlowerAmount() {
        return flowerAmount;
    }

    public void setFlowerAmount(int flowerAmount) {
        this.flowerAmount = flowerAmount;
    }

    public long getRecordDate() {
        return recordDate;
    }

    public void setRecordDate(long recordDate) {
        this.recordDate = recordDate;
    }
}
