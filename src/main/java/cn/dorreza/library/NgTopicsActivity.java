/*
 * Shows the multiple-choice questions from the CourseTopics passed under "Topics" one at a time,
 * each with an optional audio prompt. currentIndex selects the item. showQuestion builds the
 * TopicsAdapter for the first item, and onNextClicked advances by loading the next item into the
 * same adapter. After each advance the next button stays disabled until the adapter reports a
 * choice through onPositionChanged. On the last item, finished is set and the next button becomes
 * a finish button that returns RESULT_OK. One MediaPlayer and a looping frame animation handle the
 * audio prompt.
 */
package cn.dorreza.library;

import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.PositionCallback;
import cn.dorreza.library.model.CourseTopics;
import cn.dorreza.library.views.adapters.TopicsAdapter;

import com.drabeto.borrow.R;

public class NgTopicsActivity extends BaseActivity implements MediaPlayer.OnCompletionListener, PositionCallback {
    private CourseTopics topics;
    private GridView gridView;
    private TextView questionText;
    private TextView nextButton;
    /**
     * Index of the displayed item. It only grows, from 0 up to questionCount - 1.
     */
    private int currentIndex = 0;
    private int questionCount;
    private RelativeLayout audioLayout;
    private MediaPlayer player;
    private ImageView playProgress;
    /**
     * Set once the last question is shown; the next click then closes the screen instead of
     * advancing.
     */
    private boolean finished = false;
    private TopicsAdapter choiceAdapter;
    private ImageView pauseIcon;
    private AnimationDrawable frameAnimation;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_ng_topics;
    }

    @Override
    protected String getTitleText() {
        return topics.getTitle1();
    }

    @Override
    protected String getPageName() {
        return "CourseQuestion";
    }

    @Override
    protected void findViews() {
        // getTitleText dereferences topics, so the topics are read from the intent before the base
        // class setup runs.
        this.topics = (CourseTopics) getIntent().getSerializableExtra("Topics");
        super.findViews();
        gridView = (GridView) findViewById(R.id.topics_gridview);
        questionText = (TextView) findViewById(R.id.topics_title_txt);
        nextButton = (TextView) findViewById(R.id.btn_finish);
        audioLayout = (RelativeLayout) findViewById(R.id.topics_music_rl);
        playProgress = (ImageView) findViewById(R.id.music_play_progress);
        pauseIcon = (ImageView) findViewById(R.id.music_pause);

        nextButton.setOnClickListener(onClickListener);
        audioLayout.setOnClickListener(onClickListener);

        showQuestion();
        initPlayer();
        initAnimation();
    }

    private void showQuestion() {
        questionText.setTextColor(Color.parseColor(topics.getTextColour()));
        titleText.setTextColor(Color.parseColor(topics.getTextColour()));
        findViewById(R.id.rl_content_bg).setBackgroundColor(Color.parseColor(topics.getBackgroundColour()));

        // With no items, nothing else is set up: questionCount stays 0 and the grid stays empty.
        if (topics == null || topics.getItems() == null || topics.getItems().size() == 0) {
            return;
        }
        questionCount = topics.getItems().size();
        // The audio control is shown only when the item has a non-empty question audio name.
        if (topics.getItems().get(currentIndex).getQuestionAudio() == null || topics.getItems().get(currentIndex).getQuestionAudio().equals("")) {
            audioLayout.setVisibility(View.GONE);
        } else {
            audioLayout.setVisibility(View.VISIBLE);
        }

        updateGridLayout(topics.getItems().get(currentIndex));
        // The adapter gets the choices, the answer and the show type. It calls back
        // onPositionChanged through the listener set below.
        choiceAdapter = new TopicsAdapter(topics.getItems().get(currentIndex).getChoices(), this, topics.getItems().get(currentIndex).getAnswer(), topics.getItems().get(currentIndex).getShowType());
        questionText.setText(topics.getItems().get(currentIndex).getQuestion());
        choiceAdapter.setOnNextListener(this);
        gridView.setAdapter(choiceAdapter);
        // With a single question the finish button appears straight away, since questionCount 1
        // gives a last index of 0.
        if (currentIndex == questionCount - 1) {
            showFinishButton();
        }
    }

    private void initPlayer() {
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
    }

    /**
     * Three frames of 500 ms each. An AnimationDrawable loops by default, so the animation cycles
     * every 1.5 s until stopPlayAnimation runs.
     */
    private void initAnimation() {
        frameAnimation = new AnimationDrawable();
        frameAnimation.addFrame(getResources().getDrawable(R.drawable.music_playing_frame1), 500);  //添加一帧
        frameAnimation.addFrame(getResources().getDrawable(R.drawable.music_playing_frame2), 500);  //添加一帧
        frameAnimation.addFrame(getResources().getDrawable(R.drawable.music_playing_frame3), 500);  //添加一帧
        //设置播放进度图标为帧动画
        playProgress.setImageDrawable(frameAnimation);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.topics_music_rl:
                    // The audio area toggles. While playing, it pauses and stops the animation.
                    // Otherwise it loads the prompt from the fixed base URL plus the item's audio
                    // name and starts the animation.
                    if(player.isPlaying()){
                        player.pause();
                        stopPlayAnimation();
                    }else{
                        playAudio("http://cdn.example/" + topics.getItems().get(currentIndex).getQuestionAudio());
                        startPlayAnimation();
                    }
                    break;
                case R.id.btn_finish:
                    onNextClicked();
                    break;
                default:
                    break;
            }
        }
    };

    private void onNextClicked() {
        // With three questions, clicks move currentIndex from 0 to 1, then from 1 to 2. Index 2
        // equals questionCount - 1 and sets finished, so the third click returns RESULT_OK.
        if (finished) {
            setResult(RESULT_OK);
            finish();
        } else {
            currentIndex++;
            if (currentIndex == questionCount - 1) {
                showFinishButton();
            }
            // The button is greyed and disabled so the user must pick a choice. On the last item
            // this replaces the drawable cleared by showFinishButton, while the finish text stays.
            disableNextButton();
            nextButton.setEnabled(false);
            if (topics.getItems().get(currentIndex).getQuestionAudio() == null || topics.getItems().get(currentIndex).getQuestionAudio().equals("")) {
                audioLayout.setVisibility(View.GONE);
            } else {
                audioLayout.setVisibility(View.VISIBLE);
            }
            // A prompt still playing from the previous question is paused before the new question
            // is shown.
            if (player.isPlaying()) {
                player.pause();
                stopPlayAnimation();
            }
            updateGridLayout(topics.getItems().get(currentIndex));
            // The existing adapter is refilled rather than replaced, so it keeps its listener.
            choiceAdapter.setData(topics.getItems().get(currentIndex).getChoices(), topics.getItems().get(currentIndex).getAnswer(), topics.getItems().get(currentIndex).getShowType());
            questionText.setText(topics.getItems().get(currentIndex).getQuestion());
        }
    }

    private void updateGridLayout(CourseTopics.ItemsEntity topicsItem) {
        RelativeLayout.LayoutParams gridParamsLayout;
        gridParamsLayout = (RelativeLayout.LayoutParams) gridView.getLayoutParams();
        // A switch on a null String throws NullPointerException, so a null show type is handled
        // first. It gets the same two-column layout as "picandtxt2" and the empty string.
        if (topicsItem.getShowType() == null) {
            gridView.setNumColumns(2);
            gridView.setVerticalSpacing(AppUtils.dip2px(this, 13));
            // Of the two spacing calls the second one wins, giving 12 dp.
            gridView.setVerticalSpacing(AppUtils.dip2px(this, 12));
            gridParamsLayout.width = ViewGroup.LayoutParams.MATCH_PARENT;
            gridParamsLayout.setMargins(AppUtils.dip2px(this, 30), AppUtils.dip2px(this, 35), AppUtils.dip2px(this, 35), AppUtils.dip2px(this, 20));
            gridView.setLayoutParams(gridParamsLayout);
        } else {
            // Show types not listed here leave the grid as the previous question set it.
            switch (topicsItem.getShowType()) {
                // One column at a fixed 220 dp width. Margins are not set here, so those from an
                // earlier layout remain.
                case "picandtxt1":
                    gridView.setNumColumns(1);
                    gridView.setVerticalSpacing(AppUtils.dip2px(this, 12));
                    gridParamsLayout.width = AppUtils.dip2px(this, 220);
                    gridView.setLayoutParams(gridParamsLayout);
                    break;
                case "picandtxt2":
                case "":
                    gridView.setNumColumns(2);
                    gridView.setVerticalSpacing(AppUtils.dip2px(this, 13));
                    gridView.setVerticalSpacing(AppUtils.dip2px(this, 12));
                    gridParamsLayout.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    gridParamsLayout.setMargins(AppUtils.dip2px(this, 30), AppUtils.dip2px(this, 35), AppUtils.dip2px(this, 35), AppUtils.dip2px(this, 20));
                    gridView.setLayoutParams(gridParamsLayout);
                    break;
                // One text column at full width, with items 16 dp apart.
                case "onlytxt":
                    gridView.setNumColumns(1);
                    gridView.setVerticalSpacing(AppUtils.dip2px(this, 16));
                    gridParamsLayout.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    gridParamsLayout.setMargins(AppUtils.dip2px(this, 30), AppUtils.dip2px(this, 35), AppUtils.dip2px(this, 35), AppUtils.dip2px(this, 20));
                    gridView.setLayoutParams(gridParamsLayout);
                    break;
            }
        }
    }

    /**
     * Clears the arrow drawable and shows the finish text. The finished flag makes the next click
     * close the screen.
     */
    private void showFinishButton() {
        finished = true;
        nextButton.setCompoundDrawables(null, null, null, null);
        nextButton.setText("完成");
    }

    private void startPlayAnimation() {
        pauseIcon.setImageResource(R.drawable.ng_music_play_bg);
        playProgress.setVisibility(View.VISIBLE);
        if (!frameAnimation.isRunning()) {
            frameAnimation.start();
        }
    }

    private void stopPlayAnimation() {
        if (frameAnimation.isRunning()) {
            frameAnimation.stop();
        }
        pauseIcon.setImageResource(R.drawable.ng_music_pause_bg);
        playProgress.setVisibility(View.GONE);
    }

    /**
     * The position is ignored: any choice re-enables the next button with the arrow and orange
     * text. setBounds is needed because setCompoundDrawables uses the drawable's bounds exactly as
     * given.
     */
    @Override
    public void onPositionChanged(int position) {
        Drawable drawable = getResources().getDrawable(R.drawable.ng_next);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        nextButton.setCompoundDrawables(null, null, drawable, null);
        nextButton.setTextColor(Color.parseColor("#ffff8200"));
        nextButton.setEnabled(true);
    }

    private void playAudio(String sources) {
        try {
            player.reset();
            player.setDataSource(sources);
            // Preparation of the network source runs asynchronously, and the prepared listener
            // starts playback. Errors thrown during setup are only printed.
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void disableNextButton() {
        Drawable drawable = getResources().getDrawable(R.drawable.ng_no_next);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        nextButton.setCompoundDrawables(null, null, drawable, null);
        nextButton.setTextColor(Color.parseColor("#4bffffff"));
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        playProgress.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        // Releasing the player frees its native resources. Setting it to null makes the null check
        // skip a second release.
        super.onDestroy();
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
