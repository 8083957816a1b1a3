// Stand-in for the Tencent qcloud player SDK view com.tencent.qcload.playersdk.ui.VideoRootFrame
// (not served). It decodes nothing: it holds the sources it is given, keeps the player state and
// reports each change to the PlayerListener on the main looper (play: STATE_PREPARING then
// STATE_PLAYING; pause: STATE_PAUSED; a source without a URL: onError). Its layout is one black
// FrameLayout, found through BuildUtil.getResourceIdByName("id", "root"). reportEnded() is the
// stand-in's own hook for a run or test to say the stream reached its end (STATE_ENDED).
package com.tencent.qcload.playersdk.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.tencent.qcload.playersdk.util.BuildUtil;
import com.tencent.qcload.playersdk.util.PlayerListener;
import com.tencent.qcload.playersdk.util.VideoInfo;

import java.util.ArrayList;
import java.util.List;

public class VideoRootFrame extends FrameLayout {
    public static final int STATE_IDLE = 1;
    public static final int STATE_PREPARING = 2;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_PLAYING = 5;
    public static final int STATE_ENDED = 6;

    private static final int ROOT_ID = View.generateViewId();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private PlayerListener listener;
    private UiChangeInterface toggleFullScreenHandler;
    private List<VideoInfo> videos = new ArrayList<VideoInfo>();
    private int state = STATE_IDLE;
    private boolean fullScreen;

    public VideoRootFrame(Context context) {
        super(context);
        init(context);
    }

    public VideoRootFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VideoRootFrame(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        FrameLayout root = new FrameLayout(context);
        root.setId(ROOT_ID);
        root.setBackgroundColor(Color.BLACK);
        addView(root, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        BuildUtil.register("id", "root", ROOT_ID);
    }

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    public void setToggleFullScreenHandler(UiChangeInterface handler) {
        this.toggleFullScreenHandler = handler;
    }

    /** Starts the first source of the list. */
    public void play(List<VideoInfo> videos) {
        handler.removeCallbacksAndMessages(null);
        this.videos = new ArrayList<VideoInfo>(videos);
        if (this.videos.isEmpty() || this.videos.get(0).url == null
                || this.videos.get(0).url.length() == 0) {
            state = STATE_IDLE;
            final Exception error = new IllegalArgumentException("no video url");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onError(error);
                    }
                }
            });
            return;
        }
        // PLAYING follows PREPARING at once because nothing loads here, whereas the SDK reports
        // PLAYING only once the stream is prepared.
        changeState(STATE_PREPARING);
        changeState(STATE_PLAYING);
    }

    /** Resumes the current source after pause(). */
    public void play() {
        if (state == STATE_PAUSED || state == STATE_ENDED) {
            changeState(STATE_PLAYING);
        } else if (state == STATE_IDLE && !videos.isEmpty()) {
            play(videos);
        }
    }

    public void pause() {
        if (state == STATE_PLAYING || state == STATE_PREPARING) {
            changeState(STATE_PAUSED);
        }
    }

    /** Stops playback and drops pending reports; the listener is not told. */
    public void release() {
        handler.removeCallbacksAndMessages(null);
        state = STATE_IDLE;
    }

    public int getCurrentStatus() {
        return state;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    /** Flips full screen, then tells the handler (which reads isFullScreen() for the new mode). */
    public void toggleFullScreen() {
        fullScreen = !fullScreen;
        if (toggleFullScreenHandler != null) {
            toggleFullScreenHandler.OnChange();
        }
    }

    /** Stand-in hook: the stream reached its end. */
    public void reportEnded() {
        if (state == STATE_PLAYING || state == STATE_PAUSED) {
            changeState(STATE_ENDED);
        }
    }

    private void changeState(final int newState) {
        state = newState;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onStateChanged(newState);
                }
            }
        });
    }
}
