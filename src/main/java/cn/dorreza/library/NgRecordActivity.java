/*
 * Records one spoken answer for a course item, lets the user play it back or record it again, and
 * uploads it when the complete button is pressed. The CourseRecord passed in the intent under
 * "Record" supplies the title, colours, picture and description. A RecorderController is created
 * on the first tap of the start button and writes to one timestamped .mp3 path, which playback,
 * retake and upload all reuse. A single Handler-driven timerRunnable runs every 500 ms and updates
 * the time label and progress ring. The isRecording flag decides whether it shows recorder time or
 * playback position.
 */
package cn.dorreza.library;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.AudioBookService;
import cn.dorreza.library.common.CacheDirs;
import cn.dorreza.library.model.AudioBook;
import cn.dorreza.library.model.CourseRecord;
import cn.dorreza.library.recorder.MaxDurationListener;
import cn.dorreza.library.recorder.RecorderController;
import cn.dorreza.library.views.controls.CircleProgressBar;
import cn.dorreza.library.views.controls.CustomTipDialog;

import com.facebook.drawee.view.SimpleDraweeView;
import com.drabeto.borrow.R;

public class NgRecordActivity extends BaseActivity {
    private SimpleDraweeView pictureView;
    private TextView contentText;
    private ImageView startButton;
    private CourseRecord courseRecord;
    private CircleProgressBar progressBar;
    private TextView timeText;
    private TextView retakeButton;
    private Button completeButton;
    /**
     * Set when the first recording starts and not cleared in this class. It decides whether
     * complete uploads and whether back asks for confirmation.
     */
    private boolean hasUnsavedRecording = false;
    private MediaPlayer mediaPlayer;
    private RelativeLayout progressLayout;
    /**
     * True while the timer should show recorder time. playAudio sets it false so the same timer
     * shows the playback position instead.
     */
    private boolean isRecording;
    /**
     * Path of the recording file. startRecording fixes it, and playback, upload and deletion all
     * reuse it.
     */
    private String audioFilePath;
    private final Handler handler = new Handler();

    private RecorderController recorder;


    @Override
    protected int getLayoutId() {
        return R.layout.activity_ng_record_complete;
    }

    @Override
    protected String getTitleText() {
        return courseRecord.getTitle1();
    }

    @Override
    protected String getPageName() {
        return "CourseRecording";
    }

    @Override
    protected void findViews() {
        // getTitleText dereferences courseRecord, so the record is read from the intent before the
        // base class setup runs.
        this.courseRecord = (CourseRecord) getIntent().getSerializableExtra("Record");
        super.findViews();
        pictureView = (SimpleDraweeView) findViewById(R.id.record_top);
        contentText = (TextView) findViewById(R.id.ng_book_content_txt);
        startButton = (ImageView) findViewById(R.id.ng_record_start);
        progressLayout = (RelativeLayout) findViewById(R.id.rl_progressbar);
        progressBar = (CircleProgressBar) findViewById(R.id.progressbar1);
        timeText = (TextView) findViewById(R.id.txt_record_time);

        retakeButton = (TextView) findViewById(R.id.btn_record_retake);
        completeButton = (Button) findViewById(R.id.btn_complete);

        // Color.parseColor throws IllegalArgumentException if the record's colour strings are not
        // valid colour strings such as "#RRGGBB".
        titleText.setTextColor(Color.parseColor(courseRecord.getTextColour()));
        contentText.setTextColor(Color.parseColor(courseRecord.getTextColour()));
        findViewById(R.id.rl_content_bg).setBackgroundColor(Color.parseColor(courseRecord.getBackgroundColour()));

        bindListeners();
    }

