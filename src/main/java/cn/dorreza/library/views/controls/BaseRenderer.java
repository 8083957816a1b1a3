/*
 * Draws data through the subclass hook drawData after making sure the shared buffer holds four
 * floats per point; the buffer is kept between draws and only ever grows.
 */
package cn.dorreza.library.views.controls;

import android.graphics.Canvas;
import android.graphics.Rect;

public abstract class BaseRenderer {

    protected float[] buffer;

    public final void draw(Canvas canvas, ShortData data, Rect rect) {
        // Four floats are reserved per data point
        if (buffer == null || buffer.length < data.data.length * 4) {
            buffer = new float[data.data.length * 4];
        }
        drawData(canvas, data, rect);
    }

    public abstract void drawData(Canvas canvas, ShortData data, Rect rect);
}
