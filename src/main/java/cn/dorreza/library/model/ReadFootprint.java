/*
 * Holds one book of a reading footprint by ISBN, name, author and cover, each a String passed
 * through unchanged. A reflection-based reader such as Gson with default naming matches these
 * capitalized field names against keys exactly.
 */
package cn.dorreza.library.model;

/**
 * A book of a child's reading footprint.
 */
public class ReadFootprint {
    private String ISBN;
    private String BookName;
    private String Author;
    private String BookCover;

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

    public String getBookCover() {
        return BookCover;
    }

    public void setBookCover(String bookCover) {
        BookCover = bookCover;
    }
}
