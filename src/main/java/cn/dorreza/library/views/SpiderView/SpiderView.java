/*
 * Draws a radar chart: concentric polygon rings with spokes from the center, then up to two filled
 * score polygons layered on top. Settings come from XML attributes during init or from the public
 * setters. Each setter stores the value, updates any Paint that already exists and requests a
 * redraw. onSizeChanged recomputes center and radius through updateGeometry, and onDraw reads
 * those fields together with angleCount, hierarchyCount and the score arrays. Two animators scale
 * the score polygons' radii from a start value up to the full radius, and each polygon-drawing
 * step resets and rebuilds the one shared Path.
 */
package cn.dorreza.library.views.SpiderView;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.Arrays;

import com.drabeto.borrow.R;

public class SpiderView extends View {
    /**
     * Milliseconds passed to each animator's setDuration.
     */
    private static final int DEFAULT_ANIMATION_DURATION=1500;
    /**
     * The drawing loops read index i of this array for every axis up to angleCount - 1. An entry
     * of 0 puts that vertex at the center instead of dividing by zero.
     */
    private float[] maxScores; // 最大值
    private float[] averageScores; // 平均值
    private float[] personalScores; // 个人


    private Paint linePaint; // 多边形线的画笔
    private Paint averageScorePaint; // 团体平均值的画笔
    private Paint averageScoreStrokePaint;
    private Paint personalScorePaint; // 个人平均值的画笔
    private Paint personalScoreStrokePaint;

    private Path path; // 画笔路径

    private int angleCount = 5; // 默认是多边形
    private int hierarchyCount = 5; // 默认是5层

    private float centerX; // 多边形的中心x
    private float centerY; // 多边形的中心y
    private float radius; // 半径
    /**
     * Radius used only by the average polygon. updateGeometry sets it to the full radius, and the
     * average animator overwrites it while running.
     */
    private float averageRadius;//平均值多边形半径
    /**
     * Start value for the average animator. At its default of 0 the polygon grows out from the
     * center.
     */
    private float averageAnimationFrom;
    private float personalRadius;//个人多边形半径
    private float personalAnimationFrom;

    private boolean disableScoreStroke;
    /**
     * A color of 0 has zero alpha, so rings and spokes stay invisible unless an attribute or
     * setLineColor supplies a color.
     */
    private int lineColor = 0; // 多边形默认颜色
    /**
     * A negative value means unset: init applies the width only when it is above 0, otherwise the
     * Paint keeps its default width.
     */
    private float lineWidth = -1; // 多边形默认线粗

    private float maxScore = 10; // 默认最大分数10
    private int averageScoreColor = 0x99FFBF13;//0xAARRGGBB,AA 不透明度,RGB 是三原色
    private int averageScoreStrokeColor = 0x99FFBF13;
    private int personalScoreColor = 0x9936D061;
    private int personalScoreStrokeColor = 0x9936D061;
    /**
     * Shared by both stroke paints, and each stroke-width setter overwrites it. The lazily built
     * stroke paints apply it only when it is above 0.
     */
    private float scoreStrokeWidth=-1;
    private int defaultColor=0x59000000;
    private ValueAnimator averageAnimator=new ValueAnimator();
    private ValueAnimator personalAnimator=new ValueAnimator();

    public SpiderView(Context context) {
        super(context);
        init(context, null);
    }

