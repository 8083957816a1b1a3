/*
 * Holds one borrow record: id and status codes, the book's name, author, ISBN and cover, the
 * library, the borrow time and four flags. Each has a plain accessor, and setters assign without
 * checks.
 */
package cn.dorreza.library.model;

/**
 * A book the user has borrowed, as the shelf shows it.
 */
public class BookBorrowed {
    private int borrowId;
    /**
     * A numeric status code; borrowStatusDes holds its text separately, and nothing here keeps the
     * two in step.
     */
    private int borrowStatus;
    private String bookName;
    private String author;
    /**
     * setISBN takes a parameter named iSBN and assigns the field directly.
     */
    private String ISBN;
    private String bookPicUrl;
    private int commentScore;
    /**
     * A long; this class does not convert or check it.
     */
    private long borrowDate;
    /**
     * Boolean flags follow the JavaBeans pattern: the getter is isRenew() and the setter
     * setIsRenew, and the same shape holds for isReview and isBorrowStreamVisible.
     */
    private boolean isRenew;
    /**
     * A string rather than a numeric level.
     */
    private String breakageLevel;
    private boolean isReview;
    private String libraryName;
    private boolean isBorrowStreamVisible;
    private String borrowStatusDes;

    public int getBorrowId() {
        return borrowId;
    }

    public void setBorrowId(int borrowId) {
        this.borrowId = borrowId;
    }

    public int getBorrowStatus() {
        return borrowStatus;
    }

    public void setBorrowStatus(int borrowStatus) {
        this.borrowStatus = borrowStatus;
    }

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

    public void setCommentScore(int commentScore) {
        this.commentScore = commentScore;
    }

    public long getBorrowDate() {
        return borrowDate;
    }

    public void setBorrowDate(long borrowDate) {
        this.borrowDate = borrowDate;
    }

    public boolean isRenew() {
        return isRenew;
    }

    public void setIsRenew(boolean isRenew) {
        this.isRenew = isRenew;
    }

    public String getBreakageLevel() {
        return breakageLevel;
    }

    public void setBreakageLevel(String breakageLevel) {
        this.breakageLevel = breakageLevel;
    }

    public boolean isReview() {
        return isReview;
    }

    public void setIsReview(boolean isReview) {
        this.isReview = isReview;
    }

    public String getLibraryName() {
        return libraryName;
    }

    public void setLibraryName(String libraryName) {
        this.libraryName = libraryName;
    }

    public boolean isBorrowStreamVisible() {
        return isBorrowStreamVisible;
    }

    public void setIsBorrowStreamVisible(boolean isBorrowStreamVisible) {
        this.isBorrowStreamVisible = isBorrowStreamVisible;
    }

    public String getBorrowStatusDes() {
        return borrowStatusDes;
    }

    public void setBorrowStatusDes(String borrowStatusDes) {
        this.borrowStatusDes = borrowStatusDes;
    }
}
