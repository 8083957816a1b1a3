/*
 * Plays one audio recording whose title, cover image URL, audio URL, total time and share data
 * arrive as Intent extras, and shows its progress on a seek bar. onCreate reads the extras, binds
 * the views, builds the AudioPlayer and starts playback at once. The canPlay and canPause flags
 * decide what a tap on the play button does. A completion listener, a call-state listener and a
 * seek-bar listener feed back into the same player object. The call-state listener is registered
 * in initPlayer and removed in onDestroy, just before the player is released.
 */
package cn.dorreza.library;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.WeChatShareManager;
import cn.dorreza.library.views.controls.AudioPlayer;

import com.facebook.drawee.view.SimpleDraweeView;
import com.drabeto.borrow.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RecordAudioPlayActivity extends Activity implements View.OnClickListener {

    private AudioPlayer player;
    private PhoneCallStateListener phoneStateListener;

    private SeekBar seekBar;
    private SimpleDraweeView bookImage;
    private TextView totalTimeText, runTimeText, titleText;
    private ImageView shareButton, playButton;
    private ImageView closeImage;

    /**
     * canPlay starts true, so the first tap runs play(). play and togglePlayPause leave only
     * canPause set, so later taps toggle. Completion clears both flags, so the tap after the end
     * goes to pause().
     */
    private boolean canPlay = true;
    private boolean canPause;

    private String audioUrl, bookImgUrl, bookName, audioTitle;
    private int audioNo;
    /**
     * Defaults to 0 when the extra is absent. initPlayer multiplies it by 1000 before formatting
     * it.
     */
    private long totalTime;
    private boolean isLocalAudio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_play);
        // The order matters: initViews reads isLocalAudio, initPlayer needs the views and the
        // extra strings, and play() needs the player that initPlayer builds.
        readIntentExtras();
        initViews();
        initPlayer();
        play();
    }

    private void readIntentExtras() {
        isLocalAudio = getIntent().getBooleanExtra("is_local_audio", false);
        audioNo = getIntent().getIntExtra("audio_no", 0);
        audioTitle = getIntent().getStringExtra("audio_title");
        bookName = getIntent().getStringExtra("book_name");
        bookImgUrl = getIntent().getStringExtra("audio_book_img_url");
        audioUrl = getIntent().getStringExtra("record_book_audio_url");
        totalTime = getIntent().getLongExtra("record_book_total_time", 0);
    }

    private void initViews() {
        closeImage = (ImageView) findViewById(R.id.audio_book_close_img);
        closeImage.setOnClickListener(this);
        titleText = (TextView) findViewById(R.id.tv_audio_title);
        runTimeText = (TextView) findViewById(R.id.tv_audio_run_time);
        totalTimeText = (TextView) findViewById(R.id.tv_audio_total_time);
        bookImage = (SimpleDraweeView) findViewById(R.id.audio_play_book_img);
        seekBar = (SeekBar) findViewById(R.id.sb_audio);
        seekBar.setOnSeekBarChangeListener(new SeekListener());
        playButton = (ImageView) findViewById(R.id.audio_play_img);
        playButton.setOnClickListener(this);
        shareButton = (ImageView) findViewById(R.id.audio_share_img);
        shareButton.setOnClickListener(this);
        // Local recordings get no share button, so the share case in onClick is only reachable for
        // remote audio.
        shareButton.setVisibility(isLocalAudio ? View.GONE : View.VISIBLE);
    }

    private void initPlayer() {
        titleText.setText(audioTitle);
        bookImage.setImageURI(Uri.parse(bookImgUrl));
        totalTimeText.setText(AppUtils.formatDuration(totalTime * 1000));
        // The guard builds the AudioPlayer only once, so a repeated call keeps the existing
        // instance and its listeners.
        if (player == null) {
            player = new AudioPlayer(this, seekBar, audioUrl, runTimeText, totalTimeText);
        }

        // When playback ends, both flags are cleared and the button shows the play icon. This
        // routes the next tap to pause().
        player.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                setControlState(false, false);
                playButton.setImageResource(R.drawable.record_audio_play);
            }
        });

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Call-state changes from here on are routed to PhoneCallStateListener.
        phoneStateListener = new PhoneCallStateListener();
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

    }

    // Stops playback while the phone rings and resumes it once the line is idle again.
    private final class PhoneCallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                // Only ringing and idle are handled. An answered call (off-hook) falls to default
                // and keeps the stopped state until the line goes idle.
                case TelephonyManager.CALL_STATE_IDLE:
                    player.resumeFromSavedPosition();
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    player.stopAndSavePosition();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Formats a millisecond offset as minutes and seconds through a Date, so 75000 gives "01:15".
     * Hours are not shown.
     */
    private String formatTime(Long time) {
        SimpleDateFormat formatter = new SimpleDateFormat("mm:ss");
        String timeString = formatter.format(new Date(time));
        return timeString;
    }

    private void play() {
        // Leaves only canPause set, so further taps reach togglePlayPause instead of restarting
        // from the beginning.
        setControlState(false, true);
        playButton.setImageResource(R.drawable.record_audio_pause);
        player.playFromStart();
    }

    private void togglePlayPause() {
        setControlState(false, true);
        // The boolean from togglePause picks the icon: true shows the play icon and false shows
        // the pause icon.
        boolean pause = player.togglePause();
        playButton.setImageResource(pause ? R.drawable.record_audio_play : R.drawable.record_audio_pause);
    }

    private void pause() {
        setControlState(false, true);
        playButton.setImageResource(R.drawable.record_audio_pause);
        // This is reached only after completion has cleared both flags. It restarts the player and
        // re-arms canPause so the following taps toggle.
        player.restart();
    }

    private void setControlState(boolean isCanPlay, boolean isCanPause) {
        this.canPlay = isCanPlay;
        this.canPause = isCanPause;
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.abc_fade_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        player.release();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.audio_book_close_img:
                finish();
                break;
            case R.id.audio_play_img:
                // canPlay is checked first, then canPause. With both false, the else branch runs
                // pause().
                if (canPlay) {
                    play();
                } else if (canPause) {
                    togglePlayPause();
                } else {
                    pause();
                }
                break;
            case R.id.audio_share_img:
                WeChatShareManager.getInstance().shareAudioBook(this, "", bookName, bookImgUrl, audioNo);
                break;
            default:
                break;
        }
    }

    class SeekListener implements SeekBar.OnSeekBarChangeListener {

        /**
         * Holds the last position in milliseconds computed in onProgressChanged. It stays 0 if the
         * guard there never passed.
         */
        int seekPosition;

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Seeks only when the finger is lifted, using the position computed by the latest
            // progress change.
            player.player.seekTo(seekPosition);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            // This skips the update while the total-time label still reads "00:00". The update
            // runs for every progress change, not just user drags, because fromUser is ignored.
            if (!totalTimeText.getText().equals("00:00")) {
                int position = player.player.getDuration();
                // Scales the bar's progress to the player's duration. For example, progress 50 of
                // max 100 with a duration of 200000 ms gives 100000, which shows "01:40".
                seekPosition = progress * position / seekBar.getMax();
                String runTime = formatTime((long) seekPosition);
                runTimeText.setText(runTime);
            }

        }
    }
}
