// Stand-in for the Tencent IM SDK class com.tencent.TIMImageElem (not served). The SDK uploads
// the file at the path and fills the image list when the message is sent; here the list is
// filled from the local file itself (original, thumb of at most 198 px, large of at most 720 px).
package com.tencent;

import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

public class TIMImageElem extends TIMElem {
    private String path;
    private final ArrayList<TIMImage> imageList = new ArrayList<TIMImage>();

    public TIMImageElem() {
        super(TIMElemType.Image);
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public ArrayList<TIMImage> getImageList() {
        return imageList;
    }

    /** Called when the message carrying this element is sent. */
    void fillImages() {
        if (path == null || !imageList.isEmpty()) {
            return;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        long w = Math.max(bounds.outWidth, 0);
        long h = Math.max(bounds.outHeight, 0);
        String url = Uri.fromFile(new File(path)).toString();
        imageList.add(new TIMImage(TIMImageType.Original, url, w, h));
        imageList.add(scaled(TIMImageType.Thumb, url, w, h, 198));
        imageList.add(scaled(TIMImageType.Large, url, w, h, 720));
    }

    private static TIMImage scaled(TIMImageType type, String url, long w, long h, long max) {
        long longSide = Math.max(w, h);
        if (longSide <= max) {
            return new TIMImage(type, url, w, h);
        }
        return new TIMImage(type, url, w * max / longSide, h * max / longSide);
    }
}
