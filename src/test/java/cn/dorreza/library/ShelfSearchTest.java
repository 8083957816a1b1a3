/*
 * Drives the bookshelf, search, category, collect and comment, reading-footprint,
 * kindergarten-picker and address-picker screens under Robolectric against the server from Host.
 * Each test seeds the server's store with borrow, add or direct inserts and opens a screen with
 * Host.open. It then waits on visible text with shows or waitFor before clicking rows, buttons and
 * dialogs. Assertions read both the UI (texts, the latest toast and dialog, started intents) and
 * the store rows the screens changed. Seeded times are millisecond offsets from Store.now(), so
 * multiples of DAY place events in the past or the future.
 */
package cn.dorreza.library;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.drabeto.borrow.R;
import com.google.gson.JsonObject;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

import cn.dorreza.library.common.LibraryManager;
import cn.dorreza.library.lib.handmark.pulltorefresh.library.PullToRefreshListView;
import cn.dorreza.library.views.ReadFootFragment;
import cn.dorreza.library.views.wheel.WheelView;
import server.BackendServer;
import server.Store;

import static cn.dorreza.library.Host.text;
import static cn.dorreza.library.FamilyTest.newUser;
import static cn.dorreza.library.FamilyTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Bookshelf, search, categories, my collects/comments, footprints and the pickers. */
@RunWith(RobolectricTestRunner.class)
public class ShelfSearchTest {
    /**
     * One day in milliseconds; seeded dates are Store.now() plus or minus multiples of it.
     */
    private static final long DAY = 86400000L;
    /**
     * Set in setUp before each test; every seeding helper writes to this server's store.
     */
    private BackendServer server;

    @Before
    public void setUp() {
        server = Host.pointAtStandIn();
    }

    // ---- helpers

    private JsonObject borrow(JsonObject user, String isbn, int library, int status, long created, long action) {
        // Inserts a borrows row for the user with the given library and Status. The created and
        // action arguments are offsets from Store.now() and are negative for the past.
        // ReserveExpires is always two days ahead. Tests keep the returned object and read Status
        // or other fields from it after a screen has acted on the row.
        JsonObject b = new JsonObject();
        b.addProperty("FancyId", Store.str(user, "FancyId"));
        b.addProperty("ISBN", isbn);
        b.addProperty("LibrarySysNo", library);
        b.addProperty("Status", status);
        b.addProperty("CreateDate", Store.now() + created);
        b.addProperty("ActionDate", Store.now() + action);
        b.addProperty("ReserveExpires", Store.now() + 2 * DAY);
        return server.store().insert("borrows", b);
    }

    private void add(String table, JsonObject user, String isbn, long ago) {
        // Adds a row directly to table(table), with CreateDate ago milliseconds before now. It is
        // used for collects and tracks, which need only the user, the ISBN and the date.
        JsonObject row = new JsonObject();
        row.addProperty("FancyId", Store.str(user, "FancyId"));
        row.addProperty("ISBN", isbn);
        row.addProperty("CreateDate", Store.now() - ago);
        server.store().table(table).add(row);
    }

    private static boolean waitFor(Callable<Boolean> condition) {
        // All waits in this class share an 8000 ms limit.
        return Host.waitFor(condition, 8000);
    }

