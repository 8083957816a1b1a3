/*
 * Holds one entry of a book search as a bean with a getter and a setter per field: an ISBN, a
 * title, an author, a cover link, a comment score, a borrow count and an introduction. Setters
 * store values as given, so the int fields read 0 and the strings null until they are set.
 */
package cn.dorreza.library.model;

/**
 * A book of the search result list.
 */
public class BookSearchResult {
    private String ISBN;
    private String bookName;
    private String author;
    private String bookPicUrl;
    private int commentScore;
    private int borrowCount;
    private String bookIntroduction;

    public String getISBN() {
        return ISBN;
    }

    /**
     * The parameter is named iSBN, which differs from the field only in case, so the field is
     * assigned without this.
     */
    public void setISBN(String iSBN) {
        ISBN = iSBN;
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

    public String getBookPicUrl() {
        return bookPicUrl;
    }

    public void setBookPicUrl(String bookPicUrl) {
        this.bookPicUrl = bookPicUrl;
    }

    public int getCommentScore() {
        return commentScore;
    }

    public void setCommentScore(int commentScore) {
        this.commentScore = commentScore;
    }

    public int getBorrowCount() {
        return borrowCount;
    }

    public void setBorrowCount(int borrowCount) {
        this.borrowCount = borrowCount;
    }

    public String getBookIntroduction() {
        return bookIntroduction;
    }

    public void setBookIntroduction(String bookIntroduction) {
        this.bookIntroduction = bookIntroduction;
    }
}
