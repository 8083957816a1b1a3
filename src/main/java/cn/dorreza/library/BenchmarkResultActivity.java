/*
 * Shows the outcome of a reading test, picked by the integer Intent extra "result": 1 is failure,
 * 2 is upper limit, 3 is success and 4 is highest level. Each show method switches which of the
 * three result layouts is visible and sets needRefresh. The two share buttons build a share card
 * from the Intent extras. It shows either a level badge, when a UnitLevel was passed, or a
 * five-axis spider chart filled from the UserTestRecord that showSuccess stored. Closing, through
 * the close button or the back key, goes through exitPage, which reopens ReviewTabActivity with
 * isRefresh set when needRefresh is true.
 */
package cn.dorreza.library;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.BabyManager;
import cn.dorreza.library.common.BirdProgressHelper;
import cn.dorreza.library.common.ShareCardBuilder;
import cn.dorreza.library.model.Baby;
import cn.dorreza.library.model.BabyTestRecord;
import cn.dorreza.library.model.UserTestRecord;
import cn.dorreza.library.views.SpiderView.SpiderView;
import cn.dorreza.library.views.controls.CircleImageView;
import cn.dorreza.library.views.controls.LevelProgress;

import com.facebook.drawee.view.SimpleDraweeView;
import com.drabeto.borrow.R;

/**
 * 类描述：评测结果中转类
 */
public class BenchmarkResultActivity extends Activity implements View.OnClickListener {


    /**
     * Result code from the Intent; the default of 0 matches no case, so the layouts keep their XML
     * visibility.
     */
    private int result;
    /** 本地缓存评测报告用于分享 */
    private UserTestRecord testRecord;
    private String unitLevel;

    /**
     * Each score array has five slots, one per reading category in the fixed slot order used by
     * shareResult; collectScores fills them and the spider chart reads them.
     */
    private float[] currentScores = new float[5];
    private float totalCurrentScore;

    private float[] averageScores = new float[5];

    private float[] nextGoals = new float[5];
    private float totalNextGoal;

    private float[] preGoals = new float[5];
    private float totalPreGoal;

