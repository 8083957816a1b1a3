/*
 * Flattens one row of a category grid into fixed slots: a group label with a flag that says
 * whether to show it, then an id, name and image link for each of slots one, two and three. There
 * is no list, so a row with fewer categories leaves its later slots unset, with ids reading 0 and
 * strings null. Code that fills or reads rows must treat those values as an empty slot.
 */
package cn.dorreza.library.model;

/**
 * One row of the category page: the group label and up to three categories.
 */
public class ClassifyItem {
    private String classifyLabel;
    /**
     * Defaults to false, so the label stays hidden unless a row sets the flag; the label text is
     * kept either way.
     */
    private boolean isShowClassifyLabel;
    private int oneClassifyId;
    private String oneClassifyName;
    private String oneClassifyImageUrl;
    /**
     * Slot two repeats slot one's three fields; when unset it reads id 0 with a null name and
     * image, the same as slot three.
     */
    private int twoClassifyId;
    private String twoClassifyName;
    private String twoClassifyImageUrl;
    /**
     * The last slot: a row holds at most three categories because there is no fourth set of
     * fields.
     */
    private int threeClassifyId;
    private String threeClassifyName;
    private String threeClassifyImageUrl;

    public String getClassifyLabel() {
        return classifyLabel;
    }

    public void setClassifyLabel(String classifyLabel) {
        this.classifyLabel = classifyLabel;
    }

    public boolean isShowClassifyLabel() {
        return isShowClassifyLabel;
    }

    public void setIsShowClassifyLabel(boolean isShowClassifyLabel) {
        this.isShowClassifyLabel = isShowClassifyLabel;
    }

    public int getOneClassifyId() {
        return oneClassifyId;
    }

    public void setOneClassifyId(int oneClassifyId) {
        this.oneClassifyId = oneClassifyId;
    }

    public String getOneClassifyName() {
        return oneClassifyName;
    }

    public void setOneClassifyName(String oneClassifyName) {
        this.oneClassifyName = oneClassifyName;
    }

    public String getOneClassifyImageUrl() {
        return oneClassifyImageUrl;
    }

    public void setOneClassifyImageUrl(String oneClassifyImageUrl) {
        this.oneClassifyImageUrl = oneClassifyImageUrl;
    }

    public int getTwoClassifyId() {
        return twoClassifyId;
    }

    public void setTwoClassifyId(int twoClassifyId) {
        this.twoClassifyId = twoClassifyId;
    }

    public String getTwoClassifyName() {
        return twoClassifyName;
    }

    public void setTwoClassifyName(String twoClassifyName) {
        this.twoClassifyName = twoClassifyName;
    }

    public String getTwoClassifyImageUrl() {
        return twoClassifyImageUrl;
    }

    public void setTwoClassifyImageUrl(String twoClassifyImageUrl) {
        this.twoClassifyImageUrl = twoClassifyImageUrl;
    }

    public int getThreeClassifyId() {
        return threeClassifyId;
    }

    public void setThreeClassifyId(int threeClassifyId) {
        this.threeClassifyId = threeClassifyId;
    }

    public String getThreeClassifyName() {
        return threeClassifyName;
    }

    public void setThreeClassifyName(String threeClassifyName) {
        this.threeClassifyName = threeClassifyName;
    }

    public String getThreeClassifyImageUrl() {
        return threeClassifyImageUrl;
    }

    public void setThreeClassifyImageUrl(String threeClassifyImageUrl) {
        this.threeClassifyImageUrl = threeClassifyImageUrl;
    }
}
