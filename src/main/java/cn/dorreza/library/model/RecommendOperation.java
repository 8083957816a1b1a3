/*
 * Plain holder for one recommended event or product, carrying its titles, sponsor, place and
 * dates, prices, applicant count, link and pictures. Each field has a getter and setter that pass
 * the value straight through; unset strings and the list stay null, and numbers stay 0.
 */
package cn.dorreza.library.model;

import java.util.List;

/**
 * A recommended event or product.
 */
public class RecommendOperation {
    private String Title;
    private String PackageTitle;
    /**
     * This Recommend field is a String and is unrelated to the Recommend class of this package
     * despite the shared name.
     */
    private String Recommend;
    private String Sponsor;
    private String ActionAddress;
    /**
     * ActionDate and the apply window dates are plain strings; no parsing, and no ordering between
     * ApplyStartDate and ApplyEndDate, is done here.
     */
    private String ActionDate;
    private String ApplyStartDate;
    private String ApplyEndDate;
    /**
     * The two prices are independent doubles with no relation enforced between them.
     */
    private double OriginalPrice;
    private double CurrentPrice;
    /**
     * AppliedCount is a plain int, 0 until set and never changed by this class.
     */
    private int AppliedCount;
    private String Url;
    /**
     * The picture list is stored and returned by reference, not copied.
     */
    private List<String> PackagePictures;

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

    public String getRecommend() {
        return Recommend;
    }

    public void setRecommend(String recommend) {
        Recommend = recommend;
    }

    public String getSponsor() {
        return Sponsor;
    }

    public void setSponsor(String sponsor) {
        Sponsor = sponsor;
    }

    public String getActionAddress() {
        return ActionAddress;
    }

    public void setActionAddress(String actionAddress) {
        ActionAddress = actionAddress;
    }

    public String getActionDate() {
        return ActionDate;
    }

    public void setActionDate(String actionDate) {
        ActionDate = actionDate;
    }

    public String getApplyStartDate() {
        return ApplyStartDate;
    }

    public void setApplyStartDate(String applyStartDate) {
        ApplyStartDate = applyStartDate;
    }

    public String getApplyEndDate() {
        return ApplyEndDate;
    }

    public void setApplyEndDate(String applyEndDate) {
        ApplyEndDate = applyEndDate;
    }

    public double getOriginalPrice() {
        return OriginalPrice;
    }

    public void setOriginalPrice(double originalPrice) {
        OriginalPrice = originalPrice;
    }

    public double getCurrentPrice() {
        return CurrentPrice;
    }

    public void setCurrentPrice(double currentPrice) {
        CurrentPrice = currentPrice;
    }

    public int getAppliedCount() {
        return AppliedCount;
    }

    public void setAppliedCount(int appliedCount) {
        AppliedCount = appliedCount;
    }

    public String getUrl() {
        return Url;
    }

    public void setUrl(String url) {
        Url = url;
    }

    public List<String> getPackagePictures() {
        return PackagePictures;
    }

    public void setPackagePictures(List<String> packagePictures) {
        PackagePictures = packagePictures;
    }
}
