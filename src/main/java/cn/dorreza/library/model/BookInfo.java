/*
 * Holds a book's details: text fields, rating and counts, price, sale state, several yes-or-no
 * flags and lists of video, audio, tag and story-radio entries. Each field has a plain getter or
 * setter that reads or assigns without checks. Lists stay null until set, and setters keep the
 * caller's list itself rather than a copy.
 */
package cn.dorreza.library.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A book's details, as the book pages show them.
 */
public class BookInfo {
    private String bookName;
    private String author;
    private String ISBN;
    private String bookPicUrl;
    private String bookIntroduction;
    /**
     * commentScore and commentNum are separate ints; nothing here derives one from the other.
     */
    private int commentScore;
    private int commentNum;
    private int bookReadNum;
    private String readingTypeView;
    private String recommendWord;
    private String aboutAuthor;
    private String praiseReason;
    /**
     * Kept as a double, with no currency or rounding applied here.
     */
    private double price;
    /**
     * An int code rather than a boolean.
     */
    private int mallOnSale;
    /**
     * Each boolean flag pairs an isX getter with a setIsX setter, for example isCollect() and
     * setIsCollect.
     */
    private boolean isCollect;
    private boolean isExistStrategy;
    private boolean isPreBorrow;
    private boolean isAutoRead;
    private boolean isExistGuideRead;
    /**
     * Its getter is isHasAudio and its setter setHasAudio, unlike the isX flags above.
     */
    private boolean hasAudio;
    /**
     * The video, audio and tag lists are plain string lists that stay null until their setters
     * run.
     */
    private List<String> videoUrlList;
    private List<String> audioUrlList;
    private List<String> bookTagList;
    /**
     * Typed as ArrayList, so setBookStoryRadios accepts only that implementation, not any List.
     */
    private ArrayList<BookStoryRadio> bookStoryRadios;

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getISBN() {
        return ISBN;
    }

    public void setISBN(String iSBN) {
        ISBN = iSBN;
    }

    public String getBookPicUrl() {
        return bookPicUrl;
    }

    public void setBookPicUrl(String bookPicUrl) {
        this.bookPicUrl = bookPicUrl;
    }

    public String getBookIntroduction() {
        return bookIntroduction;
    }

    public void setBookIntroduction(String bookIntroduction) {
        this.bookIntroduction = bookIntroduction;
    }

    public int getCommentScore() {
        return commentScore;
    }

    public void setCommentScore(int commentScore) {
        this.commentScore = commentScore;
    }

    public int getCommentNum() {
        return commentNum;
    }

    public void setCommentNum(int commentNum) {
        this.commentNum = commentNum;
    }

    public int getBookReadNum() {
        return bookReadNum;
    }

    public void setBookReadNum(int bookReadNum) {
        this.bookReadNum = bookReadNum;
    }

    public String getReadingTypeView() {
        return readingTypeView;
    }

    public void setReadingTypeView(String readingTypeView) {
        this.readingTypeView = readingTypeView;
    }

    public String getRecommendWord() {
        return recommendWord;
    }

    public void setRecommendWord(String recommendWord) {
        this.recommendWord = recommendWord;
    }

    public String getAboutAuthor() {
        return aboutAuthor;
    }

    public void setAboutAuthor(String aboutAuthor) {
        this.aboutAuthor = aboutAuthor;
    }

    public String getPraiseReason() {
        return praiseReason;
    }

    public void setPraiseReason(String praiseReason) {
        this.praiseReason = praiseReason;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public int getMallOnSale() {
        return mallOnSale;
    }

    public void setMallOnSale(int mallOnSale) {
        this.mallOnSale = mallOnSale;
    }

    public boolean isCollect() {
        return isCollect;
    }

    public void setIsCollect(boolean isCollect) {
        this.isCollect = isCollect;
    }

    public boolean isExistStrategy() {
        return isExistStrategy;
    }

    public void setIsExistStrategy(boolean isExistStrategy) {
        this.isExistStrategy = isExistStrategy;
    }

    public void setIsPreBorrow(boolean isPreBorrow) {
        this.isPreBorrow = isPreBorrow;
    }

    public boolean isAutoRead() {
        return isAutoRead;
    }

    public void setIsAutoRead(boolean isAutoRead) {
        this.isAutoRead = isAutoRead;
    }

    public boolean isExistGuideRead() {
        return isExistGuideRead;
    }

    public void setIsExistGuideRead(boolean isExistGuideRead) {
        this.isExistGuideRead = isExistGuideRead;
    }

    public boolean isHasAudio() {
        return hasAudio;
    }

    public void setHasAudio(boolean hasAudio) {
        this.hasAudio = hasAudio;
    }

    public List<String> getVideoUrlList() {
        return videoUrlList;
    }

    public void setVideoUrlList(List<String> videoUrlList) {
        this.videoUrlList = videoUrlList;
    }

    public List<String> getAudioUrlList() {
        return audioUrlList;
    }

    public void setAudioUrlList(List<String> audioUrlList) {
        this.audioUrlList = audioUrlList;
    }

    public List<String> getBookTagList() {
        return bookTagList;
    }

    public void setBookTagList(List<String> bookTagList) {
        this.bookTagList = bookTagList;
    }

    public void setBookStoryRadios(ArrayList<BookStoryRadio> bookStoryRadios) {
        this.bookStoryRadios = bookStoryRadios;
    }
}
