/*
 * Plays one MP4 video, taken from the video_url extra, in a player with a back button and
 * full-screen support. onCreate sets the player's listener, starts playback through initPlayer,
 * and then ties full-screen toggling to the screen orientation. onPause pauses the player and
 * onDestroy releases it.
 */
package cn.dorreza.library;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.drabeto.borrow.R;
import com.tencent.qcload.playersdk.ui.UiChangeInterface;
import com.tencent.qcload.playersdk.ui.VideoRootFrame;
import com.tencent.qcload.playersdk.util.PlayerListener;
import com.tencent.qcload.playersdk.util.VideoInfo;
import com.tencent.stat.StatService;

import java.util.ArrayList;

public class FancyVideoPlayerActivity extends Activity {
    /**
     * Shared by onResume and onPause so that page tracking begins and ends under the same name.
     */
    private final String pageName="BookDetailVideo";
    private VideoRootFrame player;
    private String videoUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_video_player);

        videoUrl = getIntent().getStringExtra("video_url");

        // app back listener
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        player = (VideoRootFrame) findViewById(R.id.video_player);
        player.setListener(new PlayerListener() {
            @Override
            public void onStateChanged(int newState) {
                // player state
                if(newState==6){
                    if( getIntent().getBooleanExtra("video_colse",false)) {
                        setResult(RESULT_OK);
                        finish();
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                // player error
            }
        });

        initPlayer();

        player.setToggleFullScreenHandler(new UiChangeInterface() {
            @Override
            public void OnChange() {
                // Orientation follows the player's own full-screen flag: landscape when full
                // screen, portrait otherwise.
                if (!player.isFullScreen()) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }
        });
    }

    /**
     * Builds a one-entry list, so the player gets a single quality option, using the URL read in
     * onCreate before this call.
     */
    private void initPlayer() {
        ArrayList<VideoInfo> videos = new ArrayList<VideoInfo>();

        VideoInfo mVDVideoInfo = new VideoInfo();
        mVDVideoInfo.description = "标清";
        mVDVideoInfo.type = VideoInfo.VideoType.MP4;
        mVDVideoInfo.url = videoUrl;
        videos.add(mVDVideoInfo);

        player.play(videos);
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.trackBeginPage(this, pageName);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback is paused whenever the activity leaves the foreground.
        player.pause();
        StatService.trackEndPage(this, pageName);
    }

    @Override
    protected void onDestroy() {
        if (player != null) {
            // The player is released before the superclass teardown.
            player.release();
        }

        super.onDestroy();
    }



}
