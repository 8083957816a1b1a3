/*
 * Each draw reads the framing square from CameraManager, darkens the four strips around it, paints
 * two bars at each corner and moves the sweep line one step down. The square is in screen pixels
 * but drawn in view coordinates, so the two line up only when the view covers the screen from its
 * top-left corner. Every draw schedules a redraw of the square's area 20 ms later, which keeps the
 * sweep moving.
 */
package cn.dorreza.library.views.zxing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import cn.dorreza.library.views.zxing.camera.CameraManager;

/**
 * Drawn over the camera preview: darkens everything outside the framing square, marks its corners
 * and sweeps a line through it.
 */
public final class ViewfinderView extends View {

    private static final long ANIMATION_DELAY = 20L;
    /**
     * Colours are ARGB; the mask's alpha byte is partial, so the preview shows through.
     */
    private static final int MASK_COLOR = 0x60000000;
    private static final int CORNER_COLOR = 0xff00c853;
    private static final int LASER_COLOR = 0xff00c853;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Bar sizes converted from dp to pixels: at density 3, bars are 60 pixels long and 12 wide.
     */
    private final int cornerLength;
    private final int cornerWidth;
    /**
     * Starts negative, so the first draw begins the sweep at the top of the square.
     */
    private int laserTop = -1;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        cornerLength = (int) (20 * density);
        cornerWidth = (int) (4 * density);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Before init nothing is drawn and no redraw is scheduled, so the animation only starts on
        // a later invalidate.
        if (CameraManager.get() == null) {
            return;
        }
        Rect frame = CameraManager.get().getFramingRect();
        int width = getWidth();
        int height = getHeight();

        paint.setColor(MASK_COLOR);
        // Above, left of, right of and below the square; together they cover everything outside
        // it.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);

        paint.setColor(CORNER_COLOR);
        canvas.drawRect(frame.left, frame.top, frame.left + cornerLength, frame.top + cornerWidth, paint);
        canvas.drawRect(frame.left, frame.top, frame.left + cornerWidth, frame.top + cornerLength, paint);
        canvas.drawRect(frame.right - cornerLength, frame.top, frame.right, frame.top + cornerWidth, paint);
        canvas.drawRect(frame.right - cornerWidth, frame.top, frame.right, frame.top + cornerLength, paint);
        canvas.drawRect(frame.left, frame.bottom - cornerWidth, frame.left + cornerLength, frame.bottom, paint);
        canvas.drawRect(frame.left, frame.bottom - cornerLength, frame.left + cornerWidth, frame.bottom, paint);
        canvas.drawRect(frame.right - cornerLength, frame.bottom - cornerWidth, frame.right, frame.bottom, paint);
        canvas.drawRect(frame.right - cornerWidth, frame.bottom - cornerLength, frame.right, frame.bottom, paint);

        // The line steps down by cornerWidth and wraps to the top once it reaches the bottom bars.
        // Example: with top 622, bottom 1297 and step 12, it goes 622, 634 and so on until a value
        // of 1285 or more, then back to 622.
        if (laserTop < frame.top || laserTop >= frame.bottom - cornerWidth) {
            laserTop = frame.top;
        } else {
            laserTop += cornerWidth;
        }
        paint.setColor(LASER_COLOR);
        // The line sits between the side bars and is half a bar thick.
        canvas.drawRect(frame.left + cornerWidth, laserTop, frame.right - cornerWidth, laserTop + cornerWidth / 2, paint);

        postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top, frame.right, frame.bottom);
    }

    /** Redraws the finder, e.g. when the scan loop starts. */
    public void drawViewfinder() {
        invalidate();
    }
}
