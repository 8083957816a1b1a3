/*
 * Displays one information article: title, source, publish time, cover image, an HTML body in a
 * WebView and, when the article has videos, an inline player. The article id comes from the
 * "infoSysNo" intent extra in onCreate, or from the "Info" key of a push payload in onResume;
 * either way loadInfo fetches the article, stores it in info and calls bindInfo. info stays null
 * until that reply arrives, so the click paths check it before use. Collect and like post to the
 * gateway and update both info's flags and the button icons on an "OK" code. Sharing fills
 * shareInfo, which the dialog callback shareType then reads.
 */
package cn.dorreza.library;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.common.WeChatShareManager;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.TopInfo;
import cn.dorreza.library.model.WXShare;
import cn.dorreza.library.views.controls.ShareDialog2;

import com.facebook.drawee.view.SimpleDraweeView;
import com.drabeto.borrow.R;
import com.google.gson.JsonObject;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.qcload.playersdk.ui.UiChangeInterface;
import com.tencent.qcload.playersdk.ui.VideoRootFrame;
import com.tencent.qcload.playersdk.util.VideoInfo;
import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import me.codeboy.android.aligntextview.AlignTextView;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONObject;

import cn.dorreza.library.common.Logger;

public class IMInfoActivity extends SwipeBackActivity implements
        View.OnClickListener, ShareDialog2.OnShareListener {

    /**
     * This field is null until loadInfo parses a successful reply. toggleCollect, showShareDialog
     * and the like branch of onClick all check for null, and praise relies on that check in its
     * caller.
     */
    private TopInfo info;
    private WebView contentView;
    private SimpleDraweeView coverImage;

    private ImageButton backButton, collectButton, praiseButton, forwardButton,
            closeButton;
    private TextView timeView, authorView;
    private AlignTextView titleView;
    private ImageView playButton;
    private ScrollView scrollView;

    private String infoSysNo;
    private VideoRootFrame videoPlayer;

    /**
     * bindInfo builds this list with exactly one entry, made from the first name in the article's
     * video list, and playVideo passes it to the player.
     */
    private List<VideoInfo> videoList;

    private VideoInfo currentVideo;

    private FrameLayout videoContainer;

    /**
     * showShareDialog fills this field and shareType reads it, so a share choice made before any
     * dialog has been built only shows a toast.
     */
    private WXShare shareInfo;

    private XGPushClickedResult pushResult;

    @Override
    public void setFinishOnTouchOutside(boolean finish) {
        super.setFinishOnTouchOutside(finish);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The translucent status bar flag is added only on KitKat and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.activity_iminfo);
        initViews();
        // Without this extra nothing loads here. onResume can still load an article from a push
        // payload.
        if (getIntent().getStringExtra("infoSysNo") != null) {
            infoSysNo = getIntent().getStringExtra("infoSysNo");
            loadInfo();
        }
    }
    private void initViews() {
        videoContainer = (FrameLayout) findViewById(R.id.ll_video);
        playButton = (ImageView) findViewById(R.id.activity_iminfo_play);
        coverImage = (SimpleDraweeView) findViewById(R.id.activity_iminfo_img);
        backButton = (ImageButton) findViewById(R.id.activity_iminfo_back);
        collectButton = (ImageButton) findViewById(R.id.activity_iminfo_collect);
        praiseButton = (ImageButton) findViewById(R.id.activity_iminfo_praiseed);
        forwardButton = (ImageButton) findViewById(R.id.activity_iminfo_forward);
        videoPlayer = (VideoRootFrame) findViewById(R.id.video_player);
        closeButton = (ImageButton) findViewById(R.id.video_player_close);
        titleView = (AlignTextView) findViewById(R.id.activity_iminfo_title);
        timeView = (TextView) findViewById(R.id.activity_iminfo_time);
        contentView = (WebView) findViewById(R.id.activity_iminfo_content);
        authorView = (TextView) findViewById(R.id.activity_iminfo_auther);
        scrollView = (ScrollView) findViewById(R.id.activity_iminfo_scorll);
        praiseButton.setOnClickListener(this);
        collectButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        coverImage.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        // The video area height is 0.56 of the screen width, close to 16:9. For example, a width
        // of 1080 px gives (int) 604.8 = 604 px.
        int windowWidth = AppUtils.getScreenWidth(this);
        int windowHeight = (int) (0.56 * windowWidth);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                windowWidth, windowHeight);
        videoContainer.setLayoutParams(lp);
    }

    private void bindInfo() {
        // createDate is in seconds. Multiplying by 1000L makes the product a long, so a value
        // around 1.5 billion seconds does not overflow int when converted to milliseconds.
        timeView.setText(AppUtils.formatDate(new Date(info.getCreateDate() * 1000L))
                + "发布");
        // 需要显示封面图，如果有视频，再显示视频
        coverImage.setImageURI(AppUtils.getImageUri(info.getPicPath()));
        titleView.setText(info.getTitle());
        authorView.setText(info.getSource());
        // Both icons start from the praise and collect flags in the server reply, and the click
        // handlers later keep them in step with those flags.
        if (info.isExistPraise()) {
            praiseButton.setImageResource(R.drawable.iv_im_praiseed);
        } else {
            praiseButton.setImageResource(R.drawable.iv_im_praise);
        }
        if (info.isIsExistCollect()) {
            collectButton.setImageResource(R.drawable.iv_im_collected);
        } else {
            collectButton.setImageResource(R.drawable.iv_im_collect);
        }
        String content = info.getInfoContent();
        contentView.getSettings().setDefaultTextEncodingName("utf-8");
        // TEXT_AUTOSIZING exists only from KitKat, so older versions get NORMAL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            contentView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        } else {
            contentView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        }
        // A null base URL is used, and the body is wrapped with a viewport and an image width cap
        // before loading.
        contentView.loadDataWithBaseURL(null, wrapHtml(content), "text/html; charset=utf-8",
                "utf-8", null);
        contentView.getSettings().setJavaScriptEnabled(true);
        contentView.getSettings().setLayoutAlgorithm(
                WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // When the article has at least one video, the player is prepared and starts straight
        // away. Otherwise the player and the play icon are hidden, and only the cover image stays.
        if (info.getVideoList() != null && info.getVideoList().size() != 0) {
            playButton.setVisibility(View.VISIBLE);
            videoList = new ArrayList<VideoInfo>();
            currentVideo = new VideoInfo();
            currentVideo.description = "标清";
            currentVideo.type = VideoInfo.VideoType.MP4;
            currentVideo.url = "http://video.example/" + info.getVideoList().get(0);
            videoList.add(currentVideo);
            playVideo();
        } else {
            videoPlayer.setVisibility(View.GONE);
            playButton.setVisibility(View.GONE);
        }
        // When the player reports that it is full screen, the activity returns to portrait with a
        // 210 dp container and shows the close button. Otherwise it switches to landscape, lets
        // the container fill its parent and hides the close button.
        videoPlayer.setToggleFullScreenHandler(new UiChangeInterface() {
            @Override
            public void OnChange() {

                if (videoPlayer.isFullScreen()) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1,
                            AppUtils.dip2px(210));
                    videoContainer.setLayoutParams(lp);
                    closeButton.setVisibility(View.VISIBLE);
                } else {
                    closeButton.setVisibility(View.GONE);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1,
                            -1);
                    videoContainer.setLayoutParams(lp);
                }
            }
        });
    }

    /**
     * Callers reach this only when the article has videos, so videoList has already been set by
     * bindInfo. The view scrolls down 70 dp, then the player and close button are shown, scaled in
     * and given the list.
     */
    protected void playVideo() {
        scrollView.scrollTo(scrollView.getScrollX(),
                AppUtils.dip2px(this, 70));
        videoPlayer.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.VISIBLE);
        togetherRun(videoPlayer);
        videoPlayer.play(videoList);
    }

    /**
     * The viewport sets the page width to the device width and turns off user zoom. The style caps
     * images at 100% width so wide images shrink to fit. A null body becomes the text "null"
     * through string concatenation.
     */
    private String wrapHtml(String p_content) {
        String head = "<head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"> <style>img{max-width: 100%; width:auto; height:auto;}</style></head>";
        return "<html>" + head + "<body>" + p_content + "</body></html>";
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_iminfo_back:
                goBack();
                break;
            // Tapping the cover restarts the video only when the article has videos and the player
            // is currently hidden, for example after the close button was used.
            case R.id.activity_iminfo_img:
                if (info != null && info.getVideoList() != null
                        && info.getVideoList().size() != 0) {
                    if (videoPlayer.getVisibility() == View.GONE) {
                        playVideo();
                    }
                }
                break;
            case R.id.video_player_close:
                hideVideo();
                break;
            case R.id.activity_iminfo_forward:
                showShareDialog();
                break;
            case R.id.activity_iminfo_collect:
                // Collect and like both require a logged-in user; otherwise the login screen is
                // opened and nothing is sent.
                if (AppUtils.isLoggedIn()) {
                    toggleCollect();
                } else {
                    AppUtils.startLogin(this);
                }
                break;
            case R.id.activity_iminfo_praiseed:
                if (AppUtils.isLoggedIn()) {
                    if (info != null) {
                        // A like is sent only if the article is not already liked, and this screen
                        // offers no way to remove a like.
                        if (!info.isExistPraise()) {
                            praise();
                        }
                    }
                } else {
                    AppUtils.startLogin(this);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Scales the view in both axes from 90% to full size together, over 200 ms at linear speed.
     */
    public void togetherRun(View v) {
        ObjectAnimator animator1 = ObjectAnimator
                .ofFloat(v, "scaleX", 0.9f, 1f);

        ObjectAnimator animator2 = ObjectAnimator
                .ofFloat(v, "scaleY", 0.9f, 1f);

        AnimatorSet s = new AnimatorSet();
        s.setDuration(200);
        s.setInterpolator(new LinearInterpolator());
        s.playTogether(animator1, animator2);
        s.start();
    }

    /**
     * The player is paused and hidden but not released, so playVideo can show it again. It is
     * released only in onDestroy.
     */
    private void hideVideo() {
        closeButton.setVisibility(View.GONE);
        videoPlayer.pause();
        videoPlayer.setVisibility(View.GONE);
    }

    private void showShareDialog() {
        if (info != null) {
            shareInfo = new WXShare();
            shareInfo.title = info.getTitle();
            if (info.getInfoContent() != null) {
                // Html.fromHtml removes the markup, and the plain text is cut to its first 50
                // characters. For example, a 120-character body keeps characters 0 to 49. When the
                // body is null, content is left unset.
                String shareContent = Html.fromHtml(info.getInfoContent()).toString();
                if (shareContent.length() > 50) {
                    shareInfo.content = shareContent.substring(0, 50);
                } else {
                    shareInfo.content = shareContent;
                }
            }

            shareInfo.picture = info.getPicPath();
            // The share link is the article share URL from the app preferences with "?infoID=" and
            // the article's SysNo appended.
            shareInfo.webpageUrl = FFApp.getInstance().getDqcPrefs().getArticleShareUrl()
                    + "?infoID=" + info.getSysNo();
            ShareDialog2 dialogShare = new ShareDialog2(this);
            dialogShare.show();
            dialogShare.setShareListener(this);
        }
    }

    /**
     * Sends the nonce time and the article SysNo. An "OK" reply has its Result string parsed into
     * a TopInfo, which is stored and bound to the views.
     */
    private void loadInfo() {
        String nonce = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("time", nonce);
        params.put("SysNo", infoSysNo);
        JsonObject nonEncryptedJson = RequestHelper.toSortedJson(params);
        List<NameValuePair> pairs = RequestHelper.toNameValuePairs(params);
        ApiClient.postFormToGateway(this, "info/get", pairs,
                nonEncryptedJson, nonce, new JsonResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                  String rawJsonResponse) {
                        Logger.log(rawJsonResponse);
                        try {
                            JSONObject joRes = new JSONObject(rawJsonResponse);
                            String code = joRes.getString("Code");
                            // Message is read before Code is checked, so a reply missing either
                            // key throws. The catch then shows the network error toast.
                            String message = joRes.getString("Message");
                            if (code.equals("OK")) {
                                String result = joRes.getString("Result");
                                info = com.alibaba.fastjson.JSON.parseObject(result,
                                        TopInfo.class);
                                bindInfo();
                            } else {
                                AppUtils.showToast(IMInfoActivity.this, message);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            AppUtils.showNetworkError(IMInfoActivity.this);
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                  String rawJsonData, Throwable throwable) {
                        AppUtils.log("info/get onFailure",
                                rawJsonData);
                    }
                });
    }

    /**
     * The endpoint is picked from the current collect flag: "UpdateCollectNum/" when the article
     * is not collected, and "CancelCollectNum/" when it is. tagName is final so the callbacks can
     * use it in their log lines.
     */
    private void toggleCollect() {
        if (info != null) {
            final String tagName;
            if (!info.isIsExistCollect()) {
                tagName = "UpdateCollectNum/";
            } else {
                tagName = "CancelCollectNum/";
            }
            String nonce = String.valueOf(AppUtils.getCurrentTime());
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("time", nonce);
            params.put("SysNo", "" + info.getSysNo());
            JsonObject nonEncryptedJson = RequestHelper.toSortedJson(params);
            List<NameValuePair> pairs = RequestHelper.toNameValuePairs(params);
            ApiClient.postFormToGateway(this, "info/" + tagName, pairs,
                    nonEncryptedJson, nonce, new JsonResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                      String rawJsonResponse) {
                            AppUtils.log(tagName,
                                    rawJsonResponse);
                            try {
                                JSONObject joRes = new JSONObject(
                                        rawJsonResponse);
                                String code = joRes.getString("Code");
                                String message = joRes.getString("Message");
                                if (code.equals("OK")) {
                                    // The flag is read again when the reply arrives and flipped,
                                    // and the icon and toast follow the new value.
                                    if (!info.isIsExistCollect()) {
                                        info.setIsExistCollect(true);
                                        Toast.makeText(IMInfoActivity.this, "收藏成功", Toast.LENGTH_SHORT)
                                                .show();
                                        collectButton
                                                .setImageResource(R.drawable.iv_im_collected);
                                    } else {
                                        info.setIsExistCollect(false);
                                        AppUtils.showToast(IMInfoActivity.this, "取消收藏");
                                        collectButton
                                                .setImageResource(R.drawable.iv_im_collect);
                                    }
                                } else {
                                    AppUtils.showToast(IMInfoActivity.this, message);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                AppUtils.showNetworkError(IMInfoActivity.this);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                      String rawJsonData, Throwable throwable) {
                            AppUtils.log(tagName + " onFailure",
                                    rawJsonData);
                        }
                    });
        }
    }

    /**
     * Posts the SysNo to the like endpoint. On "OK" the praise flag is set to true and the icon
     * changes to the liked state. On any other code the server message is shown.
     */
    private void praise() {
        String nonce = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("time", nonce);
        params.put("SysNo", String.valueOf(info.getSysNo()));
        JsonObject nonEncryptedJson = RequestHelper.toSortedJson(params);
        List<NameValuePair> pairs = RequestHelper.toNameValuePairs(params);
        ApiClient.postFormToGateway(this, "info/UpdatePriceNum", pairs,
                nonEncryptedJson, nonce, new JsonResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                  String rawJsonResponse) {
                        AppUtils.log("info/UpdatePriceNum",
                                rawJsonResponse);
                        try {
                            JSONObject joRes = new JSONObject(rawJsonResponse);
                            String code = joRes.getString("Code");
                            String message = joRes.getString("Message");
                            if (code.equals("OK")) {
                                info.setIsExistPraise(true);
                                Toast.makeText(IMInfoActivity.this, "点赞成功", Toast.LENGTH_SHORT)
                                        .show();
                                praiseButton
                                        .setImageResource(R.drawable.iv_im_praiseed);
                            } else {
                                AppUtils.showToast(IMInfoActivity.this, message);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            AppUtils.showNetworkError(IMInfoActivity.this);
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                  String rawJsonData, Throwable throwable) {
                        AppUtils.log("info/UpdatePriceNum onFailure",
                                rawJsonData);
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.trackBeginPage(this, "InfoDetail");
        // The push library returns a click result when the activity was opened from a
        // notification. In that case the id is taken from the payload's "Info" key and the article
        // is reloaded, which can be a second load after the one in onCreate.
        pushResult = XGPushManager.onActivityStarted(this);
        if (pushResult != null) {
            infoSysNo = AppUtils.getJsonValue(pushResult.getCustomContent(),
                    "Info");
            loadInfo();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.trackEndPage(this, "InfoDetail");
        XGPushManager.onActivityStoped(this);
        // Playback is paused whenever the activity leaves the foreground, and the null check
        // covers a player that was never found.
        if (null != videoPlayer)
            videoPlayer.pause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back while the player is full screen only leaves full screen. super is not called in
            // that case, so the activity stays open.
            if (!videoPlayer.isFullScreen()) {
                ret = super.onKeyDown(keyCode, event);
            } else {
                videoPlayer.toggleFullScreen();
            }
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    public void shareType(int index) {
        if (shareInfo == null) {
            AppUtils.showToast(this, "数据异常");
            return;
        }
        // Index 1 and index 2 are passed unchanged as the first argument to sendWebpage, and any
        // other index does nothing.
        switch (index) {
            case 1:
                WeChatShareManager.getInstance()
                        .sendWebpage(1, shareInfo, true);
                break;
            case 2:
                WeChatShareManager.getInstance().sendWebpage(
                        2, shareInfo, true);
                break;
            default:
                break;

        }
    }

    @Override
    protected void onDestroy() {
        // The player is released before super.onDestroy, while the activity is still valid.
        if (videoPlayer != null) {
            videoPlayer.release();
        }
        super.onDestroy();
    }

    private void goBack() {
        AppUtils.closeActivity(this);
    }
}
