/*
 * Holds one message: its system number, title, content and creation time, each set and read back
 * unchanged. CreateDate is a long that reads 0 until set, and no unit is fixed here.
 */
package cn.dorreza.library.model;

/**
 * A message of the user's message list.
 */
public class Notice {
    private int SysNo;
    private String Title;
    private String Content;
    private long CreateDate;

    public int getSysNo() {
        return SysNo;
    }

    public void setSysNo(int sysNo) {
        SysNo = sysNo;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public String getContent() {
        return Content;
    }

    public void setContent(String content) {
        Content = content;
    }

    public long getCreateDate() {
        return CreateDate;
    }

    public void setCreateDate(long createDate) {
        CreateDate = createDate;
    }
}
