/*
 * Robolectric tests for the photo wall, picture viewer, picture-book search, evaluation result and
 * share flows, run against BackendServer with sign-in, dialog, toast and wait helpers taken from
 * FamilyTest. setUp marks external storage mounted and the WeChat client installed; share tests
 * then compare WXAPIFactory.getLastRequest with the value captured before acting. galleryImage
 * makes a gallery pick resolve to a real PNG file. waitForLater advances the main looper while
 * waiting so messages the app posts with a delay get to run.
 */
package cn.dorreza.library;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.drabeto.borrow.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import javax.imageio.ImageIO;

import cn.dorreza.library.common.BabyManager;
import cn.dorreza.library.common.CacheDirs;
import cn.dorreza.library.common.WXShareHelper;
import cn.dorreza.library.model.BabyTestRecord;
import cn.dorreza.library.model.Course;
import cn.dorreza.library.model.MallWXShare;
import cn.dorreza.library.model.UserTestRecord;
import cn.dorreza.library.views.controls.CourseShareDialog;
import server.BackendServer;
import server.Store;

import static cn.dorreza.library.FamilyTest.latestDialog;
import static cn.dorreza.library.FamilyTest.newUser;
import static cn.dorreza.library.FamilyTest.signIn;
import static cn.dorreza.library.FamilyTest.signInFamily;
import static cn.dorreza.library.FamilyTest.toast;
import static cn.dorreza.library.FamilyTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Photo wall, picture viewer, picture-book search, evaluation result and sharing. */
@RunWith(RobolectricTestRunner.class)
public class PhotoShareTest {
    /**
     * Rebuilt for each test by setUp; tests read and edit its store() rows.
     */
    private BackendServer server;

    @Before
    public void setUp() {
        server = Host.pointAtStandIn();
        // Code that checks the external storage state sees it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every test starts with the client installed; mallPageSharesTextToWeChat turns it off.
        WXAPIFactory.setWXAppInstalled(true);
    }

