/*
 * Holds a test summary (level, counts of tested and untested items, a date range and an age
 * description) plus the per-category records in babyTestRecordList, and implements Serializable.
 */
package cn.dorreza.library.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A child's reading test result: level, answered counts and the scores per category.
 */
public class UserTestRecord implements Serializable {
    private String level;
    private int alreadyTest;
    private int unTest;
    /**
     * testDateStart and testDateEnd are longs kept as set; nothing checks that the start comes
     * before the end.
     */
    private long testDateStart;
    private long testDateEnd;
    private String testBabyAgeDesc;
    /**
     * The list is typed ArrayList, which is Serializable, but writing this object out also
     * requires BabyTestRecord to be serializable.
     */
    private ArrayList<BabyTestRecord> babyTestRecordList;

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public void setAlreadyTest(int alreadyTest) {
        this.alreadyTest = alreadyTest;
    }

    public void setUnTest(int unTest) {
        this.unTest = unTest;
    }

    public void setTestDateStart(long testDateStart) {
        this.testDateStart = testDateStart;
    }

    public void setTestDateEnd(long testDateEnd) {
        this.testDateEnd = testDateEnd;
    }

    public void setTestBabyAgeDesc(String testBabyAgeDesc) {
        this.testBabyAgeDesc = testBabyAgeDesc;
    }

    public ArrayList<BabyTestRecord> getBabyTestRecordList() {
        return babyTestRecordList;
    }

    public void setBabyTestRecordList(ArrayList<BabyTestRecord> babyTestRecordList) {
        this.babyTestRecordList = babyTestRecordList;
    }
}
