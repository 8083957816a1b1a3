/*
 * The caller starts the camera or gallery intent; when the result comes back, getSourcePath turns
 * the sent intent and the returned data into a file path. loadBitmap then decodes that file at a
 * reduced sample size, and compressBitmap rotates and scales the decoded bitmap to its final size.
 * The camera path depends on the exact Intent object from createCameraIntent, since the output
 * file is recorded only in its extra. The get* methods are plain aliases.
 */
package cn.dorreza.library.common;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;

/**
 * Picks a picture from the camera or the gallery, finds the file behind the result and loads and
 * shrinks it before an upload.
 */
public class ImagePicker {

    /** Longest side, in pixels, a picture keeps after compressBitmap. */
    private static final int MAX_SIDE = 1280;

    /** Camera intent that saves the photo to a new file in CacheDirs.picsDir. */
    public static Intent createCameraIntent() {
        File dir = new File(CacheDirs.picsDir);
        dir.mkdirs();
        // File names come from the current millisecond, so two intents made in the same
        // millisecond point at the same file.
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The path is kept only in this extra, so the caller must keep the returned Intent and
        // pass it to getSourcePath as sentIntent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        return intent;
    }

    /**
     * Same as createCameraIntent; each call makes a new file name.
     */
    public static Intent getCameraIntent() {
        return createCameraIntent();
    }

    /** Gallery intent for one picture. */
    public static Intent createGalleryIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        return intent;
    }

    /**
     * Same as createGalleryIntent.
     */
    public static Intent getGalleryIntent() {
        return createGalleryIntent();
    }

    /**
     * The file path of the picked picture: the camera's output file when sentIntent is a camera
     * intent, else the file behind the returned data URI. Null when none can be found.
     */
    public static String getSourcePath(Context context, Intent sentIntent, Intent data) {
        // The case is chosen by the action of the sent intent, not by data, so a camera result
        // with null data still yields the output path.
        if (sentIntent != null && MediaStore.ACTION_IMAGE_CAPTURE.equals(sentIntent.getAction())) {
            Uri output = sentIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // No check is made that the camera wrote the file, so the path comes back even for a
            // capture that produced nothing.
            return output == null ? null : output.getPath();
        }
        if (data == null || data.getData() == null) {
            return null;
        }
        Uri uri = data.getData();
        // file: URIs already hold the path; any other scheme is looked up through the DATA column
        // of the content resolver.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        // The resolver may return a null cursor; getColumnIndexOrThrow throws
        // IllegalArgumentException when the provider has no DATA column.
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            // An empty cursor gives null; only the first row is read.
            if (cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
            return null;
        } finally {
            // Closed on every path, including the returns inside the try.
            cursor.close();
        }
    }

    /**
     * Alias of getSourcePath, with the same arguments and null result.
     */
    public static String getResultPath(Context context, Intent sentIntent, Intent data) {
        return getSourcePath(context, sentIntent, data);
    }

    /**
     * Alias of getSourcePath, with the same arguments and null result.
     */
    public static String getImagePath(Context context, Intent sentIntent, Intent data) {
        return getSourcePath(context, sentIntent, data);
    }

    /** Decodes the file, sampled down so its longest side is at most twice MAX_SIDE. */
    public static Bitmap loadBitmap(String path) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // If the file cannot be decoded, outWidth and outHeight are -1, the loop below never runs,
        // and the second decode returns null, which ends in the IOException.
        int longest = Math.max(options.outWidth, options.outHeight);
        int sample = 1;
        // Doubles the sample until the integer-divided side fits in 2 * MAX_SIDE = 2560. For
        // example, with a 4000 px side, 4000/1 > 2560 gives sample 2; 4000/2 = 2000 fits, so the
        // file decodes at 2000 px.
        while (longest / sample > MAX_SIDE * 2) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        // Reuses the same options object with bounds-only decoding switched off.
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            throw new IOException("cannot decode " + path);
        }
        return bitmap;
    }

    public static Bitmap readBitmap(String path) throws IOException {
        return loadBitmap(path);
    }

    /**
     * Turns the bitmap upright as the EXIF orientation of srcPath says and scales it so its
     * longest side is at most MAX_SIDE. The caller saves the result at destPath.
     */
    public static Bitmap compressBitmap(String srcPath, String destPath, Bitmap bitmap) throws IOException {
        int degrees = 0;
        // The ExifInterface constructor throws IOException when srcPath cannot be read; a missing
        // tag defaults to normal, and flips or transposes also leave degrees at 0.
        switch (new ExifInterface(srcPath).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
            default:
                break;
        }
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // For example, a 2000 px side gives scale 1280/2000 = 0.64, so a 2000x1500 bitmap becomes
        // 1280x960; a side of 1280 or less keeps scale 1.
        float scale = longest > MAX_SIDE ? (float) MAX_SIDE / longest : 1f;
        if (degrees == 0 && scale == 1f) {
            // This is the very same Bitmap instance, so the input must not be recycled before the
            // result is used.
            return bitmap;
        }
        Matrix matrix = new Matrix();
        // Scales first, then rotates; for 90 or 270 degrees the width and height are swapped, so
        // 1280x960 becomes 960x1280.
        matrix.postScale(scale, scale);
        matrix.postRotate(degrees);
        // The final true filters while scaling; the source bitmap is left unchanged.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
