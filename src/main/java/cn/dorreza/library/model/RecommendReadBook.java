/*
 * Plain holder for a book's ISBN, picture link and type name, with straight-through accessors.
 */
package cn.dorreza.library.model;

/**
 * A book recommended for reading on the user page.
 */
public class RecommendReadBook {
    /**
     * BookISBN is kept as a string, so any leading zeros or hyphens stay as given; nothing
     * validates it.
     */
    private String BookISBN;
    private String BookPicUrl;
    private String BookTypeName;

    public String getBookISBN() {
        return BookISBN;
    }

    public void setBookISBN(String bookISBN) {
        BookISBN = bookISBN;
    }

    public String getBookPicUrl() {
        return BookPicUrl;
    }

    public void setBookPicUrl(String bookPicUrl) {
        BookPicUrl = bookPicUrl;
    }

    public String getBookTypeName() {
        return BookTypeName;
    }

    public void setBookTypeName(String bookTypeName) {
        BookTypeName = bookTypeName;
    }
}
