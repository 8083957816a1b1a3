/*
 * Builds and sends WeChat messages from a MallWXShare. shareToWx picks a web page, image or text
 * payload by shareType, sets the target scene from style and hands the request to the WeChat API.
 * Thumbnails for pages and images are cropped square through WeChatShareManager before they are
 * attached.
 */
package cn.dorreza.library.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import cn.dorreza.library.FFApp;
import cn.dorreza.library.model.MallWXShare;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

/**
 * A process-wide entry point for WeChat sharing. api and context are set by init, which
 * shareToWx runs itself when no caller has.
 */
public class WXShareHelper {
    private Context context;

    public IWXAPI api;
    /**
     * Holds the last request built by shareToWx; every share replaces it.
     */
    public SendMessageToWX.Req request;

    private static WXShareHelper instance;

    private WXShareHelper() {
    }

    /**
     * Locks on the class for every call, so concurrent first calls create only one instance.
     */
    public static WXShareHelper getInstance() {
        synchronized (WXShareHelper.class) {
            if (instance == null) {
                instance = new WXShareHelper();
            }
        }

        return instance;
    }

    public void init(Context context) {
        this.context = context;

        api = WXAPIFactory.createWXAPI(context,
                "YOUR_WECHAT_APP_ID");
        api.registerApp("YOUR_WECHAT_APP_ID");
    }

    public void shareToWx(int style, MallWXShare wxShare) {
        // Callers other than the mall page (MallFragment) share without calling init first.
        if (api == null) {
            init(FFApp.getInstance());
        }
        // Without the WeChat client installed, a toast is shown and nothing is sent.
        if (!api.isWXAppInstalled()) {
            Toast.makeText(this.context, "您还未安装微信客户端", Toast.LENGTH_SHORT)
                    .show();
        } else {

            request = new SendMessageToWX.Req();

            WXMediaMessage msg = new WXMediaMessage();
            // shareType "3" sends a web page with a title and description; unlike image and text
            // it sets no transaction prefix, so it gets a bare timestamp below.
            if (wxShare.shareType.equals("3")) {
                WXWebpageObject webpageObject = new WXWebpageObject();
                webpageObject.webpageUrl = wxShare.webpageUrl;
                msg.mediaObject = webpageObject;
                msg.description = wxShare.content;
                msg.title = wxShare.title;

                // 缩略图
                if (wxShare.picture != null) {
                    // A path that cannot be decoded gives a null bitmap, and the message then goes
                    // out without a thumbnail.
                    Bitmap bitmap = BitmapFactory
                            .decodeFile(wxShare.picture);

                    if (bitmap != null) {
                        bitmap = WeChatShareManager.getInstance()
                                .cropSquare(bitmap, 80);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                        msg.setThumbImage(bitmap);
                    }

                }
            } else if (wxShare.shareType.equals("1")) {
                // 图片

                if (wxShare.picture != null) {
                    Bitmap bitmap = BitmapFactory.decodeFile(wxShare.picture);
                    // The image object is built from the decoded bitmap even when decoding failed,
                    // in which case it holds null.
                    WXImageObject imgObj = new WXImageObject(bitmap);
                    msg.mediaObject = imgObj;

                    if (bitmap != null) {
                        bitmap = WeChatShareManager.getInstance()
                                .cropSquare(bitmap, 80);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                        msg.setThumbImage(bitmap);
                    }
                }
                request.transaction = buildTransactionId("img");
            } else if (wxShare.shareType.equals("2")) {
                // 文字

                WXTextObject textObject = new WXTextObject();
                textObject.text = wxShare.content;
                msg.mediaObject = textObject;
                msg.description = wxShare.content;

                request.transaction = buildTransactionId("text");
            }

            // Any style other than 1, including 0, selects scene 1.
            if (style == 1) {
                // 分享到朋友
                request.scene = 0;
            } else {
                // 分享到朋友圈
                request.scene = 1;
            }

            // Image and text shares keep their prefixed transaction id.
            if (request.transaction == null) {
                request.transaction = buildTransactionId(null);
            }
            request.message = msg;

            // The boolean that sendReq returns is not read, so this method gives no sign of
            // whether the request was accepted.
            api.sendReq(request);

        }
    }

    /**
     * Returns the current time in milliseconds, prefixed by type when one is given: with type
     * "img" and a clock of 12345 it gives "img12345", and with null just "12345".
     */
    private String buildTransactionId(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis())
                : type + System.currentTimeMillis();
    }
}
