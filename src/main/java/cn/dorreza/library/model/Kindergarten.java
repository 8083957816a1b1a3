/*
 * Holds the data of one kindergarten's home page: an id number, a name, a label, a cover image
 * URL, a description, and three counts for people, plays and collects. Each accessor copies a
 * value in or out with no checks, so a caller that needs defaults other than null or 0 must set
 * them.
 */
package cn.dorreza.library.model;

/**
 * A kindergarten's home page.
 */
public class Kindergarten {
    private int kindergartenNo;
    private String kindergartenName;
    private String kindergartenLabel;
    /**
     * Stored as the String passed in; no URL format is checked.
     */
    private String kindergartenImgUrl;
    private String kindergartenDescription;
    /**
     * The three counts are ints with no bound check, so a negative value is returned as given, and
     * each reads 0 until set.
     */
    private int personCount;
    private int playCount;
    private int collectCount;

    public void setKindergartenNo(int kindergartenNo) {
        this.kindergartenNo = kindergartenNo;
    }

    public String getKindergartenName() {
        return kindergartenName;
    }

    public void setKindergartenName(String kindergartenName) {
        this.kindergartenName = kindergartenName;
    }

    public String getKindergartenLabel() {
        return kindergartenLabel;
    }

    public void setKindergartenLabel(String kindergartenLabel) {
        this.kindergartenLabel = kindergartenLabel;
    }

    public String getKindergartenImgUrl() {
        return kindergartenImgUrl;
    }

    public void setKindergartenImgUrl(String kindergartenImgUrl) {
        this.kindergartenImgUrl = kindergartenImgUrl;
    }

    public String getKindergartenDescription() {
        return kindergartenDescription;
    }

    public void setKindergartenDescription(String kindergartenDescription) {
        this.kindergartenDescription = kindergartenDescription;
    }

    public int getPersonCount() {
        return personCount;
    }

    public void setPersonCount(int personCount) {
        this.personCount = personCount;
    }

    public int getPlayCount() {
        return playCount;
    }

    public void setPlayCount(int playCount) {
        this.playCount = playCount;
    }

    public int getCollectCount() {
        return collectCount;
    }

    public void setCollectCount(int collectCount) {
        this.collectCount = collectCount;
    }
}
