/*
 * Plain holder for one comment a user left on a book: the book's ISBN, name, author and picture,
 * the comment text, its score and its time.
 */
package cn.dorreza.library.model;

/**
 * A comment the user wrote on a book.
 */
public class UserComment {
    private String ISBN;
    private String bookName;
    private String author;
    private String bookPicUrl;
    private String content;
    /**
     * commentScore is an int kept as set with no range enforced here, so 0 means either unset or a
     * real zero.
     */
    private int commentScore;
    /**
     * commentTime is a long with no unit conversion applied here.
     */
    private long commentTime;

    public String getISBN() {
        return ISBN;
    }

    public void setISBN(String iSBN) {
        ISBN = iSBN;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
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

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getCommentScore() {
        return commentScore;
    }

    public void setCommentScore(int commentScore) {
        this.commentScore = commentScore;
    }

    public long getCommentTime() {
        return commentTime;
    }

    public void setCommentTime(long commentTime) {
        this.commentTime = commentTime;
    }
}