    /** A gallery entry: the media store row the picker returns, pointing at a real image file. */
    private static Uri galleryImage(Activity screen, String suffix) throws Exception {
        // The content is always a 60 by 40 PNG; only the suffix varies, so the screen's file-type
        // check can be hit with ".gif".
        final File file = File.createTempFile("photo", suffix);
        ImageIO.write(new java.awt.image.BufferedImage(60, 40, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", file);
        // Hashing the temp file's name gives each pick its own URI.
        Uri uri = Uri.parse("content://gallery.test/images/" + file.getName().hashCode());
        // The cursor ignores the column asked for: every lookup is column 0, moveToFirst always
        // succeeds and every string is the file's absolute path.
        shadowOf(screen.getContentResolver()).setCursor(uri, new BaseCursor() {
            @Override
            public int getColumnIndexOrThrow(String column) {
                return 0;
            }

            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public String getString(int column) {
                return file.getAbsolutePath();
            }
        });
        return uri;
    }

    private static View item(RecyclerView photos, int position, int id) {
        // Measuring and laying out to 480 by 800 creates the view holders;
        // findViewHolderForAdapterPosition returns null for positions not laid out.
        photos.measure(0, 0);
        photos.layout(0, 0, 480, 800);
        return photos.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void photoWallUploadDeleteAndReturn() throws Exception {
        JsonObject user = signIn(server, newUser(server, "照片妈妈"));
        JsonArray keys = new JsonArray();
        for (String key : Arrays.asList("photos/a.jpg", "photos/b.jpg", "photos/c.jpg", "photos/d.jpg")) {
            keys.add(key);
        }
        // The same JsonArray sits in the server's user row, so server edits show up in keys
        // directly.
        user.add("UserPhotos", keys);
        Intent intent = new Intent(FFApp.getInstance(), PersonalPhotoActivity.class).putStringArrayListExtra("photo_list",
                new ArrayList<String>(Arrays.asList("photos/a.jpg", "photos/b.jpg", "photos/c.jpg", "photos/d.jpg")));
        final Activity screen = Robolectric.buildActivity(PersonalPhotoActivity.class, intent).setup().get();
        final RecyclerView photos = (RecyclerView) screen.findViewById(R.id.rv_personal_photo);
        // Four photos plus the add slot.
        assertEquals(5, photos.getAdapter().getItemCount());

        // The add slot: 相册, then a picked picture that is not .png/.jpg is refused.
        item(photos, 4, R.id.personal_img).performClick();
        latestDialog().findViewById(R.id.btn_confirm).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The same pick intent is answered twice: the .gif is refused with a toast, then the .png
        // uploads.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(galleryImage(screen, ".gif")));
        assertEquals("选择图片文件不正确", toast());
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(galleryImage(screen, ".png")));
        assertTrue(waitFor(() -> "上传成功".equals(toast())));
        // The count stays 5 while the server list grows to 5, so the new photo takes the add
        // slot's place.
        assertEquals(5, photos.getAdapter().getItemCount());
        assertEquals(5, keys.size());

        // Deleting the first photo removes it on the server and brings the add slot back.
        item(photos, 0, R.id.delete_personal_img).performClick();
        // Position 4 is the add slot again once its delete icon is hidden.
        assertTrue(waitFor(() -> item(photos, 4, R.id.delete_personal_img).getVisibility() == View.GONE));
        assertEquals(4, keys.size());
        // Deleting position 0 removes the first key on the server, so b moves to the front.
        assertEquals("photos/b.jpg", keys.get(0).getAsString());
        screen.findViewById(R.id.btn_back).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Back returns the remaining four keys with RESULT_OK.
        assertEquals(4, shadowOf(screen).getResultIntent().getStringArrayListExtra("photo_list").size());
    }

    @Test
    public void pictureViewerDeletes() {
        // Opens on index 1, so delete removes the middle picture and back returns the first and
        // third.
        ArrayList<Uri> images = new ArrayList<Uri>(Arrays.asList(Uri.parse("file:///p/1.png"),
                Uri.parse("file:///p/2.png"), Uri.parse("file:///p/3.png")));
        Intent intent = new Intent(FFApp.getInstance(), ImagePageActivity.class)
                .putParcelableArrayListExtra("imageList", images).putExtra("pagerIndex", 1);
        Activity screen = Robolectric.buildActivity(ImagePageActivity.class, intent).setup().get();
        ViewPager pager = (ViewPager) screen.findViewById(R.id.vp_img);
        assertEquals(1, pager.getCurrentItem());
        screen.findViewById(R.id.ib_delete).performClick();
        assertEquals(2, pager.getAdapter().getCount());
        screen.findViewById(R.id.ib_back).performClick();
        ArrayList<Uri> left = shadowOf(screen).getResultIntent().getParcelableArrayListExtra("imageList");
        assertEquals(Arrays.asList(Uri.parse("file:///p/1.png"), Uri.parse("file:///p/3.png")), left);

        // Opened for viewing only (as AnchorCenterActivity does), there is no delete button.
        Activity viewer = Robolectric.buildActivity(ImagePageActivity.class, new Intent(intent).putExtra("isDelete", false)).setup().get();
        assertEquals(View.GONE, viewer.findViewById(R.id.ib_delete).getVisibility());
    }

    private static int rows(ListView list) {
        // The list's adapter wraps headers or footers, so rows are counted on the wrapped adapter
        // to leave them out.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    /**
     * Returns the screen so a search can be chained onto building it.
     */
    private static Activity search(Activity screen, String keyword) {
        ((EditText) screen.findViewById(R.id.ed_search_content)).setText(keyword);
        screen.findViewById(R.id.tv_illustrated_search).performClick();
        return screen;
    }

    @Test
    public void searchPictureBooksAndAddToReadingList() {
        final JsonObject user = signIn(server, newUser(server, "书单妈妈"));
        Intent intent = new Intent(FFApp.getInstance(), AddIllustratedActivity.class).putExtra("activity_no", "1");
        final Activity screen = Robolectric.buildActivity(AddIllustratedActivity.class, intent).setup().get();
        final ListView list = (ListView) screen.findViewById(R.id.list_illustrated_search);
        // An empty keyword is refused before any request, with a toast.
        search(screen, "");
        assertEquals("查询条件不允许为空", toast());
        search(screen, "小");
        // Waits for both rows and for an add button to be bound before tapping it.
        assertTrue(waitFor(() -> rows(list) == 2 && list.findViewById(R.id.tv_book_add) != null));
        list.findViewById(R.id.tv_book_add).performClick();
        assertTrue(waitFor(() -> "添加成功，并成功添加到阅读足迹".equals(toast())));
        // The optionalBooks row for the ISBN records the signed-in user's FancyId.
        assertEquals(Store.str(user, "FancyId"), Store.str(server.store().find("optionalBooks", "ISBN", "9787500000372"), "FancyId"));

        // A book outside the scheme is refused; a search without results empties the list.
        search(screen, "灯塔");
        assertTrue(waitFor(() -> rows(list) == 1 && list.findViewById(R.id.tv_book_add) != null));
        list.findViewById(R.id.tv_book_add).performClick();
        // The refusal comes as a dialog, not a toast, and is matched by the start of its text.
        assertTrue(waitFor(() -> latestDialog() != null && latestDialog().isShowing()
                && ((TextView) latestDialog().findViewById(R.id.tv_pop_content)).getText().toString().startsWith("此图书不在当前的均衡阅读体系范围内")));
        search(screen, "恐龙");
        // No results empties the list and shows the no-results view.
        assertTrue(waitFor(() -> rows(list) == 0 && screen.findViewById(R.id.rl_illustrated_no_results).getVisibility() == View.VISIBLE));
        screen.findViewById(R.id.btn_back).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void pickBookToRecord() {
        // record_audio_flag turns a row tap into opening RecordActivity with the book's ISBN and
        // picture.
        Intent intent = new Intent(FFApp.getInstance(), AddIllustratedActivity.class).putExtra("record_audio_flag", true);
        final Activity screen = search(Robolectric.buildActivity(AddIllustratedActivity.class, intent).setup().get(), "森林");
        final ListView list = (ListView) screen.findViewById(R.id.list_illustrated_search);
        assertTrue(waitFor(() -> rows(list) == 1 && list.getChildCount() > 1));
        // Clicks child 1 as position 1; the wait above ensures that child exists.
        list.performItemClick(list.getChildAt(1), 1, 0);
        Intent record = shadowOf(screen).getNextStartedActivity();
        assertEquals(RecordActivity.class.getName(), record.getComponent().getClassName());
        assertEquals("9787500000747", record.getStringExtra("isbn"));
        assertEquals("img/book-2.png", record.getStringExtra("picurl"));
    }

    /** Waits, letting the app's delayed messages (the share card is drawn 500 ms late) run. */
    private static boolean waitForLater(final java.util.concurrent.Callable<Boolean> condition) {
        return waitFor(() -> {
            // Each poll advances the main looper 100 ms, so the 500 ms delayed drawing runs after
            // a few polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.call();
        });
    }

    private Activity evaluation(Intent extras) throws Exception {
        // as on a fresh install: nothing under the cache folder yet
        File cache = new File(CacheDirs.cacheDir);
        if (cache.exists()) {
            Files.walk(cache.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        JsonObject leader = signInFamily(server, "评测妈妈", "2019-09-09");
        // the baby's picture goes on the card, cached under the cache folder
        server.store().find("kiddies", "FamilySysNo", Store.num(leader, "FamilySysNo")).addProperty("PortraitId", "img/kiddie-1.png");
        final BabyManager babies = BabyManager.getInstance();
        babies.loadBabies(FFApp.getInstance(), false);
        // Loading is asynchronous; the screen reads the first local baby's id below.
        assertTrue(waitFor(() -> babies.getLocalBabies().size() == 1 && babies.getLocalBabies().get(0).babyName.equals("评宝1")));
        UserTestRecord record = new UserTestRecord();
        record.setLevel("优秀");
        ArrayList<BabyTestRecord> categories = new ArrayList<BabyTestRecord>();
        for (int category : new int[]{1210085, 506569, 506650, 521547, 521548}) {
            BabyTestRecord one = new BabyTestRecord();
            one.setCategoryNo(category);
            one.setPreGoal(10);
            one.setCurrentScore(25);
            one.setAverageScore(20.0);
            one.setNextGoal(40);
            categories.add(one);
        }
        record.setBabyTestRecordList(categories);
        // The caller's extras go in first, so only they decide whether UnitLevel is present.
        Intent intent = new Intent(FFApp.getInstance(), BenchmarkResultActivity.class).putExtras(extras)
                .putExtra("result", 3).putExtra("UserTestRecord", record)
                .putExtra("KiddieSysNo", babies.getLocalBabies().get(0).babyId).putExtra("bookName", "小熊的月亮船");
        return Robolectric.buildActivity(BenchmarkResultActivity.class, intent).setup().get();
    }

    @Test
    public void evaluationResultSharedAsCard() throws Exception {
        Intent level = new Intent().putExtra("UnitLevel", "优秀");
        Activity screen = evaluation(level);
        // With UnitLevel given, the headline names the level and the progress section is shown.
        assertEquals("恭喜您，宝宝的阅读量已提升至优秀", ((TextView) screen.findViewById(R.id.txt_benchmark_content)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_progress).getVisibility());
        // Captured so the wait below can tell a new request from an earlier one by reference.
        final Object before = WXAPIFactory.getLastRequest();
        // The card is drawn from the share layout and sent to a WeChat friend as an image.
        screen.findViewById(R.id.share_friend).performClick();
        assertTrue(waitForLater(() -> WXAPIFactory.getLastRequest() != before));
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.getLastRequest();
        // The friend button sends to a chat session; the moment button below sends to the
        // timeline.
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertTrue(req.message.mediaObject instanceof WXImageObject);
        screen.findViewById(R.id.review_further_details_btn).performClick();
        assertEquals(MallCommonH5Activity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        screen.findViewById(R.id.benchmark_result_close).performClick();
        // Closing returns to ReviewTabActivity and asks it to refresh.
        Intent tab = shadowOf(screen).getNextStartedActivity();
        assertEquals(ReviewTabActivity.class.getName(), tab.getComponent().getClassName());
        assertTrue(tab.getBooleanExtra("isRefresh", false));
    }

    @Test
    public void resultWithoutLevelSharesTheSpiderChart() throws Exception {
        Activity screen = evaluation(new Intent());
        final Object before = WXAPIFactory.getLastRequest();
        screen.findViewById(R.id.share_moment).performClick();
        assertTrue(waitForLater(() -> WXAPIFactory.getLastRequest() != before));
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.getLastRequest();
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        // The shared image is a file on disk that must not be empty.
        assertTrue(new File(((WXImageObject) req.message.mediaObject).imagePath).length() > 0);
    }

    @Test
    public void courseFinishedDialogSharesAndOpensReport() {
        signInFamily(server, "课程妈妈", "2018-08-08");
        final BabyManager babies = BabyManager.getInstance();
        babies.loadBabies(FFApp.getInstance(), false);
        assertTrue(waitFor(() -> babies.getLocalBabies().size() == 1 && babies.getLocalBabies().get(0).babyName.equals("课宝1")));
        Course course = new Course();
        course.setBookName("Our World 2");
        course.setCategory("level2");
        course.setBookCover("img/ow-2.png");
        course.setSummary("完成了第二单元");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        String report = "http://mall.service.example/ngkc/report.html?id=7";
        // Built directly with a background picture, the summary, the report URL, the course and
        // two labels.
        CourseShareDialog dialog = new CourseShareDialog(host, "img/ng-bg.png", course.getSummary(), report, course, "7", "Unit 2");
        dialog.show();
        assertEquals("完成了第二单元", ((TextView) dialog.findViewById(R.id.ng_share_content)).getText().toString());
        dialog.findViewById(R.id.btn_share).performClick();
        // Sharing from the dialog is synchronous, so the request is read without waiting.
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.getLastRequest();
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        // The title joins the leader's name, the baby's name and the book name.
        assertEquals("恭喜!课程妈妈和课宝1完成了《Our World 2》的课程", req.message.title);
        assertEquals(report, ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertTrue(req.message.description.startsWith("来OurWorld原版英文阅读课程"));

        // An empty summary falls back to a default invitation text.
        new CourseShareDialog(host, "img/ng-bg.png", "", report, course, "7", "Unit 2").show();
        assertEquals("和朋友们分享你和宝宝的杰作吧！", ((TextView) latestDialog().findViewById(R.id.ng_share_content)).getText().toString());
        latestDialog().findViewById(R.id.btn_summary).performClick();
        // The summary button opens the report URL given to the dialog.
        assertEquals(report, shadowOf(host).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void mallPageSharesTextToWeChat() {
        MallWXShare share = new MallWXShare();
        share.shareType = "2";
        share.content = "星河绘本礼盒限时优惠";
        WXShareHelper.getInstance().shareToWx(2, share);
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.getLastRequest();
        // Share type 2 sends to scene 1 as a text object whose transaction id starts with "text".
        assertEquals(1, req.scene);
        assertEquals("星河绘本礼盒限时优惠", ((WXTextObject) req.message.mediaObject).text);
        assertTrue(req.transaction.startsWith("text"));

        WXAPIFactory.setWXAppInstalled(false);
        WXShareHelper.getInstance().shareToWx(1, share);
        assertEquals("您还未安装微信客户端", toast());
        // With the client missing only a toast is shown; the last request is still the earlier
        // one.
        assertSame(req, WXAPIFactory.getLastRequest());
    }
}
