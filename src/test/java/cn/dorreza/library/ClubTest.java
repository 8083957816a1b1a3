/*
 * Exercises the NG reading club screens under Robolectric against the test backend. setUp stores
 * the club configuration from the backend's AppConfig, resets the class and level choices, signs
 * in a fresh user and routes *.example hosts through the backend, so each test starts as a
 * signed-in non-member unless member() inserts a membership row. Tests open NGFragment through
 * ngHome or an activity through Host.open, and wait with Host.waitFor for text that arrives over
 * the network. They act through tap or popupView, then check the intents taken by started() or the
 * rows in the backend's store.
 */
package cn.dorreza.library;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppPreferences;
import cn.dorreza.library.model.CourseTopics;
import cn.dorreza.library.views.NGFragment;
import server.BackendServer;
import server.Store;

import com.drabeto.borrow.R;
import com.google.gson.JsonObject;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import static cn.dorreza.library.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** NG reading club. A tall screen shows whole lists. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class ClubTest {
    /**
     * Backend handle; tests seed and read its store directly to set up memberships and check what
     * the app wrote.
     */
    private BackendServer server;
    private AppPreferences prefs;

    @Before
    public void setUp() {
        server = Host.pointAtStandIn();
        prefs = FFApp.getInstance().getDqcPrefs();
        // As SplashActivity stores it from "AppConfig/Normal".
        prefs.setNGClubConfiguration(server.store().config().getAsJsonObject("AppConfig").get("NGClubConfiguration").toString());
        prefs.setSelectedClass("");
        prefs.setNGSelectedLevel("level1");
        // Every test signs in a new user, so memberships, praises and shares are keyed to a
        // FancyId no other test uses.
        FamilyTest.signIn(server, FamilyTest.newUser(server, "读书会妈妈"));
        // Must run before screens load images, videos or pages from *.example hosts; only those
        // hosts are sent through the backend's port.
        Host.reachExampleHostsThroughStandIn();
    }

    // ---- the NG club home ----

    @Test
    public void ngClubHomeShowsAdsFloorsBadgesAndExchange() {
        // A type-3 membership is inserted before the fragment loads; below, the NG badge turns
        // colorful while the little-reader badge stays gray.
        member(3);
        // With the guide flag set, the home shows a pop-up window and clears the flag, both
        // checked below.
        prefs.setNGGuideLayerShow(true);
        FragmentActivity a = ngHome();
        // The wait covers one title from each of three lists: a floor video, a floor article and
        // an Our World course.
        assertTrue(Host.waitFor(() -> shows(a, "睡前故事怎么讲") && shows(a, "亲子共读的三个好习惯") && shows(a, "Rain Day"), 5000));
        assertEquals(View.VISIBLE, a.findViewById(R.id.ad1).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.ad3).getVisibility());
        assertEquals(4, ((RecyclerView) a.findViewById(R.id.rv_ll)).getAdapter().getItemCount());
        assertTrue(Host.waitFor(() -> resId(a.findViewById(R.id.ng_vip_img)) == R.drawable.ng_colorful_ball, 5000));
        assertEquals(R.drawable.ng_gray_bird, resId(a.findViewById(R.id.little_reader_vip_img)));
        // The marker line comes from Host.visibleText, which writes it for each visible window
        // other than the activity's own.
        assertTrue(Host.visibleText(a).contains("[pop-up window]"));
        assertFalse(prefs.isShowNgGuide());

        a.findViewById(R.id.ad1).performClick();
        // Each click is checked right after it, so the next started intent belongs to that click.
        assertEquals("http://mall.service.example/ngkc/summer.html", started(a, MallCommonH5Activity.class).getStringExtra("url"));
        a.findViewById(R.id.exchange_img).performClick();
        assertEquals(ApiClient.getMemberHomeUrl(), started(a, MallCommonH5Activity.class).getStringExtra("url"));
    }

    // ---- the child's class and its 小小阅读家 courses ----

    @Test
    public void chooseClassAndBrowseLittleReaderCourses() {
        FragmentActivity a = ngHome();
        View list = a.findViewById(R.id.rv_little_read);
        // setUp left the class empty, so the age picker shows first.
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_select_baby_age).getVisibility());
        // Picking the small class stores "small", and the list reloads with only that class's
        // courses.
        a.findViewById(R.id.small_class_age_img).performClick();
        assertEquals("small", prefs.getSelectedClass());
        assertTrue(Host.waitFor(() -> shows(list, "小兔子的月亮") && shows(list, "好饿的毛毛虫"), 5000));
        assertFalse(shows(list, "猜猜我有多爱你"));

        // Changing class goes through a pop-up window, which is why popupView looks for the id
        // outside the activity's own window.
        a.findViewById(R.id.rl_select_class).performClick();
        popupView(a, R.id.middle_class_name_img).performClick();
        assertEquals("middle", prefs.getSelectedClass());
        assertTrue(Host.waitFor(() -> shows(list, "猜猜我有多爱你") && !shows(list, "小兔子的月亮"), 5000));

        tap(list, "猜猜我有多爱你");
        // Tapping a course passes the facade id, course id and member name on to the details
        // screen.
        Intent details = started(a, NgKidsDetailsActivity.class);
        assertEquals("xxydj", details.getStringExtra("FacadeId"));
        assertEquals("103", details.getStringExtra("CourseId"));
        assertEquals("小小阅读家会员", details.getStringExtra("MemberName"));
    }

    // ---- the Our World level and its courses ----

    @Test
    public void chooseOurWorldLevelAndBrowse() {
        FragmentActivity a = ngHome();
        View list = a.findViewById(R.id.ow_recycleview);
        // setUp chose level1, whose courses show until another level is picked.
        assertTrue(Host.waitFor(() -> shows(list, "Hello Sun") && shows(list, "My Cat"), 5000));
        a.findViewById(R.id.rlSelectLevel).performClick();
        // Picking level2 stores it and replaces level1's courses in the same list.
        popupView(a, R.id.level2_img).performClick();
        assertEquals("level2", prefs.getNGSelectedLevel());
        assertTrue(Host.waitFor(() -> shows(list, "Rain Day") && !shows(list, "Hello Sun"), 5000));
        tap(list, "Rain Day");
        Intent details = started(a, NgKidsDetailsActivity.class);
        assertEquals("ourworld", details.getStringExtra("FacadeId"));
        assertEquals("203", details.getStringExtra("CourseId"));
    }

    @Test
    public void chooseTheFirstOurWorldLevel() {
        // An empty level is the first-run case; choosing level2 from there must leave the list
        // shown and filled.
        prefs.setNGSelectedLevel("");
        FragmentActivity a = ngHome();
        View list = a.findViewById(R.id.ow_recycleview);
        a.findViewById(R.id.rlSelectLevel).performClick();
        popupView(a, R.id.level2_img).performClick();
        assertTrue(Host.waitFor(() -> list.isShown() && shows(list, "Rain Day"), 5000));
    }

    // ---- the music player from the club home ----

    @Test
    public void musicEntryLoadsTheThreeChannelsAndOpensThePlayer() {
        FragmentActivity a = ngHome();
        // The music entry starts NGMusicActivity on tab 1 with three lists of 2, 1 and 1 items.
        a.findViewById(R.id.rv_zxl).performClick();
        Intent music = started(a, NGMusicActivity.class);
        assertEquals(1, music.getIntExtra("tab_music", -1));
        assertEquals(2, ((List) music.getSerializableExtra("Sleep")).size());
        assertEquals(1, ((List) music.getSerializableExtra("Attention")).size());
        assertEquals(1, ((List) music.getSerializableExtra("Pressure")).size());
    }

    // ---- the full lists ----

    @Test
    public void loadMoreGroupsCoursesByMonth() {
        Activity a = Host.open(new Intent(FFApp.getInstance(), NGLoadMoreActivity.class).putExtra("FloorType", "Course")
                .putExtra("FloorID", "xxydj").putExtra("FloorName", "小小阅读家").putExtra("FloorDateShow", "Month")
                .putExtra("SelectClass", "small").putExtra("MemberName", "小小阅读家会员").putExtra("MemberProductURL", "http://mall.service.example/goods/detail.html?goodsId=10000019013"));
        // Month headings use "yyyy年M月"; dates 2 and 40 days back are 38 days apart, so they always
        // fall under two different headings.
        String recent = month(2), older = month(40);
        assertTrue(Host.waitFor(() -> shows(a, "小兔子的月亮") && shows(a, "好饿的毛毛虫"), 5000));
        String text = Host.visibleText(a);
        // The recent month's heading must come before 小小阅读家's course; 猜猜我有多爱你 belongs to the
        // middle class and must not appear.
        assertTrue(text, text.contains(recent) && text.contains(older) && text.indexOf(recent) < text.indexOf("小兔子的月亮"));
        assertFalse(text.contains("猜猜我有多爱你"));
        // Without IsShowTitle the top bar stays hidden; the next test sets it.
        assertEquals(View.GONE, a.findViewById(R.id.top_bar_view).getVisibility());
    }

    @Test
    public void loadMoreOfBabblingPagesOnFromPageTwo() {
        Activity a = Host.open(new Intent(FFApp.getInstance(), NGLoadMoreActivity.class).putExtra("FloorType", "Web")
                .putExtra("FloorID", "yyyy").putExtra("FloorName", "咿咿呀呀").putExtra("FloorDateShow", "Week")
                .putExtra("MemberName", "小小探索家会员").putExtra("MemberProductURL", "").putExtra("IsShowTitle", true));
        // The first page holds 小对话1; scrolling to the last row brings in the next page with 精彩动画4.
        assertTrue(Host.waitFor(() -> shows(a, "小对话1"), 5000));
        RecyclerView list = a.findViewById(R.id.mRecyclerView);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        assertTrue(Host.waitFor(() -> shows(a, "精彩动画4"), 5000));
        // A condition that never holds just runs the looper for half a second, giving any extra
        // page load time to finish before the text is read.
        Host.waitFor(() -> false, 500);
        String text = Host.visibleText(a);
        // First and last index agree only when 小对话1 appears once, so the first page was not added
        // twice.
        assertEquals(text.indexOf("小对话1"), text.lastIndexOf("小对话1"));
        assertTrue(text.contains("咿咿呀呀") && text.contains("精彩动画3"));
    }

    // ---- a course's pages, praise and report ----

    @Test
    public void openCoursePraiseAndOpenItsReport() {
        // Without a membership this course is locked (next test), so a type-1 membership is
        // inserted first.
        member(1);
        JsonObject row = server.store().find("courses", "SysNo", 101);
        // The count shown starts as the size of the course row's Praises array, and one click adds
        // one, e.g. 2 becomes 3.
        int praises = row.getAsJsonArray("Praises").size();
        Activity a = Host.open(course("101", "xxydj", "小小阅读家会员"));
        assertTrue(Host.waitFor(() -> String.valueOf(praises).equals(text(a, R.id.ng_praise_txt)), 5000));
        ViewPager pager = a.findViewById(R.id.card_view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(shows(pager, "小兔子的月亮"));
        a.findViewById(R.id.btn_praise).performClick();
        assertTrue(Host.waitFor(() -> String.valueOf(praises + 1).equals(text(a, R.id.ng_praise_txt)), 5000));
        // The praise is stored in the row under the signed-in user's FancyId.
        assertTrue(Store.contains(row, "Praises", prefs.getFid()));

        a.findViewById(R.id.btn_share).performClick();
        String url = started(a, MallCommonH5Activity.class).getStringExtra("url");
        JsonObject share = server.store().where("courseShares", "FancyId", prefs.getFid()).get(0);
        // The share link carries the Parameters value the backend saved for this user's share.
        assertEquals("http://m.coursehub.example/CoursePack/Entire?Parameters=" + Store.str(share, "Parameters"), url);

        // the quiz page opens with its question, dated as the server writes its dates
        pager.setCurrentItem(2, false);
        // After switching to the third page without animation, the test waits for the quiz title
        // before tapping it.
        assertTrue(Host.waitFor(() -> shows(pager, "月亮小测验"), 5000));
        tap(pager, "月亮小测验");
        CourseTopics quiz = (CourseTopics) started(a, NgTopicsActivity.class).getSerializableExtra("Topics");
        assertEquals(20170217114009L, quiz.getItems().get(0).getCreateDate());
    }

    @Test
    public void courseForNonMemberOffersUnlockOrMembership() {
        Activity kids = Host.open(course("101", "xxydj", "小小阅读家会员"));
        // Peeking leaves the intent queued, so the following get still reads it.
        assertTrue(Host.waitFor(() -> shadowOf(kids).peekNextStartedActivityForResult() != null, 5000));
        Intent unlock = shadowOf(kids).getNextStartedActivityForResult().intent;
        assertEquals(UnLockActivity.class.getName(), unlock.getComponent().getClassName());
        assertTrue(unlock.getBooleanExtra("is_finish_start_activity", false));

        Activity ow = Host.open(course("201", "ourworld", "Our World 英语分级阅读课程会员"));
        assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000));
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(shows(tip.getWindow().getDecorView(), "无法查看该内容"));
        // Confirming the dialog opens the MemberProductURL given by course() and finishes the
        // course screen.
        tip.findViewById(R.id.btn_confirm).performClick();
        assertEquals("http://mall.readingclub.example/goods/detail.html?goodsId=10000013512", started(ow, MallCommonH5Activity.class).getStringExtra("url"));
        assertTrue(ow.isFinishing());
    }

    // ---- share to WeChat to unlock ----

    @Test
    public void shareToMomentsUnlocksNgKidsFloor() {
        // WXAPIFactory is told the app is installed, and its last request is read below to check
        // what was shared.
        WXAPIFactory.setWXAppInstalled(true);
        ActivityController<NGDiscoveryActivity> c = Robolectric.buildActivity(NGDiscoveryActivity.class).setup();
        NGDiscoveryActivity a = c.get();
        assertTrue(Host.waitFor(() -> shows(a, "和孩子一起认字"), 5000));
        tap(a.findViewById(R.id.rv_ll), "和孩子一起认字");
        assertTrue(Host.waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null, 5000));
        Intent unlock = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(UnLockActivity.class.getName(), unlock.getComponent().getClassName());

        // Share type 2 coming back from UnLockActivity is sent to WeChat moments
        // (WXSceneTimeline).
        shadowOf(a).receiveResult(unlock, Activity.RESULT_OK, new Intent().putExtra("wei_xin_share_type", 2));
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.getLastRequest();
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("http://mall.service.example/ngkc/share.html", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        // No membership exists until the activity comes back to the front.
        assertNull(server.store().find("memberships", "FancyId", prefs.getFid()));
        // The lifecycle is cycled from pause back to resume, after which a type-3 membership row
        // appears for the user.
        c.pause().stop().restart().start().resume();
        assertTrue(Host.waitFor(() -> server.store().find("memberships", "FancyId", prefs.getFid()) != null, 5000));
        assertEquals(3, Store.num(server.store().find("memberships", "FancyId", prefs.getFid()), "MemberType"));

        // The same floor item now plays its video instead of asking to unlock.
        tap(a.findViewById(R.id.rv_ll), "和孩子一起认字");
        assertEquals("http://v.video-host.example/video/mom-502.mp4", started(a, FancyVideoPlayerActivity.class).getStringExtra("video_url"));
    }

    @Test
    public void shareFinishedCourseToFriendCreditsLittleReader() {
        WXAPIFactory.setWXAppInstalled(true);
        ActivityController<NGLoadMoreActivity> c = Robolectric.buildActivity(NGLoadMoreActivity.class, new Intent()
                .putExtra("FloorType", "Course").putExtra("FloorID", "xxydj").putExtra("FloorName", "小小阅读家")
                .putExtra("FloorDateShow", "Month").putExtra("SelectClass", "small").putExtra("MemberName", "小小阅读家会员")
                .putExtra("MemberProductURL", "")).setup();
        NGLoadMoreActivity a = c.get();
        assertTrue(Host.waitFor(() -> shows(a, "小兔子的月亮"), 5000));
        tap(a.findViewById(R.id.mRecyclerView), "小兔子的月亮");
        // Here a course is started for a result, so the share choice comes back to this list.
        Intent kids = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("101", kids.getStringExtra("CourseId"));

        // Share type 1 goes to a chat (WXSceneSession), with the course title in the message and a
        // link starting with facade and course id.
        shadowOf(a).receiveResult(kids, Activity.RESULT_OK, new Intent().putExtra("wei_xin_share_type", 1));
        assertTrue(Host.waitFor(() -> WXAPIFactory.getLastRequest() instanceof SendMessageToWX.Req
                && ((SendMessageToWX.Req) WXAPIFactory.getLastRequest()).message.title.contains("《小兔子的月亮》"), 5000));
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.getLastRequest();
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertTrue(((WXWebpageObject) req.message.mediaObject).webpageUrl.startsWith("http://m.readingapp.example/CoursePack/Entire?Parameters=xxydj-101-"));
        // Returning to the front credits a type-1 membership; after that the course opens and the
        // home shows the little-reader badge in color.
        c.pause().stop().restart().start().resume();
        assertTrue(Host.waitFor(() -> server.store().find("memberships", "FancyId", prefs.getFid()) != null, 5000));
        assertEquals(1, Store.num(server.store().find("memberships", "FancyId", prefs.getFid()), "MemberType"));
        Activity details = Host.open(kids);
        assertTrue(Host.waitFor(() -> shows(details, "认识月亮"), 5000));
        FragmentActivity home = ngHome();
        assertTrue(Host.waitFor(() -> resId(home.findViewById(R.id.little_reader_vip_img)) == R.drawable.ng_colorful_bird, 5000));
    }

    // ---- floor videos and articles ----

    @Test
    public void floorVideoAndArticleOpen() {
        FragmentActivity a = ngHome();
        View floors = a.findViewById(R.id.rv_ll);
        assertTrue(Host.waitFor(() -> shows(floors, "睡前故事怎么讲") && shows(floors, "亲子共读的三个好习惯"), 5000));
        tap(floors, "睡前故事怎么讲");
        assertEquals("http://v.video-host.example/video/mom-501.mp4", started(a, FancyVideoPlayerActivity.class).getStringExtra("video_url"));
        tap(floors, "亲子共读的三个好习惯");
        assertEquals("http://mall.service.example/article/601.html", started(a, MallCommonH5Activity.class).getStringExtra("url"));
    }

    // ---- the NG KIDS 探索家 screen ----

    @Test
    public void ngKidsDiscoveryShowsFloorsMusicAndBabbling() {
        Activity a = Host.open(new Intent(FFApp.getInstance(), NGDiscoveryActivity.class));
        assertTrue(Host.waitFor(() -> shows(a, "小对话1") && shows(a, "小兔子的月亮") && shows(a, "睡前故事怎么讲"), 5000));
        // the tiles show the seed's dates (the club sends seconds)
        long shown = Store.time(server.store().find("resources", "SysNo", 501), "ShowDate");
        // The tile is expected to show the resource's ShowDate formatted as yyyy-MM-dd in the
        // default time zone.
        assertTrue(shows(a, new SimpleDateFormat("yyyy-MM-dd").format(new Date(shown))));
        assertEquals(View.VISIBLE, a.findViewById(R.id.ng_logo_img).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.music_img).getVisibility());
        // The story button is picked from the floors' touchables, keeping only a shown one, since
        // more than one row can carry this id.
        View story = null;
        for (View v : a.findViewById(R.id.rv_ll).getTouchables()) {
            if (v.getId() == R.id.tv_babbling_story && v.isShown()) story = v;
        }
        story.performClick();
        Intent more = started(a, NGLoadMoreActivity.class);
        // The button opens the full list for the yyyy-story floor under its name 趣味故事.
        assertEquals("yyyy-story", more.getStringExtra("FloorID"));
        assertEquals("趣味故事", more.getStringExtra("FloorName"));
        a.findViewById(R.id.ng_discovery_back).performClick();
        assertTrue(a.isFinishing());
    }

    // ---- Our World courses by level ----

    @Test
    public void ourWorldGridByLevel() {
        Activity a = Host.open(new Intent(FFApp.getInstance(), OurWorldActivity.class).putExtra("floor_id", "ourworld").putExtra("select_level", "OWLevel1"));
        android.widget.GridView grid = a.findViewById(R.id.our_world_grid);
        // The grid's count is written as 2 plus the level's courses: 2 + 2 for OWLevel1 and 2 + 1
        // after level2.
        assertTrue(Host.waitFor(() -> grid.getAdapter().getCount() == 2 + 2, 5000));
        assertEquals(View.VISIBLE, a.findViewById(R.id.ng_more_top_img).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ad1).getVisibility());
        a.findViewById(R.id.rl_select_class).performClick();
        popupView(a, R.id.level2_img).performClick();
        assertTrue(Host.waitFor(() -> grid.getAdapter().getCount() == 2 + 1, 5000));
        // getView builds position 2 on its own, and its click is expected to open course 203.
        grid.getAdapter().getView(2, null, grid).performClick();
        Intent details = started(a, NgKidsDetailsActivity.class);
        assertEquals("203", details.getStringExtra("CourseId"));
        assertEquals("ourworld", details.getStringExtra("FacadeId"));
    }

    // ---- helpers ----

    /** NGFragment hosted as a show/hide tab, as its onHiddenChanged expects. */
    private static FragmentActivity ngHome() {
        // A plain FragmentActivity hosts the tab; adding the fragment hidden and then showing it,
        // each in its own committed transaction, takes it from hidden to shown.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        NGFragment tab = new NGFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).hide(tab).commitNow();
        host.getSupportFragmentManager().beginTransaction().show(tab).commitNow();
        return host;
    }

    /**
     * Inserts a membership of the given type for the signed-in user, ending 30 days after
     * Store.now(); 30L keeps the math in long, since 2,592,000,000 ms is past int's range.
     */
    private void member(int type) {
        JsonObject m = new JsonObject();
        m.addProperty("FancyId", prefs.getFid());
        m.addProperty("MemberType", type);
        m.addProperty("CutoffDate", Store.now() + 30L * 86400000L);
        server.store().insert("memberships", m);
    }

    private static Intent course(String id, String facade, String memberName) {
        // Every course screen here gets the same MemberProductURL, which the non-member dialog
        // opens.
        return new Intent(FFApp.getInstance(), NgKidsDetailsActivity.class).putExtra("CourseId", id).putExtra("FacadeId", facade)
                .putExtra("MemberName", memberName).putExtra("MemberProductURL", "http://mall.readingclub.example/goods/detail.html?goodsId=10000013512");
    }

    private static String month(int daysAgo) {
        // The long constant makes daysAgo * 86400000L long arithmetic, so 40 days (3,456,000,000
        // ms) does not overflow.
        return new SimpleDateFormat("yyyy年M月").format(new Date(System.currentTimeMillis() - daysAgo * 86400000L));
    }

    /** The next screen the app starts, past those already taken for a result. */
    private static Intent started(Activity a, Class<?> cls) {
        // A one-slot array lets the lambda keep the intent it took.
        final Intent[] next = new Intent[1];
        // UnLockActivity intents are passed over unless they are the wanted class, and any other
        // class ends the wait. Each poll removes an intent from the queue, so passed-over ones are
        // gone.
        Host.waitFor(() -> (next[0] = shadowOf(FFApp.getInstance()).getNextStartedActivity()) != null
                && (next[0].getComponent().getClassName().equals(cls.getName()) || !next[0].getComponent().getClassName().equals(UnLockActivity.class.getName())), 10000);
        assertNotNull("nothing started", next[0]);
        assertEquals(cls.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    private static int resId(View image) {
        // Compares badges by the resource id Robolectric's shadow records for the drawable.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    private static boolean shows(Activity a, String text) {
        return Host.visibleText(a).contains(text);
    }

    /**
     * Matches only a TextView's whole text inside shown views, whereas the Activity overload
     * matches a substring of Host.visibleText.
     */
    private static boolean shows(View root, String text) {
        return find(root, text) != null;
    }

    /** Clicks the row that shows the text (the nearest view with a click listener). */
    private static void tap(View root, String text) {
        View v = find(root, text);
        // Climbs from the matched text to the first ancestor with a click listener; if the text is
        // not found, v stays null and performClick throws, failing the test.
        while (v != null && !v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    private static View find(View v, String text) {
        // Subtrees that are not shown are skipped; the search is depth-first and returns the first
        // match.
        if (!v.isShown()) {
            return null;
        }
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View popupView(Activity a, int id) {
        // Waits up to two seconds for a second window to attach; if none does, the loop still runs
        // and the error below is thrown.
        Host.waitFor(() -> Host.windows(a).size() > 1, 2000);
        for (View w : Host.windows(a)) {
            View v = w.findViewById(id);
            // The activity's own window is excluded, so the id is found only inside a pop-up.
            if (v != null && w != a.getWindow().getDecorView()) return v;
        }
        throw new AssertionError("no pop-up with that view");
    }
}