    private Button reviewDetailsButton;
    private TextView contentText;
    private TextView upperLimitText;
    private ImageView titleImage;
    private RelativeLayout successLayout;
    private LinearLayout failureLayout,upperLimitLayout;
    private LevelProgress levelProgress;
    private ImageButton shareFriendButton,shareMomentButton;//分享好友，分享朋友圈
    /**
     * True only for the success and highest-level outcomes; it decides whether exitPage asks the
     * review tab to reload.
     */
    private boolean needRefresh;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_benchmark_results);
        // Stretches the window to fill the screen in both directions before the content is bound.
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        bindViews();
        // Must run after bindViews, because every show method writes to the views that bindViews
        // looks up.
        handleResult();
    }

    private void handleResult() {
        result = getIntent().getIntExtra("result", 0);
        switch (result) {
            case 1:
                showFailure();
                break;
            case 2:
                showUpperLimit();
                break;
            case 3:
                showSuccess();
                break;
            case 4:
                showHighestLevel();
            default:
                break;
        }
    }

    private void bindViews() {
        upperLimitText=(TextView)findViewById(R.id.benchmark_result_upper_limit_content);
        contentText = (TextView) findViewById(R.id.txt_benchmark_content);
        titleImage = (ImageView) findViewById(R.id.benchmark_result_title_layout);
        reviewDetailsButton=(Button)findViewById(R.id.review_further_details_btn);
        successLayout = (RelativeLayout) findViewById(R.id.benchmark_result_successful);
        failureLayout = (LinearLayout) findViewById(R.id.benchmark_result_failure);
        upperLimitLayout=(LinearLayout)findViewById(R.id.benchmark_result_upper_limit);
        levelProgress = (LevelProgress) findViewById(R.id.ll_progress);
        shareFriendButton=(ImageButton)findViewById(R.id.share_friend);
        shareMomentButton=(ImageButton)findViewById(R.id.share_moment);

        findViewById(R.id.benchmark_result_close).setOnClickListener(this);
        findViewById(R.id.review_again_btn).setOnClickListener(this);
        reviewDetailsButton.setOnClickListener(this);
        shareMomentButton.setOnClickListener(this);
        shareFriendButton.setOnClickListener(this);
    }

    private void showFailure() {
        needRefresh = false;
        titleImage.setImageResource(R.drawable.benchmark_result_failure);
        successLayout.setVisibility(View.GONE);
        upperLimitLayout.setVisibility(View.GONE);
        failureLayout.setVisibility(View.VISIBLE);
    }

    private void showUpperLimit() {
        needRefresh = false;
        // Replaces the layout's text with a fixed notice that this book was already scored and
        // this test does not count.
        upperLimitText.setText("根据启明均衡阅读体系记录，此图书已计过分，本次评测不再进入评测体系了哦");
        titleImage.setImageResource(R.drawable.benchmark_result_successful);
        reviewDetailsButton.setVisibility(View.GONE);
        successLayout.setVisibility(View.GONE);
        upperLimitLayout.setVisibility(View.VISIBLE);
        failureLayout.setVisibility(View.GONE);
    }

    /**
     * Shows the same upper-limit layout as case 2 but keeps its XML text and details button, and
     * unlike case 2 it requests a refresh on exit.
     */
    private void showHighestLevel() {
        needRefresh = true;
        titleImage.setImageResource(R.drawable.benchmark_result_successful);
        failureLayout.setVisibility(View.GONE);
        successLayout.setVisibility(View.GONE);
        upperLimitLayout.setVisibility(View.VISIBLE);
    }

    private void showSuccess() {
        needRefresh = true;
        titleImage.setImageResource(R.drawable.benchmark_result_successful);
        failureLayout.setVisibility(View.GONE);
        upperLimitLayout.setVisibility(View.GONE);
        successLayout.setVisibility(View.VISIBLE);
        // UnitLevel is optional; when it is absent, the layout's own text stays and shareResult
        // takes the spider-chart branch.
        unitLevel = getIntent().getStringExtra("UnitLevel");
        if (unitLevel != null) {
            contentText.setText("恭喜您，宝宝的阅读量已提升至" + unitLevel);
        }
        testRecord = (UserTestRecord) getIntent().getSerializableExtra("UserTestRecord");
        if (testRecord != null) {
            levelProgress.setVisibility(View.VISIBLE);
            // The shared BirdProgressHelper singleton is configured before the progress view
            // receives the record and its level.
            BirdProgressHelper.getInstance().setPercents(0.225f,0.5f);
            levelProgress.setUserTestRecord(testRecord, 265);
            levelProgress.updateProgress(getApplicationContext(), testRecord.getLevel());
        } else {
            levelProgress.setVisibility(View.GONE);
        }
    }


    /**
     * 分享
     *
     * @param mark 1微信好友，2微信朋友圈
     */
    private void shareResult(int mark) {
        View shareView = LayoutInflater.from(this).inflate(R.layout.share_balanced_reading, null);
        ImageView level_img = (ImageView) shareView.findViewById(R.id.balanced_level_img);
        ImageView rq_img = (ImageView) shareView.findViewById(R.id.balanced_qr_img);

        SimpleDraweeView parents_img = (SimpleDraweeView) shareView.findViewById(R.id.parents_portrait_img);
        CircleImageView baby_img = (CircleImageView) shareView.findViewById(R.id.baby_portrait_img);
        TextView level_hint_txt = (TextView) shareView.findViewById(R.id.reading_level_hint);
        TextView level_txt = (TextView) shareView.findViewById(R.id.reading_level);
        SpiderView spiderView = (SpiderView) shareView.findViewById(R.id.spider_view);

        RelativeLayout rl_spider = (RelativeLayout) shareView.findViewById(R.id.rl_spider);
        TextView tvPersonalName = (TextView) shareView.findViewById(R.id.tv_personal_name);
        TextView reading_book = (TextView) shareView.findViewById(R.id.reading_book);

        // The baby is looked up from the "KiddieSysNo" extra; its name and headUrl are used in
        // both branches below.
        Baby baby = BabyManager.getInstance().getBabyById(getIntent().getStringExtra("KiddieSysNo"));

        if (unitLevel != null) {
            level_img.setVisibility(View.VISIBLE);
            reading_book.setVisibility(View.GONE);
            rl_spider.setVisibility(View.GONE);
            level_hint_txt.setText(FFApp.getInstance().getDqcPrefs().getUser().getNickName() + "和" + baby.babyName + "的阅读量以升至");
            level_txt.setText(unitLevel + "级别");
            // Each of three level names selects a badge drawable; any other name leaves the
            // layout's default image.
            switch (unitLevel) {
                case "非凡":
                    level_img.setImageResource(R.drawable.level_extraordinary);
                    break;
                case "优秀":
                    level_img.setImageResource(R.drawable.level_excellent);
                    break;
                case "卓越":
                    level_img.setImageResource(R.drawable.level_outstanding);
                    break;
            }
        } else {

            level_hint_txt.setText(FFApp.getInstance().getDqcPrefs().getUser().getNickName() + "和" + baby.babyName);
            level_txt.setVisibility(View.GONE);
            rl_spider.setVisibility(View.VISIBLE);
            level_img.setVisibility(View.GONE);

            //阅读力相关数据
            //根据阅读类别生成数据源
            int aLength = testRecord.getBabyTestRecordList().size();
            // Zeroes all arrays and totals first, so sharing twice does not carry over scores;
            // this matters because the totals below are added onto, not assigned.
            resetScores();
            for (int i = 0; i < aLength; i++) {

                BabyTestRecord aBabyTestRecord = testRecord.getBabyTestRecordList().get(i);
                // Each known category number writes to a fixed slot, 1 to 4 and then 0. Unknown
                // categories are skipped, and a repeated category overwrites its slot.
                switch (aBabyTestRecord.getCategoryNo()) {
                    case 506569:
                        collectScores(1, aBabyTestRecord);
                        break;
                    case 506650:
                        collectScores(2, aBabyTestRecord);
                        break;
                    case 521547:
                        collectScores(3, aBabyTestRecord);
                        break;
                    case 521548:
                        collectScores(4, aBabyTestRecord);
                        break;
                    case 1210085:
                        collectScores(0, aBabyTestRecord);
                        break;
                }
            }

            //累计各项总分
            for (int i = 0; i < 5; i++) {
                totalCurrentScore += currentScores[i];
                totalNextGoal += nextGoals[i];
                totalPreGoal += preGoals[i];
            }
            // The chart gets the next goals, current scores and averages; the totals summed above
            // are not passed to it.
            spiderView.setScores(nextGoals, currentScores, averageScores);
            tvPersonalName.setText(baby.babyName);
            reading_book.setText("共同完成了《" + getIntent().getStringExtra("bookName") + "》绘本的阅读");

        }
        rq_img.setImageResource(R.drawable.iv_qr);
        parents_img.setImageURI(AppUtils.getImageUri((FFApp.getInstance().getDqcPrefs().getUser().getPortrait())));
        // The builder gets the card view and the share target mark; the task count of 1 is set
        // before the single loadShareImage call that follows.
        ShareCardBuilder shareCardBuilder = new ShareCardBuilder(this, shareView, mark);
        shareCardBuilder.setTaskCount(1);
        shareCardBuilder.loadShareImage(baby_img, baby.headUrl);
        shareCardBuilder.setFixedHeight(true);
    }

    /**
     * 清空值
     */
    private void resetScores() {
        totalCurrentScore = 0;
        totalNextGoal = 0;
        totalPreGoal = 0;
        for (int i = 0; i < 5; i++) {
            currentScores[i] = 0;
            nextGoals[i] = 0;
            preGoals[i] = 0;
            averageScores[i] = 0;
        }
    }

    /**
     * 收集当前 平均，下个目标
     *
     * @param index           分数数组下标
     * @param aBabyTestRecord 阅读类别数据
     */
    private void collectScores(int index, BabyTestRecord aBabyTestRecord) {
        currentScores[index] = aBabyTestRecord.getCurrentScore();
        // The average is a number object converted to double and passed to AppUtils.round with 2
        // decimals before it is stored as a float.
        averageScores[index] = AppUtils.round(aBabyTestRecord.getAverageScore().doubleValue(), 2);
        nextGoals[index] = aBabyTestRecord.getNextGoal();
        preGoals[index] = aBabyTestRecord.getPreGoal();
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.review_again_btn:
                //再评一次
                finish();
                break;
            case R.id.review_further_details_btn:
                startActivity(new Intent(this,MallCommonH5Activity.class).putExtra("url","http://m.library-app.example/balanceread/BlanceReadingInfo.html"));
                break;
            case R.id.share_friend:
                shareResult(1);
                break;
            case R.id.share_moment:
                shareResult(2);
                break;
            case R.id.benchmark_result_close:
                // After a failure, closing also finishes ReviewActivity through its static
                // instance, so both screens go away.
                if (1 == result) {
                    ReviewActivity.instance.finish();
                }
                exitPage();
                break;
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is consumed and routed through exitPage; other keys return false.
        boolean rs = false;
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            exitPage();
            rs = true;
        }
        return rs;
    }

    private void exitPage() {
        if (needRefresh) {
            // Opens ReviewTabActivity with isRefresh only for outcomes that set needRefresh; this
            // screen finishes in both cases.
            startActivity(new Intent(this, ReviewTabActivity.class).putExtra("isRefresh", true));
        }
        finish();
    }

}
