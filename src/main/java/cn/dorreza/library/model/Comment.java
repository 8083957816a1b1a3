/*
 * Holds one book comment for display: its number, the commenter's nickname and head picture, the
 * text, a score, a time held as a long, a like count and two flags. Each field is stored as given,
 * and nothing here changes likeCount when isLiked changes. Code that toggles a like must update
 * both.
 */
package cn.dorreza.library.model;

/**
 * A comment on a book.
 */
public class Comment {
    private int commentNo;
    private String nickName;
    private String headPictureUrl;
    private String content;
    private int commentScore;
    /**
     * A long with no unit or time zone applied here.
     */
    private long commentTime;
    private int likeCount;
    private boolean isLiked;
    /**
     * Both flags read false until they are set.
     */
    private boolean isSelf;

    public int getCommentNo() {
        return commentNo;
    }

    public void setCommentNo(int commentNo) {
        this.commentNo = commentNo;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getHeadPictureUrl() {
        return headPictureUrl;
    }

    public void setHeadPictureUrl(String headPictureUrl) {
        this.headPictureUrl = headPictureUrl;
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

    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public boolean isLiked() {
        return isLiked;
    }

    public void setIsLiked(boolean isLiked) {
        this.isLiked = isLiked;
    }

    public boolean isSelf() {
        return isSelf;
    }

    public void setIsSelf(boolean isSelf) {
        this.isSelf = isSelf;
    }
}
