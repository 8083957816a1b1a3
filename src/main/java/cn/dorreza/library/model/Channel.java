/*
 * Plain public fields with no accessors; values are read and written directly.
 */
package cn.dorreza.library.model;

/**
 * A payment channel: type 1 with category 0 is Alipay, category 1 is WeChat.
 */
public class Channel {
    public int type;
    public int category;
    public String channelId;
    public String description;
}
