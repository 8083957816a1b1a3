/*
 * Plays one audio lesson passed in the intent and keeps the screen in step with playback.
 * findViews reads the lesson, wires the views and calls bindData, which applies colours and text,
 * creates the player and starts playing at once. Three flags select what the play button does
 * next: play, pause or resume, or replay after completion. The cover image spins while audio
 * plays. Tapping or long-pressing the description flips a card between cover and lyrics, but only
 * when the lesson has a description. A phone-state listener stops playback while a call rings,
 * resumes it when the line goes idle, and is removed in onDestroy.
 */
package cn.dorreza.library;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.method.ScrollingMovementMethod;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.model.CourseAudio;
import cn.dorreza.library.views.controls.FlipAnimation;

import com.facebook.drawee.view.SimpleDraweeView;
import com.drabeto.borrow.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * 音频课程页面。
 */
public class NgAudioActivity extends BaseActivity implements View.OnClickListener {
    private SimpleDraweeView coverImage;
    private TextView contentText;
    private TextView titleText2;
    private TextView descriptionText;
    private TextView nameText;
    private TextView finishButton;
    private TextView runTimeText;
    private TextView totalTimeText;
    private ImageView playImage;
    private RelativeLayout container;
    private LinearLayout coverLayout;
    private LinearLayout lyricsLayout;
    private int pivotX;
    private int pivotY;
    /**
     * Camera depth handed to every FlipAnimation built in this class.
     */
    private int depth = 400;
    /**
     * Length of each half of a flip in milliseconds, so a full flip takes two of these (600 ms).
     */
    private int flipDuration = 300;
    private CourseAudio audio;
    private SeekBar seekBar;
    /**
     * Exactly one of these three flags is true after each call to setButtonStates; onClick checks
     * them in order play, pause, replay.
     */
    private boolean canPlay=true;
    private boolean canPause=false;
    private boolean canReplay=false;
    private cn.dorreza.library.views.controls.AudioPlayer audioPlayer;
    /**
     * True while the cover side is showing; bindData clears it when the lyrics side is shown
     * first, and flipCard toggles it.
     */
    private boolean isFront=true;
    private FlipAnimation frontAnimation;
    private FlipAnimation backAnimation;
    /**
     * Last angle the cover reached, kept so the next startRotation continues from there instead of
     * snapping back.
     */
    private float rotation = 0f;
    private ObjectAnimator rotationAnimator = null;
    private CallStateListener callStateListener;
    @Override
    protected int getLayoutId() {
        return R.layout.activity_ng_audio;
    }

    @Override
    protected String getTitleText() {
        return audio.getTitle1();
    }

    @Override
    protected String getPageName() {
        return "CourseAudio";
    }

