/*
 * Serializable holder for one recording: book name, ISBN, cover, title, description, length,
 * creation time and a list of audio addresses, each with a plain getter and setter. Because it is
 * Serializable, writing an instance also writes the list, so the list given to setAudioUrlList
 * must itself serialize. getAudioBookImg2 reads the same field as getAudioBookImg, so both always
 * return the same value.
 */
package cn.dorreza.library.model;

import java.io.Serializable;
import java.util.List;

/**
 * A recording of a book, published or kept in the local database.
 */
public class AudioBook implements Serializable {
    private int audioNo;
    private String bookName;
    private String audioBookISBN;
    private String audioBookImg;
    private String audioTitle;
    private String audioDes;
    /**
     * Length of the recording in seconds.
     */
    private long audioTime;
    private long audioCreateDate;
    /**
     * Null until set; setAudioUrlList stores the caller's list itself rather than a copy.
     */
    private List<String> audioUrlList;

    public int getAudioNo() {
        return audioNo;
    }

    public void setAudioNo(int audioNo) {
        this.audioNo = audioNo;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public String getAudioBookISBN() {
        return audioBookISBN;
    }

    public void setAudioBookISBN(String audioBookISBN) {
        this.audioBookISBN = audioBookISBN;
    }

    public String getAudioBookImg() {
        return audioBookImg;
    }

    public void setAudioBookImg(String audioBookImg) {
        this.audioBookImg = audioBookImg;
    }

    public String getAudioTitle() {
        return audioTitle;
    }

    public void setAudioTitle(String audioTitle) {
        this.audioTitle = audioTitle;
    }

    public String getAudioDes() {
        return audioDes;
    }

    public void setAudioDes(String audioDes) {
        this.audioDes = audioDes;
    }

    public long getAudioTime() {
        return audioTime;
    }

    public void setAudioTime(long audioTime) {
        this.audioTime = audioTime;
    }

    public long getAudioCreateDate() {
        return audioCreateDate;
    }

    public void setAudioCreateDate(long audioCreateDate) {
        this.audioCreateDate = audioCreateDate;
    }

    public List<String> getAudioUrlList() {
        return audioUrlList;
    }

    public void setAudioUrlList(List<String> audioUrlList) {
        this.audioUrlList = audioUrlList;
    }

    /**
     * The cover as the local database stores it: the same address as getAudioBookImg.
     */
    public String getAudioBookImg2() {
        return audioBookImg;
    }
}
