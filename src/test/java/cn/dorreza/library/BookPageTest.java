/*
 * Robolectric tests of the book screens, driven against the BackendServer that setUp takes from
 * Host, whose Store the tests seed beforehand and inspect afterwards. Most tests follow one path:
 * member signs a user in, inserts deposits and waits for LibraryManager to hold that many
 * libraries; openBook starts BookInfoActivity with an "ISBN" extra and waits for the loading
 * layout to go; then views are clicked and both the screen and the store rows are checked. The
 * popup and dialogWith helpers poll for whatever window a click raised. Tests that need libraries
 * call member before opening the page.
 */
package cn.dorreza.library;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import com.drabeto.borrow.R;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import cn.dorreza.library.common.LibraryManager;
import cn.dorreza.library.model.Library;
import cn.dorreza.library.views.controls.ShareDialog2;
import server.BackendServer;
import server.Store;

import static cn.dorreza.library.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The book page: BookInfoActivity opened with "ISBN" as the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class BookPageTest {
    /**
     * ISBNs of three books in the server's data; the tests expect MOON to have seeded comments and
     * story radios, and TREE to have no comments yet.
     */
    private static final String MOON = "9787500100011";
    private static final String TREE = "9787500100028";
    private static final String STAR = "9787500100035";
    /**
     * Library names the page shows in tv_library_name; WEST is library number 1 and RIVER is
     * number 2 in these tests.
     */
    private static final String WEST = "星河图书馆西湖馆";
    private static final String RIVER = "星河图书馆滨江馆";
    /**
     * Reassigned before every test; all store reads, inserts and deletes in the tests go through
     * it.
     */
    private BackendServer server;

    @Before
    public void setUp() {
        // Taken before any activity is built in a test, so every page created afterwards works
        // with this server's data.
        server = Host.pointAtStandIn();
        // Every audio source reports a 300 ms duration and no preparation delay, so each story
        // radio finishes within a few hundred ms and listenToStoryRadios can watch a whole chain
        // of plays inside its waits.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    /** A signed-in user (with a baby if asked) holding a paid deposit at each library given, loaded as login does. */
    private JsonObject member(String name, boolean baby, int... libraries) {
        // With baby set, FamilyTest.signInFamily creates a user with a child born on the given
        // date; otherwise a plain new user is signed in.
        JsonObject user = baby ? FamilyTest.signInFamily(server, name, "2020-05-01")
                : FamilyTest.signIn(server, FamilyTest.newUser(server, name));
        // One deposit row per library number, with Status 1 and Amount 200; an empty list inserts
        // nothing, and the wait below then expects zero libraries.
        for (int library : libraries) {
            JsonObject deposit = new JsonObject();
            deposit.addProperty("FancyId", Store.str(user, "FancyId"));
            deposit.addProperty("LibrarySysNo", library);
            deposit.addProperty("Amount", 200);
            deposit.addProperty("Status", 1);
            server.store().insert("deposits", deposit);
        }
        // The library list is reloaded as at login; the wait fails the test if the local count has
        // not matched the deposits inserted within 5000 ms.
        LibraryManager.getInstance().loadLibraries(FFApp.getInstance(), false);
        // Copied to a final local so the polling lambda can read it.
        final int count = libraries.length;
        assertTrue(Host.waitFor(() -> LibraryManager.getInstance().getLocalLibraries().size() == count, 5000));
        return user;
    }

    /**
     * setup() takes the activity through create, start and resume; layout_load_total turning GONE
     * marks the end of the book load. A missing book keeps that layout visible, so such a page
     * must be built without this helper.
     */
    private static BookInfoActivity openBook(String isbn) {
        final BookInfoActivity page = Robolectric.buildActivity(BookInfoActivity.class,
                new Intent().putExtra("ISBN", isbn)).setup().get();
        assertTrue(Host.waitFor(() -> page.findViewById(R.id.layout_load_total).getVisibility() == View.GONE, 5000));
        return page;
    }

    /**
     * The wait is not asserted: if no popup shows within 5000 ms the latest window, possibly null,
     * is still returned and the caller fails on its own lookup.
     */
    private static PopupWindow popup() {
        Host.waitFor(() -> shadowOf(FFApp.getInstance()).getLatestPopupWindow() != null
                && shadowOf(FFApp.getInstance()).getLatestPopupWindow().isShowing(), 5000);
        return shadowOf(FFApp.getInstance()).getLatestPopupWindow();
    }

    /**
     * Polls until the latest dialog is showing and its decor view text contains the given text, so
     * an earlier dialog with other text is not mistaken for the expected one.
     */
    private static Dialog dialogWith(final String text) {
        assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && Host.visibleText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text), 5000));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * All rows of the table whose FancyId matches, read straight from the server store.
     */
    private List<JsonObject> rows(String table, String fancyId) {
        return server.store().where(table, "FancyId", fancyId);
    }

    @Test
    public void bookPageShowsTheBook() {
        // No member call here, so the page is seen as a guest's.
        BookInfoActivity page = openBook(MOON);
        String screen = Host.visibleText(page);
        assertTrue(screen.contains("月亮上的兔子\n周晓\n"));
        assertTrue(screen.contains("一本关于梦想与友谊的温暖绘本。"));
        assertTrue(screen.contains("年度优秀童书\n亲子共读推荐"));
        // Rating 4 is expected on the RatingBar; the comment button shows the seeded comment
        // count, 2.
        assertEquals(4f, ((RatingBar) page.findViewById(R.id.book_rating_bar)).getRating(), 0.01);
        assertEquals("2", text(page, R.id.btn_book_comment));
        assertEquals(3, ((AdapterView<?>) page.findViewById(R.id.book_tag_grid)).getAdapter().getCount());
        // a guest has no libraries: no library row, the reserve button stays off
        assertEquals(View.GONE, page.findViewById(R.id.rl_library).getVisibility());

        // Built directly, not with openBook, because for an unknown ISBN the loading layout stays
        // visible and openBook's wait would fail.
        BookInfoActivity missing = Robolectric.buildActivity(BookInfoActivity.class,
                new Intent().putExtra("ISBN", "9787500199999")).setup().get();
        dialogWith("未找到该图书");
        assertEquals(View.VISIBLE, missing.findViewById(R.id.layout_load_total).getVisibility());
    }

    @Test
    public void switchLibrary() {
        // Deposits at libraries 1 and 2; library 1 becomes the default, so WEST is shown first.
        member("换馆妈妈", false, 1, 2);
        final BookInfoActivity page = openBook(MOON);
        // The stock text comes after the page load, so it is polled rather than read once.
        assertTrue(Host.waitFor(() -> text(page, R.id.tv_book_num).equals("仅剩2本"), 5000));
        assertEquals(WEST, text(page, R.id.tv_library_name));
        assertEquals("押金25.0元", text(page, R.id.tv_book_price));
        assertTrue(Host.visibleText(page).contains("西湖馆二楼绘本区A架"));

        page.findViewById(R.id.rl_library).performClick();
        ListView list = (ListView) popup().getContentView().findViewById(R.id.library_list);
        assertEquals(2, list.getAdapter().getCount());
        // The popup list is not laid out, so getView supplies the child for position 1, the second
        // library.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        assertTrue(Host.waitFor(() -> Host.visibleText(page).contains("滨江馆一楼童书区C架"), 5000));
        assertEquals(RIVER, text(page, R.id.tv_library_name));
        assertFalse(Host.visibleText(page).contains("西湖馆二楼绘本区A架"));
        // After the switch the stock line is hidden and the other library's shelf text replaces
        // the first one's.
        assertEquals(View.GONE, page.findViewById(R.id.tv_book_num).getVisibility());
        // Picking a library in the popup also makes it the first default in LibraryManager.
        assertEquals(2, LibraryManager.getInstance().getDefaultLibraries().get(0).getLibraryNo());
    }

    @Test
    public void reserveBook() {
        // Reserving needs both a baby and a deposit, so this member has both.
        JsonObject user = member("预借妈妈", true, 1);
        final BookInfoActivity page = openBook(STAR);
        // The reserve button is enabled only after the library data arrives.
        assertTrue(Host.waitFor(() -> page.findViewById(R.id.btn_book_reserve).isEnabled(), 5000));
        page.findViewById(R.id.btn_book_reserve).performClick();
        dialogWith("执行成功");
        // One borrow row with Status 1 for STAR is expected, and the stock text then drops to one
        // copy.
        List<JsonObject> borrows = rows("borrows", Store.str(user, "FancyId"));
        assertEquals(1, borrows.size());
        assertEquals(1, Store.num(borrows.get(0), "Status"));
        assertEquals(STAR, Store.str(borrows.get(0), "ISBN"));
        assertTrue(Host.waitFor(() -> text(page, R.id.tv_book_num).equals("仅剩1本"), 5000));

        // the same book again is refused, with the plain button
        page.findViewById(R.id.btn_book_reserve).performClick();
        // A second reserve of the same book shows the refusal dialog and adds no borrow row.
        dialogWith("您已预借或借阅了这本书");
        assertEquals(1, rows("borrows", Store.str(user, "FancyId")).size());
    }

    @Test
    public void withoutBabyPointsToMyBabies() {
        JsonObject user = member("无宝妈妈", false, 1);
        final BookInfoActivity page = openBook(MOON);
        assertTrue(Host.waitFor(() -> page.findViewById(R.id.btn_book_reserve).isEnabled(), 5000));
        page.findViewById(R.id.btn_book_reserve).performClick();
        // Without a baby the dialog's btn_pop leads to MyChildActivity and no borrow row is
        // written.
        Dialog tip = dialogWith("您暂未绑定宝宝");
        assertEquals("我的宝宝", text(tip.getWindow().getDecorView(), R.id.btn_pop));
        assertTrue(rows("borrows", Store.str(user, "FancyId")).isEmpty());
        tip.findViewById(R.id.btn_pop).performClick();
        assertEquals(MyChildActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void collectAndUncollect() {
        // A guest tapping collect is sent to LoginActivity instead of a request being made.
        BookInfoActivity guest = openBook(MOON);
        guest.findViewById(R.id.btn_collect_book).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());

        // Signed in with no deposits; collecting does not depend on libraries.
        JsonObject user = member("收藏妈妈", false);
        final BookInfoActivity page = openBook(MOON);
        final android.widget.RadioButton collect = (android.widget.RadioButton) page.findViewById(R.id.btn_collect_book);
        collect.performClick();
        // The first click inserts a collects row and checks the button; the second removes the row
        // and unchecks it, each with its own toast.
        assertTrue(Host.waitFor(() -> !rows("collects", Store.str(user, "FancyId")).isEmpty(), 5000));
        assertTrue(Host.waitFor(() -> page.getString(R.string.book_info_collect_success).equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(collect.isChecked());

        collect.performClick();
        assertTrue(Host.waitFor(() -> rows("collects", Store.str(user, "FancyId")).isEmpty(), 5000));
        assertTrue(Host.waitFor(() -> !collect.isChecked(), 5000));
        assertEquals(page.getString(R.string.book_info_cancel_collect), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Robolectric does not lay out the popup's RecyclerView, so each poll measures and lays it out
     * at 480 by 800 px until a holder exists for the last expected position; rows 3 waits for
     * position 2.
     */
    private static RecyclerView openComments(BookInfoActivity page, final int rows) {
        page.findViewById(R.id.btn_book_comment).performClick();
        final RecyclerView list = (RecyclerView) popup().getContentView().findViewById(R.id.rv_comment_list);
        assertTrue(Host.waitFor(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            return list.findViewHolderForAdapterPosition(rows - 1) != null;
        }, 5000));
        return list;
    }

    /**
     * Only valid after openComments: with no bound holder for the position this throws a
     * NullPointerException.
     */
    private static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void likeCopyAndDeleteComments() {
        JsonObject user = member("评论妈妈", false);
        // A comment of the signed-in user is inserted before the page opens; the list then shows
        // it first, ahead of the two seeded comments.
        JsonObject mine = new JsonObject();
        mine.addProperty("ISBN", MOON);
        mine.addProperty("FancyId", Store.str(user, "FancyId"));
        mine.addProperty("Content", "我家宝宝最喜欢小兔子。");
        mine.addProperty("Score", 8);
        mine.addProperty("CreateDate", Store.now());
        mine.addProperty("PraiseCount", 0);
        server.store().insert("comments", mine);

        BookInfoActivity page = openBook(MOON);
        RecyclerView list = openComments(page, 3);
        assertEquals("我家宝宝最喜欢小兔子。", text(row(list, 0), R.id.tv_comment));
        assertEquals("画面很美，故事有点短。", text(row(list, 1), R.id.tv_comment));
        assertEquals("孩子每天睡前都要听这个故事。", text(row(list, 2), R.id.tv_comment));

        // Liking the third row raises comment SysNo 1's PraiseCount to 3 and writes one
        // commentPraises row for this user.
        row(list, 2).findViewById(R.id.tv_like_comment).performClick();
        assertTrue(Host.waitFor(() -> "点赞成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(3, Store.num(server.store().find("comments", "SysNo", 1), "PraiseCount"));
        assertEquals(1, rows("commentPraises", Store.str(user, "FancyId")).size());

        // someone else's comment: copy only
        row(list, 1).findViewById(R.id.rl_comment_content).performLongClick();
        View options = popup().getContentView();
        assertEquals(View.GONE, options.findViewById(R.id.tv_delete_comment).getVisibility());
        options.findViewById(R.id.tv_copy_comment).performClick();
        assertEquals("已复制到剪贴板", ShadowToast.getTextOfLatestToast());
        ClipboardManager clip = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("画面很美，故事有点短。", clip.getPrimaryClip().getItemAt(0).getText().toString());

        // On the user's own comment delete is visible; confirming removes the store row and the
        // comment button falls back to 2.
        row(list, 0).findViewById(R.id.rl_comment_content).performLongClick();
        options = popup().getContentView();
        assertEquals(View.VISIBLE, options.findViewById(R.id.tv_delete_comment).getVisibility());
        options.findViewById(R.id.tv_delete_comment).performClick();
        dialogWith("删除评论").findViewById(R.id.btn_confirm).performClick();
        assertTrue(Host.waitFor(() -> "删除评论成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // The SysNo is read back from mine, which the test expects insert to have filled in.
        assertNull(server.store().find("comments", "SysNo", Store.num(mine, "SysNo")));
        assertEquals("2", text(page, R.id.btn_book_comment));
    }

    @Test
    public void deleteACommentBelowTheFirst() {
        // Two own comments plus the two seeded ones give four rows: positions 0 and 1 are this
        // user's, 2 and 3 are others'.
        JsonObject user = member("评论爸爸", false);
        for (String content : new String[]{"第一条。", "第二条。"}) {
            JsonObject mine = new JsonObject();
            mine.addProperty("ISBN", MOON);
            mine.addProperty("FancyId", Store.str(user, "FancyId"));
            mine.addProperty("Content", content);
            server.store().insert("comments", mine);
        }
        RecyclerView list = openComments(openBook(MOON), 4);
        // Deletes position 1; the list should close up so the former position 3 text now sits at
        // position 2.
        row(list, 1).findViewById(R.id.rl_comment_content).performLongClick();
        popup().getContentView().findViewById(R.id.tv_delete_comment).performClick();
        dialogWith("删除评论").findViewById(R.id.btn_confirm).performClick();
        assertTrue(Host.waitFor(() -> "删除评论成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals("孩子每天睡前都要听这个故事。", text(row(list, 2), R.id.tv_comment));
        // The row now at position 2 belongs to another user, so its menu must hide delete; this
        // checks that ownership moved with the rows.
        row(list, 2).findViewById(R.id.rl_comment_content).performLongClick();
        assertEquals(View.GONE, popup().getContentView().findViewById(R.id.tv_delete_comment).getVisibility());
        // Removes this user's remaining comment from the store at the end of the test.
        server.store().delete("comments", "FancyId", Store.str(user, "FancyId"));
    }

    @Test
    public void writeCommentAndShareCard() {
        JsonObject user = member("写评妈妈", false);
        BookInfoActivity page = openBook(TREE);
        page.findViewById(R.id.btn_book_comment).performClick();
        View comments = popup().getContentView();
        // TREE has no comments, so the empty-comments layout shows and gives access to the write
        // button.
        assertTrue(Host.waitFor(() -> comments.findViewById(R.id.rl_pop_no_comment).getVisibility() == View.VISIBLE, 5000));
        comments.findViewById(R.id.write_comment_img).performClick();
        View write = popup().getContentView();
        ((RatingBar) write.findViewById(R.id.rb_comment_score)).setRating(4);
        ((EditText) write.findViewById(R.id.ed_write_comment)).setText("兔子的梯子太有趣了");
        write.findViewById(R.id.send_comment_img).performClick();
        assertTrue(Host.waitFor(() -> "评论成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
        JsonObject row = rows("comments", Store.str(user, "FancyId")).get(0);
        // The stored score is twice the stars: 4 stars become Score 8.
        assertEquals(8, Store.num(row, "Score"));
        assertEquals("兔子的梯子太有趣了", Store.str(row, "Content"));
        // The comment count on the page becomes 1 after the send.
        assertEquals("1", text(page, R.id.btn_book_comment));

        // Sending also starts CommentShareActivity; the card shows 4 stars again, the book title,
        // the comment and the user's name.
        Intent card = shadowOf(page).getNextStartedActivity();
        assertEquals(CommentShareActivity.class.getName(), card.getComponent().getClassName());
        Activity share = Host.open(card);
        assertEquals(4f, ((RatingBar) share.findViewById(R.id.comment_book_rating_bar)).getRating(), 0.01);
        String screen = Host.visibleText(share);
        assertTrue(screen, screen.contains("会唱歌的树") && screen.contains("兔子的梯子太有趣了") && screen.contains("写评妈妈"));
    }

    @Test
    public void listenToStoryRadios() {
        BookInfoActivity page = openBook(MOON);
        ListView list = (ListView) page.findViewById(R.id.lv_book_story_radio);
        // Three radios are listed at first; the third row carries the load-more link.
        assertEquals(3, list.getAdapter().getCount());
        View third = list.getAdapter().getView(2, null, list);
        assertEquals(View.VISIBLE, third.findViewById(R.id.tv_load_book_story_radio_more).getVisibility());

        // PlayCount of radio 1001 before playing, used as the baseline for both later plays.
        final int plays = Store.num(server.store().find("taletelings", "SysNo", 1001), "PlayCount");
        list.getAdapter().getView(0, null, list).findViewById(R.id.tv_story_radio_play).performClick();
        assertTrue(Host.waitFor(() -> Store.num(server.store().find("taletelings", "SysNo", 1001), "PlayCount") == plays + 1, 5000));

        // one radio after another; after the last one a new play starts again
        assertTrue(Host.waitFor(() -> "该音频已经是最后一首".equals(ShadowToast.getTextOfLatestToast()), 8000));
        assertEquals(9, Store.num(server.store().find("taletelings", "SysNo", 1002), "PlayCount"));
        assertTrue(Host.waitFor(() -> Store.num(server.store().find("taletelings", "SysNo", 1004), "PlayCount") >= 2, 5000));
        // Playing the first radio again raises its count once more, to baseline plus 2.
        list.getAdapter().getView(0, null, list).findViewById(R.id.tv_story_radio_play).performClick();
        assertTrue(Host.waitFor(() -> Store.num(server.store().find("taletelings", "SysNo", 1001), "PlayCount") == plays + 2, 5000));

        // Load more adds a fourth radio, whose teacher name is then checked.
        third.findViewById(R.id.tv_load_book_story_radio_more).performClick();
        assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 4, 5000));
        assertEquals("月亮姐姐", text(list.getAdapter().getView(3, null, list), R.id.tv_teacher_name));
    }

    @Test
    public void bookLinks() {
        BookInfoActivity page = openBook(MOON);
        page.findViewById(R.id.btn_book_buy).performClick();
        // getNextStartedActivity takes the intent off Robolectric's queue, so each check reads the
        // intent started by the click just before it.
        Intent buy = shadowOf(page).getNextStartedActivity();
        assertEquals(MallCommonH5Activity.class.getName(), buy.getComponent().getClassName());
        assertTrue(buy.getStringExtra("url").endsWith("isbn=" + MOON));

        AdapterView<?> tags = (AdapterView<?>) page.findViewById(R.id.book_tag_grid);
        // Tag position 1 opens the search screen with that tag text and is_book_tag set.
        tags.performItemClick(tags.getAdapter().getView(1, null, tags), 1, 0);
        Intent search = shadowOf(page).getNextStartedActivity();
        assertEquals(FancySearchResultActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("想象力", search.getStringExtra("book_tag"));
        assertTrue(search.getBooleanExtra("is_book_tag", false));

        page.findViewById(R.id.btn_book_guide).performClick();
        assertEquals(MOON, shadowOf(page).getNextStartedActivity().getStringExtra("book_isbn"));

        page.findViewById(R.id.book_img).performClick();
        Intent cover = shadowOf(page).getNextStartedActivity();
        assertEquals(LargeImageActivity.class.getName(), cover.getComponent().getClassName());
        // The cover opens LargeImageActivity with the book's image URI.
        assertTrue(cover.getStringExtra("URI").endsWith("img/book-b1-1.png"));

        page.findViewById(R.id.btn_book_share).performClick();
        assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ShareDialog2
                && ShadowDialog.getLatestDialog().isShowing(), 5000));
    }

    @Test
    public void seededReaderTakesTheReadingTest() {
        // Signs in a user already in the server's data instead of creating one; that user has one
        // library.
        FamilyTest.signIn(server, server.store().find("users", "Mobile", "13800000001"));
        LibraryManager.getInstance().loadLibraries(FFApp.getInstance(), false);
        assertTrue(Host.waitFor(() -> LibraryManager.getInstance().getLocalLibraries().size() == 1, 5000));
        final BookInfoActivity page = openBook("9787500000372");
        // Waiting for the price makes sure the library data has arrived before the test button is
        // checked.
        assertTrue(Host.waitFor(() -> text(page, R.id.tv_book_price).equals("押金32.0元"), 5000));
        assertEquals(View.VISIBLE, page.findViewById(R.id.btn_book_test).getVisibility());
        page.findViewById(R.id.btn_book_test).performClick();
        // The review screen gets BabySysNo "1" and a list of three questions.
        Activity review = Host.next(5000);
        assertTrue(review instanceof ReviewActivity);
        assertEquals("1", review.getIntent().getStringExtra("BabySysNo"));
        assertEquals(3, ((List<?>) review.getIntent().getSerializableExtra("questions")).size());
        // a book of the baby's scheme not on its reading list yet is added first
        final BookInfoActivity lighthouse = openBook("9787500002222");
        assertTrue(Host.waitFor(() -> lighthouse.findViewById(R.id.btn_book_test).isShown(), 5000));
        lighthouse.findViewById(R.id.btn_book_test).performClick();
        dialogWith("这本书还不在您的待评测列表中").findViewById(R.id.btn_pop).performClick();
        assertTrue(Host.next(5000) instanceof ReviewTabActivity);
    }

    @Test
    public void olderBookScreen() {
        JsonObject user = member("旧页妈妈", false, 1);
        // BookDetailActivity is opened with the same ISBN extra; its stock line combines the count
        // and reservability in one text.
        final BookDetailActivity page = Robolectric.buildActivity(BookDetailActivity.class,
                new Intent().putExtra("ISBN", MOON)).setup().get();
        assertTrue(Host.waitFor(() -> text(page, R.id.tv_book_num).equals("仅剩2本，可预借"), 5000));
        assertEquals("月亮上的兔子", text(page, R.id.tv_book_name));
        assertEquals(WEST, text(page, R.id.tv_library_name));

        page.findViewById(R.id.ll_collect_book).performClick();
        assertTrue(Host.waitFor(() -> !rows("collects", Store.str(user, "FancyId")).isEmpty(), 5000));
        page.findViewById(R.id.ll_book_comment).performClick();
        // The comment popup is found through WalletTest.popup rather than the local helper.
        assertTrue(WalletTest.popup().getContentView().findViewById(R.id.lv_pop_comment_list).isShown());
        page.findViewById(R.id.btn_book_reserve).performClick();
        // Without a baby, reserving here gives the same dialog and writes no borrow row.
        dialogWith("您暂未绑定宝宝");
        assertTrue(rows("borrows", Store.str(user, "FancyId")).isEmpty());
    }

    @Test
    public void libraryListFollowsTheServer() {
        JsonObject user = member("馆藏妈妈", false, 1, 2);
        // With deposits at 1 and 2 the first default is library 1.
        assertEquals(1, LibraryManager.getInstance().getDefaultLibraries().get(0).getLibraryNo());
        // the server no longer lists the default library: the first one it lists becomes the default
        server.store().delete("deposits", "FancyId", Store.str(user, "FancyId"));
        JsonObject deposit = new JsonObject();
        deposit.addProperty("FancyId", Store.str(user, "FancyId"));
        deposit.addProperty("LibrarySysNo", 2);
        deposit.addProperty("Status", 1);
        server.store().insert("deposits", deposit);
        LibraryManager.getInstance().loadLibraries(FFApp.getInstance(), false);
        assertTrue(Host.waitFor(() -> LibraryManager.getInstance().getLocalLibraries().size() == 1, 5000));
        Library only = LibraryManager.getInstance().getDefaultLibraries().get(0);
        // With the old default no longer listed, the only library, number 2 named RIVER, becomes
        // the default.
        assertEquals(2, only.getLibraryNo());
        assertEquals(RIVER, only.getLibraryName());

        // no deposit at all: reserving asks for one
        member("无押金妈妈", true);
        final BookInfoActivity page = openBook(MOON);
        // The button is enabled by hand, since without libraries it stays off, so that the deposit
        // check behind it runs.
        page.findViewById(R.id.btn_book_reserve).setEnabled(true);
        page.findViewById(R.id.btn_book_reserve).performClick();
        Dialog tip = dialogWith("您暂未缴纳借阅押金");
        // The dialog's btn_pop is labelled for the wallet and starts MyWalletActivity.
        assertEquals("我的钱包", text(tip.getWindow().getDecorView(), R.id.btn_pop));
        tip.findViewById(R.id.btn_pop).performClick();
        assertEquals(MyWalletActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void commentPage() {
        JsonObject user = member("评论页妈妈", false);
        CommentActivity page = Robolectric.buildActivity(CommentActivity.class,
                new Intent().putExtra("ISBN", STAR)).setup().get();
        // Submitting with zero stars is refused with a toast; with stars but empty text a second
        // toast asks for text.
        page.findViewById(R.id.right_btn).performClick();
        assertEquals("(～￣▽￣)～确定是0分吗", ShadowToast.getTextOfLatestToast());
        ((RatingBar) page.findViewById(R.id.ratingBar1)).setRating(3);
        page.findViewById(R.id.right_btn).performClick();
        assertEquals("(～￣▽￣)～请输入评论", ShadowToast.getTextOfLatestToast());
        ((EditText) page.findViewById(R.id.comment_edit)).setText("适合睡前读");
        // A complete comment finishes the page with RESULT_OK and a toast; 3 stars are stored as
        // Score 6.
        page.findViewById(R.id.right_btn).performClick();
        assertTrue(Host.waitFor(() -> page.isFinishing(), 5000));
        assertEquals("发表成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertEquals(6, Store.num(rows("comments", Store.str(user, "FancyId")).get(0), "Score"));
    }
}
