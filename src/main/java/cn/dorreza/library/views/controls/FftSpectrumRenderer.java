/*
 * Draws an FFT spectrum as vertical lines, one for every divisions-th entry of the data. Each
 * line's length comes from a logarithmic magnitude. The direction flag decides whether lines hang
 * from the top edge or rise from the bottom. Endpoints are written into the inherited buffer as
 * x0, y0, x1, y1 groups, and one drawLines call draws them all.
 */
package cn.dorreza.library.views.controls;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class FftSpectrumRenderer extends BaseRenderer {
    /**
     * The paint to draw the lines.
     */
    private Paint paint;
    /**
     * Step between sampled entries; a larger value draws fewer, more widely spaced lines.
     */
    private int divisions;
    private boolean fromTop;


    public FftSpectrumRenderer(int div, Paint linePaint, boolean dir) {
        divisions = div;
        paint = linePaint;
        fromTop = dir;
    }

    @Override
    public void drawData(Canvas canvas, ShortData data, Rect surfaceArea) {
        // Draws data.length / divisions lines; for example, length 1024 with divisions 16 gives 64
        // lines, with x = i * 4 * divisions placing them 64 pixels apart.
        for (int i = 0; i < data.data.length / divisions; i++) {
            // draw a line from (x, height) to (x, height + fft magnitude)
            buffer[i * 4] = i * 4 * divisions;
            buffer[i * 4 + 2] = i * 4 * divisions;

            // Each sampled position is read as a real/imaginary pair at indexes divisions*i and
            // divisions*i + 1.
            short r = data.data[divisions * i];
            short im = data.data[divisions * i + 1];

            // Squared magnitude on a 18*log10 scale; for example, r = 100 and im = 0 give 18 * 4 =
            // 72, so the line length rf*2 - 10 is 134.
            int rf = (int) (18 * Math.log10((float) (r * r + im * im)));

            if (fromTop) {
                buffer[i * 4 + 1] = 0;
                buffer[i * 4 + 3] = rf * 2 - 10;
            } else {
                buffer[i * 4 + 1] = surfaceArea.height();
                buffer[i * 4 + 3] = surfaceArea.height() - (rf * 2 - 10);
            }

        }
        canvas.drawLines(buffer, paint);
    }
}
