/*
 * Plays one recording on a pop-up screen with a play button, a seek bar and time labels, and
 * offers sharing. onCreate reads the extras, finds the views, creates the AudioPlayer and phone
 * listener, then shows the user's avatar, name and the book cover. Two flags, isCanPlay and
 * isCanPause, decide what the play button does: the first tap starts from the beginning, later
 * taps toggle pause, and after completion a tap restarts. A phone-state listener calls into the
 * player when the phone rings and when it is idle again, and onDestroy unregisters it.
 */
package cn.dorreza.library;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.dorreza.library.common.WeChatShareManager;
import cn.dorreza.library.views.controls.AudioPlayer;

import com.facebook.drawee.view.SimpleDraweeView;
import com.drabeto.borrow.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AudioPopActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * Starts true so the first tap goes to startPlayback; isCanPause starts false.
     */
    private boolean isCanPlay = true;
    private boolean isCanPause;

    private String bookIsbn;
    private String bookImgUrl;
    private String bookAudioUrl;
    private String userHeadUrl;
    private String userName;
    private int audioNo;

    private ImageView playImg;
    private SimpleDraweeView userHeadImg;
    private SimpleDraweeView backgroundImg;
    private TextView userNameText;
    private TextView runTimeText;
    private TextView totalTimeText;
    public AudioPlayer audioPlayer;
    private SeekBar progressSeekBar;
    private PhoneCallStateListener phoneCallStateListener;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_audio_pop);

        // The order matters: extras must be read before initPlayer uses bookAudioUrl, and views
        // must exist before initPlayer and bindUserInfo use them.
        readIntentExtras();
        initViews();
        initPlayer();
        bindUserInfo();
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        audioNo = intent.getIntExtra("audio_no", 0);
        userHeadUrl = intent.getStringExtra("user_head_url");
        userName = intent.getStringExtra("user_name");
        bookIsbn = intent.getStringExtra("book_isbn");
        bookImgUrl = intent.getStringExtra("book_img_url");
        bookAudioUrl = intent.getStringExtra("book_audio_url");
    }

    private void bindUserInfo() {
        // Both URL extras must be present, because Uri.parse is given them directly.
        userHeadImg.setImageURI(Uri.parse(userHeadUrl));
        backgroundImg.setImageURI(Uri.parse(bookImgUrl));
        userNameText.setText(userName);
    }

    private void initViews() {
        ImageView closeImg = (ImageView) findViewById(R.id.close_img);
        playImg = (ImageView) findViewById(R.id.audio_play_img);
        ImageView shareAudioImg = (ImageView) findViewById(R.id.audio_share_img);
        userHeadImg = (SimpleDraweeView) findViewById(R.id.audio_user_head_img);
        backgroundImg = (SimpleDraweeView) findViewById(R.id.background_img);
        userNameText = (TextView) findViewById(R.id.tv_audio_user_name);
        progressSeekBar = (SeekBar) findViewById(R.id.sb_audio);
        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Target position in milliseconds. It is computed while the user drags and applied
            // once, in onStopTrackingTouch.
            int seekPosition;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Skips the update while the total-time label still reads 00:00, leaving
                // seekPosition unchanged. Example: progress 50 of max 100 on a 200,000 ms track
                // gives 100,000 ms, shown as 01:40.
                if (!totalTimeText.getText().equals("00:00")) {
                    int max = seekBar.getMax();
                    int playerDuration = audioPlayer.player.getDuration();
                    // Long arithmetic: with max 100, an int product would pass Integer.MAX_VALUE
                    // on tracks longer than about six hours.
                    seekPosition = (int) ((long) progress * playerDuration / max);
                    String runTime = formatTime(Long.valueOf(seekPosition));
                    runTimeText.setText(runTime);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The seek happens once, when the drag ends, to the last position computed in
                // onProgressChanged.
                audioPlayer.player.seekTo(seekPosition);
            }
        });
        runTimeText = (TextView) findViewById(R.id.tv_audio_run_time);
        totalTimeText = (TextView) findViewById(R.id.tv_audio_total_time);

        closeImg.setOnClickListener(this);
        playImg.setOnClickListener(this);
        shareAudioImg.setOnClickListener(this);
    }

    /**
     * Formats a millisecond count as minutes and seconds, so 125,000 gives 02:05. Hours are not
     * shown.
     */
    private String formatTime(Long msec) {
        DateFormat formatter = new SimpleDateFormat("mm:ss");
        String formatted = formatter.format(new Date(msec));
        return formatted;
    }

    private void initPlayer() {
        // Created only once. The player gets the seek bar and both time labels along with the
        // audio URL.
        if (audioPlayer == null) {
            audioPlayer = new AudioPlayer(this, progressSeekBar,
                    bookAudioUrl, runTimeText, totalTimeText);
        }
        // On completion both flags become false, so the next tap on the play button takes the
        // resumePlayback branch.
        audioPlayer.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                setPlaybackState(false, false);
                playImg.setImageResource(R.drawable.item_audio_play);
            }
        });

        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Activity.TELEPHONY_SERVICE);
        // 判断电话呼叫状态
        phoneCallStateListener = new PhoneCallStateListener();
        // Registered here with LISTEN_CALL_STATE and removed in onDestroy with LISTEN_NONE.
        telephonyManager.listen(phoneCallStateListener, PhoneStateListener.LISTEN_CALL_STATE);

    }

    /**
     * Only IDLE and RINGING are handled; the OFFHOOK state falls through the switch with no
     * action.
     */
    private final class PhoneCallStateListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    audioPlayer.resumeFromSavedPosition();
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    audioPlayer.stopAndSavePosition();
                    break;
            }
        }
    }

    private void startPlayback(ImageView playImg) {
        setPlaybackState(false, true);
        playImg.setImageResource(R.drawable.item_audio_pause);
        audioPlayer.playFromStart();
    }

    private void togglePlayback(ImageView playImg) {
        setPlaybackState(false, true);
        // The icon follows the player's return value: true shows the play icon, false the pause
        // icon. The flags stay at canPlay false and canPause true, so every later tap comes back
        // here until playback completes.
        boolean isCanPlay = audioPlayer.togglePause();
        playImg.setImageResource(isCanPlay ? R.drawable.item_audio_play
                : R.drawable.item_audio_pause);
    }

    private void resumePlayback(ImageView playImg) {
        setPlaybackState(false, true);
        playImg.setImageResource(R.drawable.item_audio_pause);
        audioPlayer.restart();
    }

    private void setPlaybackState(boolean canPlay, boolean canPause) {
        isCanPlay = canPlay;
        isCanPause = canPause;
    }

    @Override
    public void finish() {
        super.finish();
        // 0 means no enter animation for the screen being shown, while this screen fades out.
        overridePendingTransition(0, R.anim.abc_fade_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Activity.TELEPHONY_SERVICE);
        // Unregistering ends call-state callbacks into this activity before the player is
        // released.
        telephonyManager.listen(phoneCallStateListener, PhoneStateListener.LISTEN_NONE);
        audioPlayer.release();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.close_img:
                finish();
                break;
            case R.id.audio_play_img:
                if (isCanPlay) {
                    startPlayback(playImg);
                } else if (isCanPause) {
                    togglePlayback(playImg);
                } else {
                    resumePlayback(playImg);
                }
                break;
            case R.id.audio_share_img:
                // Shares the ISBN, cover URL and audio number taken from the Intent.
                WeChatShareManager.getInstance().shareAudioBook(
                        this,"",bookIsbn,bookImgUrl,audioNo);
                break;
        }
    }

}
