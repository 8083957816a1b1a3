/*
 * Builds a share card and sends it to WeChat: it fills a layout with a background image, a QR
 * image and, when text views are given, three lines of text from a config request, then captures
 * the layout as a bitmap, saves it and sends it as an image. The share dialog calls shareType,
 * which either calls requestShareConfig (then applyShareConfig, then loadShareImage once per
 * image) or goes straight to capture when taskCount is -1. Each finished image load increments
 * loadedCount. When loadedCount equals taskCount, handler is posted 500 ms later to capture, save
 * and send the card. startGenerate skips loading and only schedules the capture.
 */
package cn.dorreza.library.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorreza.library.lib.http.FileResponseHandler;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.views.controls.ShareDialog2;

import com.tencent.stat.StatService;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 生成分享图片并分享到微信
 */
public class ShareCardBuilder implements ShareDialog2.OnShareListener {


    private final String imageBaseUrl = "http://image.kidsread.example/";
    private String imagePath;
    /**
     * 事件ID，用于数据统计
     */
    private String eventId;
    private int shareType; // 1-微信好友|2-微信朋友圈
    private Activity activity;
    private View shareView;
    private String shareBackgroundUrl;
    private String shareQrUrl;
    private ImageView shareBgImg;
    private ImageView shareQrImg;

    private TextView shareWordTxt1;
    private TextView shareWordTxt2;
    private TextView shareWordTxt3;
    /**
     * Number of finished image loads needed before capture runs. The value -1 in shareType means
     * no config request and no loads at all.
     */
    private int taskCount;
    /**
     * Finished loads so far. It is reset to 0 when it reaches taskCount and on every failure, so
     * the next attempt counts from zero.
     */
    private int loadedCount;
    private ShareStateListener stateListener;
    /**
     * A no-argument Handler binds to the Looper of the thread that constructs the builder, so
     * capture and send run there. Every sender posts what=1 with a 500 ms delay, and handleMessage
     * never reads what.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // 关闭加载框
            RequestHelper.dismissLoading();

            // This is the only place the layout is captured. It runs after the image loads have
            // set their bitmaps on the views.
            Bitmap midImageBitmap = captureShareView();
            if (midImageBitmap != null) {
                // The file name is the current time in milliseconds under picsDir, so each share
                // writes a new file.
                imagePath = CacheDirs.picsDir + System.currentTimeMillis();
                AppUtils.saveBitmap(imagePath, midImageBitmap);
                if (imagePath == null) {
                    AppUtils.showToast(activity, "数据异常");
                    return;
                }
                File file = new File(imagePath);

                // The install check comes after the bitmap is saved, so the file is written even
                // when WeChat is absent.
                if (!WeChatShareManager.getInstance().api.isWXAppInstalled()) {
                    Toast.makeText(activity, "您还未安装微信客户端", Toast.LENGTH_SHORT).show();
                } else {
                    // A shareType other than 1 or 2 sends nothing and logs no event, but
                    // commentShareCallback below still fires.
                    switch (shareType) {
                        case 1:// 微信好友
                            // The event name is the eventId prefix plus a suffix: eventId "Book"
                            // gives "Book-ShareWeChatFriend". statProperties is null when the
                            // first constructor was used.
                            StatService.trackCustomKVEvent(activity, eventId + "-ShareWeChatFriend", statProperties);
                            WeChatShareManager.getInstance().sendImage(1, file);
                            break;
                        case 2:// 微信朋友圈
                            StatService.trackCustomKVEvent(activity, eventId + "-ShareWeChatMoment", statProperties);
                            WeChatShareManager.getInstance().sendImage(2, file);
                            break;

                    }
                    if (commentShareCallback != null){
                        commentShareCallback.onImageReady();
                    }
                }
            } else {
                AppUtils.showToast(activity, "数据异常");
            }
        }

    };

    private ImageReadyCallback commentShareCallback;
    private final String backgroundAndQrKeys = "ShareBackground,ShareQRimg";
    private final String allShareKeys = "ShareWord,ShareBackground,ShareQRimg";
    private final String randomTextConfigPath = "AppConfig/RandomText";
    private Properties statProperties;

    /**
     * Leaves the image views, text views, statProperties and eventId null. shareType holds the
     * given value until shareType(int) overwrites it.
     */
    public ShareCardBuilder(Activity activity, View shareView, int shareType) {
        this.activity = activity;
        this.shareView = shareView;
        this.shareType = shareType;
    }

