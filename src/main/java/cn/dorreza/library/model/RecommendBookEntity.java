/*
 * Plain holder for one recommended book, set and read field by field with no logic between setter
 * and getter. Unset strings and lists stay null, the counts and Score stay 0, and IsExistBookPart
 * stays false.
 */
package cn.dorreza.library.model;

import java.util.List;

/**
 * A recommended book.
 */
public class RecommendBookEntity {
    private String Id;
    private String Title;
    private String PackageTitle;
    /**
     * ExpertName, ExpertComment and PatriarchComment are independent strings, and any of them may
     * be null when unset.
     */
    private String ExpertName;
    private String ExpertComment;
    private String PatriarchComment;
    /**
     * Score is a float kept exactly as set; no range is enforced here.
     */
    private float Score;
    /**
     * BorrowCount is an int with no bound enforced here.
     */
    private int BorrowCount;
    /**
     * Its getter is named isIsExistBookPart, keeping the field's own Is prefix after the is of a
     * boolean accessor.
     */
    private boolean IsExistBookPart;
    /**
     * Tags and both picture lists are stored and returned by reference, not copied, so the caller
     * and this object share one list.
     */
    private List<String> Tags;
    private List<String> RecommendPictures;
    private List<String> PackagePictures;

    public String getId() {
        return Id;
    }

    public void setId(String id) {
        Id = id;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public String getPackageTitle() {
        return PackageTitle;
    }

    public void setPackageTitle(String packageTitle) {
        PackageTitle = packageTitle;
    }

    public String getExpertName() {
        return ExpertName;
    }

    public void setExpertName(String expertName) {
        ExpertName = expertName;
    }

    public String getExpertComment() {
        return ExpertComment;
    }

    public void setExpertComment(String expertComment) {
        ExpertComment = expertComment;
    }

    public String getPatriarchComment() {
        return PatriarchComment;
    }

    public void setPatriarchComment(String patriarchComment) {
        PatriarchComment = patriarchComment;
    }

    public float getScore() {
        return Score;
    }

    public void setScore(float score) {
        Score = score;
    }

    public int getBorrowCount() {
        return BorrowCount;
    }

    public void setBorrowCount(int borrowCount) {
        BorrowCount = borrowCount;
    }

    public boolean isIsExistBookPart() {
        return IsExistBookPart;
    }

    public void setIsExistBookPart(boolean isExistBookPart) {
        IsExistBookPart = isExistBookPart;
    }

    public List<String> getTags() {
        return Tags;
    }

    public void setTags(List<String> tags) {
        Tags = tags;
    }

    public List<String> getRecommendPictures() {
        return RecommendPictures;
    }

    public void setRecommendPictures(List<String> recommendPictures) {
        RecommendPictures = recommendPictures;
    }

    public List<String> getPackagePictures() {
        return PackagePictures;
    }

    public void setPackagePictures(List<String> packagePictures) {
        PackagePictures = packagePictures;
    }
}
