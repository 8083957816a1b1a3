/*
 * Holds one shared WeChat SDK handle and builds the share and login requests sent through it. init
 * must run first: it stores the context and creates and registers api, which every send method
 * calls. sendWebpage builds a link message and attaches a thumbnail fetched through Fresco and
 * cropped to an 80 px square by cropSquare. sendImage sends a saved image file, and loginWeChat
 * sends an auth request. The share helpers fill a WXShare and open a dialog whose choice of 1 or 2
 * is passed to sendWebpage.
 */
package cn.dorreza.library.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.Toast;

import cn.dorreza.library.FFApp;
import cn.dorreza.library.model.WXShare;
import cn.dorreza.library.views.controls.ShareDialog2;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * 微信分享
 */
public class WeChatShareManager {
    /**
     * Public so callers such as ShareCardBuilder can check isWXAppInstalled directly.
     */
    public IWXAPI api;
    private static WeChatShareManager instance = null;
    private Context context;
    /**
     * Holds the most recent webpage request. Each sendWebpage call replaces it.
     */
    public SendMessageToWX.Req request;

    private WeChatShareManager() {

    }

    /**
     * The lock means concurrent first calls get the same instance. Every call takes the lock.
     */
    public static WeChatShareManager getInstance() {
        synchronized (WeChatShareManager.class) {
            if (instance == null)
                instance = new WeChatShareManager();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
        // The third argument enables the SDK's signature check.
        api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID",true);
        api.registerApp("YOUR_WECHAT_APP_ID");
    }

    /**
     * @param: @param shareType 1：发给朋友，2：发到朋友圈
     */
    public void sendWebpage(int shareType, WXShare wxShare, boolean isFromCache) {
        // 创建对象
        request = new SendMessageToWX.Req();
        // The request is already created at this point, but nothing is sent when WeChat is
        // missing.
        if (!api.isWXAppInstalled()) {
            Toast.makeText(context, "您还未安装微信客户端", Toast.LENGTH_SHORT).show();
        } else {
            // 使用WXWebpageObject填充一个URL
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = wxShare.webpageUrl;

            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = webpage;

            msg.description = wxShare.content;
            msg.title = wxShare.title;
            // A picture URL takes priority over wxShare.bitmap as the thumbnail source.
            if (wxShare.picture != null) {
                ImageRequest imageRequest =
                        ImageRequestBuilder.newBuilderWithSource(AppUtils.getImageUri(wxShare.picture))
                                .setProgressiveRenderingEnabled(true)
                                .build();
                ImagePipeline imagePipeline = Fresco.getImagePipeline();

                // isFromCache reads only the in-memory bitmap cache and may yield no bitmap.
                // Otherwise the image is fully fetched and decoded.
                DataSource<CloseableReference<CloseableImage>> dataSource =
                        isFromCache ? imagePipeline.fetchImageFromBitmapCache(imageRequest, null) :
                                imagePipeline.fetchDecodedImage(imageRequest, null);


                // CallerThreadExecutor runs the callback on whichever thread delivers the result.
                // The thumbnail joins msg only when the callback runs, and sendReq below does not
                // wait for it.
                dataSource.subscribe(new BaseBitmapDataSubscriber() {
                    @Override
                    protected void onNewResultImpl(Bitmap bitmap) {
                        Logger.log("picture:" + (bitmap != null));
                        if (bitmap != null) {
                            // Crops the thumbnail to an 80 by 80 pixel square.
                            Bitmap thumbBmp = cropSquare(bitmap, 80);
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            thumbBmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
                            msg.setThumbImage(thumbBmp);
                        }
                    }

                    @Override
                    protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>>
                                                         dataSource) {

                    }
                }, CallerThreadExecutor.getInstance());


            } else if (wxShare.bitmap != null) {
                msg.setThumbImage(wxShare.bitmap);
            }

            request.transaction = String.valueOf(System.currentTimeMillis());
            request.message = msg;

            // 1 selects a chat session. Any other value selects the timeline.
            if (shareType == 1) {
                // 聊天界面
                request.scene = SendMessageToWX.Req.WXSceneSession;
            } else {
                // 朋友圈
                request.scene = SendMessageToWX.Req.WXSceneTimeline;
            }

            // 调用api接口，发送数据到微信
            api.sendReq(request);
        }
    }