    /**
     * @param eventId 统计事件ID前缀
     */
    public ShareCardBuilder(Activity activity, View shareView, ImageView shareBgImg, ImageView shareQrImg,
                            TextView shareWordTxt1, TextView shareWordTxt2, TextView shareWordTxt3,
                            Properties statProperties, String eventId) {
        // Non-null text views make requestShareConfig also ask for ShareWord, and make
        // applyShareConfig fill all three views.
        this.activity = activity;
        this.shareView = shareView;
        this.shareBgImg = shareBgImg;
        this.shareQrImg = shareQrImg;
        this.shareWordTxt1 = shareWordTxt1;
        this.shareWordTxt2 = shareWordTxt2;
        this.shareWordTxt3 = shareWordTxt3;
        this.statProperties = statProperties;
        this.eventId = eventId;
    }

    /**
     * @param eventId 统计事件ID前缀
     */
    public ShareCardBuilder(Activity activity, View shareView, ImageView shareBgImg, ImageView shareQrImg,
                            Properties statProperties, String eventId) {
        // Without text views, only the background and QR keys are requested. shareType is set
        // later from the dialog choice.
        this.activity = activity;
        this.shareView = shareView;
        this.shareBgImg = shareBgImg;
        this.shareQrImg = shareQrImg;
        this.statProperties = statProperties;
        this.eventId = eventId;
    }

    /**
     * The handler dismisses the loading dialog shown here once the capture runs.
     */
    public void startGenerate() {
        RequestHelper.showLoading(activity, "图片生成中...");

        handler.sendEmptyMessageDelayed(1, 500);
    }

    /**
     * Choosing an option in the dialog calls shareType(int) on this builder.
     */
    public void showShareDialog() {
        ShareDialog2 dialogShare = new ShareDialog2(activity);
        dialogShare.show();
        dialogShare.setShareListener(this);
    }

    /**
     * Capture fires only when the count of finished loads equals this value. applyShareConfig
     * starts two loads, background and QR. Set -1 to skip the config request entirely.
     */
    public void setTaskCount(int taskCount) {
        this.taskCount = taskCount;
    }

