/*
 * Robolectric tests for the kindergarten, teacher, video, article and live-room screens, run
 * against the BackendServer that setUp points the app at. Each test builds an activity through
 * setup() and polls with waitFor until asynchronous loads have filled the views. It then asserts
 * on view text, list row counts, and the intents the shadow activity records as started. Rows in
 * server.store() decide what each screen shows, and some tests insert or change rows to reach a
 * case. A live room's ActivityController is kept in a field so the @After method can tear it down.
 * rows() unwraps the header adapter so header rows are not counted.
 */
package cn.dorreza.library;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.drabeto.borrow.R;
import com.google.gson.JsonObject;
import com.tencent.TIMGroupMemberRoleType;
import com.tencent.TIMManager;
import com.tencent.TIMMessage;
import com.tencent.TIMTextElem;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.qcload.playersdk.ui.VideoRootFrame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import javax.imageio.ImageIO;

import server.BackendServer;
import server.Store;

import static cn.dorreza.library.Host.text;
import static cn.dorreza.library.FamilyTest.latestDialog;
import static cn.dorreza.library.FamilyTest.newUser;
import static cn.dorreza.library.FamilyTest.signIn;
import static cn.dorreza.library.FamilyTest.toast;
import static cn.dorreza.library.FamilyTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Kindergartens and teachers, video, articles, the live room and its chat. */
@RunWith(RobolectricTestRunner.class)
public class KindergartenLiveTest {
    /**
     * Replaced before every test; tests read it to seed or check the rows the app's requests
     * touch.
     */
    private BackendServer server;

    @Before
    public void setUp() {
        // Runs before each test, so every test starts with the app aimed at a server whose store
        // it can inspect.
        server = Host.pointAtStandIn();
    }

