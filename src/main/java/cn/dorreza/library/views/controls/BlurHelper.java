/*
 * blur reads the source into an int array, runs boxBlur along rows into a buffer, then down
 * columns back into the array, and builds the result from that array. The two one-dimensional
 * passes give the mean over a square of side 2 * radius + 1, up to integer rounding, with edge
 * pixels repeated.
 */
package cn.dorreza.library.views.controls;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Blurs a bitmap with a box blur (a horizontal then a vertical running-average pass) in Java.
 */
public class BlurHelper {

    private BlurHelper() {
    }

    /**
     * Returns a new ARGB_8888 bitmap; the source is only read, so it may be immutable or owned by
     * an image cache. radius is in pixels, values below 1 give a plain copy.
     */
    public static Bitmap blur(Context context, Bitmap source, int radius) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        if (radius >= 1) {
            int[] buffer = new int[width * height];
            boxBlur(pixels, buffer, width, height, radius, true);
            boxBlur(buffer, pixels, width, height, radius, false);
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * One pass along rows (horizontal) or columns: each output pixel is the mean of the pixels
     * within radius of it on that line, with the line's ends repeated past the edges.
     */
    private static void boxBlur(int[] in, int[] out, int width, int height, int radius, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        int step = horizontal ? 1 : width;
        // Window size is the number of pixels averaged; radius 2 gives 5.
        int window = radius * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int start = horizontal ? line * width : line;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int p = in[start + clamp(i, length) * step];
                // The unsigned shift keeps alpha in 0..255; a signed shift would turn opaque
                // pixels negative.
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                // With radius 1 (window 3) and a line of 10, 20, 30, the start sum is 10+10+20 =
                // 40 because index -1 clamps to 0, giving 13. Then 10 leaves and 30 enters for 60,
                // giving 20; then 10 leaves and the clamped 30 enters for 80, giving 26.
                out[start + i * step] = ((a / window) << 24) | ((r / window) << 16)
                        | ((g / window) << 8) | (b / window);
                // The window slides: the pixel at i - radius leaves and the one at i + radius + 1
                // enters, so each pixel costs the same work whatever the radius.
                int pOut = in[start + clamp(i - radius, length) * step];
                int pIn = in[start + clamp(i + radius + 1, length) * step];
                a += (pIn >>> 24) - (pOut >>> 24);
                r += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
                g += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
                b += (pIn & 0xff) - (pOut & 0xff);
            }
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }
}
