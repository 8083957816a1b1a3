/*
 * Public fields with no accessors or checks; all are null until a caller assigns them.
 */
package cn.dorreza.library.model;

import android.graphics.Bitmap;

/**
 * A page shared to WeChat: title, text, thumbnail (picture url, or a bitmap) and link.
 */
public class WXShare {
    public String title;
    public String content;
    public String picture;
    public Bitmap bitmap;
    public String webpageUrl;
}
