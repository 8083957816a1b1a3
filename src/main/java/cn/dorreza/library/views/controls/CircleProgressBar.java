/*
 * Keeps max and progress as ints and redraws only when setProgress changes the clamped value.
 * onDraw paints the full grey ring inside the padded area, then the orange arc over it.
 */
package cn.dorreza.library.views.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round progress bar: a grey ring with an arc from the top, clockwise, for progress / max.
 * max comes from android:max (100 when not set).
 */
public class CircleProgressBar extends View {

    private static final int[] ATTRS = {android.R.attr.max};

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private int max;
    private int progress;

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        // Index 0 is android:max, the only entry of ATTRS.
        max = a.getInt(0, 100);
        a.recycle();
        float stroke = 3 * getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(stroke);
        ringPaint.setColor(0x33000000);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(0xFFFF8A00);
    }

    public int getMax() {
        return max;
    }

    /** Clamped to 0..max. */
    public void setProgress(int progress) {
        // With max at or below 0, every value clamps to 0 and no arc is drawn.
        progress = Math.max(0, Math.min(max, progress));
        if (this.progress != progress) {
            this.progress = progress;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = ringPaint.getStrokeWidth() / 2f;
        // Inset by half the stroke, so the stroke, which is centred on the oval, stays inside the
        // view.
        arcBounds.set(getPaddingLeft() + half, getPaddingTop() + half,
                getWidth() - getPaddingRight() - half, getHeight() - getPaddingBottom() - half);
        canvas.drawOval(arcBounds, ringPaint);
        if (max > 0 && progress > 0) {
            // The arc starts at -90 degrees, which is the top; for example, 25 of 100 sweeps 90
            // degrees, ending at the right.
            canvas.drawArc(arcBounds, -90, 360f * progress / max, false, arcPaint);
        }
    }
}
