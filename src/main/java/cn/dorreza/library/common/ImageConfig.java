/*
 * Keeps one folder for compressed pictures: the static block creates it when the class is first
 * used, and saveImage writes a bitmap there as a full-quality JPEG.
 */
package cn.dorreza.library.common;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Where compressed pictures are kept before they are uploaded.
 */
public class ImageConfig {

    /** Folder of the compressed pictures, ending in "/". */
    public static final String imageDirectory = CacheDirs.picsDir;

    static {
        new File(imageDirectory).mkdirs();
    }

    /** Writes the picture as imageDirectory + name + ".JPEG". */
    public static void saveImage(Bitmap bitmap, String name) throws IOException {
        File directory = new File(imageDirectory);
        // The folder may have been removed since class loading, so it is checked again; exists()
        // comes first so that mkdirs() returning false for a folder that already exists is not
        // treated as a failure.
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("cannot create " + imageDirectory);
        }
        // FileOutputStream truncates an existing file, so saving under the same name twice
        // replaces the picture.
        FileOutputStream out = new FileOutputStream(new File(directory, name + ".JPEG"));
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
        } finally {
            // Runs even when compress or flush throws, so the stream is always closed.
            out.close();
        }
    }
}