    @Override
    protected void findViews() {
        // The lesson is read before super.findViews() so that getTitleText, which dereferences it,
        // finds it already set.
        audio= (CourseAudio) getIntent().getSerializableExtra("Audio");
        super.findViews();
        coverImage = (SimpleDraweeView)findViewById(R.id.audio_cover_img);
        contentText = (TextView)findViewById(R.id.audio_content_txt);
        titleText2 = (TextView)findViewById(R.id.audio_title_txt);
        descriptionText = (TextView)findViewById(R.id.tv_audio_content);
        nameText = (TextView)findViewById(R.id.tv_audio_name);
        finishButton = (TextView)findViewById(R.id.audio_finish_btn);
        runTimeText = (TextView)findViewById(R.id.tv_audio_run_time);
        totalTimeText = (TextView)findViewById(R.id.tv_audio_total_time);
        seekBar = (SeekBar)findViewById(R.id.sb_audio);
        seekBar.setOnSeekBarChangeListener(new SeekBarListener());

        playImage = (ImageView)findViewById(R.id.audio_play_img);
        container = (RelativeLayout)findViewById(R.id.ng_audio_fl_container);
        coverLayout = (LinearLayout)findViewById(R.id.audio_cover_layout);
        lyricsLayout = (LinearLayout)findViewById(R.id.audio_lyrics_layout);
        playImage.setOnClickListener(this);
        finishButton.setOnClickListener(this);
        descriptionText.setOnClickListener(this);
        // Touches on the description go to the gesture detector, which turns a tap or a long press
        // into flipCard.
        descriptionText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //通过gestureDectectot将手势交给gestureDectector处理
                return gestureDetector.onTouchEvent(event);
            }
        });
        bindData();
    }

    /**
     *绑定数据
     */
    private void bindData(){
            // Color.parseColor throws IllegalArgumentException if the lesson's colour string is
            // not a colour it can parse, so these lines rely on well-formed colour values.
            nameText.setTextColor(Color.parseColor(audio.getTextColour()));
            descriptionText.setTextColor(Color.parseColor(audio.getTextColour()));
            titleText2.setTextColor(Color.parseColor(audio.getTextColour()));
            contentText.setTextColor(Color.parseColor(audio.getTextColour()));
            titleText.setTextColor(Color.parseColor(audio.getTextColour()));
        findViewById(R.id.rl_content_bg).setBackgroundColor(Color.parseColor(audio.getBackgroundColour()));
        coverImage.setImageURI(AppUtils.getImageUri(audio.getPicture()));
        titleText2.setText(audio.getTitle());
        contentText.setText(audio.getDescription());
        nameText.setText(audio.getTitle());
        descriptionText.setText(audio.getAudioDescription());
        descriptionText.setMovementMethod(ScrollingMovementMethod.getInstance());
        // A non-empty description opens the page on the lyrics side; a null or empty one keeps the
        // cover and also disables flipping in flipCard.
        if(audio.getAudioDescription()!=null&&!audio.getAudioDescription().equals("")){
            lyricsLayout.setVisibility(View.VISIBLE);
            coverLayout.setVisibility(View.GONE);
            isFront=false;
        }
        // The player is created only once, so a second bindData call reuses it and its source.
        if(audioPlayer==null) {
            audioPlayer = new cn.dorreza.library.views.controls.AudioPlayer(this, seekBar, "http://audio.example/" + audio.getResource().getResourcePath(), runTimeText,totalTimeText);
        }
        // On completion the flags switch to replay-only, so the next press of the play button
        // calls replay.
        audioPlayer.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                setButtonStates(false,false,true);
                stopRotation();
                playImage.setImageResource(R.drawable.record_audio_play);
            }
        });
        // Playback starts automatically as soon as the data is bound.
        play();
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A single listener instance is kept so that onDestroy can unregister the same object.
        if (callStateListener == null) {
            callStateListener = new NgAudioActivity.CallStateListener();
        }
        telephonyManager.listen(callStateListener,
                PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Pauses for an incoming call and resumes afterwards through the player's saved-position
     * calls; other call states are ignored.
     */
    private final class CallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    audioPlayer.stopAndSavePosition();
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    audioPlayer.resumeFromSavedPosition();
                    break;
                default:
                    break;
            }
        }
    }
    /**
     *拖动后触发的函数
     */
    class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

        /**
         * Target position in milliseconds, computed while dragging and applied only when the drag
         * ends.
         */
        int seekTarget;
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            //当进度条改变时触发
            if(!totalTimeText.getText().equals("00:00")) {
                int position = audioPlayer.player.getDuration();
                seekTarget = progress * position / seekBar.getMax();
                String runTime = formatTime(Long.valueOf(seekTarget));
                runTimeText.setText(runTime);
            }

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            //按住seekBar时触发
        }

        /**
         * Seeking only here avoids a seek on every progress step during a drag.
         */
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            //停止拖动时触发
            audioPlayer.player.seekTo(seekTarget);
        }
    }

    private void startRotation()
    {
        // Animates from one turn behind the stored angle up to it, which looks the same on screen,
        // so a stopped cover resumes smoothly. Example: stopped at 120 degrees, the new run goes
        // from -240 to 120 and repeats.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(coverImage, "Rotation",
                new float[] { rotation - 360f, rotation });
        rotationAnimator = objectAnimator;
        // One full turn every 20 seconds; with the linear interpolator and infinite repeats the
        // speed stays constant.
        objectAnimator.setDuration(20000);
        rotationAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                // Records the current angle on every frame so stopRotation can leave it where it
                // is.
                rotation = (Float) animation.getAnimatedValue();
            }
        });
        rotationAnimator.setInterpolator(new LinearInterpolator());
        rotationAnimator.start();

    }

    private void stopRotation()
    {
        // cancel() leaves the cover at its current angle, which rotation already holds.
        if (rotationAnimator != null) {
            rotationAnimator.cancel();
        }
    }

    private void resetRotation()
    {
        if (rotationAnimator != null) {
            // end() jumps to the final value; rotation is then cleared so any later start begins
            // from zero.
            rotationAnimator.end();
            rotation = 0;
        }
    }
    /**
     * Formats a millisecond count as minutes and seconds since the epoch. Minutes wrap at 60, so
     * 3725000 ms shows as 02:05.
     */
    private String formatTime(Long time){
        DateFormat formatter = new SimpleDateFormat("mm:ss");
        // 时长按毫秒格式化，不受本地时区偏移影响
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date(time));
    }
    /**
     * Starts from the beginning: spins the cover, enters the pause state and shows the pause icon.
     */
    private void play()
    {
        startRotation();
        setButtonStates(false, true, false);
        playImage.setImageResource(R.drawable.record_audio_pause);
        audioPlayer.playFromStart();
    }

    /**
     * togglePause's result picks the spin and icon: true stops the rotation and shows the play
     * icon, otherwise the cover spins and the pause icon shows.
     */
    private void togglePlayPause()
    {
        setButtonStates(false, true, false);
        boolean pause = audioPlayer.togglePause();
        if (pause){
            stopRotation();
        } else {
            startRotation();
        }
        playImage.setImageResource(pause ? R.drawable.record_audio_play :R.drawable.record_audio_pause);
    }

    /**
     * Same screen changes as play, but asks the player to restart after a completed run.
     */
    private void replay()
    {
        startRotation();
        setButtonStates(false, true, false);
        playImage.setImageResource(R.drawable.record_audio_pause);
        audioPlayer.restart();
    }
    private void setButtonStates(boolean isCanPlay, boolean isCanPause, boolean isCanReplay)
    {
        canPlay = isCanPlay;
        canPause = isCanPause;
        canReplay = isCanReplay;
    }
    @Override
    public void finish()
    {
        super.finish();
        // Replaces the default exit animation with a fade-out.
        overridePendingTransition(0, R.anim.abc_fade_out);
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Unregisters the call listener with LISTEN_NONE before releasing the player, so a late
        // call event does not reach a released player.
        if (callStateListener != null) {
            ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(callStateListener,
                    PhoneStateListener.LISTEN_NONE);
        }
        audioPlayer.release();
        resetRotation();
    }
    @Override
    public void onClick(View v) {
        // The play button chooses replay only when neither canPlay nor canPause is set, which is
        // the state left by the completion listener.
        switch (v.getId()){
            case R.id.audio_play_img:
                if(canPlay){
                    play();
                }else{
                    if(canPause){
                        togglePlayPause();
                    }else{
                        replay();
                    }
                }
                break;
            case R.id.audio_finish_btn:
                setResult(RESULT_OK);
                finish();
                break;
        }
    }
    /**
     * The pivot is recomputed from the container's current size on each call, but the two
     * animations are built only on the first call and keep that first pivot.
     */
    public void flipCard(View view) {
        pivotX = container.getWidth() / 2;
        pivotY = container.getHeight() / 2;
        if(frontAnimation==null) {
            initFrontAnimation();
            initBackAnimation();
        }
        if(audio.getAudioDescription()!=null&&!audio.getAudioDescription().equals("")) {
            // A flip is ignored while either half-animation is still running, so rapid taps cannot
            // stack flips.
            if (frontAnimation.hasStarted() && !frontAnimation.hasEnded())
                return;
            if (backAnimation.hasStarted() && !backAnimation.hasEnded())
                return;
            if (isFront) {
                container.startAnimation(frontAnimation);
            } else {
                container.startAnimation(backAnimation);
            }
            // The side flag changes when the flip starts, not when it ends.
            isFront =!isFront;
        }
    }

    private void initFrontAnimation(){
         // First half turns the card edge-on (0 to 90 degrees, speeding up). When it ends, the
         // sides swap and a second half from 270 to 360 slows to face-on, so the lyrics appear
         // unmirrored.
         frontAnimation = new FlipAnimation(0, 90, pivotX, pivotY, depth,true);
        frontAnimation.setDuration(flipDuration);
        frontAnimation.setFillAfter(true);
        frontAnimation.setInterpolator(new AccelerateInterpolator());
        frontAnimation.setAnimationListener(new Animation.AnimationListener() {


            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                coverLayout.setVisibility(View.GONE);
                lyricsLayout.setVisibility(View.VISIBLE);
                FlipAnimation rotateAnimation = new FlipAnimation(270, 360, pivotX, pivotY, depth, false);
                rotateAnimation.setDuration(flipDuration);
                rotateAnimation.setFillAfter(true);
                rotateAnimation.setInterpolator(new DecelerateInterpolator());
                container.startAnimation(rotateAnimation);
            }
        });
    }
    private void initBackAnimation(){
        // Reverse flip: 360 to 270 degrees edge-on, then swaps back to the cover and finishes from
        // 90 to 0.
        backAnimation = new FlipAnimation(360, 270, pivotX, pivotY, depth,true);
        backAnimation.setDuration(flipDuration);
        backAnimation.setFillAfter(true);
        backAnimation.setInterpolator(new AccelerateInterpolator());
        backAnimation.setAnimationListener(new Animation.AnimationListener() {


            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                coverLayout.setVisibility(View.VISIBLE);
                lyricsLayout.setVisibility(View.GONE);
                FlipAnimation rotateAnimation = new FlipAnimation(90, 0, pivotX, pivotY, depth, false);
                rotateAnimation.setDuration(flipDuration);
                rotateAnimation.setFillAfter(true);
                rotateAnimation.setInterpolator(new DecelerateInterpolator());
                container.startAnimation(rotateAnimation);
            }
        });
    }
    /**
     * Built as a field initializer, so it already exists when the touch listener set up in
     * findViews first uses it.
     */
    private GestureDetector gestureDetector = new GestureDetector(new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Single tap and long press both flip the card; flipCard does nothing unless the
            // lesson has a description.
            flipCard(lyricsLayout);
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            //长按时调用这个方法
            flipCard(lyricsLayout);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    });
}
