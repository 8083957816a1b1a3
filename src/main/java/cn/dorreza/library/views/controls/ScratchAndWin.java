/*
 * A TextView that, while scratching is enabled, paints finger strokes into an off-screen mask
 * bitmap and draws that bitmap over the text. Touch events build a smoothed path from finger-down
 * through the moves. draw() renders the current path into the mask, so marks build up in the
 * bitmap while the path holds only the stroke in progress.
 */
package cn.dorreza.library.views.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class ScratchAndWin extends TextView {


    private boolean scratchEnabled = false;
    private Path scratchPath;
    private Paint scratchPaint;
    private Bitmap maskBitmap;
    private Canvas maskCanvas;

    private float lastX;
    private float lastY;

    /**
     * Minimum movement in either axis, in pixels, before a new segment is added.
     */
    private float touchTolerance;

    public ScratchAndWin(Context context) {
        super(context);
    }

    public ScratchAndWin(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScratchAndWin(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void draw(Canvas canvas) {
        // The text is drawn first so the mask lands on top of it.
        super.draw(canvas);

        if (scratchEnabled) {
            maskCanvas.drawPath(scratchPath, scratchPaint);
            canvas.drawBitmap(maskBitmap, 0, 0, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (scratchEnabled) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    touchStart(event.getX(), event.getY());
                    invalidate();
                }
                break;

                case MotionEvent.ACTION_UP: {
                    touchEnd(event.getX(), event.getY());
                    invalidate();
                }
                break;

                case MotionEvent.ACTION_MOVE: {
                    touchMove(event.getX(), event.getY());
                    invalidate();
                }
                break;
            }
        }

        // Returns true even when scratching is off, so this view keeps every gesture it receives.
        return true;
    }

    private void touchStart(float x, float y) {
        scratchPath.reset();
        scratchPath.moveTo(x, y);
        lastX = x;
        lastY = y;
    }

    private void touchMove(float x, float y) {
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);

        if (dx >= touchTolerance || dy >= touchTolerance) {
            // Curves to the midpoint, using the previous point as control: moving from (10,10) to
            // (20,14) ends the segment at (15,12).
            scratchPath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
            lastX = x;
            lastY = y;
        }
    }

    private void touchEnd(float x, float y) {
        scratchPath.quadTo(lastX, lastY, x, y);
        // Clears the stroke after finger-up; segments already painted into the mask stay there.
        scratchPath.reset();
    }
}
