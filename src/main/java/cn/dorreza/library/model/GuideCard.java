/*
 * Describes one reading-guide card of a book: its number, the book's ISBN, the card text, a
 * description, an image, and where it sits in the book.
 */
package cn.dorreza.library.model;

/**
 * A reading guide card of a book.
 */
public class GuideCard {
    private int cardNo;
    private String ISBN;
    private String cardContent;
    private String cardDes;
    private String cardImg;
    /**
     * The page is kept twice, as an int index and as a String number that is returned exactly as
     * stored, without parsing.
     */
    private int cardPageIndex;
    private String cardPageNum;

    public void setCardNo(int cardNo) {
        this.cardNo = cardNo;
    }

    public void setISBN(String iSBN) {
        ISBN = iSBN;
    }

    public String getCardContent() {
        return cardContent;
    }

    public void setCardContent(String cardContent) {
        this.cardContent = cardContent;
    }

    public void setCardDes(String cardDes) {
        this.cardDes = cardDes;
    }

    public String getCardImg() {
        return cardImg;
    }

    public void setCardImg(String cardImg) {
        this.cardImg = cardImg;
    }

    public void setCardPageIndex(int cardPageIndex) {
        this.cardPageIndex = cardPageIndex;
    }

    public String getCardPageNum() {
        return cardPageNum;
    }

    public void setCardPageNum(String cardPageNum) {
        this.cardPageNum = cardPageNum;
    }
}