    /** The shown child of the list (or of a row of it) whose texts include text, or null. */
    private static View row(ViewGroup list, String text) {
        // Runs queued main-looper work first so the children reflect pending UI updates. Only
        // direct children are checked, so a match returns the whole row; null means no child shows
        // the text.
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Host.visibleText(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        return null;
    }

    private static boolean shows(final View root, final String... texts) {
        // Passes only when every given text appears in the same snapshot of the visible text,
        // retrying until waitFor's limit.
        return waitFor(() -> {
            String shown = Host.visibleText(root);
            for (String t : texts) if (!shown.contains(t)) return false;
            return true;
        });
    }

    private static Intent started(Activity a) {
        // Robolectric removes the intent it returns, so repeated calls walk through the started
        // intents in order and give null once none are left.
        return shadowOf(a).getNextStartedActivity();
    }

    private static String toast() {
        // Stays the same until another toast appears, so a check can see an earlier toast.
        return ShadowToast.getTextOfLatestToast();
    }

    private static Dialog dialog() {
        // Returns only the most recently created dialog, so after one dialog leads to another this
        // returns the second.
        return ShadowDialog.getLatestDialog();
    }

    private static String day(long ms) {
        // Uses the default time zone and the same pattern the screens are compared against. For
        // example, Store.now() + 2 * DAY formats to the date two days ahead.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(ms));
    }

    // ---- jobs

    @Test
    public void myReservationsAndCancelOne() {
        JsonObject user = signIn(server, newUser(server, "预借妈妈"));
        // Seeds a Status 1 row created a day ago and a Status 64 row from ten days back. The first
        // tab must show both, and the pickup text must use the date from the first row's
        // ReserveExpires.
        final JsonObject reserved = borrow(user, "9787500200011", 2, 1, -DAY, -DAY);
        borrow(user, "9787500200035", 2, 64, -10 * DAY, -7 * DAY);
        BookShelfActivity shelf = (BookShelfActivity) Host.open(new Intent(FFApp.getInstance(), BookShelfActivity.class).putExtra("TabIndex", 0));
        final ListView list = ((PullToRefreshListView) shelf.firstTabView.findViewById(R.id.pull_refresh_list)).getRefreshableView();
        assertTrue(shows(list, "蓝鲸去旅行", "预借中", "请于" + day(Store.time(reserved, "ReserveExpires")) + "前线下取书",
                "星河图书馆滨江馆", "彩虹色的雨伞", "预借超时"));
        // Only the Status 1 row keeps its cancel button.
        assertEquals(View.GONE, row(list, "彩虹色的雨伞").findViewById(R.id.btn_cancel_reserve).getVisibility());

        // The right panel opens the case's history; the left one opens the book.
        row(list, "蓝鲸去旅行").findViewById(R.id.rl_shelf_common_right).performClick();
        assertTrue(shows(list, "预借成功:" + day(Store.time(reserved, "CreateDate"))));
        row(list, "蓝鲸去旅行").findViewById(R.id.rl_shelf_common_left).performClick();
        assertEquals("9787500200011", started(shelf).getStringExtra("ISBN"));

        // Cancelling asks for confirmation, then waits for both the toast and the removal of the
        // row. Finally it checks that the stored row's Status is now 8.
        row(list, "蓝鲸去旅行").findViewById(R.id.btn_cancel_reserve).performClick();
        assertTrue(Host.visibleText(dialog().getWindow().getDecorView()).contains("您确定取消《蓝鲸去旅行》这本书吗？"));
        dialog().findViewById(R.id.btn_confirm).performClick();
        assertTrue(waitFor(() -> "已取消预约".equals(toast()) && row(list, "蓝鲸去旅行") == null));
        assertEquals(8, Store.num(reserved, "Status"));
    }

    @Test
    public void renewReportLossAndCommentBorrowedBooks() {
        JsonObject user = signIn(server, newUser(server, "借书爸爸"));
        // Both rows carry Status 512, and the due date is ActionDate plus 21 days. The row acted
        // on 19 days ago shows 2 days remaining (21 - 19). The row acted on 5 days ago hides its
        // countdown.
        final JsonObject dueSoon = borrow(user, "9787500200042", 3, 512, -20 * DAY, -19 * DAY);
        final JsonObject out = borrow(user, "9787500001119", 1, 512, -21 * DAY, -5 * DAY);
        BookShelfActivity shelf = (BookShelfActivity) Host.open(new Intent(FFApp.getInstance(), BookShelfActivity.class).putExtra("TabIndex", 1));
        final ListView list = ((PullToRefreshListView) shelf.secondTabView.findViewById(R.id.pull_refresh_list)).getRefreshableView();
        assertTrue(shows(list, "数星星的猫咪", "借出中", "剩余2天", "爷爷的老房子", "请于" + day(Store.time(out, "ActionDate") + 21 * DAY) + "前归还"));
        assertEquals(View.GONE, row(list, "爷爷的老房子").findViewById(R.id.tv_count_down).getVisibility());

        // Renewing extends the loan: the list reloads with the renewed status.
        row(list, "数星星的猫咪").findViewById(R.id.btn_renew).performClick();
        // The wait is needed because dialog() stays null until the renew dialog shows. Afterwards
        // the row's Status must be 32768 and its renew button hidden.
        assertTrue(waitFor(() -> dialog() != null && Host.visibleText(dialog().getWindow().getDecorView()).contains("续借提示")));
        assertTrue(shows(list, "归还延期中"));
        assertEquals(32768, Store.num(dueSoon, "Status"));
        assertEquals(View.GONE, row(list, "数星星的猫咪").findViewById(R.id.btn_renew).getVisibility());

        // Reporting a loss needs the shown phrase retyped exactly.
        row(list, "爷爷的老房子").findViewById(R.id.btn_damaged).performClick();
        // The first confirm opens a second dialog that asks for tv_confirm_msg's text to be typed
        // back. Any other text only gives an error toast.
        dialog().findViewById(R.id.btn_confirm).performClick();
        Dialog retype = dialog();
        ((EditText) retype.findViewById(R.id.et_confirm_msg)).setText("随便写的");
        retype.findViewById(R.id.btn_confirm).performClick();
        assertEquals("您输入的文字不正确", toast());
        ((EditText) retype.findViewById(R.id.et_confirm_msg)).setText(((TextView) retype.findViewById(R.id.tv_confirm_msg)).getText());
        retype.findViewById(R.id.btn_confirm).performClick();
        assertTrue(shows(list, "已报损"));
        assertEquals(2048, Store.num(out, "Status"));
        assertEquals("1", Store.str(out, "BreakageLevel"));

        // The comment button must open BookInfoActivity for the same ISBN, with
        // is_from_shelf_comment set to true.
        row(list, "爷爷的老房子").findViewById(R.id.btn_comment).performClick();
        Intent comment = started(shelf);
        assertEquals(BookInfoActivity.class.getName(), comment.getComponent().getClassName());
        assertEquals("9787500001119", comment.getStringExtra("ISBN"));
        assertTrue(comment.getBooleanExtra("is_from_shelf_comment", false));
    }

    @Test
    public void searchFromHistoryAndHotTags() {
        SearchActivity search = (SearchActivity) Host.open(new Intent(FFApp.getInstance(), SearchActivity.class));
        final ViewGroup hot = (ViewGroup) search.findViewById(R.id.hot_flow);
        assertTrue(shows(hot, "绘本", "海洋"));
        // Search history is kept in prefs, and this check expects none to be stored when the test
        // starts.
        assertEquals(View.VISIBLE, search.findViewById(R.id.tv_no_history).getVisibility());
        ((EditText) search.findViewById(R.id.ed_search_content)).setText("蓝鲸");
        // Searching a typed keyword starts the results screen with is_book_tag false and finishes
        // the search screen.
        search.findViewById(R.id.tv_search).performClick();
        Intent results = started(search);
        assertEquals(FancySearchResultActivity.class.getName(), results.getComponent().getClassName());
        assertEquals("蓝鲸", results.getStringExtra("keyword"));
        assertFalse(results.getBooleanExtra("is_book_tag", true));
        assertTrue(search.isFinishing());

        // The next visit shows the keyword in the history; a hot tag goes first in it.
        search = (SearchActivity) Host.open(new Intent(FFApp.getInstance(), SearchActivity.class));
        ViewGroup history = (ViewGroup) search.findViewById(R.id.history_flow);
        assertEquals(View.GONE, search.findViewById(R.id.tv_no_history).getVisibility());
        assertTrue(Host.visibleText(history).contains("蓝鲸"));
        final ViewGroup hot2 = (ViewGroup) search.findViewById(R.id.hot_flow);
        assertTrue(shows(hot2, "海洋"));
        row(hot2, "海洋").performClick();
        assertEquals("海洋", started(search).getStringExtra("keyword"));
        assertEquals("海洋,蓝鲸", FFApp.getInstance().getDqcPrefs().getSearchHistory());

        search = (SearchActivity) Host.open(new Intent(FFApp.getInstance(), SearchActivity.class));
        // Clearing must empty both the stored history string and the history flow's children.
        search.findViewById(R.id.clear_history_img).performClick();
        assertEquals("", FFApp.getInstance().getDqcPrefs().getSearchHistory());
        assertEquals(0, ((ViewGroup) search.findViewById(R.id.history_flow)).getChildCount());
    }

    @Test
    public void searchResultsSortAndShowOnlyReservable() {
        JsonObject user = signIn(server, newUser(server, "找书妈妈"));
        // Deposit rows with Status 1 for libraries 1 and 2 give the user the libraries that the
        // reservable filter offers.
        for (int library : new int[]{1, 2}) {
            JsonObject deposit = new JsonObject();
            deposit.addProperty("FancyId", Store.str(user, "FancyId"));
            deposit.addProperty("LibrarySysNo", library);
            deposit.addProperty("Status", 1);
            server.store().insert("deposits", deposit);
        }
        // Two earlier borrows of the same ISBN give that book a borrow count. The count puts it
        // ahead in the default order and is shown on its row. The other book has no borrows and
        // hides its count.
        borrow(user, "9787500200011", 2, 2048, -30 * DAY, -9 * DAY);
        borrow(user, "9787500200011", 2, 2048, -60 * DAY, -39 * DAY);
        FancySearchResultActivity results = (FancySearchResultActivity) Host.open(new Intent(FFApp.getInstance(), FancySearchResultActivity.class)
                .putExtra("keyword", "蓝鲸").putExtra("is_book_tag", false));
        final ListView list = (ListView) results.findViewById(R.id.list_search);
        // Most borrowed first; the borrow count shows only when there is one.
        assertTrue(shows(list, "蓝鲸去旅行", "蓝鲸的海洋百科", "人阅读"));
        assertEquals(View.GONE, row(list, "蓝鲸的海洋百科").findViewById(R.id.tv_borrow_count).getVisibility());
        assertTrue(Host.visibleText(list).indexOf("蓝鲸去旅行") < Host.visibleText(list).indexOf("蓝鲸的海洋百科"));
        // Sorted by score, the book with the best comments comes first.
        results.findViewById(R.id.rl_score).performClick();
        assertTrue(waitFor(() -> Host.visibleText(list).indexOf("蓝鲸的海洋百科") >= 0
                && Host.visibleText(list).indexOf("蓝鲸的海洋百科") < Host.visibleText(list).indexOf("蓝鲸去旅行")));
        assertEquals(5f, ((android.widget.RatingBar) row(list, "蓝鲸的海洋百科").findViewById(R.id.book_borrowed_rating_bar)).getRating(), 0.01);

        // Reservable only: the user's libraries load, the default one (西湖馆) filters first.
        results.findViewById(R.id.rl_can_reserve).performClick();
        assertTrue(waitFor(() -> results.findViewById(R.id.rl_drop_down).getVisibility() == View.VISIBLE));
        assertTrue(waitFor(() -> Host.visibleText(list).contains("蓝鲸的海洋百科") && !Host.visibleText(list).contains("蓝鲸去旅行")));
        ((Spinner) results.findViewById(R.id.sp_library)).setSelection(1);
        assertTrue(waitFor(() -> Host.visibleText(list).contains("蓝鲸去旅行") && !Host.visibleText(list).contains("蓝鲸的海洋百科")));
        assertEquals("星河图书馆滨江馆", LibraryManager.getInstance().getDefaultLibraries().get(0).getLibraryName());

        // Passes the row view and its adapter position so the activity's item listener receives a
        // real row.
        list.performItemClick(row(list, "蓝鲸去旅行"), list.getPositionForView(row(list, "蓝鲸去旅行")), 0);
        assertEquals("9787500200011", started(results).getStringExtra("ISBN"));

        // A search without results shows the empty view.
        final Activity none = Host.open(new Intent(FFApp.getInstance(), FancySearchResultActivity.class).putExtra("keyword", "没有这本书"));
        assertTrue(waitFor(() -> none.findViewById(R.id.rl_no_results).getVisibility() == View.VISIBLE));
    }

    @Test
    public void categoriesOpenTheirBooks() {
        ClassifyActivity classify = (ClassifyActivity) Host.open(new Intent(FFApp.getInstance(), ClassifyActivity.class));
        final ListView list = (ListView) classify.findViewById(R.id.lv_classify);
        assertTrue(shows(list, "顶级品牌", "星河少儿", "青禾童书", "蓝湾绘本", "启蒙认知", "大奖绘本", "年度好绘本", "闯关阅读", "海洋世界"));
        View awards = row(list, "大奖绘本");
        // The 启蒙认知 row must hide its ll_classify_label.
        assertEquals(View.GONE, row(list, "启蒙认知").findViewById(R.id.ll_classify_label).getVisibility());
        // An empty third cell of a short row opens nothing.
        awards.findViewById(R.id.three_classify_img).performClick();
        assertNull(started(classify));
        awards.findViewById(R.id.one_classify_img).performClick();
        Intent books = started(classify);
        assertEquals(21, books.getIntExtra("category_id", 0));

        // The started intent is opened as is to check that category's result list, which must
        // include two books and leave out a third.
        Activity results = Host.open(books);
        assertTrue(shows(results.findViewById(R.id.list_search), "小熊的月亮船", "彩虹色的雨伞"));
        assertFalse(Host.visibleText(results.findViewById(R.id.list_search)).contains("海边的灯塔"));
    }

    @Test
    public void leftMenuPagesTheCategories() {
        final FancyClassifyActivity classify = (FancyClassifyActivity) Host.open(new Intent(FFApp.getInstance(), FancyClassifyActivity.class));
        final ViewGroup menu = (ViewGroup) classify.findViewById(R.id.tools);
        assertTrue(shows(menu, "顶级品牌", "大奖绘本", "闯关阅读"));
        android.support.v4.view.ViewPager pages = (android.support.v4.view.ViewPager) classify.findViewById(R.id.goods);
        // Tapping a menu entry moves the ViewPager to that entry's page; the 大奖绘本 entry maps to
        // page 1, which shows its subcategories.
        row(menu, "大奖绘本").performClick();
        assertEquals(1, pages.getCurrentItem());
        assertTrue(shows(pages, "年度好绘本", "科普图书奖"));
        // The search box on this screen acts as a button that opens SearchActivity.
        classify.findViewById(R.id.ed_search_content).performClick();
        assertEquals(SearchActivity.class.getName(), started(classify).getComponent().getClassName());
    }

    @Test
    public void myCollectsAndCommentsAndUncollect() {
        final JsonObject user = signIn(server, newUser(server, "收藏妈妈"));
        // Seeds two collects and a comment with Score 8. The comment screen shows them in separate
        // lists, and the test finds each list by a text it shows.
        add("collects", user, "9787500200035", DAY);
        add("collects", user, "9787500000372", 3 * DAY);
        JsonObject comment = new JsonObject();
        comment.addProperty("ISBN", "9787500002222");
        comment.addProperty("FancyId", Store.str(user, "FancyId"));
        comment.addProperty("Content", "海鸥和老人的友谊很感人。");
        comment.addProperty("Score", 8);
        comment.addProperty("CreateDate", Store.now() - DAY);
        server.store().insert("comments", comment);

        UserCommentActivity mine = (UserCommentActivity) Host.open(new Intent(FFApp.getInstance(), UserCommentActivity.class));
        View root = mine.getWindow().getDecorView();
        assertTrue(shows(root, "收藏评论", "彩虹色的雨伞", "作者: 苏晴", "小熊的月亮船", "海边的灯塔", "海鸥和老人的友谊很感人。"));
        ListView comments = list(root, "海鸥和老人的友谊很感人。");
        View commentRow = row(comments, "海鸥和老人的友谊很感人。");
        comments.performItemClick(commentRow, comments.getPositionForView(commentRow), 0);
        assertEquals("9787500002222", started(mine).getStringExtra("ISBN"));

        // A long press asks, then removes the collect here and on the server.
        final ListView collects = list(root, "彩虹色的雨伞");
        View collected = row(collects, "彩虹色的雨伞");
        // The long-press listener is called directly with the row and its position. After the
        // confirm, the toast must appear, the row must be gone, and one collects row must remain
        // for the user in the store.
        collects.getOnItemLongClickListener().onItemLongClick(collects, collected, collects.getPositionForView(collected), 0);
        dialog().findViewById(R.id.btn_confirm).performClick();
        assertTrue(waitFor(() -> "取消收藏成功".equals(toast())));
        assertNull(row(collects, "彩虹色的雨伞"));
        assertTrue(server.store().where("collects", "FancyId", Store.str(user, "FancyId")).size() == 1);
    }

    /** The list under root that shows text. */
    private static ListView list(View root, String text) {
        // Searches depth first and returns the first ListView that has a direct child showing
        // text. A ListView that does not match is still searched, because it is also a ViewGroup.
        // Each check calls row, which idles the main looper. Returns null when nothing matches.
        if (root instanceof ListView && row((ViewGroup) root, text) != null) return (ListView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                ListView found = list(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void familyFootprintShownAndShared() {
        // Mum's family comes from signInFamily. Dad joins it by copying FamilySysNo but is not
        // signed in. Mum's two Status 2048 borrows of one ISBN and dad's track make up the two
        // books read together. The Status 512 borrow must not be listed.
        JsonObject mum = FamilyTest.signInFamily(server, "足迹妈妈", "2019-06-01");
        JsonObject dad = newUser(server, "足迹爸爸");
        dad.add("FamilySysNo", mum.get("FamilySysNo"));
        borrow(mum, "9787500200042", 3, 2048, -30 * DAY, -10 * DAY);
        borrow(mum, "9787500200042", 3, 2048, -60 * DAY, -40 * DAY);
        borrow(mum, "9787500001850", 2, 512, -3 * DAY, -2 * DAY);
        add("tracks", dad, "9787500000747", 5 * DAY);

        ReadFootprintActivity footprint = (ReadFootprintActivity) Host.open(new Intent(FFApp.getInstance(), ReadFootprintActivity.class));
        final ListView list = (ListView) footprint.findViewById(R.id.read_list);
        assertTrue(shows(list, "一起完成了2本图书的阅读", "数星星的猫咪", "森林里的音乐会"));
        assertFalse(Host.visibleText(list).contains("勇敢的小刺猬"));
        // Two guardians and a baby: the portraits go into the grid.
        assertTrue(waitFor(() -> footprint.findViewById(R.id.row1_family_portrait_img2) != null
                && footprint.findViewById(R.id.row2_family_portrait_img2).getVisibility() == View.VISIBLE));

        // Footprint rows hold groups of cards, so row is used twice: first to find the group, then
        // to find the card inside it.
        ViewGroup cards = (ViewGroup) row(list, "数星星的猫咪");
        row(cards, "数星星的猫咪").performClick();
        assertEquals("9787500200042", shadowOf(FFApp.getInstance()).getNextStartedActivity().getStringExtra("ISBN"));

        // With WeChat marked as installed, the first share option must send a request. Its title
        // must carry the book count, and its page url must end with mum's FancyId.
        WXAPIFactory.setWXAppInstalled(true);
        footprint.findViewById(R.id.btn_more).performClick();
        dialog().findViewById(R.id.dialog_share_1).performClick();
        SendMessageToWX.Req sent = (SendMessageToWX.Req) WXAPIFactory.getLastRequest();
        assertEquals("我和宝宝已经阅读了2本书，你们呢？", sent.message.title);
        assertTrue(((WXWebpageObject) sent.message.mediaObject).webpageUrl.endsWith("fid=" + Store.str(mum, "FancyId")));
    }

    @Test
    public void anchorReadingShelf() {
        AnchorCenterActivity center = (AnchorCenterActivity) Host.open(new Intent(FFApp.getInstance(), AnchorCenterActivity.class)
                .putExtra("Fid", "10000009"));
        // Waits until both fragments are attached. The reading tab's fragment is at index 1, and
        // its scrollable view holds the book grid.
        assertTrue(waitFor(() -> center.getSupportFragmentManager().getFragments().size() == 2));
        center.findViewById(R.id.anchor_read).performClick();
        ReadFootFragment shelf = (ReadFootFragment) center.getSupportFragmentManager().getFragments().get(1);
        final ViewGroup grid = (ViewGroup) shelf.getScrollableView();
        assertTrue(shows(grid, "完成了1本图书的阅读", "森林里的音乐会"));
        row(grid, "森林里的音乐会").performClick();
        assertEquals("9787500000747", started(center).getStringExtra("ISBN"));
    }

    @Test
    public void chooseKindergartenDownToRecharge() {
        // In wallet mode the province, city and district levels lead to the kindergartens. A
        // kindergarten that cannot recharge online only shows a toast. The one that can starts
        // LibraryPayActivity with eduSysNo, LimitDisposit and RechargeType 1.
        FFApp.getInstance().setWalletLibrary(true);
        Activity level = Host.open(new Intent(FFApp.getInstance(), ChooseAddrActivity.class).putExtra("level", 0));
        // At each level the test checks the title and the entry, taps the entry, and opens the
        // intent it started as the next level.
        for (String[] step : new String[][]{{"选择省份", "浙江省"}, {"选择城市", "杭州市"}, {"选择地区", "西湖区"}}) {
            ListView list = (ListView) level.findViewById(R.id.addr_list);
            assertTrue(shows(level.getWindow().getDecorView(), step[0], step[1]));
            list.performItemClick(row(list, step[1]), list.getPositionForView(row(list, step[1])), 0);
            level = Host.open(started(level));
        }
        final ListView kindergartens = (ListView) level.findViewById(R.id.addr_list);
        assertTrue(shows(kindergartens, "星河实验幼儿园", "西湖小树苗幼儿园"));
        assertFalse(Host.visibleText(kindergartens).contains("滨江阳光幼儿园"));
        kindergartens.performItemClick(row(kindergartens, "西湖小树苗幼儿园"), 1, 0);
        assertEquals("此机构无法通过线上进行充值，请线下联系相关人员充值", toast());
        assertNull(started(level));
        kindergartens.performItemClick(row(kindergartens, "星河实验幼儿园"), 0, 0);
        Intent pay = started(level);
        assertEquals(LibraryPayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("1", pay.getStringExtra("eduSysNo"));
        assertEquals("100", pay.getStringExtra("LimitDisposit"));
        assertEquals(1, pay.getIntExtra("RechargeType", 0));

        // Outside the wallet the kindergarten is kept and its classes follow, then the baby editor.
        FFApp.getInstance().setWalletLibrary(false);
        // With wallet mode off, the same tap leads to the class list and then to EditBabyActivity.
        kindergartens.performItemClick(row(kindergartens, "星河实验幼儿园"), 0, 0);
        Activity classes = Host.open(started(level));
        final ListView classList = (ListView) classes.findViewById(R.id.addr_list);
        assertTrue(shows(classList, "小一班", "中二班"));
        classList.performItemClick(row(classList, "中二班"), 1, 0);
        assertEquals(EditBabyActivity.class.getName(), started(classes).getComponent().getClassName());
    }

    @Test
    public void editPostalAddressWithThePicker() {
        final JsonObject user = signIn(server, newUser(server, "寄书妈妈"));
        // The area field is filled from the province, city and district extras joined without
        // separators. Saving with an empty detail is rejected with a toast.
        final MyAddressActivity edit = (MyAddressActivity) Host.open(new Intent(FFApp.getInstance(), MyAddressActivity.class)
                .putExtra("province", "上海市").putExtra("city", "上海市").putExtra("district", "黄浦区").putExtra("detailAddress", ""));
        EditText area = (EditText) edit.findViewById(R.id.ed_my_address);
        assertEquals("上海市上海市黄浦区", area.getText().toString());
        edit.findViewById(R.id.btn_save_address).performClick();
        assertEquals("请输入详细地址", toast());

        area.performClick();
        Dialog picker = dialog();
        assertTrue(picker.isShowing());
        ((WheelView) picker.findViewById(R.id.id_province)).setCurrentItem(0);
        ((WheelView) picker.findViewById(R.id.id_city)).setCurrentItem(0);
        ((WheelView) picker.findViewById(R.id.id_district)).setCurrentItem(3);
        picker.findViewById(R.id.btn_ok).performClick();
        assertEquals("浙江省杭州市滨江区", area.getText().toString());

        EditText detail = (EditText) edit.findViewById(R.id.ed_detail_address);
        // A detail over the 50-character limit is rejected with a toast. A short one saves, shows
        // a toast, finishes with RESULT_OK and updates the user's Address object in the store.
        detail.setText("江南大道一百号星河小区三幢二单元八楼八零一室门口的快递柜旁边左手第二个信箱请放门卫处谢谢再谢谢再谢谢再谢谢");
        edit.findViewById(R.id.btn_save_address).performClick();
        assertEquals("详细地址过长（限50字），请重新输入", toast());
        detail.setText("江南大道100号");
        edit.findViewById(R.id.btn_save_address).performClick();
        assertTrue(waitFor(() -> edit.isFinishing()));
        assertEquals("地址修改成功", toast());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        JsonObject address = user.getAsJsonObject("Address");
        assertEquals("滨江区", Store.str(address, "District"));
        assertEquals("江南大道100号", Store.str(address, "Address"));
    }
}
