/*
 * Wraps an Android MediaPlayer that streams audio from a URL and mirrors its progress into
 * whichever optional views a constructor received. initPlayer sets up the player and starts a
 * one-second timer, whose task posts to a Handler that writes the elapsed time and seek bar
 * position. startPlayback resets and asynchronously prepares the player, then a
 * SeekOnPreparedListener starts it, shows the total time and jumps to an offset, which is how
 * stopAndSavePosition and resumeFromSavedPosition work together. release belongs last, since it
 * cancels the timer and sets the player to null.
 */
package cn.dorreza.library.views.controls;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.dorreza.library.common.AppUtils;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class AudioPlayer implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener {

    public MediaPlayer player;
    private TextView playTimeView;
    private TextView totalTimeView;
    private Context context;
    private SeekBar seekBar;
    private ProgressBar loadingBar;
    private String videoUrl;
    private Timer timer = new Timer();

    public AudioPlayer(Context context, SeekBar skbProgress, String videoUrl, TextView playTimeTxt, TextView totalTimeTxt) {
        this.context = context;
        this.seekBar = skbProgress;
        this.videoUrl = videoUrl;
        this.playTimeView = playTimeTxt;
        this.totalTimeView = totalTimeTxt;
        initPlayer();
    }

    public AudioPlayer(Context context, String videoUrl) {
        this.context = context;
        this.videoUrl = videoUrl;
        initPlayer();
    }

    public AudioPlayer(Context context, String videoUrl, ProgressBar audioProgressBar, TextView playTimeTxt, TextView totalTimeTxt) {
        this.context = context;
        this.videoUrl = videoUrl;
        this.loadingBar = audioProgressBar;
        this.playTimeView = playTimeTxt;
        this.totalTimeView = totalTimeTxt;
        initPlayer();
    }

    private void initPlayer(){
        try {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnBufferingUpdateListener(this);
            player.setOnPreparedListener(this);
        } catch (Exception e) {
            Log.e("AudioPlayer", "error", e);
        }
        // progressTask is a field initializer, and those run before any constructor body, so it
        // already exists here; the task runs at once and then every 1000 ms on the timer's own
        // thread.
        timer.schedule(progressTask, 0, 1000);
    }

    /**
     * Treats the milliseconds as a Date, so 75000 gives "01:15"; the "mm:ss" pattern has no hour
     * field, so hours never appear.
     */
    private String formatTime(Long time) {
        DateFormat formatter = new SimpleDateFormat("mm:ss");
        return formatter.format(new Date(time));
    }

    // Requests a progress update every second while playing, unless the user is dragging the seek bar
    TimerTask progressTask = new TimerTask() {
        @Override
        public void run() {
            if (player != null) {
                if (seekBar != null) {
                    if (player.isPlaying() && !seekBar.isPressed()) {
                        progressHandler.sendEmptyMessage(0);
                    }
                }
                else if (player.isPlaying()) {
                    progressHandler.sendEmptyMessage(0);
                }
            }
        }
    };

    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object, so view
     * updates happen there rather than on the timer thread.
     */
    Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (player != null) {
                int position = player.getCurrentPosition();
                int duration = player.getDuration();

                String playTime = formatTime(Long.valueOf(position));
                if (playTimeView != null) {
                    playTimeView.setText(playTime);
                }

                if (seekBar != null && duration > 0) {
                        // Scales playback time to the bar's range, e.g. max 100, position 30000,
                        // duration 120000 gives 100*30000/120000 = 25; the duration > 0 check
                        // keeps this from dividing by zero before the length is known.
                        long pos = seekBar.getMax() * position / duration;
                        seekBar.setProgress((int) pos);

                }
            }
        }
    };

    private int pausedPosition;
    /**
     * Saves the offset only while playing; a stopped MediaPlayer cannot simply start again, so
     * resuming goes through startPlayback's full reset and prepare.
     */
    public void stopAndSavePosition() {
        if (player.isPlaying()) {
            pausedPosition = player.getCurrentPosition();
            player.stop();
        }
    }

    public void resumeFromSavedPosition() {
        // Zero means nothing was saved, and clearing it afterwards makes a second call do nothing.
        if (pausedPosition > 0) {
            startPlayback(pausedPosition);
            pausedPosition = 0;
        }
    }

    public void playFromStart() {
      startPlayback(0);
    }

    public void restart() {
        // Only a playing player can just seek; otherwise it may be stopped or reset and must be
        // prepared again.
        if (player.isPlaying()) {
            player.seekTo(0);
        }
        else {
            startPlayback(0);
        }
    }

    private boolean paused;
    /**
     * Returns the new paused state; when the player is neither playing nor paused, such as while
     * preparing or after stop, nothing changes and false is returned.
     */
    public boolean togglePause() {
        if (player.isPlaying()) {
            player.pause();
            paused = true;
        }
        else if (paused) {
            player.start();
            paused = false;
        }
        return paused;
    }

    public void stop(){
        if (player != null && player.isPlaying()) {
            player.stop();
        }
    }

    public void release(){
        // Cancelling first stops new progress messages, and nulling the player makes the null
        // checks in the task and handler skip any that were already queued.
        timer.cancel();
        if (player != null) {
            if (player.isPlaying()){
                player.stop();
            }
            player.reset();
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer arg0) {
        // This listener applies to playUrl, while startPlayback installs a
        // SeekOnPreparedListener for its own preparations.
        arg0.start();
        Log.e("AudioPlayer", "onPrepared");
    }

    @Override
    public void onCompletion(MediaPlayer arg0) {
        Log.e("AudioPlayer", "onCompletion");
    }

    @Override
    public void onBufferingUpdate(MediaPlayer arg0, int bufferingProgress) {
        // Android reports buffering as a percentage, so the secondary progress lines up with
        // playback only when the bar's max is 100.
        if (seekBar != null) {
            seekBar.setSecondaryProgress(bufferingProgress);
        }
    }

    private void startPlayback(int playPosition) {
        try {
            player.reset();
            player.setDataSource(videoUrl);
            player.prepareAsync();
            // This replaces the listener that playUrl installs, so these preparations start
            // through SeekOnPreparedListener instead of onPrepared.
            player.setOnPreparedListener(new SeekOnPreparedListener(playPosition));
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Shows a toast saying the audio cannot be played and hides the loading bar so
                    // it does not spin forever; returning false leaves the error marked as not
                    // handled.
                    AppUtils.showToast(context, "无法播放此音频文件");

                    if (loadingBar != null) {
                        loadingBar.setVisibility(View.GONE);
                    }

                    return false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void playUrl(String videoUrl) {
        try {
            this.videoUrl = videoUrl;
            player.reset();
            // Puts this object back as the prepared listener, undoing any SeekOnPreparedListener
            // left by startPlayback.
            player.setOnPreparedListener(this);
            player.setDataSource(videoUrl);
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Starts playback once prepared, shows the total time and seeks to the requested position
    private final class SeekOnPreparedListener implements MediaPlayer.OnPreparedListener{
        private int startPosition;

        public SeekOnPreparedListener(int playPosition) {
            this.startPosition = playPosition;
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            player.start();

            if (loadingBar != null) {
                loadingBar.setVisibility(View.GONE);
            }

            if (player != null) {
                String totalTime = formatTime(Long.valueOf(player.getDuration()));

                if (totalTimeView != null) {
                    totalTimeView.setText(totalTime);
                }
            }

            // An offset of zero already means the start, so no seek is issued.
            if (startPosition > 0) {
                player.seekTo(startPosition);
            }
        }
    }
}