    /**
     * Scales the short side down to length, then cuts the centre square. For 400x200 with length
     * 80: the long side becomes 80*400/200=160, the target size is 160x80, and x=(160-80)/2=40,
     * y=0. If either side is at most length, src is returned unchanged. A scaling or cropping
     * failure returns null.
     */
    public Bitmap cropSquare(Bitmap src, int length) {
        if (src == null || length <= 0)
            return null;

        Bitmap res = src;
        int widthOrg = src.getWidth();
        int heightOrg = src.getHeight();
        if (widthOrg > length && heightOrg > length) {
            // 压缩到需要的尺寸
            int longSide = Math.max(widthOrg, heightOrg);
            int shortSide = Math.min(widthOrg, heightOrg);
            longSide = length * longSide / shortSide;
            shortSide = length;

            // 宽大于 高，即放到 高的规格上
            int widthDst = (widthOrg > heightOrg) ? longSide : shortSide;
            int heightDst = (widthOrg > heightOrg) ? shortSide : longSide;

            res = null;
            Bitmap scaledBitmap;
            try {
                scaledBitmap = Bitmap.createScaledBitmap(src, widthDst, heightDst, true);
            } catch (Exception e) {
                return res;
            }

            // 从图中截取正中间的正方形部分。
            int xTopLeft = (widthDst - length) / 2;
            int yTopLeft = (heightDst - length) / 2;

            try {
                res = Bitmap.createBitmap(scaledBitmap, xTopLeft, yTopLeft, length, length);
                // Only the intermediate scaled bitmap is recycled. src is left to the caller.
                scaledBitmap.recycle();
            } catch (Exception e) {
                res = null;
            }
        }

        return res;
    }









    /**
     * Type 2 sends the image by file path to the timeline. Any other type decodes the file into a
     * bitmap and sends it to a chat session.
     */
    public void sendImage(int shareType,File shareFile) {


        String imagePath = shareFile.getAbsolutePath();

        if (shareType == 2) {

            WXImageObject imgObj = new WXImageObject();
            imgObj.setImagePath(imagePath);
            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = imgObj;
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = "img" + String.valueOf(System.currentTimeMillis());
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
            api.sendReq(req);
        } else {
            WXImageObject imgObj = new WXImageObject(AppUtils.decodeBitmap(imagePath));
            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = imgObj;
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = "img" + String.valueOf(System.currentTimeMillis());
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneSession;
            api.sendReq(req);
        }
    }


    /**
     * The SDK returns the state string in its auth response, so the reply can be matched to this
     * request.
     */
    public void loginWeChat() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "fancy_weChat_login";
        api.sendReq(req);
    }


    /**
     * 分享有声绘本
     */
    public void shareAudioBook(Activity activity, String shareUserName, String audioBookName, String audioBookPicUrl, int audioNo) {
        String share_audio_url = "http://m.kidsread.example/taleteling/?Id=";
        WXShare wxShare = new WXShare();
        // An empty shareUserName falls back to the nickname stored for the current user.
        wxShare.title = "人美音美心灵美的" + (shareUserName.equals("") ? FFApp.getInstance().getDqcPrefs().getUserInfo().getNickName() : shareUserName) + "给小朋友们讲了《" + audioBookName + "》的故事";
        wxShare.content = "一起为孩子们讲有趣故事，点亮全国孩子的阅读之光";
        wxShare.picture = audioBookPicUrl;
        wxShare.webpageUrl = share_audio_url + audioNo;
        showShareDialog(activity, wxShare, true);
    }

    public void shareIndexPage(Activity activity, String shareTitle, String shareContent, String sharePicUrl, String shareId) {
        // The share URL comes from app config, with "?fid=" and the id appended.
        String shareUrl = AppUtils.getConfigUrl("PersonIndex-Share");
        WXShare wxShare = new WXShare();
        wxShare.title = shareTitle;
        wxShare.content = shareContent;
        wxShare.picture = sharePicUrl;
        wxShare.webpageUrl = shareUrl + "?fid=" + shareId;
        showShareDialog(activity, wxShare, true);
    }

    public void shareWebpage(Activity activity, String shareTitle, String shareContent, String sharePicUrl, String shareUrl) {
        WXShare wxShare = new WXShare();
        wxShare.title = shareTitle;
        wxShare.content = shareContent;
        wxShare.picture = sharePicUrl;
        wxShare.webpageUrl = shareUrl;
        // Uses a full fetch and decode for the thumbnail rather than the memory cache alone.
        showShareDialog(activity, wxShare, false);
    }

    private void showShareDialog(Activity activity, WXShare wxShare, boolean isFromCache) {
        ShareDialog2 dialogShare = new ShareDialog2(activity);
        dialogShare.show();

        dialogShare.setShareListener(new ShareDialog2.OnShareListener() {

            @Override
            public void shareType(int shareType) {
                // Choices 1 and 2 make the same call with the choice passed through. Any other
                // value does nothing.
                if (wxShare == null) {
                    AppUtils.showToast(activity, "数据异常");
                    return;
                }
                switch (shareType) {
                    case 1:

                        sendWebpage(shareType, wxShare, isFromCache);
                        break;
                    case 2:

                        sendWebpage(shareType, wxShare, isFromCache);
                        break;


                }
            }
        });
    }
}
