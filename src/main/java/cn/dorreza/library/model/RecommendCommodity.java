/*
 * Plain holder for one recommended commodity: titles, descriptive text, two prices, a link and a
 * picture list, each read and written through its own accessor with no logic.
 */
package cn.dorreza.library.model;

import java.util.List;

/**
 * A recommended mall commodity.
 */
public class RecommendCommodity {
    private String Title;
    private String PackageTitle;
    private String PackageDesc;
    private String SellingPoints;
    /**
     * OriginalPrice and CurrentPrice are independent doubles that are 0.0 until set; nothing here
     * relates them, so CurrentPrice may exceed OriginalPrice.
     */
    private double OriginalPrice;
    private double CurrentPrice;
    /**
     * Url is kept as a raw string and is never parsed here.
     */
    private String Url;
    /**
     * The picture list is kept by reference as passed in and handed back the same way.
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

    public String getPackageDesc() {
        return PackageDesc;
    }

    public void setPackageDesc(String packageDesc) {
        PackageDesc = packageDesc;
    }

    public String getSellingPoints() {
        return SellingPoints;
    }

    public void setSellingPoints(String sellingPoints) {
        SellingPoints = sellingPoints;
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
