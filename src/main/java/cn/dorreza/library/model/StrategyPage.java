/*
 * Holds one page of a guide: a picture link, its text and a page index.
 */
package cn.dorreza.library.model;

/**
 * A page of a book's reading guide.
 */
public class StrategyPage {
    private String pictureUrl;
    private String content;
    /**
     * pageIndex is 0 until set; nothing here checks its range.
     */
    private int pageIndex;

    public String getPictureUrl() {
        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }
}
