/*
 * Robolectric tests for the main screen's tabs (recommend, discovery, community, ranking, me), the
 * left drawer, and the child rank details screen. show() builds a fresh TabHost for every call and
 * adds the fragment hidden and then shown. logIn writes a user's token and FancyId into the shared
 * preferences that the tabs read. Tests wait with await, read started screens with next (which
 * also checks their class), tap list rows through row, and pull lists with pull, which sends real
 * touch events. The screen qualifier keeps the screen tall, so most rows are laid out without
 * scrolling.
 */
package cn.dorreza.library;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.drabeto.borrow.R;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import cn.dorreza.library.common.AppPreferences;
import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.lib.handmark.pulltorefresh.library.PullToRefreshListView;
import cn.dorreza.library.model.Discover;
import cn.dorreza.library.selectcity.citylist.CityList;
import cn.dorreza.library.views.CommunityFragment;
import cn.dorreza.library.views.DrawerLeftFragment;
import cn.dorreza.library.views.FancyDiscoveryFragment;
import cn.dorreza.library.views.FancyRankFragment;
import cn.dorreza.library.views.FancyRecommendFragment;
import cn.dorreza.library.views.FancyUserFragment;
import cn.dorreza.library.views.adapters.MenuAdapter;
import cn.dorreza.library.views.controls.BannerLayout;
import server.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's tabs (recommend, discovery, community, ranking, me) and a child's rank details. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class TabsTest {

    /** Hosts a tab as MainActivity does: added hidden, then shown; it takes the ranking's skip callback. */
    public static class TabHost extends FragmentActivity implements FancyRankFragment.SkipCallback {
        /**
         * Left empty: the host only has to implement the callback type the ranking fragment
         * expects.
         */
        @Override
        public void onSkip(int position) {
        }
    }

    private BackendServer server;
    private AppPreferences prefs;
    /**
     * Replaced by every show() call, so a test that calls show twice still holds views from the
     * first host.
     */
    private TabHost host;

    @Before
    public void setUp() {
        server = Host.pointAtStandIn();
        prefs = FFApp.getInstance().getDqcPrefs();
        // Each test starts in city 941. The discovery test saves another city over it.
        prefs.saveCity("941", "杭州");
    }

    @Test
    public void recommendTabShowsBannerFeedAndQuoteToGuest() {
        show(new FancyRecommendFragment());
        final ListView list = list(R.id.channel_recommend_pull_refresh_list);
        // Two header rows plus six feed items make 8 adapter rows. The feed items start at
        // position 2.
        await(() -> list.getAdapter().getCount() == 2 + 6);
        BannerLayout banner = (BannerLayout) host.findViewById(R.id.recommend_ad_gallery);
        await(() -> ((ViewPager) banner.getChildAt(0)).getAdapter() != null);
        // The banner's pager holds three pages.
        assertEquals(3, ((ViewPager) banner.getChildAt(0)).getAdapter().getCount());
        await(() -> text(R.id.tv_famous_word).length() > 0);
        assertTrue(text(R.id.tv_famous_word_author).startsWith("—"));
        assertTrue(Host.visibleText(host).contains("小熊的月亮船"));

        // Positions 2, 3 and 4 are a book, an article and a live room, each opening its own screen
        // with its id.
        list.performItemClick(null, 2, 0);
        assertEquals("9787500000372", next(BookInfoActivity.class).getStringExtra("ISBN"));
        list.performItemClick(null, 3, 0);
        assertEquals("1", next(IMInfoActivity.class).getStringExtra("infoSysNo"));
        list.performItemClick(null, 4, 0);
        assertEquals("1", next(PlayVedioActivity.class).getStringExtra("Sysno"));
        ViewGroup tags = (ViewGroup) row(list, 2).findViewById(R.id.article_flow);
        tags.getChildAt(0).performClick();
        assertEquals("绘本", next(FancySearchResultActivity.class).getStringExtra("book_tag"));
        ((ViewPager) banner.getChildAt(0)).getChildAt(0).performClick();
        assertEquals("9787500000747", next(BookInfoActivity.class).getStringExtra("ISBN"));
        // A guest who taps the borrow count is sent to login instead.
        host.findViewById(R.id.recommend_borrow_num).performClick();
        next(LoginActivity.class);
        host.findViewById(R.id.tv_our_world_course).performClick();
        assertEquals("OWLevel1", next(OurWorldActivity.class).getStringExtra("select_level"));
    }

    @Test
    public void recommendTabCountsMyBorrowsAndReserves() {
        logIn("13800000001");
        show(new FancyRecommendFragment());
        await(() -> text(R.id.recommend_borrow_num).equals("已借 ( 1 )   |"));
        assertEquals("   预借 ( 1 )  ", text(R.id.recommend_reserve_num));
        assertEquals(View.GONE, host.findViewById(R.id.rl_famous_word).getVisibility());
        ViewGroup covers = (ViewGroup) host.findViewById(R.id.id_horizontalScrollView);
        assertEquals(View.VISIBLE, covers.getVisibility());
        View cover = ((ViewGroup) covers.getChildAt(0)).getChildAt(0);
        // The first cover carries the type mark for the seeded loan's book.
        assertEquals(View.VISIBLE, cover.findViewById(R.id.book_type).getVisibility());
        cover.performClick();
        assertEquals("9787500000747", next(BookInfoActivity.class).getStringExtra("ISBN"));
        // a refresh with another book in the loan's place redraws the one cover (no audio mark)
        JsonObject loan = server.store().find("borrows", "SysNo", 2);
        loan.addProperty("ISBN", "9787500001485");
        try {
            // Pulling down from the top triggers a refresh, which redraws the cover strip without
            // the type mark.
            pull((PullToRefreshListView) host.findViewById(R.id.channel_recommend_pull_refresh_list), true);
            await(() -> ((ViewGroup) covers.getChildAt(0)).getChildAt(0).findViewById(R.id.book_type).getVisibility() == View.GONE);
        } finally {
            loan.addProperty("ISBN", "9787500000747");
        }
        host.findViewById(R.id.recommend_reserve_num).performClick();
        assertEquals(0, next(BookShelfActivity.class).getIntExtra("TabIndex", -1));
    }

    @Test
    public void discoveryTabPagesTheCityFeedAndOpensItsCards() {
        // City 800 is saved, and the mall categories from config are put in prefs, so a category
        // row appears in the feed.
        prefs.saveCity("800", "上海");
        prefs.setMallCategory(server.store().config().getAsJsonObject("AppConfig")
                .getAsJsonObject("MallCategory").getAsJsonArray("MallCategory").toString());
        show(new FancyDiscoveryFragment());
        final PullToRefreshListView refresh = (PullToRefreshListView) host.findViewById(R.id.discovery_channel_pull_refresh_list);
        final ListView list = refresh.getRefreshableView();
        assertEquals("上海", text(R.id.discovery_select_city_txt));
        // One header plus six items make 7 rows on the first page.
        await(() -> list.getAdapter().getCount() == 1 + 6);
        assertTrue(Host.visibleText(host).contains("图书馆暑期开放时间调整通知"));

        // a load-more that fails (once, with a server error) neither repeats rows nor skips a page
        Host.answerOnce("facade/discover", r -> { throw new IllegalStateException("offline"); });
        // Pulling up from the bottom asks for the next page. The one-off failure leaves the count
        // at 7.
        pull(refresh, false);
        await(() -> "系统错误，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1 + 6, list.getAdapter().getCount());
        // The retry asks for the same page again and adds its single item, giving 8 rows.
        pull(refresh, false);
        await(() -> list.getAdapter().getCount() == 1 + 7);
        assertTrue(Host.visibleText(host).contains("海洋科普立体书"));
        // Pulling down reloads the first page only, so the count returns to 7.
        pull(refresh, true);
        await(() -> list.getAdapter().getCount() == 1 + 6);

        // Position 1 opens an article and position 3 opens a goods page. Row 2 is the category
        // row, whose second image opens a category page.
        list.performItemClick(null, 1, 0);
        assertEquals("3", next(IMInfoActivity.class).getStringExtra("infoSysNo"));
        list.performItemClick(null, 3, 0);
        assertEquals("http://mall.service.example/goods/detail.html?goodsId=1001",
                next(MallCommonH5Activity.class).getStringExtra("url"));
        row(list, 2).findViewById(R.id.discovery_nav_image_view_2).performClick();
        assertEquals("http://mall.service.example/category.html?id=2", next(MallCommonH5Activity.class).getStringExtra("url"));

        host.findViewById(R.id.discovery_select_city_layout).performClick();
        Intent pick = next(CityList.class);
        // Passes the city picker's result back with request code 1 and the chosen name in the
        // cityName extra.
        shadowOf(host).receiveResult(pick, 1, new Intent().putExtra("cityName", "杭州"));
        assertEquals("杭州", text(R.id.discovery_select_city_txt));
    }

    @Test
    public void discoveryTabShowsNoCategoryRowWithoutThreeCategories() {
        // No mall categories are written to prefs here, so the feed has 1 + 5 rows, and items 1
        // and 2 are ordinary resources of types 1 and 2.
        show(new FancyDiscoveryFragment());
        ListView list = list(R.id.discovery_channel_pull_refresh_list);
        await(() -> list.getAdapter().getCount() == 1 + 5);
        assertEquals(1, ((Discover) list.getAdapter().getItem(1)).getResourceType());
        assertEquals(2, ((Discover) list.getAdapter().getItem(2)).getResourceType());
    }

    @Test
    public void communityTabLoadsTheBoardAndOpensLinksOffIt() {
        show(new CommunityFragment());
        WebView web = (WebView) host.findViewById(R.id.webView);
        String board = "http://community-test.example/w/post/PostList?boardId=1";
        // The tab loads the board URL at once. The user agent string ends with the app's marker.
        assertEquals(board, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getUserAgentString().endsWith("fancy1001"));
        // The page is finished first, and a link to another page is then taken by the app (the
        // call returns true) and opened in the in-app web screen.
        shadowOf(web).getWebViewClient().onPageFinished(web, board);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://sq.example/w/post/Detail?postId=2"));
        assertEquals("http://sq.example/w/post/Detail?postId=2", next(MallCommonH5Activity.class).getStringExtra("url"));
    }

    @Test
    public void rankTabListsTheClassRankingAndOpensAChild() {
        logIn("13800000002");
        show(new FancyRankFragment());
        // Three children must be ranked; rankCount leaves out the footer.
        await(() -> rankCount() == 3);
        ListView list = (ListView) host.findViewById(R.id.channel_rank_pull_refresh_list);
        await(() -> Host.visibleText(host).contains("共阅读3本"));
        String screen = Host.visibleText(host);
        assertTrue(screen.contains("西湖馆·本月阅读榜"));
        // The order on screen checks that children are listed from most books read down.
        assertTrue(screen.indexOf("王乐乐") < screen.indexOf("李小雨"));
        assertTrue(screen.indexOf("李小雨") < screen.indexOf("王欢欢"));
        await(() -> ((ViewGroup) host.findViewById(R.id.rank_horizontal_gridview)).getChildCount() == 3);

        list.performItemClick(null, 1, 0);
        Intent details = next(RankDetailsActivity.class);
        assertEquals("1", details.getStringExtra("rankSysNo"));
        assertEquals("1", details.getStringExtra("kiddieId"));
        assertEquals("李小雨", details.getStringExtra("kiddieName"));
        ((GridView) host.findViewById(R.id.rank_horizontal_gridview)).performItemClick(null, 0, 0);
        assertEquals("9787500001850", next(BookInfoActivity.class).getStringExtra("ISBN"));
        ViewGroup menu = (ViewGroup) host.findViewById(R.id.dropDownMenu);
        ((ViewGroup) menu.getChildAt(0)).getChildAt(0).performClick();
        ListView classes = (ListView) ((ViewGroup) ((ViewGroup) menu.getChildAt(2)).getChildAt(2)).getChildAt(0);
        classes.performItemClick(null, 1, 0);
        await(() -> Host.visibleText(host).contains("滨江馆·本月阅读榜") && rankCount() == 2);
    }

    @Test
    public void praisingAChildIsStoredOnceAndASecondPraiseIsRefused() {
        logIn("13800000002");
        show(new FancyRankFragment());
        await(() -> rankCount() == 3);
        ListView list = (ListView) host.findViewById(R.id.channel_rank_pull_refresh_list);
        // A second show() builds a new host, so list belongs to the first host and stale to the
        // second. Both show the same child at row 2.
        show(new FancyRankFragment());
        await(() -> rankCount() == 3);
        ListView stale = (ListView) host.findViewById(R.id.channel_rank_pull_refresh_list);

        row(list, 2).findViewById(R.id.rank_praise).performClick();
        await(() -> ((TextView) row(list, 2).findViewById(R.id.rank_praise_num)).getText().toString().equals("1"));
        // A single praise row is stored for item 10003.
        assertEquals(1, server.store().where("praises", "ItemSysNo", 10003).size());
        row(list, 2).findViewById(R.id.rank_praise).performClick();
        // Praising again through either list is refused with a failure toast. The stale list's
        // count stays at 0, and the store still holds one row.
        row(stale, 2).findViewById(R.id.rank_praise).performClick();
        await(() -> "操作失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0", ((TextView) row(stale, 2).findViewById(R.id.rank_praise_num)).getText().toString());
        assertEquals(1, server.store().where("praises", "ItemSysNo", 10003).size());
    }

    @Test
    public void rankTabRefusesAGuestAndReloadsAfterLogin() {
        // A guest's ranking request fails, showing an error message and a reload button.
        show(new FancyRankFragment());
        await(() -> text(R.id.rank_message).equals("数据请求异常"));
        assertEquals("重新加载", text(R.id.rank_skip));
        logIn("13800000002");
        // After logging in, the reload button fetches the ranking and hides the error layout.
        host.findViewById(R.id.rank_skip).performClick();
        await(() -> rankCount() == 3);
        ListView list = (ListView) host.findViewById(R.id.channel_rank_pull_refresh_list);
        assertEquals(View.GONE, host.findViewById(R.id.rank_error_layout).getVisibility());
    }

    @Test
    public void rankTabSendsAParentWithoutAChildToAddOne() {
        // This user has no child, so the skip button offers to add one and opens EditBabyActivity.
        logIn("13800000003");
        show(new FancyRankFragment());
        await(() -> text(R.id.rank_skip).equals("绑定宝宝"));
        host.findViewById(R.id.rank_skip).performClick();
        next(EditBabyActivity.class);
    }

    @Test
    public void rankDetailsShowAChildsBooksInTheRanking() {
        logIn("13800000002");
        // Child 2 in ranking 1 has three books, first place, and a hidden share button.
        Activity details = Robolectric.buildActivity(RankDetailsActivity.class, new Intent()
                .putExtra("rankSysNo", "1").putExtra("kiddieId", "2").putExtra("kiddieName", "王乐乐")).setup().get();
        ListView books = (ListView) details.findViewById(R.id.activity_rank_list);
        await(() -> books.getAdapter() != null && books.getAdapter().getCount() == 3);
        assertEquals("王乐乐的阅读足迹", ((TextView) details.findViewById(R.id.rank_derails_title)).getText().toString());
        assertEquals("第1名", ((TextView) details.findViewById(R.id.rank_derails_poistion)).getText().toString());
        assertEquals("共阅读3本", ((TextView) details.findViewById(R.id.rank_derails_read_num)).getText().toString());
        assertEquals(View.GONE, details.findViewById(R.id.rank_derails_share).getVisibility());
        books.performItemClick(null, 0, 0);
        assertEquals("9787500001850", next(BookInfoActivity.class).getStringExtra("ISBN"));
    }

    @Test
    public void rankDetailsRetryAfterAFailureStaysOnTheScreen() {
        // Without a rankSysNo and without a login, the first load fails. The retry after logIn
        // stays on the screen and shows the books.
        Activity details = Robolectric.buildActivity(RankDetailsActivity.class, new Intent()
                .putExtra("kiddieId", "2").putExtra("kiddieName", "王乐乐")).setup().get();
        TextView message = (TextView) details.findViewById(R.id.rank_message);
        await(() -> message.getText().toString().equals("数据请求异常"));
        logIn("13800000002");
        details.findViewById(R.id.rank_skip).performClick();
        assertFalse(details.isFinishing());
        ListView books = (ListView) details.findViewById(R.id.activity_rank_list);
        await(() -> books.getAdapter() != null && books.getAdapter().getCount() == 3);
        assertEquals(View.VISIBLE, details.findViewById(R.id.scroll_view).getVisibility());
    }

    @Test
    public void meTabShowsMyNameAndOpensEachRow() {
        logIn("13800000001");
        show(new FancyUserFragment());
        await(() -> text(R.id.tv_name).equals("小雨妈妈"));
        // The portrait path from the profile response is also written to the stored user.
        assertEquals("img/portrait-1.png", prefs.getUser().getPortrait());
        assertNotNull(((com.facebook.drawee.view.SimpleDraweeView) host.findViewById(R.id.iv_heard)).getController());

        // Each row is paired with the screen it must open. next() takes each started intent off
        // the queue, so each check sees only the intent from its own click.
        Object[][] rows = {
                {R.id.iv_heard, AccountActivity.class}, {R.id.tv_user_account, AccountActivity.class},
                {R.id.layout_my_child, MyChildActivity.class}, {R.id.ll_uesr_center_item1, MyQRActivity.class},
                {R.id.ll_uesr_center_item2, BookShelfActivity.class}, {R.id.ll_uesr_center_item3, UserCommentActivity.class},
                {R.id.ll_uesr_center_item4, ReadFootprintActivity.class}, {R.id.rl_user_center_wallet, MyWalletActivity.class},
                {R.id.layout_my_notice, NoticeActivity.class}, {R.id.rl_user_center_customer_service, ReviewTabActivity.class},
                {R.id.rl_user_center_setting, SettingActivity.class}};
        for (Object[] row : rows) {
            host.findViewById((Integer) row[0]).performClick();
            next((Class<?>) row[1]);
        }
        host.findViewById(R.id.rl_user_center_order).performClick();
        assertEquals(ApiClient.getMyOrderUrl(), next(MallCommonH5Activity.class).getStringExtra("url"));
        host.findViewById(R.id.layout_my_shopping_cart).performClick();
        assertEquals(ApiClient.getCartUrl(), next(MallCommonH5Activity.class).getStringExtra("url"));
    }

    // ---- helpers

    /** Stores the token the stand-in issues for the user, as LoginActivity stores its login's token. */
    private void logIn(String mobile) {
        // The user is looked up by mobile number, and the token comes from the server's store, so
        // requests made with it are accepted.
        JsonObject user = server.store().find("users", "Mobile", mobile);
        prefs.setToken(server.store().issueToken(user));
        prefs.setFancyId(user.get("FancyId").getAsString());
    }

    @Test
    public void leftCategoryDrawerOpensAndUserMenuRowOpensTheShelf() {
        show(new DrawerLeftFragment());
        // The drawer's category list is shown once the fragment is displayed.
        assertTrue(host.findViewById(R.id.cate_list).isShown());
        ListView parent = new ListView(host);
        // The menu adapter's first row is built on its own, outside any drawer. Its button opens
        // the bookshelf at tab 0.
        Button shelf = (Button) new MenuAdapter(host).getView(0, null, parent).findViewById(R.id.btn_option);
        assertEquals("我的书架", shelf.getText().toString());
        shelf.performClick();
        assertEquals(0, next(BookShelfActivity.class).getIntExtra("TabIndex", -1));
    }

    private <T extends Fragment> T show(T tab) {
        // A new host for every call, so each tab starts on a freshly created activity.
        host = Robolectric.buildActivity(TabHost.class).setup().get();
        // Adding the tab hidden and then showing it in a second commit makes the fragment go
        // through a hidden-to-shown change. commitNow runs each transaction at once.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).hide(tab).commitNow();
        host.getSupportFragmentManager().beginTransaction().show(tab).commitNow();
        return tab;
    }

    private ListView list(int id) {
        return ((PullToRefreshListView) host.findViewById(id)).getRefreshableView();
    }

    /** The children in the ranking list (its footer not counted). */
    private int rankCount() {
        // Returns -1 while the list or its adapter is missing, so await keeps polling instead of
        // throwing. For example, an adapter count of 4 gives 3 children.
        ListView list = (ListView) host.findViewById(R.id.channel_rank_pull_refresh_list);
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getCount() - 1;
    }

    private String text(int id) {
        return ((TextView) host.findViewById(id)).getText().toString();
    }

    private static View row(ListView list, int position) {
        // getChildAt indexes only the visible children, so the first visible position is
        // subtracted. For example, position 2 with position 1 at the top gives child 1. The result
        // is null if the row is off screen.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private void await(Callable<Boolean> condition) {
        // Polls for up to 5000 ms. On timeout, the error carries the host's visible text to show
        // what the screen held.
        if (!Host.waitFor(condition, 5000)) {
            throw new AssertionError("timed out; the screen shows:\n" + (host == null ? "" : Host.visibleText(host)));
        }
    }

    /** The next screen the app started, which must be of the given class. */
    static Intent next(Class<?> screen) {
        // Reads the application's started-activity queue, so screens started from fragments,
        // dialogs or web clients are caught, and each call removes one intent.
        Intent intent = shadowOf(FFApp.getInstance()).getNextStartedActivity();
        assertNotNull("no screen started, expected " + screen.getSimpleName(), intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** A finger drag on the list: down from its top, or up from its bottom. */
    private static void pull(PullToRefreshListView view, boolean down) {
        ListView list = view.getRefreshableView();
        // Twenty scrolls of 400 px, 8000 px in all, move the list to its top or bottom end before
        // the drag starts.
        for (int i = 0; i < 20; i++) {
            list.scrollListBy(down ? -400 : 400);
        }
        // Lets the scroll settle for 100 ms of main-looper time before the touch events are sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // A down pull starts 10 px from the top and moves 600 px down. An up pull starts 10 px
        // above the bottom and moves 600 px up.
        float from = down ? 10 : view.getHeight() - 10;
        float to = down ? from + 600 : from - 600;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, from, 0));
        // Ten moves, 10 ms apart, each 60 px further, so a down pull passes y = 70, 130 and so on
        // up to 610.
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100,
                    from + (to - from) * i / 10, 0));
        }
        // The finger lifts at the end point 120 ms after it went down.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, to, 0));
    }
}
