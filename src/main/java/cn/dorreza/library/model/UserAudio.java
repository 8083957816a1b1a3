/*
 * Plain holder for one user recording of a book: the book, the recording's title, description,
 * time and audio links, the uploader's name and picture, its rank, counts and two flags. Values
 * pass through setters and getters unchanged.
 */
package cn.dorreza.library.model;

import java.util.List;

/**
 * A user's recording of a book, as the book's recording list shows it.
 */
public class UserAudio {
    private int userAudioNo;
    private String ISBN;
    private String bookName;
    /**
     * bookImgUrl and audioDes are written only through their setters; this class exposes no getter
     * for them.
     */
    private String bookImgUrl;
    private String audioTitle;
    private String audioDes;
    /**
     * audioCreateDate is a long and audioTime an int, both stored as given with no unit conversion
     * here.
     */
    private long audioCreateDate;
    private int audioTime;
    /**
     * audioUrlList is held by reference, so one recording may list several links and the caller's
     * list is shared.
     */
    private List<String> audioUrlList;
    private String userNickName;
    private String userHeadPicUrl;
    /**
     * rank, playCount and likeCount are plain ints, and nothing here ties likeCount to isLiked.
     */
    private int rank;
    private int playCount;
    private int likeCount;
    private boolean isLiked;
    /**
     * isSelfAudio is false until set; its setter is setIsSelfAudio and its getter isSelfAudio, the
     * same pairing as isLiked.
     */
    private boolean isSelfAudio;

    public int getUserAudioNo() {
        return userAudioNo;
    }

    public void setUserAudioNo(int userAudioNo) {
        this.userAudioNo = userAudioNo;
    }

    public String getISBN() {
        return ISBN;
    }

    /**
     * The assignment needs no this because the parameter iSBN differs in case from the field ISBN.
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

    public void setBookImgUrl(String bookImgUrl) {
        this.bookImgUrl = bookImgUrl;
    }

    public String getAudioTitle() {
        return audioTitle;
    }

    public void setAudioTitle(String audioTitle) {
        this.audioTitle = audioTitle;
    }

    public void setAudioDes(String audioDes) {
        this.audioDes = audioDes;
    }

    public long getAudioCreateDate() {
        return audioCreateDate;
    }

    public void setAudioCreateDate(long audioCreateDate) {
        this.audioCreateDate = audioCreateDate;
    }

    public int getAudioTime() {
        return audioTime;
    }

    public void setAudioTime(int audioTime) {
        this.audioTime = audioTime;
    }

    public List<String> getAudioUrlList() {
        return audioUrlList;
    }

    public void setAudioUrlList(List<String> audioUrlList) {
        this.audioUrlList = audioUrlList;
    }

    public String getUserNickName() {
        return userNickName;
    }

    public void setUserNickName(String userNickName) {
        this.userNickName = userNickName;
    }

    public String getUserHeadPicUrl() {
        return userHeadPicUrl;
    }

    public void setUserHeadPicUrl(String userHeadPicUrl) {
        this.userHeadPicUrl = userHeadPicUrl;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getPlayCount() {
        return playCount;
    }

    public void setPlayCount(int playCount) {
        this.playCount = playCount;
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

    public boolean isSelfAudio() {
        return isSelfAudio;
    }

    public void setIsSelfAudio(boolean isSelfAudio) {
        this.isSelfAudio = isSelfAudio;
    }
}