    /**
     * Counts only the wrapped adapter's items, leaving out rows added with addHeaderView. The cast
     * assumes the list has header or footer views, because only then does ListView wrap its
     * adapter in a HeaderViewListAdapter.
     */
    private static int rows(ListView list) {
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    @Test
    public void kindergartenList() {
        // The header text SplashActivity keeps from AppConfig/Normal.
        FFApp.getInstance().getDqcPrefs().setEducationListInfo(
                server.store().config().getAsJsonObject("AppConfig").get("EducationListInfo").toString());
        // Built only after the preference is written, because the header text is read from prefs
        // while the screen is created.
        Activity screen = Robolectric.buildActivity(BeautifulKindergartenActivity.class).setup().get();
        final ListView list = (ListView) screen.findViewById(R.id.lv_beautiful_kindergarten);
        // Polls until the three seeded kindergartens have arrived; the list starts empty.
        assertTrue(waitFor(() -> rows(list) == 3));
        String shown = Host.visibleText(screen);
        assertTrue(shown, shown.contains("和孩子一起爱上阅读") && shown.contains("星河实验幼儿园"));
        // The header rows take no taps; the first kindergarten opens its page.
        assertFalse(list.getAdapter().isEnabled(1));
        // Position 2 is the first kindergarten, after the two header rows. getChildAt(2) matches
        // it only while the list is scrolled to the top.
        list.performItemClick(list.getChildAt(2), 2, 0);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(KindergartenActivity.class.getName(), next.getComponent().getClassName());
        // A default of 0 means that a missing extra would fail the check instead of passing by
        // chance.
        assertEquals(1, next.getIntExtra("kindergarten_no", 0));
    }

    /**
     * Opens KindergartenActivity for the given number, taken through setup() (create, start and
     * resume) so it begins loading at once.
     */
    private Activity kindergarten(int no) {
        Intent intent = new Intent(FFApp.getInstance(), KindergartenActivity.class).putExtra("kindergarten_no", no);
        return Robolectric.buildActivity(KindergartenActivity.class, intent).setup().get();
    }

    @Test
    public void kindergartenVideosAndTeachers() {
        final Activity screen = kindergarten(1);
        final ListView list = (ListView) screen.findViewById(R.id.lv_kindergarten);
        // The teacher count lives outside the list, so it is read from the decor view. The wait
        // ends only when both the two rows and that count have loaded.
        assertTrue(waitFor(() -> rows(list) == 2 && text(screen.getWindow().getDecorView(), R.id.tv_kindergarten_teacher).equals("3")));
        assertEquals("星河实验幼儿园", text(list, R.id.tv_kindergarten_name));
        // The video thumbnail starts the player screen with the clip's address in the video_url
        // extra.
        list.findViewById(R.id.kindergarten_video_img).performClick();
        Intent video = shadowOf(screen).getNextStartedActivity();
        assertEquals("http://v.media.example/video/kg-1-1.mp4", video.getStringExtra("video_url"));

        // Hot teachers come most played first, two to a row, each with its member badge.
        list.findViewById(R.id.rl_kindergarten_hot_teacher).performClick();
        // The null check comes first because the teacher row views exist only after the
        // hot-teacher tab has loaded. Without it, text() would fail on a missing view instead of
        // waiting.
        assertTrue(waitFor(() -> list.findViewById(R.id.tv_kindergarten_teacher_name) != null
                && text(list, R.id.tv_kindergarten_teacher_name).equals("陈老师")));
        // Three teachers laid out two to a row give 2 rows: one full row and one holding a single
        // teacher.
        assertEquals(2, rows(list));
        assertEquals("老师", text(list, R.id.tv_kindergarten_teacher_level));
        assertEquals("周老师", text(list, R.id.tv_one_kindergarten_teacher_name));
        assertEquals("认证", text(list, R.id.tv_one_kindergarten_teacher_level));
        // The newest-first tab re-sorts the same teachers, so a different name leads.
        list.findViewById(R.id.rl_kindergarten_new_teacher).performClick();
        assertTrue(waitFor(() -> text(list, R.id.tv_kindergarten_teacher_name).equals("刘老师")));
        // Tapping a teacher cell passes that teacher's id in the Fid extra.
        list.findViewById(R.id.rl_kindergarten_teacher).performClick();
        assertEquals("10000102", shadowOf(screen).getNextStartedActivity().getStringExtra("Fid"));
    }

    @Test
    public void kindergartenWithoutVideosShowsTeachers() {
        final Activity screen = kindergarten(2);
        final ListView list = (ListView) screen.findViewById(R.id.lv_kindergarten);
        assertTrue(waitFor(() -> list.findViewById(R.id.tv_kindergarten_teacher_name) != null
                && text(list, R.id.tv_kindergarten_teacher_name).equals("乐乐爸爸")));
        assertEquals(View.GONE, list.findViewById(R.id.rl_kindergarten_video).getVisibility());
    }

    @Test
    public void goldTeachers() {
        Activity screen = Robolectric.buildActivity(GoldTeacherActivity.class).setup().get();
        final ListView list = (ListView) screen.findViewById(android.R.id.list);
        assertTrue(waitFor(() -> rows(list) == 3));
        // Row 0 is the pull-to-refresh list's own header, row 1 gold_teacher_top.
        list.performItemClick(list.getChildAt(2), 2, 0);
        Intent anchor = shadowOf(screen).getNextStartedActivity();
        assertEquals(AnchorCenterActivity.class.getName(), anchor.getComponent().getClassName());
        assertEquals("10000101", anchor.getStringExtra("Fid"));
        // The top-right button opens a fixed web page, passed in the url extra.
        screen.findViewById(R.id.tv_top_right).performClick();
        assertEquals("http://h5.rrxiu.net/v/myom4f", shadowOf(screen).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void videoPlaysAndClosesAtItsEnd() {
        // The video_colse flag is set so that reaching the end of playback finishes the screen,
        // which the end of this test checks.
        Intent intent = new Intent(FFApp.getInstance(), FancyVideoPlayerActivity.class)
                .putExtra("video_url", "http://v.media.example/video/kg-1-1.mp4").putExtra("video_colse", true);
        final Activity screen = Robolectric.buildActivity(FancyVideoPlayerActivity.class, intent).setup().get();
        final VideoRootFrame player = (VideoRootFrame) screen.findViewById(R.id.video_player);
        assertTrue(waitFor(() -> player.getCurrentStatus() == VideoRootFrame.STATE_PLAYING));
        // Going full screen asks the activity for landscape orientation.
        player.toggleFullScreen();
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
        // Simulates the player reaching the end of the clip.
        player.reportEnded();
        assertTrue(waitFor(() -> screen.isFinishing()));
        // The screen finishes with RESULT_OK for whoever started it.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    /**
     * Waits for the article title because the collect, praise and share buttons act on the loaded
     * article.
     */
    private Activity article() {
        Intent intent = new Intent(FFApp.getInstance(), IMInfoActivity.class).putExtra("infoSysNo", "1");
        final Activity screen = Robolectric.buildActivity(IMInfoActivity.class, intent).setup().get();
        assertTrue(waitFor(() -> text(screen.getWindow().getDecorView(), R.id.activity_iminfo_title).equals("亲子阅读讲座：和孩子一起读绘本")));
        return screen;
    }

    @Test
    public void articleWithVideoCollectPraiseAndShare() {
        // A signed-in user is needed here; guestIsSentToLogin shows that a guest's tap goes to
        // login instead.
        final JsonObject user = signIn(server, newUser(server, "读报爸爸"));
        // Marks WeChat as installed, so the share option reaches WXAPIFactory and its last request
        // can be read back.
        WXAPIFactory.setWXAppInstalled(true);
        Activity screen = article();
        VideoRootFrame player = (VideoRootFrame) screen.findViewById(R.id.video_player);
        assertEquals(View.VISIBLE, player.getVisibility());

        screen.findViewById(R.id.activity_iminfo_collect).performClick();
        assertTrue(waitFor(() -> "收藏成功".equals(toast())));
        // The collect is checked in the store: a row in infoCollects must carry the new user's
        // FancyId.
        assertEquals(Store.str(user, "FancyId"), Store.str(server.store().find("infoCollects", "FancyId", Store.str(user, "FancyId")), "FancyId"));
        screen.findViewById(R.id.activity_iminfo_praiseed).performClick();
        assertTrue(waitFor(() -> "点赞成功".equals(toast())));
        // Praise is one way: a second tap sends nothing.
        screen.findViewById(R.id.activity_iminfo_praiseed).performClick();
        assertTrue(waitFor(() -> true));
        // Exactly one praise row for the user proves the second tap stored nothing.
        assertEquals(1, server.store().where("infoPraises", "FancyId", Store.str(user, "FancyId")).size());

        // The share dialog sends the page to WeChat moments.
        screen.findViewById(R.id.activity_iminfo_forward).performClick();
        // dialog_share_2 is the option that sends to the timeline scene, which the next lines
        // check.
        latestDialog().findViewById(R.id.dialog_share_2).performClick();
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.getLastRequest();
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("亲子阅读讲座：和孩子一起读绘本", req.message.title);
        // The shared link ends with the article id, the same "1" passed as infoSysNo.
        assertTrue(((WXWebpageObject) req.message.mediaObject).webpageUrl.endsWith("?infoID=1"));
    }

    @Test
    public void guestIsSentToLogin() {
        // An empty token makes the app treat the user as a guest.
        FFApp.getInstance().getDqcPrefs().setToken("");
        Activity screen = article();
        screen.findViewById(R.id.activity_iminfo_collect).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    private ActivityController<PlayVedioActivity> liveRoom;

    /** The room is left at the end, so its chat listener doesn't take the next room's messages. */
    @After
    public void leaveLiveRoom() {
        if (liveRoom != null) {
            // Takes the room through the normal pause, stop and destroy order of the Android
            // lifecycle.
            liveRoom.pause().stop().destroy();
        }
    }

    /**
     * The wait ends only once the pager has an adapter and the class tab's Title view exists, so
     * callers can tap the tabs and read them.
     */
    private Activity live(String sysNo) {
        Intent intent = new Intent(FFApp.getInstance(), PlayVedioActivity.class).putExtra("Sysno", sysNo);
        liveRoom = Robolectric.buildActivity(PlayVedioActivity.class, intent).setup();
        final Activity screen = liveRoom.get();
        assertTrue(waitFor(() -> ((ViewPager) screen.findViewById(R.id.viewPager)).getAdapter() != null
                && screen.findViewById(R.id.Title) != null));
        return screen;
    }

    @Test
    public void liveBroadcastNotYetStarted() {
        signIn(server, newUser(server, "看直播妈妈"));
        final Activity screen = live("1");
        // Room 1 is seeded with a start time still to come.
        assertEquals("直播暂未开始", text(screen.getWindow().getDecorView(), R.id.statusInfo));
        // Only the suffix is checked, because the viewer number is not fixed.
        assertTrue(waitFor(() -> text(screen.getWindow().getDecorView(), R.id.people_num).endsWith("名观众")));
        // The class tab shows the broadcast's title and time.
        screen.findViewById(R.id.tvClass).performClick();
        assertEquals("周末故事会：小熊的月亮船", text(screen.getWindow().getDecorView(), R.id.Title));
        assertEquals("主讲：乐乐爸爸", text(screen.getWindow().getDecorView(), R.id.SubTitle));
    }

    @Test
    public void liveOnAirAndEnded() {
        signIn(server, newUser(server, "看直播爸爸"));
        // The start is an hour before now and the end an hour after, so now falls inside the
        // broadcast window. The room is then opened by the SysNo read from onAir after the insert.
        JsonObject onAir = new JsonObject();
        onAir.addProperty("Title", "正在直播的故事会");
        onAir.addProperty("AnchorFancyId", "10000002");
        onAir.addProperty("StartTime", Store.now() - 3600000);
        onAir.addProperty("EndTime", Store.now() + 3600000);
        server.store().insert("lives", onAir);
        final Activity screen = live(Store.str(onAir, "SysNo"));
        assertTrue(waitFor(() -> text(screen.getWindow().getDecorView(), R.id.status).equals("直播中")));

        // The broadcast ends: the next status poll (on any player change) stops the player.
        onAir.addProperty("EndTime", Store.now() - 1000);
        // Pausing changes the player state, which sets off the status poll described above.
        screen.findViewById(R.id.pause).performClick();
        assertTrue(waitFor(() -> text(screen.getWindow().getDecorView(), R.id.status).equals("直播已解散")));
        // Once the broadcast has ended, the player is back at idle.
        assertEquals(VideoRootFrame.STATE_IDLE, ((VideoRootFrame) screen.findViewById(R.id.player)).getCurrentStatus());
    }

    @Test
    public void liveChatTextAndPicture() throws Exception {
        signIn(server, newUser(server, "聊天妈妈"));
        final Activity screen = live("1");
        final ListView chat = (ListView) screen.findViewById(R.id.listView);
        // A message from the room's admin shows once the IM login and the room's listener are up.
        assertTrue(waitFor(() -> {
            // A message is delivered only while the list is empty, so repeated polls do not add
            // duplicates. The poll succeeds once the room's listener has turned the message into
            // exactly one row.
            if (chat.getAdapter().getCount() == 0) {
                TIMMessage hello = new TIMMessage();
                TIMTextElem helloText = new TIMTextElem();
                helloText.setText("欢迎来到直播间");
                hello.addElement(helloText);
                TIMManager.getInstance().deliverNewMessage("live-1", "主持人", TIMGroupMemberRoleType.Admin, hello);
            }
            return chat.getAdapter().getCount() == 1;
        }));

        EditText send = (EditText) screen.findViewById(R.id.send);
        send.setText("大家好");
        // The send action posts the typed text, which then appears as a second row and is cleared
        // from the box.
        send.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertTrue(waitFor(() -> chat.getAdapter().getCount() == 2));
        assertEquals("", send.getText().toString());
        String shown = Host.visibleText(screen);
        // The Admin role shows as a role label before the text, while the user's own message
        // carries the nickname given at sign-up.
        assertTrue(shown, shown.contains("管理员：欢迎来到直播间") && shown.contains("聊天妈妈：大家好"));

        // A picture from the gallery is sent and opens full screen.
        File png = File.createTempFile("chat", ".png");
        // Writes a real 40 by 30 PNG, so the picked file decodes as an image.
        ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        screen.findViewById(R.id.img).performClick();
        // The picture button asks for a result with ACTION_PICK. receiveResult then hands back the
        // temporary file as if it had been chosen.
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        assertTrue(waitFor(() -> chat.getAdapter().getCount() == 3));
        // The wait covers laid-out child views as well as the adapter count, because the third
        // row's view must exist before it can be tapped.
        assertTrue(waitFor(() -> chat.getChildCount() == 3));
        chat.getChildAt(2).findViewById(R.id.imgRes).performClick();
        Intent large = shadowOf(screen).getNextStartedActivity();
        // The full-screen viewer receives the picked file's Uri as a string in the URI extra.
        assertEquals(Uri.fromFile(png).toString(), large.getStringExtra("URI"));
        Activity viewer = Robolectric.buildActivity(LargeImageActivity.class, large).setup().get();
        // Tapping the image closes only the viewer; the live room stays open.
        viewer.findViewById(R.id.imgRes).performClick();
        assertTrue(viewer.isFinishing());
        assertFalse(screen.isFinishing());
    }
}