    public SpiderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);

    }

    public SpiderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Attributes are read before the paints exist. The setters called from readAttributes
     * therefore only store fields, because their null checks skip the paints. The stored values
     * are then copied into the new paints here.
     */
    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            readAttributes(context, attrs);
        }
        linePaint = new Paint();
        linePaint.setColor(lineColor);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);
        if (lineWidth > 0) {
            linePaint.setStrokeWidth(lineWidth);
        }

        averageScorePaint = new Paint();
        averageScorePaint.setColor(averageScoreColor);
        averageScorePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        averageScorePaint.setAntiAlias(true);

        personalScorePaint = new Paint();
        personalScorePaint.setColor(personalScoreColor);
        personalScorePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        personalScorePaint.setAntiAlias(true);

        path = new Path();
        // In the layout editor a sample average polygon is shown. The sample values repeat to fill
        // angleCount entries, e.g. for 7 axes: 7, 8, 5, 5, 8, 7, 8, all against a maximum of 10.
        if (isInEditMode()) {
            float[] randomScoreArray = new float[]{7, 8, 5, 5, 8};
            float[] testScores = new float[angleCount];
            for (int i = 0, k = 0; i < angleCount; i++, k++) {
                testScores[i] = randomScoreArray[k % randomScoreArray.length];
            }
            setAverageScores(10, testScores);
        }
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // Each attribute falls back to the current field value. The validating setters throw if
        // XML gives an angle count of 2 or less, a hierarchy count of 0 or less, or a max score of
        // 0 or less.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SpiderView);

        setAngleCount(ta.getInt(R.styleable.SpiderView_angleCount, angleCount));
        setHierarchyCount(ta.getInt(R.styleable.SpiderView_hierarchyCount, hierarchyCount));
        setMaxScore(ta.getFloat(R.styleable.SpiderView_maxScore, maxScore));

        setLineColor(ta.getColor(R.styleable.SpiderView_spiderLineColor, lineColor));
        setLineWidth(ta.getDimension(R.styleable.SpiderView_spiderLineWidth, lineWidth));

        setAverageScoreColor(ta.getColor(R.styleable.SpiderView_averageScoreColor, averageScoreColor));
        setAverageScoreStrokeColor(ta.getColor(R.styleable.SpiderView_averageScoreStrokeColor, averageScoreStrokeColor));
        setAverageScoreStrokeWidth(ta.getDimension(R.styleable.SpiderView_scoreStrokeWidth, scoreStrokeWidth));

        setPersonalScoreColor(ta.getColor(R.styleable.SpiderView_personalScoreColor,personalScoreColor));
        setPersonalScoreStrokeColor(ta.getColor(R.styleable.SpiderView_personalScoreColorScoreStrokeColor, personalScoreStrokeColor));
        setPersonalScoreStrokeWidth(ta.getDimension(R.styleable.SpiderView_personalScoreColorScoreStrokeWidth, scoreStrokeWidth));
        setDisableScoreStroke(ta.getBoolean(R.styleable.SpiderView_disableScoreStroke,disableScoreStroke));
        // The TypedArray is recycled only after every value has been read from it.
        ta.recycle();
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The real size is first known here, so this replaces geometry that setters computed
        // earlier while width and height were still 0.
        updateGeometry();
    }

    private void updateGeometry() {
        // A zero count would make the later ring spacing and step angle divide by zero, so the
        // previous geometry is kept.
        if (angleCount == 0 || hierarchyCount == 0) {
            return;
        }

        int width = getWidth();
        int height = getHeight();
        // Integer division happens before the float assignment, so an odd width of 301 gives
        // centerX 150.
        centerX = width / 2;
        centerY = height / 2;

        // Half the shorter side, so the outer ring fits in the view; a 600 by 400 view gives 200.
        radius = Math.min(width, height) / 2;
        // Both score radii are reset to the full radius, replacing any value an animator left
        // partway through.
        averageRadius=radius;
        personalRadius=radius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The call order sets the stacking: rings and spokes first, then the average polygon, then
        // the personal polygon painted over it.
        drawHierarchy(canvas);
        drawSpokes(canvas);

        drawAverageScores(canvas);
        drawPersonalScores(canvas);
    }

    /**
     * 画几边形，根据angleCount
     *
     * @param canvas
     */
    private void drawHierarchy(Canvas canvas) {
        // per hierarchy distance
        float distance = radius / hierarchyCount;

        // Rings are evenly spaced so the outermost equals radius: radius 300 with 5 levels gives
        // 60, 120, 180, 240, 300.
        for (int i = 0; i < hierarchyCount; i++) {
            float r = distance * (i + 1);
            drawHierarchyPolygon(canvas, r);
        }
    }

    /**
     * The value runs from averageAnimationFrom to twice the ring spacing. The listener maps it
     * back with value / 2 * hierarchyCount, so the end value restores the full radius. Example:
     * radius 300 with 5 levels gives spacing 60 and end value 120, and 120 / 2 * 5 = 300. Each
     * call adds another update listener to the same animator before starting it.
     */
    public void setAverageAnimation(){
        float distance = averageRadius / hierarchyCount;
        averageAnimator.setFloatValues(averageAnimationFrom, 2*distance);
        averageAnimator.setDuration(DEFAULT_ANIMATION_DURATION);
        averageAnimator.setRepeatMode(ValueAnimator.REVERSE);
        averageAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animated value is parsed from its string form into a float, and
                // postInvalidate schedules onDraw with the new radius.
                averageRadius=(Float.valueOf(animation.getAnimatedValue().toString())/2)*hierarchyCount;
                postInvalidate();
            }
        });
        averageAnimator.start();
    }

    /**
     * Same mapping as setAverageAnimation, applied to personalRadius through its own animator.
     */
    public void setPersonalAnimation(){
        float distance = personalRadius / hierarchyCount;
        personalAnimator.setFloatValues(personalAnimationFrom, 2*distance);
        personalAnimator.setDuration(DEFAULT_ANIMATION_DURATION);
        personalAnimator.setRepeatMode(ValueAnimator.REVERSE);
        personalAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                personalRadius=(Float.valueOf(animation.getAnimatedValue().toString())/2)*hierarchyCount;
                postInvalidate();
            }
        });
        personalAnimator.start();
    }
    /**
     * 画几边形
     *
     * @param canvas
     */
    private void drawHierarchyPolygon(Canvas canvas, float r) {
        path.reset();

        // For an even count the first vertex is shifted by half a step. 4 axes give 90 degrees per
        // step and vertices at 45, 135, 225 and 315. 5 axes keep a vertex at 0, straight up.
        float angle = 360f / angleCount;
        float startAngle;
        if (angle > 0 && angleCount % 2 == 0) {
            // 为了明确这个属性，顶点的位置要有变动
            startAngle = angle / 2f;
        } else {
            startAngle = 0;
        }

        for (int i = 0; i < angleCount; i++) {
            float currentAngle = startAngle + i * angle;
            float radians = (float) Math.toRadians(currentAngle);
            // Angle 0 points up and angles grow clockwise on screen because the cosine term is
            // subtracted from y. At 90 degrees sin is 1 and cos is 0, so the point lands at
            // centerX + r, centerY.
            float x = (float) (centerX + Math.sin(radians) * r);
            float y = (float) (centerY - Math.cos(radians) * r);

            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        // Closing joins the last vertex back to the first to finish the ring.
        path.close();

        canvas.drawPath(path, linePaint);
    }

    /**
     * Spokes use the same start-angle rule as the rings, so each line ends on a vertex of the
     * outer ring.
     */
    private void drawSpokes(Canvas canvas) {
        float angle = 360f / angleCount;

        float startAngle;
        if (angle > 0 && angleCount % 2 == 0) {
            // 为了明确这个属性，顶点的位置要有变动
            startAngle = angle / 2f;
        } else {
            startAngle = 0;
        }

        for (int i = 0; i < angleCount; i++) {
            float currentAngle = startAngle + i * angle;
            float radians = (float) Math.toRadians(currentAngle);
            float x = (float) (centerX + Math.sin(radians) * radius);
            float y = (float) (centerY - Math.cos(radians) * radius);
            canvas.drawLine(centerX, centerY, x, y, linePaint);
        }
    }

    private void drawAverageScores(Canvas canvas) {
        // Nothing is drawn until average scores have been set.
        if (averageScores == null || averageScores.length <= 0) {
            return;
        }
        path.reset();

        float angle = 360f / angleCount;

        float startAngle;
        if (angle > 0 && angleCount % 2 == 0) {
            // 为了明确这个属性，顶点的位置要有变动
            startAngle = angle / 2f;
        } else {
            startAngle = 0;
        }

        for (int i = 0; i < angleCount; i++) {
            float r;
            if (maxScores[i] == 0) {
                r = 0;
            } else {
                // Each vertex sits at its score's fraction of the current, possibly animated,
                // radius. A score of 7 out of 10 with a radius of 300 lands 210 from the center.
                r = averageScores[i] / maxScores[i] * averageRadius;
            }

            float currentAngle = startAngle + i * angle;
            float radians = (float) Math.toRadians(currentAngle);
            float x = (float) (centerX + Math.sin(radians) * r);
            float y = (float) (centerY - Math.cos(radians) * r);

            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        path.close();

        // The fill is drawn first, and the outline then reuses the same path so the stroke sits on
        // its edge.
        canvas.drawPath(path, averageScorePaint);
        if (!disableScoreStroke) {
            // The stroke paint is created on the first draw with strokes enabled, using the color
            // and width stored at that moment. Later setter calls update it directly.
            if (averageScoreStrokePaint == null) {
                averageScoreStrokePaint = new Paint();
                averageScoreStrokePaint.setColor(averageScoreStrokeColor);
                averageScoreStrokePaint.setStyle(Paint.Style.STROKE);
                averageScoreStrokePaint.setAntiAlias(true);
                if (scoreStrokeWidth > 0) {
                    averageScoreStrokePaint.setStrokeWidth(scoreStrokeWidth);
                }
            }
            canvas.drawPath(path, averageScoreStrokePaint);
        }
    }

    private void drawPersonalScores(Canvas canvas){
        // Mirrors drawAverageScores but scales by personalRadius and uses the personal paints.
        // Being drawn last, it covers the average polygon where they overlap.
        if (personalScores == null || personalScores.length <= 0) {
            return;
        }
        path.reset();

        float angle = 360f / angleCount;

        float startAngle;
        if (angle > 0 && angleCount % 2 == 0) {
            // 为了明确这个属性，顶点的位置要有变动
            startAngle = angle / 2f;
        } else {
            startAngle = 0;
        }

        for (int i = 0; i < angleCount; i++) {
            float r;
            if (maxScores[i] == 0) {
                r = 0;
            } else {
                r = personalScores[i] / maxScores[i] * personalRadius;
            }

            float currentAngle = startAngle + i * angle;
            float radians = (float) Math.toRadians(currentAngle);
            float x = (float) (centerX + Math.sin(radians) * r);
            float y = (float) (centerY - Math.cos(radians) * r);

            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        path.close();

        canvas.drawPath(path, personalScorePaint);
        if (!disableScoreStroke) {
            if (personalScoreStrokePaint == null) {
                personalScoreStrokePaint = new Paint();
                personalScoreStrokePaint.setColor(personalScoreStrokeColor);
                personalScoreStrokePaint.setStyle(Paint.Style.STROKE);
                personalScoreStrokePaint.setAntiAlias(true);
                if (scoreStrokeWidth > 0) {
                    personalScoreStrokePaint.setStrokeWidth(scoreStrokeWidth);
                }
            }
            canvas.drawPath(path, personalScoreStrokePaint);
        }
    }

    /**
     * Counts of 2 or less are rejected. A valid count recomputes geometry and schedules a redraw.
     */
    private void setAngleCount(int angleCount) {
        if (angleCount <= 2) {
            throw new IllegalArgumentException("angleCount Can not be less than or equal to 2");
        }
        this.angleCount = angleCount;
        updateGeometry();
        postInvalidate();
    }

    private void setMaxScore(float maxScore) {
        if (maxScore <= 0) {
            throw new IllegalArgumentException("maxScore Can not be less than or equal to 0");
        }
        this.maxScore = maxScore;
    }

    /**
     * The array length becomes the number of axes, and every axis gets the same maximum. The
     * maximum is checked before any field changes, so an invalid maximum throws and leaves the
     * previous scores in place.
     */
    public void setAverageScores(float maxScore, float[] averageScores) {
        if (averageScores == null || averageScores.length == 0) {
            throw new IllegalArgumentException("averageScore Can't be null or empty");
        }
        setMaxScore(maxScore);
        this.averageScores = averageScores;
        angleCount = averageScores.length;
        maxScores = new float[angleCount];
        Arrays.fill(maxScores, this.maxScore);
        updateGeometry();
        postInvalidate();
    }

    /**
     * The axis count comes from the length of the averageScores argument, and both arrays replace
     * the current ones. The draw loops read each array at every index below that count.
     */
    public void setPersonalScores(float maxScore, float[] averageScores, float[] personalScores) {
        if (personalScores == null || personalScores.length == 0) {
            throw new IllegalArgumentException("PersonalScore Can't be null or empty");
        }
        setMaxScore(maxScore);
        this.averageScores = averageScores;
        this.personalScores = personalScores;
        angleCount = averageScores.length;
        maxScores = new float[angleCount];
        Arrays.fill(maxScores, this.maxScore);
        updateGeometry();
        postInvalidate();
    }

    /**
     * Per-axis maxima let each axis use its own scale. The axis count follows maxScores.length,
     * and the draw loops read the other two arrays at every index below it.
     */
    public void setScores(float[] maxScores, float[] personalScores, float[] averageScores) {

        if (maxScores == null || maxScores.length == 0) {
            throw new IllegalArgumentException("MaxScore Can't be null or empty");
        }
        if (personalScores == null || personalScores.length == 0) {
            throw new IllegalArgumentException("PersonalScore Can't be null or empty");
        }
        if (averageScores == null || averageScores.length == 0) {
            throw new IllegalArgumentException("AverageScore Can't be null or empty");
        }
        this.maxScores = maxScores;
        this.personalScores = personalScores;
        this.averageScores = averageScores;
        angleCount = maxScores.length;
        updateGeometry();
        postInvalidate();

    }

    /**
     * Zero or negative values are rejected because updateGeometry and drawHierarchy divide by this
     * count.
     */
    public void setHierarchyCount(int hierarchyCount) {
        if (hierarchyCount <= 0) {
            throw new IllegalArgumentException("hierarchyCount Can not be less than or equal to 0");
        }
        this.hierarchyCount = hierarchyCount;
        updateGeometry();
        postInvalidate();
    }

    /**
     * Setters can run from readAttributes before init builds the paints. They therefore store the
     * field and only touch a paint that already exists.
     */
    public void setLineColor(int lineColor) {
        this.lineColor = lineColor;
        if (linePaint != null) {
            linePaint.setColor(lineColor);
        }
        postInvalidate();
    }

    /**
     * Unlike init, this applies the width as given, including values of 0 or below.
     */
    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
        if (linePaint != null) {
            linePaint.setStrokeWidth(lineWidth);
        }
        postInvalidate();
    }

    public void setAverageScoreColor(int averageScoreColor) {
        this.averageScoreColor = averageScoreColor;
        if (averageScorePaint != null) {
            averageScorePaint.setColor(averageScoreColor);
        }
        postInvalidate();
    }

    public void setPersonalScoreColor(int scoreColor) {
        this.personalScoreColor = scoreColor;
        if (personalScorePaint != null) {
            personalScorePaint.setColor(scoreColor);
        }
        postInvalidate();
    }

    public void setAverageScoreStrokeColor(int averageScoreStrokeColor) {
        this.averageScoreStrokeColor = averageScoreStrokeColor;
        if (averageScoreStrokePaint != null) {
            averageScoreStrokePaint.setColor(averageScoreStrokeColor);
        }
        postInvalidate();
    }

    public void setPersonalScoreStrokeColor( int scoreStrokeColor) {
        this.personalScoreStrokeColor = scoreStrokeColor;
        if (personalScoreStrokePaint != null) {
            personalScoreStrokePaint.setColor(scoreStrokeColor);
        }
        postInvalidate();
    }

    /**
     * Writes the field shared with setPersonalScoreStrokeWidth, so a personal stroke paint built
     * later picks up this width as well.
     */
    public void setAverageScoreStrokeWidth(float scoreStrokeWidth){
        this.scoreStrokeWidth=scoreStrokeWidth;
        if (averageScoreStrokePaint != null) {
            averageScoreStrokePaint.setStrokeWidth(scoreStrokeWidth);
        }
        postInvalidate();
    }

    public void setPersonalScoreStrokeWidth( float scoreStrokeWidth){
        this.scoreStrokeWidth=scoreStrokeWidth;
        if (personalScoreStrokePaint != null) {
            personalScoreStrokePaint.setStrokeWidth(scoreStrokeWidth);
        }
        postInvalidate();
    }

    /**
     * Checked on every draw, so the change takes effect at the next frame without rebuilding any
     * paint.
     */
    public void setDisableScoreStroke(boolean disableScoreStroke) {
        this.disableScoreStroke = disableScoreStroke;
        postInvalidate();
    }

}
