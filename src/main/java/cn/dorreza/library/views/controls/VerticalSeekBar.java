/*
 * Turns the platform SeekBar upright. The superclass measures, lays out and draws a horizontal bar
 * with width and height swapped, and the canvas is rotated. Touch handling is done here instead,
 * mapping the touch's y position to progress. It reports start, change and stop to the listener
 * kept by setOnSeekBarChangeListener, because the superclass's own touch code would read unrotated
 * coordinates.
 */
package cn.dorreza.library.views.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.drabeto.borrow.R;

/**
 * SeekBar standing upright. Attribute seekBarRotation 90 (the default) puts 0 at the top,
 * 270 puts 0 at the bottom.
 */
public class VerticalSeekBar extends SeekBar {

    private int rotation = 90;
    private OnSeekBarChangeListener changeListener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VerticalSeekBar);
        // Any value other than 270 falls back to 90.
        rotation = a.getInt(R.styleable.VerticalSeekBar_seekBarRotation, 90) == 270 ? 270 : 90;
        a.recycle();
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        super.setOnSeekBarChangeListener(listener);
        // A copy is kept because trackTouch detaches the listener from the superclass and must put
        // it back.
        changeListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The bar is laid out lying down and drawn turned, so it sees width and height swapped.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The bar is measured with the specs swapped and the result swapped back, so the height
        // spec limits the bar's length.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        if (rotation == 90) {
            canvas.rotate(90);
            // After a 90-degree clockwise turn the horizontal drawing would land left of the view;
            // shifting it by the width brings it back, with progress growing downwards. The 270
            // case turns the other way and shifts by the height, so progress grows upwards.
            canvas.translate(0, -getWidth());
        } else {
            canvas.rotate(-90);
            canvas.translate(-getHeight(), 0);
        }
        super.onDraw(canvas);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // Moves the thumb to the new value.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar declines touches; an enabled one claims every gesture by returning true
        // below.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (changeListener != null) {
                    changeListener.onStartTrackingTouch(this);
                }
                setPressed(true);
                trackTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                trackTouch(event);
                break;
            case MotionEvent.ACTION_UP:
                trackTouch(event);
                setPressed(false);
                if (changeListener != null) {
                    changeListener.onStopTrackingTouch(this);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // Cancel leaves the progress where it is and only ends tracking.
                setPressed(false);
                if (changeListener != null) {
                    changeListener.onStopTrackingTouch(this);
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void trackTouch(MotionEvent event) {
        // The usable length runs along the view's height, less the left and right padding that the
        // lying-down bar has at its ends.
        int available = getHeight() - getPaddingLeft() - getPaddingRight();
        if (available <= 0) {
            return;
        }
        // Example: height 220, padding 10 on each side, max 100: a touch at y 60 gives (60 - 10) /
        // 200 = 0.25, so progress 25, or 75 with rotation 270. Touches past either end clamp to 0
        // or max.
        float fraction = (event.getY() - getPaddingLeft()) / available;
        fraction = Math.max(0f, Math.min(1f, fraction));
        if (rotation == 270) {
            fraction = 1f - fraction;
        }
        int before = getProgress();
        // The listener is detached while progress is set so the superclass does not report the
        // change itself. The change is reported once below as user-made, and only if the value
        // actually moved.
        super.setOnSeekBarChangeListener(null);
        setProgress(Math.round(fraction * getMax()));
        super.setOnSeekBarChangeListener(changeListener);
        if (changeListener != null && getProgress() != before) {
            changeListener.onProgressChanged(this, getProgress(), true);
        }
    }
}
