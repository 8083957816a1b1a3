/*
 * Checks a set of smaller screens under Robolectric: the member QR code and screen brightness, the
 * code scanner, paged messages, guide cards, a book introduction, the borrowing agreement,
 * share-to-unlock, and the second-level category grid. Tests use AccountTest's signIn, tap,
 * nextStarted and waitFor together with Host.open, and poll until asynchronous loads reach the
 * views. setUp gets the server and stores a location in prefs before each test. The two QR tests
 * work in opposite directions: a code the app draws is decoded with ZXing, and a code drawn with
 * ZXing is fed into the app's scanner as a camera frame.
 */
package cn.dorreza.library;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.drabeto.borrow.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import cn.dorreza.library.model.SecondClassifyModel;
import cn.dorreza.library.views.TypeFragment;
import cn.dorreza.library.views.controls.TwoWayGallery;
import cn.dorreza.library.views.zxing.camera.CameraManager;
import server.BackendServer;

import static cn.dorreza.library.AccountTest.nextStarted;
import static cn.dorreza.library.AccountTest.signIn;
import static cn.dorreza.library.AccountTest.tap;
import static cn.dorreza.library.Host.text;
import static cn.dorreza.library.AccountTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My QR code, scanning, messages, guide cards, introduction, agreement, unlock, categories. */
@RunWith(RobolectricTestRunner.class)
public class MyScreensTest {
    private BackendServer server;

    @Before
    public void setUp() {
        server = Host.pointAtStandIn();
        // Stores a location in prefs before every test, so screens that read it find one.
        FFApp.getInstance().getDqcPrefs().setLocation("941", "杭州市");
    }

