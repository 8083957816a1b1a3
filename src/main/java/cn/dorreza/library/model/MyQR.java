/*
 * Four public String fields, set directly, each null until assigned.
 */
package cn.dorreza.library.model;

/**
 * The content of the user's QR code, written out as JSON.
 */
public class MyQR {
    public String parentsUserId;
    public String check;
    public String time;
    public String babyId;
}
