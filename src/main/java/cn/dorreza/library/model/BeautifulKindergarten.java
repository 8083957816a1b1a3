/*
 * Plain holder of a kindergarten's number, name, description, address and label, with a getter and
 * a setter for each and no other logic.
 */
package cn.dorreza.library.model;

/**
 * A kindergarten of the featured kindergarten list.
 */
public class BeautifulKindergarten {
    /**
     * An int that reads 0 until set.
     */
    private int kindergartenNo;
    private String kindergartenName;
    private String kindergartenDescription;
    /**
     * Kept as a plain string; nothing here checks its form.
     */
    private String kindergartenUrl;
    /**
     * A single string rather than a list of labels.
     */
    private String kindergartenLabel;

    public int getKindergartenNo() {
        return kindergartenNo;
    }

    public void setKindergartenNo(int kindergartenNo) {
        this.kindergartenNo = kindergartenNo;
    }

    public String getKindergartenName() {
        return kindergartenName;
    }

    public void setKindergartenName(String kindergartenName) {
        this.kindergartenName = kindergartenName;
    }

    public String getKindergartenDescription() {
        return kindergartenDescription;
    }

    public void setKindergartenDescription(String kindergartenDescription) {
        this.kindergartenDescription = kindergartenDescription;
    }

    public String getKindergartenUrl() {
        return kindergartenUrl;
    }

    public void setKindergartenUrl(String kindergartenUrl) {
        this.kindergartenUrl = kindergartenUrl;
    }

    public String getKindergartenLabel() {
        return kindergartenLabel;
    }

    public void setKindergartenLabel(String kindergartenLabel) {
        this.kindergartenLabel = kindergartenLabel;
    }
}
