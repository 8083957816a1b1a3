/*
 * Plain holder for one recommended article's fields, filled through setters and read back through
 * getters with no checks or derived values between them. Reference fields stay null and numeric
 * fields stay zero until they are set.
 */
package cn.dorreza.library.model;

import java.util.List;

/**
 * A recommended article.
 */
public class RecommendArticleEntity {
    private String Id;
    private String Title;
    private String PackageTitle;
    private String Description;
    /**
     * TsCreateDate is stored exactly as given; nothing here converts or validates it, and it is 0
     * until set.
     */
    private long TsCreateDate;
    /**
     * ReadCount and PraiseCount are plain ints with no lower bound enforced, and nothing in this
     * class increments them.
     */
    private int ReadCount;
    private int PraiseCount;
    /**
     * Both picture lists are held by reference: the setters keep the caller's list, so later
     * changes to that list, or to the one a getter returns, show through here.
     */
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

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public long getTsCreateDate() {
        return TsCreateDate;
    }

    public void setTsCreateDate(long tsCreateDate) {
        TsCreateDate = tsCreateDate;
    }

    public int getReadCount() {
        return ReadCount;
    }

    public void setReadCount(int readCount) {
        ReadCount = readCount;
    }

    public int getPraiseCount() {
        return PraiseCount;
    }

    public void setPraiseCount(int praiseCount) {
        PraiseCount = praiseCount;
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
