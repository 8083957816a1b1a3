/*
 * Holds one picture book's listing data: ISBN, title, author, cover path, borrow count, a
 * comment-score quantity, and a flag for optional reading. Every accessor stores or returns its
 * value unchanged.
 */
package cn.dorreza.library.model;

/**
 * A picture book that can be added to the reading list or recorded.
 */
public class Illustrated {
    private String ISBN;
    private String BookName;
    private String Author;
    private String PicPath;
    /**
     * The counts are unbounded ints that read 0 until set.
     */
    private int BorrowCount;
    private int CommentScoreQty;
    /**
     * Starts false. The getter keeps the field's own prefix as isIsOptionalReading, and together
     * with setIsOptionalReading it gives a JavaBeans-style property named isOptionalReading.
     */
    private boolean IsOptionalReading;

    public String getISBN() {
        return ISBN;
    }

    public void setISBN(String iSBN) {
        ISBN = iSBN;
    }

    public String getBookName() {
        return BookName;
    }

    public void setBookName(String bookName) {
        BookName = bookName;
    }

    public String getAuthor() {
        return Author;
    }

    public void setAuthor(String author) {
        Author = author;
    }

    public String getPicPath() {
        return PicPath;
    }

    public void setPicPath(String picPath) {
        PicPath = picPath;
    }

    public int getBorrowCount() {
        return BorrowCount;
    }

    public void setBorrowCount(int borrowCount) {
        BorrowCount = borrowCount;
    }

    public int getCommentScoreQty() {
        return CommentScoreQty;
    }

    public void setCommentScoreQty(int commentScoreQty) {
        CommentScoreQty = commentScoreQty;
    }

    public boolean isIsOptionalReading() {
        return IsOptionalReading;
    }

    public void setIsOptionalReading(boolean isOptionalReading) {
        IsOptionalReading = isOptionalReading;
    }
}
