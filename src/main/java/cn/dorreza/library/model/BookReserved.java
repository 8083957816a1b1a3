/*
 * Carries one reserved book's data for display: its identity and cover, comment figures, the
 * library that holds it, and the reservation's expiry, status code, creation time and status text.
 * Values are stored exactly as given, and nothing here derives reserveStatusDes from reserveStatus
 * or checks reserveExpires against createDate. Any such link must be kept by whoever fills the
 * object.
 */
package cn.dorreza.library.model;

/**
 * A book the user has reserved, as the shelf shows it.
 */
public class BookReserved {
    private int bookReservedId;
    private String bookName;
    private String author;
    /**
     * The field name is upper case, and setISBN's parameter is spelled iSBN, so the setter assigns
     * the field without this.
     */
    private String ISBN;
    private String bookPicUrl;
    private int commentScore;
    private int commentNum;
    private int libraryNo;
    private String libraryName;
    /**
     * Held as a long, like createDate; the class applies no unit or time zone to either value.
     */
    private long reserveExpires;
    /**
     * A raw code with no range check; its text form is kept separately in reserveStatusDes and is
     * never derived from it here.
     */
    private int reserveStatus;
    private long createDate;
    /**
     * Like every boolean field here, this reads false until setIsReserveStreamVisible is called.
     */
    private boolean isReserveStreamVisible;
    private String reserveStatusDes;

    public int getBookReservedId() {
        return bookReservedId;
    }

    public void setBookReservedId(int bookReservedId) {
        this.bookReservedId = bookReservedId;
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

    public void setCommentNum(int commentNum) {
        this.commentNum = commentNum;
    }

    public void setLibraryNo(int libraryNo) {
        this.libraryNo = libraryNo;
    }

    public String getLibraryName() {
        return libraryName;
    }

    public void setLibraryName(String libraryName) {
        this.libraryName = libraryName;
    }

    public long getReserveExpires() {
        return reserveExpires;
    }

    public void setReserveExpires(long reserveExpires) {
        this.reserveExpires = reserveExpires;
    }

    public int getReserveStatus() {
        return reserveStatus;
    }

    public void setReserveStatus(int reserveStatus) {
        this.reserveStatus = reserveStatus;
    }

    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public boolean isReserveStreamVisible() {
        return isReserveStreamVisible;
    }

    public void setIsReserveStreamVisible(boolean isReserveStreamVisible) {
        this.isReserveStreamVisible = isReserveStreamVisible;
    }

    public String getReserveStatusDes() {
        return reserveStatusDes;
    }

    public void setReserveStatusDes(String reserveStatusDes) {
        this.reserveStatusDes = reserveStatusDes;
    }
}