    /**
     * 获取分享配置
     */
    private void requestShareConfig() {
        // The loading dialog stays up until the handler runs or a failure path dismisses it.
        RequestHelper.showLoading(activity, "图片生成中...");
        String timestamp = String.valueOf(AppUtils.getCurrentTime());

        HashMap<String, String> params = new HashMap<String, String>();

        params.put("time", timestamp);
        // The presence of text views decides whether ShareWord is requested along with the two
        // image keys.
        if (shareWordTxt1 != null) {
            params.put("Category", allShareKeys);
        } else {
            params.put("Category", backgroundAndQrKeys);
        }


        // The same map is sent in two forms, as sorted JSON and as form pairs, along with the same
        // timestamp.
        com.google.gson.JsonObject json = RequestHelper.toSortedJson(params);
        List<NameValuePair> pairs = RequestHelper.toNameValuePairs(params);
        ApiClient.postFormToGateway(activity, randomTextConfigPath,
                pairs, json, timestamp, new JsonResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                            String responseString, Throwable throwable) {
                        RequestHelper.dismissLoading();
                        AppUtils.showToast(activity, "数据异常");
                        // Resets the count so a retry through the dialog starts from zero.
                        resetLoadedCount();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                            String response) {
                        Logger.json(response);
                        try {
                            JSONObject obj = new JSONObject(response);
                            String code = obj.getString("Code");
                            String message = obj.getString("Message");

                            // Only the code "OK" applies the result. Any other code dismisses
                            // loading and shows the server's Message text.
                            if (code.equals("OK")) {
                                JSONObject json = obj.getJSONObject("Result");

                                // Starts the image loads. Capture follows from loadShareImage once
                                // the count is reached.
                                applyShareConfig(json);
                            } else {
                                RequestHelper.dismissLoading();
                                AppUtils.showToast(activity, message);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

    }

    /**
     * 配置生效
     */
    private void applyShareConfig(JSONObject jsonObject) throws JSONException {
        // optString returns "" for a missing key, and loadShareImage counts "" as done without
        // downloading anything.
        shareBackgroundUrl = jsonObject.optString("ShareBackground");
        shareQrUrl = jsonObject.optString("ShareQRimg");
        loadShareImage(shareBgImg, shareBackgroundUrl);
        loadShareImage(shareQrImg, shareQrUrl);
        if (shareWordTxt1 != null) {
            try {

                // Splits ShareWord on '|': "a|b|c" fills the three views in order, and extra parts
                // are ignored. With fewer than three parts, for example a missing key that splits
                // to [""], the index throws and the fallback text replaces all three views.
                String[] shareWords = jsonObject.optString("ShareWord").split("\\|");
                shareWordTxt1.setText(shareWords[0]);
                shareWordTxt2.setText(shareWords[1]);
                shareWordTxt3.setText(shareWords[2]);
            } catch (IndexOutOfBoundsException ex) {
                shareWordTxt1.setText("儿童在成长与学习过程中，共三大任务，即是阅读、阅读、再阅读，而阅读亦当有策略与方法。");
                shareWordTxt2.setText("阅读推广专家-张明");
                shareWordTxt3.setText("台东大学儿童教育研究所所长 ");
            }

        }
    }


    /**
     * Each call either increments loadedCount or reports an error. When external storage is not
     * mounted, the call does nothing.
     */
    public void loadShareImage(final ImageView img, final String sharebgUrl) {

        // An empty URL counts as a finished load. With taskCount 2 and an empty QR URL, the
        // background load plus this one reaches 2.
        if (sharebgUrl.equals("")) {
            loadedCount++;
            if (loadedCount==taskCount){
                resetLoadedCount();
                handler.sendEmptyMessageDelayed(1, 500);
                if (stateListener != null) {

                    stateListener.onSuccess();
                }
            }
            return;
        }
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // 缓存到本地再读取
            final File tmpFile;
            // Strips one size segment so size variants share a cache file. "a/lwh_h200/b.jpg" maps
            // to picsDir + "a/b.jpg". Only the first marker found is checked, and every occurrence
            // of it is removed.
            if (sharebgUrl.contains("/sscc_h350_w280")) {
                tmpFile = new File(CacheDirs.picsDir + sharebgUrl.replace("/sscc_h350_w280", ""));
            } else if (sharebgUrl.contains("/lwh_h200")) {
                tmpFile = new File(CacheDirs.picsDir + sharebgUrl.replace("/lwh_h200", ""));
            } else if (sharebgUrl.contains("/lwh_h400")) {
                tmpFile = new File(CacheDirs.picsDir + sharebgUrl.replace("/lwh_h400", ""));
            } else {

                tmpFile = new File(CacheDirs.picsDir + sharebgUrl);
            }

            // Rejects names whose resolved path leaves picsDir, for example one containing "../".
            if (!isInsideDir(tmpFile, CacheDirs.picsDir)) {
                RequestHelper.dismissLoading();
                AppUtils.showToast(activity, "数据异常");
                resetLoadedCount();
                return;
            }

            // A cache hit decodes the file synchronously on this thread, with no network call.
            if (AppUtils.fileExists(tmpFile)) {

                loadedCount++;
                img.setImageBitmap(AppUtils.decodeBitmap(tmpFile.getAbsolutePath()));
                if (loadedCount==taskCount){
                    resetLoadedCount();
                    handler.sendEmptyMessageDelayed(1, 500);
                    if (stateListener != null) {

                        stateListener.onSuccess();
                    }
                }
            } else {
                try {
                    // Creates the parent directories and the empty target file, then passes it to
                    // the download handler.
                    File file = createImageFile(tmpFile);
                    // The download keeps the size segment in the URL, but the file is stored under
                    // the stripped name.
                    ApiClient.downloadImage("http://image.kidsread.example/" + sharebgUrl, file, new FileResponseHandler(file) {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, File errorResponse) {
                            // The listener hears of the failure before the count resets. A later
                            // success from the other load then counts from zero and will not reach
                            // taskCount.
                            if (stateListener != null) {

                                stateListener.onFailure();
                            }
                            RequestHelper.dismissLoading();
                            AppUtils.showToast(activity, "数据异常");
                            resetLoadedCount();
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, File file) {
                            loadedCount++;
                            img.setImageBitmap(AppUtils.decodeBitmap(file.getAbsolutePath()));
                            if (loadedCount == taskCount) {
                                resetLoadedCount();
                                handler.sendEmptyMessageDelayed(1, 500);
                                if (stateListener != null) {

                                    stateListener.onSuccess();
                                }
                            }
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();

                    RequestHelper.dismissLoading();
                    AppUtils.showToast(activity, "数据异常");
                    resetLoadedCount();
                }

            }
        }
    }

    private void resetLoadedCount() {
        loadedCount = 0;
    }

    /**
     * Canonical paths resolve ".." and symlinks. The separator suffix stops "/x/pics2" from
     * passing as inside "/x/pics". An IOException counts as outside.
     */
    private boolean isInsideDir(File file, String baseDir) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String path = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * createNewFile returns false when the file already exists. That result is ignored and the
     * same File is returned.
     */
    private File createImageFile(File file) throws IOException {
        Logger.log("fileName" + file.getAbsolutePath());
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    /***
     * 获取分享视图的截图
     */
    private Bitmap captureShareView() {
        shareView.setDrawingCacheEnabled(true);
        // Raw pixel counts passed to measure carry no mode bits, so they act as UNSPECIFIED specs.
        // fixedHeight lays out 730 dp tall, otherwise the screen height.
        if (fixedHeight) {
            shareView.measure(AppUtils.getScreenWidth(activity),
                    AppUtils.dip2px(activity, 730));
            shareView.layout(0, 0, AppUtils.getScreenWidth(activity),
                    AppUtils.dip2px(activity, 730));

        } else {

            shareView.measure(AppUtils.getScreenWidth(activity),
                    AppUtils.getScreenHeight(activity));
            shareView.layout(0, 0, AppUtils.getScreenWidth(activity),
                    AppUtils.getScreenHeight(activity));
        }

        // Measures and lays out again with the size from the first layout, keeping the same
        // bounds.
        int width = shareView.getWidth();
        int height = shareView.getHeight();
        shareView.measure(width, height);
        shareView.layout(shareView.getLeft(), shareView.getTop(),
                shareView.getRight(), shareView.getBottom());

        shareView.buildDrawingCache(true);
        // createBitmap copies the cache, so the result survives the cache being disabled on the
        // next line.
        Bitmap bitmap = Bitmap.createBitmap(shareView.getDrawingCache()); // 使用getDrawingCache获取视图的截图
        shareView.setDrawingCacheEnabled(false); // 释放shareView的cache

        return bitmap;
    }

    public void setCommentShareCallback(ImageReadyCallback commentShareCallback) {
        this.commentShareCallback = commentShareCallback;
    }

    /**
     * Called by the dialog. It stores the choice the handler reads later. With taskCount -1,
     * onSuccess is reported right away, before the delayed capture has run.
     */
    @Override
    public void shareType(int type) {
        shareType = type;
        if (taskCount != -1) {
            requestShareConfig();

        } else {
            handler.sendEmptyMessageDelayed(1, 500);
            if (stateListener != null) {

                stateListener.onSuccess();
            }
        }
    }

    /**
     * false lays out at full screen height, true at a fixed 730 dp.
     */
    private boolean fixedHeight = false;

    public void setFixedHeight(boolean sendHandle) {
        fixedHeight = sendHandle;
    }


    /**
     * onSuccess fires when capture is scheduled, not when the image reaches WeChat. onFailure
     * fires only from a failed download.
     */
    public interface ShareStateListener {
        void onSuccess();

        void onFailure();
    }

    /**
     * Called after the send request, only when WeChat is installed and a bitmap was captured.
     */
    public interface ImageReadyCallback{
        void onImageReady();
    }
}
