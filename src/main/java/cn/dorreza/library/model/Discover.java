/*
 * Holds one discovery entry of any resource kind in a single flat bean. It has shared fields such
 * as ids, title, description, link and counts, plus fields that only some kinds use: prices,
 * action address and date, package title and picture lists. ResourceType decides which of these
 * carry meaning, but the class enforces nothing, so unused fields stay null or 0. MallCategories
 * lets one entry carry a row of mall categories in place of a resource.
 */
package cn.dorreza.library.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An entry of the discovery list: article, activity, goods list or goods, by ResourceType.
 */
public class Discover {
    /**
     * SysNo is a long while Id and ResourceSysNo are ints, so the three keep separate number
     * spaces and cannot be used in place of one another.
     */
    private long SysNo;
    private int Id;
    private int Type;
    private int ResourceType;
    private int ResourceSysNo;
    private String Title;
    private String Description;
    private String Url;
    /**
     * CreateDate and ActionDate are strings, stored as received with no parsing or format check.
     */
    private String CreateDate;
    private int ReadCount;
    private int PraiseCount;
    /**
     * The counts are ints that default to 0, so an entry of a kind that lacks a given count reads
     * 0 rather than null.
     */
    private int AppliedCount;
    private int BoughtCount;
    private int HoldCount;
    /**
     * PackageTitle and SellingPoints are plain strings with no length or format rule here.
     */
    private String PackageTitle;
    private String SellingPoints;
    private String ActionAddress;
    private String ActionDate;
    /**
     * Prices are boxed Doubles, so an absent price stays null. Unboxing one while it is unset, for
     * example to compare OriginalPrice with CurrentPrice, throws NullPointerException.
     */
    private Double OriginalPrice;
    private Double CurrentPrice;
    /**
     * A stored flag, never computed from the two prices, so it can be true even when CurrentPrice
     * is not below OriginalPrice.
     */
    private boolean ShowDiscount;
    /**
     * The three picture lists are separate and each may be null; their getters return the stored
     * list itself.
     */
    private List<String> DiscoverPictures;
    private List<String> SponsorPictures;
    private List<String> ContentPictures;
    /**
     * Only set on the mall category row the list builds itself.
     */
    private ArrayList<MallCategory> MallCategories;

    public long getSysNo() {
        return SysNo;
    }

    public void setSysNo(long sysNo) {
        SysNo = sysNo;
    }

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public int getType() {
        return Type;
    }

    public void setType(int type) {
        Type = type;
    }

    public int getResourceType() {
        return ResourceType;
    }

    public void setResourceType(int resourceType) {
        ResourceType = resourceType;
    }

    public void setResourceSysNo(int resourceSysNo) {
        ResourceSysNo = resourceSysNo;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public String getUrl() {
        return Url;
    }

    public void setUrl(String url) {
        Url = url;
    }

    public String getCreateDate() {
        return CreateDate;
    }

    public void setCreateDate(String createDate) {
        CreateDate = createDate;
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

    public int getAppliedCount() {
        return AppliedCount;
    }

    public void setAppliedCount(int appliedCount) {
        AppliedCount = appliedCount;
    }

    public int getBoughtCount() {
        return BoughtCount;
    }

    public void setBoughtCount(int boughtCount) {
        BoughtCount = boughtCount;
    }

    public int getHoldCount() {
        return HoldCount;
    }

    public void setHoldCount(int holdCount) {
        HoldCount = holdCount;
    }

    public String getPackageTitle() {
        return PackageTitle;
    }

    public void setPackageTitle(String packageTitle) {
        PackageTitle = packageTitle;
    }

    public String getSellingPoints() {
        return SellingPoints;
    }

    public void setSellingPoints(String sellingPoints) {
        SellingPoints = sellingPoints;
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

    public Double getOriginalPrice() {
        return OriginalPrice;
    }

    public void setOriginalPrice(Double originalPrice) {
        OriginalPrice = originalPrice;
    }

    public Double getCurrentPrice() {
        return CurrentPrice;
    }

    public void setCurrentPrice(Double currentPrice) {
        CurrentPrice = currentPrice;
    }

    public boolean isShowDiscount() {
        return ShowDiscount;
    }

    public void setShowDiscount(boolean showDiscount) {
        ShowDiscount = showDiscount;
    }

    public List<String> getDiscoverPictures() {
        return DiscoverPictures;
    }

    public void setDiscoverPictures(List<String> discoverPictures) {
        DiscoverPictures = discoverPictures;
    }

    public List<String> getSponsorPictures() {
        return SponsorPictures;
    }

    public void setSponsorPictures(List<String> sponsorPictures) {
        SponsorPictures = sponsorPictures;
    }

    public List<String> getContentPictures() {
        return ContentPictures;
    }

    public void setContentPictures(List<String> contentPictures) {
        ContentPictures = contentPictures;
    }

    /**
     * Declared as ArrayList rather than List, so a setter caller must pass an ArrayList; the
     * getter returns that same object by reference.
     */
    public ArrayList<MallCategory> getMallCategories() {
        return MallCategories;
    }

    public void setMallCategories(ArrayList<MallCategory> mallCategories) {
        MallCategories = mallCategories;
    }
}
