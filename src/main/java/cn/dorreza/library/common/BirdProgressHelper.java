/*
 * Places and animates a bird marker along a level progress bar. updateProgress reads the level,
 * computes the bird's end x from the bar width and the two fractions given to setPercents, and
 * shows one of the three layouts registered by setProgressLayouts. animateProgress then uses that
 * end x for the bar, the bird's curved flight and the cloud slide. All state lives in one shared
 * instance, so setPercents and setProgressLayouts must come before updateProgress, which must come
 * before animateProgress.
 */
package cn.dorreza.library.common;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PointF;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.dorreza.library.model.UserTestRecord;
import cn.dorreza.library.views.controls.ProgressView;

public class BirdProgressHelper {

    /**
     * Level text from the last UserTestRecord seen; it is kept between calls when updateProgress
     * receives another kind of object.
     */
    private String level;
    /**
     * End x in pixels, written by updateProgress and read by every animation.
     */
    private float birdEndX;
    private float firstPercent;
    private float secondPercent;

    private RelativeLayout noneProgressLayout;
    private RelativeLayout uncommonProgressLayout;
    private RelativeLayout excellentProgressLayout;

    private BirdProgressHelper() {
    }

    public static BirdProgressHelper getInstance() {
        return Holder.instance;
    }

    private static class Holder {
        static BirdProgressHelper instance = new BirdProgressHelper();
    }

    /**
     * Each level above the empty one adds another firstPercent band before the partial
     * secondPercent band. With width 600, both fractions 0.3 and percent 0.5: the empty level
     * gives 90, the first escaped level 180 + 90 = 270, the second 360 + 90 = 450, and the third
     * fixes the bird at 588.
     */
    public void updateProgress(Object o, float percent, int progressWidth) {
        if (o instanceof UserTestRecord) {
            level = ((UserTestRecord) o).getLevel();
        }
        switch (level) {
            case "":
                birdEndX = progressWidth * secondPercent * percent;
                setLayoutVisibility(true, false, false);
                break;
            case "\u975e\u51e1":
                birdEndX = progressWidth * firstPercent + progressWidth * secondPercent * percent;
                setLayoutVisibility(false, true, false);
                break;
            case "\u4f18\u79c0":
                birdEndX = progressWidth * firstPercent * 2 + progressWidth * secondPercent * percent;
                setLayoutVisibility(false, false, true);
                break;
            case "\u5353\u8d8a":
                // This level ignores percent, stops just short of the bar end and shares the third
                // layout.
                birdEndX = 0.98f * progressWidth;
                setLayoutVisibility(false, false, true);
                break;
        }
    }

    public void setPercents(float firstPercent, float secondPercent) {
        this.firstPercent = firstPercent;
        this.secondPercent = secondPercent;
    }

    public void setProgressLayouts(RelativeLayout noneProgressLayout, RelativeLayout uncommonProgressLayout, RelativeLayout excellentProgressLayout) {
        this.noneProgressLayout = noneProgressLayout;
        this.uncommonProgressLayout = uncommonProgressLayout;
        this.excellentProgressLayout = excellentProgressLayout;
    }

    private void setLayoutVisibility(boolean canNone, boolean canUnCommon, boolean canExcellent) {
        noneProgressLayout.setVisibility(canNone ? View.VISIBLE : View.GONE);
        uncommonProgressLayout.setVisibility(canUnCommon ? View.VISIBLE : View.GONE);
        excellentProgressLayout.setVisibility(canExcellent ? View.VISIBLE : View.GONE);
    }


    /**
     * The level argument goes only to the progress view; the bird's end x comes from the last
     * updateProgress call.
     */
    public void animateProgress(Context context, ProgressView progressView, ImageView birdImg, ImageView pointImg,
                                String level, int flyDrawableId, int drawableId) {
        progressView.setCurrent(birdEndX, level);
        progressView.setAnimation();
        /*进度条动画*/
        animateBird(context, birdImg, flyDrawableId, drawableId);
        animatePoint(pointImg);
    }

    /**
     * 小鸟飞行动画
     */
    private void animateBird(Context context, final View target, final int flyDrawableId, final int drawableId) {
        // Flies from x 0 to birdEndX at a fixed start and end height of 18 dp, curving through
        // BirdPathEvaluator.
        ValueAnimator birdValueAnimator = ValueAnimator.ofObject(new BirdPathEvaluator(),
                new PointF(0, AppUtils.dip2px(context, 18)), new PointF(birdEndX, AppUtils.dip2px(context, 18)));
        birdValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                PointF pointF = (PointF) animation.getAnimatedValue();
                target.setX(pointF.x);
                target.setY(pointF.y);
            }
        });
        birdValueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Shows the flying drawable while the bird moves and the resting one once the
                // flight ends.
                target.setBackgroundResource(flyDrawableId);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                target.setBackgroundResource(drawableId);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        birdValueAnimator.setTarget(target);
        birdValueAnimator.setRepeatMode(ValueAnimator.REVERSE);
        birdValueAnimator.setDuration(1000);
        birdValueAnimator.start();
    }

    /**
     * Quadratic Bezier with control point (birdEndX / 2, 0). At t = 0.5, y is half the 18 dp start
     * height, so the bird rises mid-flight and lands back at 18 dp. Because the control x is half
     * the end x, x works out to exactly t times birdEndX.
     */
    class BirdPathEvaluator implements TypeEvaluator {
        @Override
        public Object evaluate(float t, Object startValue, Object endValue) {
            return evaluatePoint(t, (PointF) startValue, (PointF) endValue);
        }

        public PointF evaluatePoint(float t, PointF startValue, PointF endValue) {
            float oneMinusT = (1.0f - t);
            PointF point = new PointF();
            PointF point1 = new PointF();
            point1.set(birdEndX / 2.0f, 0);
            point.x = oneMinusT * oneMinusT * startValue.x + 2 * oneMinusT * t * point1.x + t * t * endValue.x;
            point.y = oneMinusT * oneMinusT * startValue.y + 2 * oneMinusT * t * point1.y + t * t * endValue.y;
            return point;
        }
    }

    /**
     * 小鸟脚下云朵动画
     */
    private void animatePoint(View pointImg) {
        // Slides the cloud by translationX over the same 1000 ms; since the bird's x is also
        // linear in t, both keep the same horizontal pace.
        ValueAnimator pointValueAnimator = ObjectAnimator.ofFloat(pointImg, "translationX", 0, birdEndX);
        pointValueAnimator.setDuration(1000);
        pointValueAnimator.start();
    }


}
