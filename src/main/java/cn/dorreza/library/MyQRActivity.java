/*
 * Shows a QR code for the current user with an optional ad image below it, and drives the screen
 * to full brightness while the activity is open. Once the QR view has been laid out, a MyQR object
 * is built whose check field is the stored FID and whose other fields are "0". It is serialized to
 * JSON with fastjson, a carriage return is appended, and renderQrCode draws the result at the
 * view's own size. applyMaxBrightness runs on each resume, and onDestroy writes back the saved
 * brightness mode and level. loadAd fetches the ads for this page name and shows the first one's
 * picture.
 */
package cn.dorreza.library;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import cn.dorreza.library.common.AdManager;
import cn.dorreza.library.model.MyQR;

import com.alibaba.fastjson.JSON;
import com.facebook.drawee.view.SimpleDraweeView;
import com.drabeto.borrow.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.tencent.stat.StatService;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class MyQRActivity extends SwipeBackActivity {

    private RelativeLayout titleBar;
    private ImageButton backButton;
    private SimpleDraweeView qrImage;
    private SimpleDraweeView adImage;
    /**
     * Last rendered bitmap, kept so onDestroy can recycle it.
     */
    private Bitmap qrBitmap;
    private int savedBrightnessMode;
    private int savedBrightness;
    /**
     * Set once the mode and level have been read, so later resumes don't overwrite the values to
     * restore with 255.
     */
    private boolean brightnessSaved;
    private final String pageName = "MyQR";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mycard);

        initViews();
        bindClicks();
        loadAd();
    }

    private void initViews() {
        titleBar = (RelativeLayout) findViewById(R.id.title_bar);
        backButton = (ImageButton) findViewById(R.id.btn_back);
        qrImage = (SimpleDraweeView) findViewById(R.id.qrcode);
        adImage = (SimpleDraweeView) findViewById(R.id.qr_code_ad_img);

        ViewTreeObserver vto = qrImage.getViewTreeObserver();
        // Rendering waits for layout because renderQrCode sizes the bitmap from getWidth and
        // getHeight, which are 0 before then. The listener stays registered, so every later layout
        // pass renders again.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                MyQR myQR = new MyQR();
                myQR.parentsUserId = "0";
                myQR.check = FFApp.getInstance().getDqcPrefs().getFid();
                myQR.time = "0";
                myQR.babyId = "0";

                renderQrCode(JSON.toJSONString(myQR) + CR, qrImage);
            }
        });

    }

    private void bindClicks() {

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        adImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the ad at index 0 of AdManager's QR ad list.
                AdManager.getInstance().openAd(AdManager.getInstance().getQrAds(), 0);
            }
        });
    }

    private void loadAd() {
        AdManager.getInstance().loadAds(this, pageName);
        AdManager.getInstance().setListener(new AdManager.AdLoadListener() {
            @Override
            public void onAdsLoaded(List<Map> advData) {
                // An empty list hides the image but keeps its space, since it uses INVISIBLE
                // rather than GONE. Otherwise the first ad's PictureUrl is appended to a fixed
                // image host.
                if (advData.size() > 0) {
                    adImage.setVisibility(View.VISIBLE);
                    adImage.setImageURI(
                            Uri.parse("http://image.cdn.example/"
                                    + advData.get(0).get("PictureUrl").toString()));
                } else {
                    adImage.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Appended to the JSON payload before it is encoded.
     */
    private static final String CR = "\r";

    /**
     * Draws fid into imageView as a QR bitmap matching the view's current pixel size; null or
     * empty text returns and leaves the image unchanged.
     */
    public void renderQrCode(String fid, SimpleDraweeView imageView) {
        int QR_WIDTH = imageView.getWidth();
        int QR_HEIGHT = imageView.getHeight();
        try {
            if (fid == null || "".equals(fid) || fid.length() < 1) {
                return;
            }

            Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // Uses UTF-8 and error correction level H, the highest level, so the code still scans
            // with part of it obscured.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);

            // 图像数据转换，使用了矩阵转换
            BitMatrix bitMatrix = new QRCodeWriter().encode(fid, BarcodeFormat.QR_CODE, QR_WIDTH,
                    QR_HEIGHT, hints);
            // Row-major ARGB buffer in which pixel (x, y) sits at y * width + x. For example, x 5,
            // y 2 in a 300-wide view lands at index 605.
            int[] pixels = new int[QR_WIDTH * QR_HEIGHT];
            // 下面这里按照二维码的算法，逐个生成二维码的图片，
            // 两个for循环是图片横列扫描的结果
            for (int y = 0; y < QR_HEIGHT; y++) {
                for (int x = 0; x < QR_WIDTH; x++) {
                    // Set modules become opaque black and all others opaque white.
                    if (bitMatrix.get(x, y)) {
                        pixels[y * QR_WIDTH + x] = 0xff000000;
                    } else {
                        pixels[y * QR_WIDTH + x] = 0xffffffff;
                    }
                }
            }

            // 生成二维码图片的格式，使用ARGB_8888
            qrBitmap = Bitmap.createBitmap(QR_WIDTH, QR_HEIGHT, Bitmap.Config.ARGB_8888);
            // The stride equals the width because the buffer has no padding between rows.
            qrBitmap.setPixels(pixels, 0, QR_WIDTH, 0, 0, QR_WIDTH, QR_HEIGHT);

            imageView.setImageBitmap(qrBitmap);

        } catch (WriterException e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so brightness is raised again after returning from another screen.
        applyMaxBrightness();
        StatService.trackBeginPage(this, pageName);
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.trackEndPage(this, pageName);
    }

    /**
     * On the first call, saves the current mode and level so onDestroy can put them back. Automatic mode is
     * switched to manual so the fixed level takes effect. Writing system settings needs the
     * WRITE_SETTINGS permission.
     */
    private void applyMaxBrightness() {
        try {
            if (!brightnessSaved) {
                savedBrightnessMode =
                        Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
                savedBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                brightnessSaved = true;
            }
            // Tested against the saved mode, so when the user had automatic mode the switch to
            // manual is repeated on every resume.
            if (savedBrightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                setBrightnessMode(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            }

            setScreenBrightness(255);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void setBrightnessMode(int value) {
        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, value);
    }

    /**
     * Applies the level twice: the window gets value / 255 as a fraction (255 gives 1.0, 128 about
     * 0.5), and the system setting gets the value truncated to an int.
     */
    private void setScreenBrightness(float value) {
        Window mWindow = getWindow();
        WindowManager.LayoutParams mParams = mWindow.getAttributes();
        float fraction = value / 255.0f;
        mParams.screenBrightness = fraction;
        mWindow.setAttributes(mParams);

        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, (int) value);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Level is restored before mode, using the values applyMaxBrightness first saved.
        setScreenBrightness(savedBrightness);
        setBrightnessMode(savedBrightnessMode);
        // The bitmap is recycled only after teardown, when no view draws it any more.
        if (qrBitmap != null && !qrBitmap.isRecycled()) {
            qrBitmap.recycle();
            qrBitmap = null;
        }
    }
}
