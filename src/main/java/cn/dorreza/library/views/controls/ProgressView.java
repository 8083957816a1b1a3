/*
 * Draws a horizontal pill-shaped progress bar. It paints a full-size background in a resource
 * color, then a rounded bar from the left edge to currentLength, filled with a gradient made from
 * two, three or four preset colors chosen by the level string. setCurrent stores the length and
 * level and redraws. setAnimation then grows the bar from zero to that stored length, so
 * setCurrent must come first. onMeasure sets the width and height that onDraw reads.
 */
package cn.dorreza.library.views.controls;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import cn.dorreza.library.common.Logger;
import com.drabeto.borrow.R;

public class ProgressView extends View {
    private Paint paint;
    private LinearGradient gradient;
    /**
     * Right edge of the filled bar in pixels, set by setCurrent and overwritten on every animation
     * frame.
     */
    private float currentLength;
    private String level = "";
    private RectF progressRect;
    /**
     * Color stops in order; applyGradientCount takes the first two to four of them.
     */
    private static final int[] presetColors = {-8403421, -9193, -93414, -38295};
    private int[] gradientColors;
    private int width;
    private int height;


    public ProgressView(Context context) {
        super(context);
        init(context);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }


    public ProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    private void init(Context context) {

    }

    /**
     * A single animator is kept and reused by every setAnimation call.
     */
    private ValueAnimator animator = new ValueAnimator();

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Logger.log("onDraw");
        paint = new Paint();
        paint.setAntiAlias(true);

        // A corner radius of half the height turns both ends into semicircles.
        int strokeWidth = height / 2;
        paint.setColor(getResources().getColor(R.color.bg_progress_default));

        RectF rectBg = new RectF(0, 0, width, height);

        canvas.drawRoundRect(rectBg, strokeWidth, strokeWidth, paint);

        // An empty level uses two stops, the first named level three, and the other two named
        // levels four.
        switch (level) {
            case "":
                applyGradientCount(2);
                break;
            case "非凡":
                applyGradientCount(3);
                break;
            case "优秀":
                applyGradientCount(4);
                break;
            case "卓越":
                applyGradientCount(4);
                break;
        }
        progressRect = new RectF(0, 0, currentLength, height);  //数字代表的是进度的长短
        // The gradient spans only the filled part, so the whole color range shows at any progress
        // length.
        gradient = new LinearGradient(0, 0, currentLength, height, gradientColors, null, Shader.TileMode.MIRROR);
        paint.setShader(gradient);
        canvas.drawRoundRect(progressRect, strokeWidth, strokeWidth, paint);


    }

    /**
     * Replaces gradientColors with a new array holding the first ct preset colors.
     */
    private void applyGradientCount(int ct) {
        gradientColors = new int[ct];
        System.arraycopy(presetColors, 0, gradientColors, 0, ct);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Logger.log("onMeasure");
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);


        // Width fills whatever the parent offers, even under AT_MOST.
        if (widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        } else {
            width = 0;//未指定宽度时默认宽度为0
        }
        // Only an exact height spec is used; wrap_content or an unspecified height falls back to
        // 15dp.
        if (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.UNSPECIFIED) {
            height = dpToPx(15);
        } else {
            height = heightSize;
        }
        setMeasuredDimension(width, height);
    }

    private int dpToPx(int dp) {
        float density = getContext().getResources().getDisplayMetrics().density;
        // Rounds half away from zero: 15dp at density 1.5 is 22.5 + 0.5, giving 23 px.
        return (int) (dp * density + 0.5f * (dp >= 0 ? 1 : -1));
    }

    public void setCurrent(float xpoint, String level) {
        this.level = level;
        currentLength = xpoint;
        invalidate();
    }

    /**
     * 开启动画
     *
     */
    public void setAnimation() {
        // Runs from 0 to the length last passed to setCurrent, so the bar ends where it already
        // was.
        animator.setFloatValues(0, currentLength);
        animator.setDuration(1000);//设置动画时间
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Reads the animated float through its string form; postInvalidate requests the
                // redraw and also works off the UI thread.
                currentLength = Float.valueOf(animation.getAnimatedValue().toString());
                ProgressView.this.postInvalidate();
            }
        });
        animator.start();
    }
}