    private void bindListeners() {
        mediaPlayer = new MediaPlayer();
        // When playback completes, the play icon is restored and the timer stops, so the time
        // label keeps the last position it showed.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                startButton.setBackgroundResource(R.drawable.ng_play);
                handler.removeCallbacks(timerRunnable);
            }
        });
        pictureView.setImageURI(AppUtils.getImageUri(courseRecord.getPicture()));
        contentText.setText(courseRecord.getDescription());

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button has three roles. With no recorder yet, it begins the first recording.
                // Otherwise it starts playback of the recorded file when idle, or pauses playback
                // while playing.
                if (recorder == null) {
                    startRecording();
                    resumeRecording();
                } else if (!mediaPlayer.isPlaying()) {
                    retakeButton.setVisibility(View.VISIBLE);
                    startButton.setBackgroundResource(R.drawable.movie_recording);
                    playAudio(recorder.getOutputPath());
                } else {
                    startButton.setBackgroundResource(R.drawable.ng_play);
                    handler.removeCallbacks(timerRunnable);
                    mediaPlayer.pause();
                }
            }
        });

        retakeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog listener receives true on confirmation. Only then is playback paused
                // and recording resumed into the same recorder and output file.
                CustomTipDialog dlg = new CustomTipDialog(NgRecordActivity.this, "重录", "重录将丢失录音数据，是否确认重录", "取消", "重录");
                dlg.setTipListener(new CustomTipDialog.OnTipClickListener() {
                    @Override
                    public void onResult(Boolean result) {
                        if (result) {
                            if(mediaPlayer.isPlaying()){
                                mediaPlayer.pause();
                            }
                            resumeRecording();
                        }
                    }
                });
                dlg.show();
            }
        });

        completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a recording made, completion is reported only after the upload succeeds.
                // Without one, RESULT_OK is returned at once.
                if (hasUnsavedRecording) {
                    uploadRecording();
                } else {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
        // Tapping the progress ring, which is visible only while recording, ends the current take.
        progressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopRecording();
            }
        });
    }

    private void playAudio(String sources) {
        try {
            isRecording = false;
            // reset returns the reused player to its idle state, which setDataSource requires
            // after an earlier playback.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(sources);
            // prepare is synchronous here, so the local file is ready before start. Any failure in
            // these calls is printed and playback does not begin.
            mediaPlayer.prepare();
            mediaPlayer.start();
            handler.postDelayed(timerRunnable, 500);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startRecording() {
        // The flag is set before any audio exists, so back and complete treat even a just-started
        // take as data to keep or discard.
        hasUnsavedRecording = true;
        // The file name is the current time string plus ".mp3" under the cache root, giving this
        // activity's recording its own file.
        audioFilePath = CacheDirs.rootDir + AppUtils.getCurrentTimeString() + ".mp3";
        recorder = new RecorderController(this, null);
        recorder.setMaxDuration(60);
        recorder.setOutputPath(audioFilePath);
        // When the recorder reaches the limit set above, the take ends just as if the progress
        // ring had been tapped.
        recorder.setMaxDurationListener(new MaxDurationListener() {
            @Override
            public void onMaxDurationReached() {
                stopRecording();
            }
        });

    }

    /**
     * Expects startRecording to have created the recorder. Puts the timer in recording mode, swaps
     * the start button for the progress ring, and posts the 500 ms timer.
     */
    private void resumeRecording() {
        isRecording = true;
        recorder.start();
        recorder.pause();
        startButton.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        handler.postDelayed(timerRunnable, 500);
    }

    /**
     * The recorder is suspended rather than stopped, so a retake can reuse it; the file is
     * finalised only in uploadRecording. isRecording stays true until playback begins.
     */
    private void stopRecording() {
        startButton.setBackgroundResource(R.drawable.ng_play);
        progressLayout.setVisibility(View.GONE);
        startButton.setVisibility(View.VISIBLE);
        retakeButton.setVisibility(View.VISIBLE);
        recorder.suspend();
        handler.removeCallbacks(timerRunnable);
    }

    private void uploadRecording() {
        // Stopping finishes the MP3 file before it is sent.
        recorder.stop();
        // The duration is sent as whole seconds, e.g. getRecordedDuration() 42500 becomes "42". Course and
        // facade ids come from static fields of NgKidsDetailsActivity.
        AudioBookService.getInstance().uploadCourseRecording(this, audioFilePath, NgKidsDetailsActivity.courseId, NgKidsDetailsActivity.facadeId, String.valueOf(recorder.getRecordedDuration() / 1000));
        // The listener is set on the shared AudioBookService instance. On success, the local file
        // is deleted and the screen closes with RESULT_OK.
        AudioBookService.getInstance().setListener(new AudioBookService.AudioBookListener() {
            @Override
            public void onUploadSuccess() {
                AppUtils.deleteFiles(new String[]{audioFilePath});
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onDeleteSuccess(AudioBook audioBook) {
            }
        });
    }

    /**
     * The runnable reposts itself before doing its work. Once posted, it runs every 500 ms until
     * removeCallbacks is called by stopRecording, pause, playback completion or onDestroy.
     */
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(timerRunnable, 500);//mill seconds
            if (isRecording) {
                // state 2 means the recorder is recording
                boolean isRecording = (recorder.getState() == 2);
                if (isRecording) {
                    String time = AppUtils.formatDuration(recorder.getRecordedDuration());
                    timeText.setText(time);
                    // The ring receives whole seconds, so 42500 ms recorded becomes progress 42.
                    progressBar.setProgress((int) (recorder.getRecordedDuration() / 1000));
                }
            } else {
                // In playback mode the label shows the player position, for example 65000 ms
                // passed through AppUtils.formatDuration.
                timeText.setText(AppUtils.formatDuration((long) mediaPlayer.getCurrentPosition()));
            }
        }
    };

    @Override
    protected void onDestroy() {
        // The timer is removed first so it cannot touch views or the released player after
        // destruction.
        handler.removeCallbacks(timerRunnable);
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        super.onDestroy();
    }

    @Override
    protected void onBackAction() {
        // Leaving with a recording asks for confirmation and deletes the recording file. This path
        // finishes without setting a result.
        if (hasUnsavedRecording) {
            CustomTipDialog dlg = new CustomTipDialog(this, "退出", "直接退出将丢失录音数据，是否确认退出", "取消", "退出");
            dlg.setTipListener(new CustomTipDialog.OnTipClickListener() {
                @Override
                public void onResult(Boolean result) {
                    if (result) {
                        AppUtils.deleteFiles(new String[]{audioFilePath});
                        finish();
                    }
                }
            });
            dlg.show();
        } else {
            finish();
        }
    }
}
