/*
 * Builds all of its children in code: the bar, a cloud oval just above the bar's top edge, the
 * bird oval, and three hidden label rows below the bar. setUserTestRecord stores the record and
 * fixes the bar's width in pixels. updateProgress then hands every view, that width and the
 * computed fraction to the shared BirdProgressHelper instance, which positions and animates them.
 * If updateProgress is called first, the record is null and the width is 0.
 */
package cn.dorreza.library.views.controls;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dorreza.library.common.BirdProgressHelper;
import cn.dorreza.library.model.BabyTestRecord;
import cn.dorreza.library.model.UserTestRecord;

import java.util.List;

/**
 * Reading-level bar of a test result: a ProgressView filled up to the child's place in the
 * levels, a bird that flies along it to that place with a cloud under it, and a label row for
 * the stage the child is in (one of three layouts BirdProgressHelper shows). The place within a
 * level is how far the category scores have come from the previous goals to the next ones.
 */
public class LevelProgress extends RelativeLayout {

    private final ProgressView progressView;
    private final ImageView birdImage;
    private final ImageView pointImage;
    private final RelativeLayout noneProgressLayout;
    private final RelativeLayout uncommonProgressLayout;
    private final RelativeLayout excellentProgressLayout;
    private UserTestRecord userTestRecord;
    private int progressWidth;

    public LevelProgress(Context context) {
        this(context, null);
    }

    public LevelProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This is the side of the bird and the width of the cloud, 24dp converted to pixels.
        int bird = dp(24);

        progressView = new ProgressView(context);
        // The bar needs an id so the label rows can be placed BELOW it.
        progressView.setId(generateViewId());
        LayoutParams barParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Room above the bar for the bird, which BirdProgressHelper flies 18dp from the top.
        barParams.topMargin = dp(18) + bird;
        addView(progressView, barParams);

        pointImage = new ImageView(context);
        GradientDrawable cloud = new GradientDrawable();
        cloud.setShape(GradientDrawable.OVAL);
        cloud.setColor(0xFFFFFFFF);
        cloud.setStroke(Math.max(1, dp(1)), 0xFFDDDDDD);
        pointImage.setImageDrawable(cloud);
        LayoutParams pointParams = new LayoutParams(bird, dp(8));
        // The cloud's top sits 6dp above the bar's top, so its 8dp-tall oval overlaps the bar by
        // 2dp.
        pointParams.topMargin = dp(18) + bird - dp(6);
        addView(pointImage, pointParams);

        birdImage = new ImageView(context);
        GradientDrawable birdShape = new GradientDrawable();
        birdShape.setShape(GradientDrawable.OVAL);
        birdShape.setColor(0xFFFF8A00);
        birdImage.setImageDrawable(birdShape);
        // Added last so it is drawn over the cloud and the bar; it starts at the top-left until
        // the helper moves it.
        addView(birdImage, new LayoutParams(bird, bird));

        noneProgressLayout = labelLayout(context, "非凡");
        uncommonProgressLayout = labelLayout(context, "优秀");
        excellentProgressLayout = labelLayout(context, "卓越");
    }

    /** A row under the bar naming the level the child is heading for. */
    private RelativeLayout labelLayout(Context context, String nextLevel) {
        RelativeLayout layout = new RelativeLayout(context);
        TextView label = new TextView(context);
        label.setText(nextLevel);
        label.setGravity(Gravity.RIGHT);
        layout.addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Each row is placed below the bar, so the bar must already have its id when the
        // constructor calls this.
        params.addRule(BELOW, progressView.getId());
        params.topMargin = dp(4);
        // Each row stays hidden until BirdProgressHelper shows the one that fits the stage.
        layout.setVisibility(GONE);
        addView(layout, params);
        return layout;
    }

    private int dp(int value) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 3dp at density 1.5 gives 4.5 +
        // 0.5 = 5.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Keeps the record and makes the bar widthDp dp wide. */
    public void setUserTestRecord(UserTestRecord record, int widthDp) {
        userTestRecord = record;
        // Only the bar gets this width, and the layout itself keeps whatever width its parent
        // gives it.
        progressWidth = dp(widthDp);
        LayoutParams params = (LayoutParams) progressView.getLayoutParams();
        params.width = progressWidth;
        progressView.setLayoutParams(params);
    }

    /** Places and animates the bar, bird and cloud for level; setUserTestRecord must come first. */
    public void updateProgress(Context context, String level) {
        BirdProgressHelper helper = BirdProgressHelper.getInstance();
        // The helper is a shared instance, so this view's three layouts are handed to it again
        // before every update.
        helper.setProgressLayouts(noneProgressLayout, uncommonProgressLayout, excellentProgressLayout);
        helper.updateProgress(userTestRecord, levelFraction(), progressWidth);
        helper.animateProgress(context, progressView, birdImage, pointImage, level, 0, 0);
    }

    /**
     * Sum over the categories of (score - previous goal) over the sum of (next goal - previous
     * goal), from 0 to 1.
     */
    private float levelFraction() {
        // No record, or a record without a list, counts as no progress.
        List<BabyTestRecord> records = userTestRecord == null ? null : userTestRecord.getBabyTestRecordList();
        if (records == null) {
            return 0f;
        }
        int done = 0;
        int needed = 0;
        for (BabyTestRecord record : records) {
            // A score below the previous goal adds 0 rather than subtracting, and a next goal at
            // or below the previous one adds nothing to what is needed.
            done += Math.max(0, record.getCurrentScore() - record.getPreGoal());
            needed += Math.max(0, record.getNextGoal() - record.getPreGoal());
        }
        // This avoids dividing by zero when no category has a gap between its goals.
        if (needed == 0) {
            return 0f;
        }
        // For example, scores 30 and 50 with previous goals 20 and 40 and next goals 40 and 60
        // give (10+10)/(20+20) = 0.5, and any progress past the next goals is capped at 1.
        return Math.min(1f, (float) done / needed);
    }
}