    @Test
    public void showMyMembershipQrCode() throws Exception {
        signIn("13800000001");
        final Activity qr = Host.open(new Intent(FFApp.getInstance(), MyQRActivity.class));
        final ImageView code = (ImageView) qr.findViewById(R.id.qrcode);
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return code.getDrawable() instanceof BitmapDrawable;
            }
        }));
        // Decodes the bitmap on screen with ZXing's QRCodeReader to read what the app encoded.
        Bitmap bitmap = ((BitmapDrawable) code.getDrawable()).getBitmap();
        // getPixels fills one ARGB int per pixel, row by row with a stride equal to the width,
        // which is the layout RGBLuminanceSource takes.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        String read = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        // The decoded text is JSON, trimmed before parsing, whose check field holds the member id.
        assertEquals("10000001", JSON.parseObject(read.trim()).getString("check"));
    }

    @Test
    public void myQrCodePutsBackTheBrightnessAfterLeavingAndComingBack() {
        ContentResolver settings = FFApp.getInstance().getContentResolver();
        // The QR screen changes brightness while it is shown; manual mode at 100 is the state it
        // has to put back.
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS, 100);
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        // Leaving twice and coming back once must still restore the first saved value, not a
        // raised one.
        Robolectric.buildActivity(MyQRActivity.class).setup().pause().resume().pause().stop().destroy();
        assertEquals(100, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS, -1));
    }

    /** A phone camera preview frame (NV21) showing the code in the middle. */
    private static byte[] frameShowing(String code, int width, int height) throws Exception {
        // A square code half the frame's height across, so it fits inside the middle of the frame.
        BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, height / 2, height / 2);
        // NV21 has a full-size luma plane followed by interleaved chroma at a quarter of the
        // resolution, so width*height*3/2 bytes in all; 640 by 480 gives 460800.
        byte[] frame = new byte[width * height * 3 / 2];
        // Chroma bytes of 128 mean no colour, luma of 235 is white in video range, and dark
        // modules below are written as 16, which is black.
        Arrays.fill(frame, (byte) 128);
        Arrays.fill(frame, 0, width * height, (byte) 235);
        // Centres the code: for a 640 by 480 frame and a 240-pixel code, left is 200 and top is
        // 120.
        int left = (width - matrix.getWidth()) / 2, top = (height - matrix.getHeight()) / 2;
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                // Only the luma byte at row top+y, column left+x is darkened, while the chroma
                // stays neutral.
                if (matrix.get(x, y)) frame[(top + y) * width + left + x] = 16;
            }
        }
        return frame;
    }

    @Test
    public void scanABookCodeOpensTheBook() throws Exception {
        // Gives every media source a 300 ms duration, because ShadowMediaPlayer fails to prepare a
        // source that has no media info.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        Activity capture = Robolectric.buildActivity(MipcaActivityCapture.class).setup().get();
        SurfaceView preview = (SurfaceView) capture.findViewById(R.id.preview_view);
        // The system creates the preview surface; the screen then opens the camera.
        SurfaceHolder holder = preview.getHolder();
        // Calls the surfaceCreated callbacks directly, because Robolectric never creates a real
        // surface.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Reads CameraManager's private camera field to reach the Camera that the screen opened.
        Camera camera = ReflectionHelpers.getField(CameraManager.get(), "camera");
        // The frame is built at the preview size the camera reports, so the decoder reads it with
        // the dimensions it expects.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The scanned text carries type 2 and an ISBN, and the screen opens BookInfoActivity with
        // that ISBN.
        shadowOf(camera).invokePreviewCallback(frameShowing("f:type=2&ISBN=9787500000372", size.width, size.height));

        Intent next = nextStarted();
        assertEquals(BookInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("9787500000372", next.getStringExtra("ISBN"));
    }

    @Test
    public void readMyMessagesPageByPage() {
        signIn("13800000001");
        final NoticeActivity notices = (NoticeActivity) Host.open(new Intent(FFApp.getInstance(), NoticeActivity.class));
        assertEquals("我的消息", text(notices, R.id.txt_title));
        // Counts subtract the header views, so only message rows are compared.
        final ListView list = notices.listView;
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() - list.getHeaderViewsCount() == 10;
            }
        }));
        // Pulling up loads the next page, going from 10 rows to 12, which are the two messages
        // left after the first page.
        notices.onPullUpToRefresh(notices.refreshListView);
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() - list.getHeaderViewsCount() == 12;
            }
        }));
        // After paging, every stored message of 10000001 is marked as read on the server.
        for (JsonObject m : server.store().where("messages", "FancyId", "10000001")) {
            assertTrue(m.get("IsRead").getAsBoolean());
        }
        // Pulling down reloads from the first page, so the list drops back to 10 rows.
        notices.onPullDownToRefresh(notices.refreshListView);
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() - list.getHeaderViewsCount() == 10;
            }
        }));
    }

    @Test
    public void flipThroughABooksGuideCards() {
        Activity guide = Host.open(new Intent(FFApp.getInstance(), GuideCardActivity.class)
                .putExtra("book_isbn", "9787500000372"));
        final TwoWayGallery gallery = (TwoWayGallery) guide.findViewById(R.id.cfGuideCard);
        final LinearLayout dots = (LinearLayout) guide.findViewById(R.id.ll_Point);
        // Both the three cards and the three indicator dots must exist before the swipe.
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return gallery.getAdapter().getCount() == 3 && dots.getChildCount() == 3;
            }
        }));
        assertTrue(Host.visibleText(guide).contains("书中第3页"));
        // A person swipes the cards to the left.
        int y = gallery.getHeight() / 2, from = gallery.getWidth() * 3 / 4, to = gallery.getWidth() / 4;
        gallery.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, y, 0));
        gallery.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
        gallery.dispatchTouchEvent(MotionEvent.obtain(0, 80, MotionEvent.ACTION_MOVE, to, y, 0));
        gallery.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, to, y, 0));
        // Runs the main looper so the fling and the change of selection finish before the checks.
        shadowOf(guide.getMainLooper()).idle();
        assertEquals(1, gallery.getSelectedItemPosition());
        // The dot for the selected card uses cover_pagemark_pre, and the previous card's dot goes
        // back to cover_pagemark_no.
        assertEquals(R.drawable.cover_pagemark_pre, shadowOf(((ImageView) dots.getChildAt(1)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.cover_pagemark_no, shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void readABookIntroduction() {
        Activity about = Host.open(new Intent(FFApp.getInstance(), AboutActivity.class)
                .putExtra("bookIntroduction", "小熊坐着月亮船去旅行。"));
        // The text comes straight from the bookIntroduction extra, with no server call.
        assertEquals("简介", text(about, R.id.txt_title));
        assertEquals("小熊坐着月亮船去旅行。", text(about, R.id.about_content));
    }

    @Test
    public void newMemberReadsTheBorrowingAgreement() {
        signIn("13800000003");
        Activity pay = Host.open(new Intent(FFApp.getInstance(), LibraryPayActivity.class).putExtra("eduSysNo", "1")
                .putExtra("Name", "星河图书馆西湖馆").putExtra("LimitDisposit", "100").putExtra("RechargeType", 1));
        // The agreement link starts a screen, which is then built from the started intent.
        tap(pay, R.id.agreement_detail);
        final Activity agreement = Host.open(nextStarted());
        assertEquals("星河图书馆借阅管理规范", text(agreement, R.id.txt_title));
        // The agreement text loads after the title, so it is polled and checked by its opening
        // words.
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(agreement, R.id.activity_pay_content).startsWith("一、每位会员每次最多借阅3本图书");
            }
        }));
    }

    @Test
    public void unlockBySharingReturnsTheChosenShare() {
        // The same intent is reused for three screens, so each can be left by a different exit.
        Intent intent = new Intent(FFApp.getInstance(), UnLockActivity.class).putExtra("is_finish_start_activity", true);
        Activity moments = Host.open(intent);
        tap(moments, R.id.tv_send_moments);
        assertEquals(Activity.RESULT_OK, shadowOf(moments).getResultCode());
        // Moments returns share type 2 and friends returns type 1, and both pass
        // is_finish_start_activity back.
        assertEquals(2, shadowOf(moments).getResultIntent().getIntExtra("wei_xin_share_type", 0));
        assertTrue(shadowOf(moments).getResultIntent().getBooleanExtra("is_finish_start_activity", false));
        Activity friends = Host.open(intent);
        tap(friends, R.id.tv_send_friends);
        assertEquals(1, shadowOf(friends).getResultIntent().getIntExtra("wei_xin_share_type", 0));
        Activity closed = Host.open(intent);
        tap(closed, R.id.close_un_lock_tip_img);
        assertTrue(closed.isFinishing());
        // Closing finishes the screen without putting a share type in the result intent.
        assertFalse(shadowOf(closed).getResultIntent().hasExtra("wei_xin_share_type"));
    }

    @Test
    public void tapASecondLevelCategory() {
        ArrayList<SecondClassifyModel> categories = new ArrayList<SecondClassifyModel>();
        for (String name : new String[]{"动画宝宝", "自然科学"}) {
            SecondClassifyModel model = new SecondClassifyModel();
            model.setSecondMenuName(name);
            // Ids start at 20 and follow the list order, so the second category gets 21.
            model.setSecondMenuId(20 + categories.size());
            categories.add(model);
        }
        // A raw list with the category list as its only element, passed as the list argument.
        ArrayList list = new ArrayList();
        list.add(categories);
        Bundle args = new Bundle();
        args.putString("key", "绘本");
        args.putParcelableArrayList("list", list);
        TypeFragment fragment = new TypeFragment();
        fragment.setArguments(args);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Idles the main looper so the grid lays out its items before getChildAt reads them.
        shadowOf(host.getMainLooper()).idle();

        GridView grid = (GridView) fragment.getView().findViewById(R.id.GridViewList);
        assertTrue(Host.visibleText(host).contains("自然科学"));
        // Tapping position 1 opens the search results with that category's id, 21.
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        Intent next = nextStarted();
        assertEquals(FancySearchResultActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(21, next.getIntExtra("category_id", 0));
    }
}
