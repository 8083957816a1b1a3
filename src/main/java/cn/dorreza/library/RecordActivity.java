/*
 * Records an audio reading of a book into a timestamped .mp3 under the cache root, with optional
 * background music, a volume bar, a live spectrum view and playback of the take.
 * RecorderController does the recording. The record button moves it between its state codes (-1
 * not started, 2 recording, 3 suspended). Pausing shows the retake and complete buttons and
 * enables playback through a MediaPlayer. A Timer and a Handler loop, both on 500 ms, refresh the
 * time label. Completing passes the file and its duration to SaveRecordActivity inside an
 * AudioBook, and leaving after confirming deletes the file. Recording stops at a 15-minute limit.
 */
package cn.dorreza.library;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.CacheDirs;
import cn.dorreza.library.common.MusicPlayer;
import cn.dorreza.library.model.AudioBook;
import cn.dorreza.library.recorder.MaxDurationListener;
import cn.dorreza.library.recorder.RecorderController;
import cn.dorreza.library.views.controls.CustomTipDialog;
import cn.dorreza.library.views.controls.FftSpectrumRenderer;
import cn.dorreza.library.views.controls.VerticalSeekBar;
import cn.dorreza.library.views.controls.WaveformView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.drabeto.borrow.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class RecordActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Built in setupRecorder; its getState codes decide what the record button does in onClick.
     */
    private RecorderController recorder = null;
    private WaveformView waveView;

    /**
     * Runs timerTask every 500 ms from findViews until onDestroy cancels it.
     */
    private Timer timer = new Timer();
    private PowerManager.WakeLock wakeLock;

    private TextView playTimeView;
    private MediaPlayer mediaPlayer;
    private String filePath;

    /**
     * Chosen background track: -1 for none, 0 to 3 for the four radio choices. It is passed to
     * MusicPlayer when recording starts again.
     */
    private int musicIndex = -1;

    private File recordFile;

    /**
     * Last formatted recorded duration, shown after the slash while playing back.
     */
    private String recordTimeText;
    private ImageButton recordButton;

    private TextView retakeButton;
    private TextView completeButton;
    private AudioManager audioManager;
    private int maxVolume;
    private int currentVolume;
    private VerticalSeekBar volumeBar;
    private TextView volumeLabel;
    /**
     * Set true by resumeRecording and false by pauseRecording. While it is true, playbackHandler
     * skips play-time updates.
     */
    private boolean isRecordPaused;
    /**
     * Set when the length limit fires. It blocks the record button until restartRecording clears
     * it.
     */
    private boolean timeLimitReached = false;
    private ImageView playButton;
    // update play time
    private final Handler updateHandler = new Handler();
    /**
     * Each run re-posts itself through updateRecordTime, forming a 500 ms loop that onDestroy
     * stops.
     */
    private Runnable updateTimeRunnable = new Runnable() {

        @Override
        public void run() {
            updateRecordTime();
        }
    };

    /**
     * Gets timerTask's messages on the main thread, so the label is never touched from the Timer
     * thread.
     */
    private Handler playbackHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (mediaPlayer != null && !isRecordPaused) {
                updatePlayTime();
            }
        }
    };

    /**
     * Shows the position over the recorded total, for example "00:12/01:30", and only while the
     * player is actually playing.
     */
    private synchronized void updatePlayTime() {
        int now = mediaPlayer.getCurrentPosition();
        String playTime = AppUtils.formatDuration(Long.valueOf(now));
        if (playTimeView != null) {
            if (mediaPlayer.isPlaying()) {
                playTimeView.setText(playTime + "/" + recordTimeText);
            }
        }
    }

    private AudioBook audioBook;
    private SimpleDraweeView coverImage;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_record;
    }

    @Override
    protected String getTitleText() {
        return "录音";
    }

    @Override
    protected String getPageName() {
        return null;
    }

    @Override
    protected void findViews() {
        // Order matters here. readIntentExtras must set filePath before setupRecorder builds the
        // File and output path, and initAudioManager must come before initVolumeBar. The single
        // updateRecordTime call starts its own repeating loop.
        super.findViews();
        acquireWakeLock();
        recordButton = findView(R.id.btn_record_start);
        retakeButton = findView(R.id.btn_record_retake);
        completeButton = findView(R.id.btn_record_complete);
        playButton = findView(R.id.img_play_record);
        backgroundMusicGroup = findView(R.id.select_background_music);
        volumeBar = findView(R.id.bg_volume_bar);
        volumeLabel = findView(R.id.volume_label);
        playTimeView = findView(R.id.txt_play_time);
        waveView = findView(R.id.wave_view);
        coverImage = findView(R.id.book_img);
        recordButton.setOnClickListener(this);
        retakeButton.setOnClickListener(this);
        completeButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        backgroundMusicGroup.setOnCheckedChangeListener(musicChangeListener);
        setupWaveform();
        readIntentExtras();
        setupRecorder();
        initAudioManager();
        initVolumeBar();
        updateRecordTime();
        disablePlayButton();
        timer.schedule(timerTask, 0, 500);
    }

    @SuppressWarnings("deprecation")
    private void acquireWakeLock() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Keeps the screen bright while held. The lock is only created here; onResume acquires it
        // and onPause releases it.
        wakeLock = pm.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "RecordActivity");
    }

    private void setupWaveform() {
        Paint paint = new Paint();
        paint.setStrokeWidth(22f);
        paint.setAntiAlias(true);
        paint.setColor(Color.parseColor("#fe6000"));
        FftSpectrumRenderer barGraphRendererBottom = new FftSpectrumRenderer(10, paint, false);
        // setupRecorder hands waveView to RecorderController, which feeds this renderer.
        waveView.addRenderer(barGraphRendererBottom);
    }

    private void setupRecorder() {
        mediaPlayer = new MediaPlayer();
        recordFile = new File(filePath);
        mediaPlayer.setOnCompletionListener(completionListener);
        recorder = new RecorderController(this, waveView);
        // 15 * 60 matches the 15-minute toast; reaching it calls onRecordTimeout.
        recorder.setMaxDuration(15 * 60);
        recorder.setOutputPath(filePath);
        recorder.setMaxDurationListener(new MaxDurationListener() {
            @Override
            public void onMaxDurationReached() {
                onRecordTimeout();
            }
        });
    }

    private void readIntentExtras() {
        audioBook = new AudioBook();
        audioBook.setAudioBookISBN(getIntent().getStringExtra("isbn"));
        audioBook.setAudioBookImg(getIntent().getStringExtra("picurl"));
        audioBook.setAudioTitle(getIntent().getStringExtra("name"));
        // The cover loads only when getAudioBookImg2 is non-null.
        if (audioBook.getAudioBookImg2() != null) {
            coverImage.setImageURI(Uri.parse(audioBook.getAudioBookImg2()));
        }
        // The name is the current time string plus ".mp3", so each activity instance writes a new
        // file.
        filePath = CacheDirs.rootDir + AppUtils.getCurrentTimeString() + ".mp3";
    }

    @Override
    protected void setBackListener() {
        backButton.setOnClickListener(this);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findView(int id) {
        return (T) findViewById(id);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btn_back:
                onBackAction();
                break;

            case R.id.btn_record_retake:
                // Restarting only happens when the user confirms in the dialog.
                final CustomTipDialog dlg = new CustomTipDialog(this, "重录", "重录将丢失录音数据，是否确认退出", "取消", "重录");
                dlg.setTipListener(new CustomTipDialog.OnTipClickListener() {

                    @Override
                    public void onResult(Boolean obj) {
                        if (obj) {
                            restartRecording();
                        }
                    }
                });
                dlg.show();
                break;

            case R.id.img_play_record:
                // Every tap pauses background music first. Then a playing take is paused, a
                // pending take (hasPendingRecord) is reloaded from the start, and otherwise
                // playback resumes where it stopped.
                MusicPlayer.getInstance().pause();
                if (mediaPlayer.isPlaying()) {
                    pauseAudition();
                } else if (hasPendingRecord) {
                    playRecording();
                } else {
                    startPlayback();
                }
                break;

            case R.id.btn_record_start:
                // Once the limit is hit, only a confirmed retake clears this flag.
                if (timeLimitReached) {
                    AppUtils.showToast(this, "最长录音15分钟");
                    return;
                }

                // Any other state code is ignored.
                switch (recorder.getState()) {

                    // not started yet
                    case -1:
                        startRecording();
                        break;

                    // recording
                    case 2:
                        pauseRecording();
                        break;

                    // suspended
                    case 3:
                        resumeRecording();
                        break;

                    default:
                        break;
                }
                break;

            case R.id.btn_record_complete:

                // Takes under 1000 duration units are refused; saveAndFinish divides the same
                // value by 1000 to store it.
                if (recorder.getRecordedDuration() < 1000) {
                    Toast.makeText(this, "录音时间过短", Toast.LENGTH_SHORT).show();
                    break;
                }
                // Music, the player and the recorder are all stopped before the file is handed on
                // and this screen finishes.
                MusicPlayer.getInstance().release();
                releasePlayer();
                recorder.stop();
                saveAndFinish();
                finish();
                break;
        }
    }

    private void saveAndFinish() {
        ArrayList<String> audioUrl = new ArrayList<String>();
        audioUrl.add(filePath);
        audioBook.setAudioUrlList(audioUrl);
        // The current time string is parsed as a long, so it must contain only digits.
        audioBook.setAudioCreateDate(Long.parseLong(AppUtils.getCurrentTimeString()));
        // Integer division drops the remainder: 61500 gives 61.
        audioBook.setAudioTime(recorder.getRecordedDuration() / 1000);
        Intent intent = new Intent();
        intent.setClass(this, SaveRecordActivity.class);
        intent.putExtra("audiobook", audioBook);
        startActivity(intent);
    }

    private void restartRecording() {
        // Sends the recorder back to the same filePath and leaves it in the same state as
        // startRecording. It clears the limit flag and sets hasPendingRecord, so the next play tap
        // reloads the file.
        stopPlayback();
        timeLimitReached = false;
        hasPendingRecord = true;
        hideRecordButtons();
        recorder.setOutputPath(filePath);
        recorder.start();
        recorder.pause();
        MusicPlayer.getInstance().togglePause(musicIndex);
        recordButton.setImageResource(R.drawable.record_pause);
        disablePlayButton();
    }

    private void startRecording() {
        recorder.start();
        recorder.pause();
        recordButton.setImageResource(R.drawable.record_pause);
    }

    private void pauseRecording() {
        // Marks new content in the file, so the next play tap reloads it instead of resuming.
        hasPendingRecord = true;
        MusicPlayer.getInstance().pause();
        recordButton.setImageResource(R.drawable.record_btn);
        // Shows retake and complete and enables play, because a paused take can be played back or
        // saved.
        recorder.suspend();
        showRecordButtons();
        enablePlayButton();
        isRecordPaused = false;
    }

    // 录音时间达到上限 提示并暂停录音
    private void onRecordTimeout() {
        timeLimitReached = true;
        AppUtils.showToast(this, "最长录音15分钟");
        pauseRecording();
    }

    private void stopPlayback() {
        // Only pauses, so the player keeps its source and startPlayback can carry on.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    private void resumeRecording() {
        stopPlayback();
        MusicPlayer.getInstance().togglePause(musicIndex);
        recordButton.setImageResource(R.drawable.record_pause);
        recorder.resume();
        disablePlayButton();
        hideRecordButtons();
        isRecordPaused = true;
    }

    private void playRecording() {
        // A missing file does nothing, and a failed prepare prints the trace and returns before
        // start. On success playback starts from the beginning. pauseRecording then sets
        // hasPendingRecord again, and pauseAudition clears it later so the next tap resumes
        // instead of reloading.
        if (recordFile.exists()) {
            if (recordFile.exists()) {
                try {
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(filePath);
                    mediaPlayer.prepare();
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                mediaPlayer.start();
                updatePlayTime();
                pauseRecording();
                showAuditionPauseButton();
            } else {
                Toast.makeText(this, "请先录音", Toast.LENGTH_SHORT).show();
            }
        }

    }

    private void startPlayback() {
         // Assumes a prepared source left by playRecording; it carries on from the paused
         // position.
         showAuditionPauseButton();
         mediaPlayer.start();
    }

    private void releasePlayer() {
        // The null check lets this run more than once, as the back-dialog path calls it twice.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // End of playback goes through pauseAudition, so the play icon comes back and
            // hasPendingRecord is cleared.
            pauseAudition();
        }

    };
     private boolean hasPendingRecord;
     private RadioGroup backgroundMusicGroup;

    private void pauseAudition() {
         // Clearing this makes the next play tap call startPlayback.
         hasPendingRecord = false;
         enablePlayButton();
         mediaPlayer.pause();
    }

    private void initAudioManager() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    private void initVolumeBar() {
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        volumeBar.setMax(maxVolume);
        // The bar is inverted: progress is max minus volume. With max 15 and volume 12 the
        // progress is 3 and the label reads 80%.
        volumeBar.setProgress(maxVolume - currentVolume);
        volumeLabel.setText("配乐音量:" + (int) ((float) currentVolume / maxVolume * 100) + "%");
        volumeBar.setOnSeekBarChangeListener(volumeChangeListener);
    }

    private SeekBar.OnSeekBarChangeListener volumeChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Turns progress back into a volume. Progress 3 with max 15 gives volume 12, the label
            // shows 80%, and applyVolume writes it.
            currentVolume = maxVolume - progress;
            volumeBar.setProgress(progress);
            volumeLabel.setText("配乐音量:"
                    + (int) (((float) (maxVolume - progress)) / maxVolume * 100) + "%");
            applyVolume();
        }
    };

    private void updateRecordTime() {
        // Re-posts before checking state so the 500 ms loop keeps going. The label only changes
        // while the state is 2 (recording).
        updateHandler.postDelayed(updateTimeRunnable, 500);
        boolean recording = recorder.getState() == 2;
        if (recording) {
            recordTimeText = AppUtils.formatDuration(Long.valueOf(recorder.getRecordedDuration()));
            playTimeView.setText(recordTimeText);
        }
    }

    private void applyVolume() {
        // Sets the device's music stream, so it changes background music and take playback alike.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume,
                AudioManager.FLAG_VIBRATE);
    }

    private void disablePlayButton() {
        playButton.setEnabled(false);
        playButton.setImageResource(R.drawable.record_not_play);
    }

    private void enablePlayButton() {
        playButton.setEnabled(true);
        playButton.setImageResource(R.drawable.record_play);
    }

    private void showAuditionPauseButton(){
        playButton.setEnabled(true);
        playButton.setImageResource(R.drawable.audition_pause);
    }

    private RadioGroup.OnCheckedChangeListener musicChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
            // Each choice stores its index and starts that track; "none" stores -1 and pauses the
            // music.
            switch (checkedId) {
                case R.id.no_background_music:
                    musicIndex = -1;
                    MusicPlayer.getInstance().pause();
                    break;

                case R.id.happy_background_music:
                    musicIndex = 0;
                    MusicPlayer.getInstance().play(RecordActivity.this, musicIndex);
                    break;
                case R.id.humorou_background_music:
                    musicIndex = 1;
                    MusicPlayer.getInstance().play(RecordActivity.this, musicIndex);
                    break;

                case R.id.express_background_music:
                    musicIndex = 2;
                    MusicPlayer.getInstance().play(RecordActivity.this, musicIndex);
                    break;
                case R.id.cure_background_music:
                    musicIndex = 3;
                    MusicPlayer.getInstance().play(RecordActivity.this, musicIndex);
                    break;
            }
        }
    };

    private void showRecordButtons() {
        retakeButton.setVisibility(View.VISIBLE);
        completeButton.setVisibility(View.VISIBLE);
    }

    private void hideRecordButtons() {
        retakeButton.setVisibility(View.GONE);
        completeButton.setVisibility(View.GONE);
    }

    @Override
    protected void onBackAction() {
        // A label still at "00:00" means nothing was recorded, so the screen closes without
        // asking. Otherwise confirming stops the recorder, deletes filePath and finishes.
        if (playTimeView.getText().equals("00:00")) {
            MusicPlayer.getInstance().release();
            releasePlayer();
            finish();
        } else {
            CustomTipDialog dlg = new CustomTipDialog(this, "退出", "直接退出将丢失录音数据，是否确认退出", "取消", "退出");
            dlg.setTipListener(new CustomTipDialog.OnTipClickListener() {

                @Override
                public void onResult(Boolean obj) {
                    if (obj) {
                        releasePlayer();
                        recorder.stop();
                        MusicPlayer.getInstance().release();
                        releasePlayer();
                        AppUtils.deleteFiles(new String[] { filePath });
                        finish();
                    }
                }
            });
            dlg.show();
        }
    }

    TimerTask timerTask = new TimerTask() {

        @Override
        public void run() {
            // Runs on the Timer thread and only posts a message, so playbackHandler updates the
            // label on the main thread.
            if ((mediaPlayer != null) && (mediaPlayer.isPlaying())) {
                playbackHandler.sendEmptyMessage(0);
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Releases on every pause, and onResume acquires again, so each resume is paired with one
        // release.
        if (wakeLock != null) {
            wakeLock.release();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        wakeLock.acquire();
    }

    @Override
    protected void onDestroy() {
        // Stops both time loops and any queued messages so none reach the views after destruction.
        timer.cancel();
        updateHandler.removeCallbacks(updateTimeRunnable);
        playbackHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
