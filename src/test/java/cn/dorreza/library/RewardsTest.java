/*
 * Robolectric tests for the reading quiz, VIP membership, gift-card redemption, points, and the
 * flower records and sending screens. They share static helpers with WalletTest (signIn, click,
 * type, shows, row, text, toasted) and keep the server in WalletTest's static field. Each test
 * starts signed in as user 10000001 with ToastUtil's static toast field cleared. Some tests swap
 * single endpoints with Host.answer and answerOnce to force empty, delayed or failing replies,
 * then check that the screen keeps the right records. The static helpers here are also
 * package-visible, for reuse elsewhere.
 */
package cn.dorreza.library;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.drabeto.borrow.R;

import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.ToastUtil;
import cn.dorreza.library.model.Question;
import cn.dorreza.library.views.controls.CustomListView;
import cn.dorreza.library.views.controls.SendFlowerDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import server.Api;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static cn.dorreza.library.WalletTest.click;
import static cn.dorreza.library.WalletTest.row;
import static cn.dorreza.library.WalletTest.shows;
import static cn.dorreza.library.WalletTest.signIn;
import static cn.dorreza.library.WalletTest.text;
import static cn.dorreza.library.WalletTest.toasted;
import static cn.dorreza.library.WalletTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reading quizzes, VIP, gift cards, points and flowers. */
@RunWith(RobolectricTestRunner.class)
public class RewardsTest {

    @Before
    public void setUp() {
        // The server is stored in WalletTest's static field, which the store checks below read
        // back.
        WalletTest.server = Host.pointAtStandIn();
        signIn("10000001");
        // Clears the static toast field left by the previous test.
        ReflectionHelpers.setStaticField(ToastUtil.class, "toast", null);
    }

    /**
     * Polls the application, not a single activity, for up to 5000 ms, so a screen started from
     * any activity or dialog is caught. The one-element array is there because the lambda cannot
     * assign a local variable. The result is null if nothing starts in time.
     */
    static Intent started() {
        final Intent[] next = new Intent[1];
        Host.waitFor(() -> (next[0] = shadowOf(FFApp.getInstance()).getNextStartedActivity()) != null, 5000);
        return next[0];
    }

    /**
     * Each review tab wraps its records in a pull-to-refresh list; this returns the inner ListView
     * that holds the rows.
     */
    static ListView tabList(View tab) {
        return ((cn.dorreza.library.lib.handmark.pulltorefresh.library.PullToRefreshListView)
                tab.findViewById(R.id.pull_refresh_list)).getRefreshableView();
    }

    /** Picks choice i of the current question, then taps next (or submit on the last one). */
    static void answer(Activity quiz, int... choices) {
        // Each value picks that choice on the current question and then taps next. For example,
        // answer(quiz, 0, 0, 1) picks choice 0, then 0, then 1, and the last tap submits. The list
        // is tapped with a null view, using the choice index as both position and id.
        for (int i : choices) {
            ((ListView) quiz.findViewById(R.id.answer_list)).performItemClick(null, i, i);
            click(quiz, R.id.review_bottom);
        }
    }

    @Test
    public void readingQuizRecordsAndQuiz() {
        Intent intent = new Intent().putExtra("TabIndex", 0).putExtra("BabySysNo", "1").putExtra("activity_no", "1");
        ReviewTabActivity tab = Robolectric.buildActivity(ReviewTabActivity.class, intent).setup().get();
        assertTrue(shows(tab, "小熊的月亮船"));
        row(tabList(tab.firstTabView), "小熊的月亮船").findViewById(R.id.tv_book_add).performClick();
        Activity quiz = Host.next(5000);
        assertTrue(shows(quiz, "小熊做了一只什么船？"));
        click(quiz, R.id.review_bottom);
        assertTrue(toasted(""));
        // This first attempt is expected to give a result value of 1 on BenchmarkResultActivity.
        answer(quiz, 0, 0, 1);
        Intent result = started();
        assertEquals(BenchmarkResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(1, result.getIntExtra("result", 0));

        // A second attempt at the same book: this one toasts success, and a fresh tab screen then
        // lists the book in its second tab with a library-borrowing note.
        row(tabList(tab.firstTabView), "小熊的月亮船").findViewById(R.id.tv_book_add).performClick();
        quiz = Host.next(5000);
        answer(quiz, 1, 0, 1);
        assertTrue(toasted("执行成功"));
        ReviewTabActivity again = Robolectric.buildActivity(ReviewTabActivity.class, intent).setup().get();
        assertTrue(Host.waitFor(() -> text(row(tabList(again.secondTabView), "小熊的月亮船")).contains("图书馆借阅"), 5000));
        // Tapping the bottom button again after this submission starts the result screen with a
        // value of 2.
        click(quiz, R.id.review_bottom);
        assertEquals(2, started().getIntExtra("result", 0));
    }

    @Test
    public void quizWithoutQuestionsStaysOnItsNotice() {
        // An empty question list opens a notice dialog instead of a question. Closing the dialog
        // dismisses it but leaves the quiz activity running.
        Activity quiz = Robolectric.buildActivity(ReviewActivity.class,
                new Intent().putExtra("questions", new ArrayList<Question>())).setup().get();
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(text(notice.findViewById(R.id.dialog_baby_message)).contains("找不到对应的评测"));
        notice.findViewById(R.id.dialog_baby_btn).performClick();
        assertFalse(notice.isShowing());
        assertFalse(quiz.isFinishing());
    }

    @Test
    public void vipMembershipBuyAndRedeem() {
        // User 10000003 is signed in for the membership screen instead of the default user.
        signIn("10000003");
        Activity vip = Robolectric.buildActivity(VIPActivity.class).setup().get();
        assertTrue(shows(vip, "小小阅读家计划"));
        row((ListView) vip.findViewById(R.id.listView), "小小阅读家计划").findViewById(R.id.exChange).performClick();
        // The plan's exchange button opens the goods detail page given by ApiClient.
        assertEquals(ApiClient.getGoodsDetailUrl(), started().getStringExtra("url"));
        click(vip, R.id.exchage_bt);
        assertEquals(ExchangeActivity.class.getName(), started().getComponent().getClassName());
    }

    static String popText() {
        return text(ShadowDialog.getLatestDialog().findViewById(R.id.tv_pop_content));
    }

    @Test
    public void redeemGiftCard() {
        Activity redeem = Robolectric.buildActivity(ExchangeActivity.class).setup().get();
        // An empty code is refused by the screen with a toast asking for 16 digits.
        click(redeem, R.id.exchage_bt);
        assertTrue(toasted("请输入16位数字兑换码"));
        // A code that is already used brings up the used-code popup.
        type(redeem, R.id.exchage_et, "1000200030004002");
        click(redeem, R.id.exchage_bt);
        assertTrue(Host.waitFor(() -> popText().contains("您输入的兑换码已被使用"), 5000));
        // A code with a wrong password gives the wrong-code-or-password popup. The correct
        // password on the next attempt redeems a 90-day plan.
        type(redeem, R.id.exchage_et, "1000200030004000");
        type(redeem, R.id.exchage_et_pass, "111111");
        click(redeem, R.id.exchage_bt);
        assertTrue(Host.waitFor(() -> popText().contains("您输入的兑换码或密码错误"), 5000));
        type(redeem, R.id.exchage_et_pass, "123456");
        click(redeem, R.id.exchage_bt);
        assertTrue(Host.waitFor(() -> popText().contains("小小阅读家计划（90天)兑换成功"), 5000));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pop).performClick();
        // The popup's button closes the redeem screen, and the VIP screen then shows the 90 days
        // left.
        assertTrue(redeem.isFinishing());
        Activity vip = Robolectric.buildActivity(VIPActivity.class).setup().get();
        assertTrue(shows(vip, "(剩90天）"));
    }

    @Test
    public void myPoints() {
        Activity points = Robolectric.buildActivity(MyPointActivity.class).setup().get();
        // The balance text ends in a newline, so the comparison includes it.
        assertTrue(Host.waitFor(() -> "110\n".equals(text(points.findViewById(R.id.tv_point))), 5000));
        // The expiry date is worked out in the same yyyy-MM-dd form: ten days of 86,400,000 ms
        // each from now. The L keeps the multiplication in long arithmetic.
        String in10 = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 10 * 86400000L));
        assertTrue(Host.visibleText(points).contains("您有120积分即将于" + in10 + "过期，请尽快使用"));
        String ago3 = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 3 * 86400000L));
        // The flower exchange record is dated three days ago and shows a change of -40 points.
        assertTrue(text(row((ListView) points.findViewById(R.id.lv_my_point), "积分兑换鲜花")).contains(ago3 + "\n-40"));
        click(points, R.id.tv_top_right);
        // The top-right button opens the points instructions page from ApiClient.getFundUrl.
        assertEquals(ApiClient.getFundUrl("w/Integral/IntegralInstruction"), started().getStringExtra("url"));
    }

    @Test
    public void flowerRecordsSentAndReceived() {
        // User 10000001 sees only sent records and no received tab. Teacher 10000002 also gets the
        // received tab.
        Activity mine = Robolectric.buildActivity(MyFlowerActivity.class).setup().get();
        assertTrue(shows(mine, "赠送给了乐乐爸爸"));
        assertTrue(Host.visibleText(mine).contains("积分兑换"));
        assertFalse(Host.visibleText(mine).contains("收到的花"));
        signIn("10000002");
        Activity teacher = Robolectric.buildActivity(MyFlowerActivity.class).setup().get();
        assertTrue(shows(teacher, "微信服务号兑换"));
        click(teacher, R.id.tv_receive_flower_record);
        assertTrue(shows(teacher, "小雨妈妈送您了6朵鲜花"));
        assertTrue(Host.visibleText(teacher).contains("共收到鲜花"));
    }

    @Test
    public void flowerRecordsStayWithTheTabShown() {
        signIn("10000002");
        // the received-records probe is answered OK with no Result: the tab row stays hidden
        Host.answerOnce("flower/g/info", r -> null);
        Activity probed = Robolectric.buildActivity(MyFlowerActivity.class).setup().get();
        assertTrue(shows(probed, "微信服务号兑换"));
        assertEquals(View.GONE, probed.findViewById(R.id.ll_send_receive_option).getVisibility());

        // the sent tab's first page answers only after the received tab is shown, and is dropped
        CountDownLatch answer = new CountDownLatch(1);
        // Keeps the normal handler, so the delayed one-off answer can hand the request on to it
        // once released.
        Api sent = Host.answer("flower/n/info");
        Host.answerOnce("flower/n/info", r -> {
            try {
                // Waits at most five seconds, so the test cannot hang if the latch is never
                // released.
                answer.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return sent.handle(r);
        });
        Activity teacher = Robolectric.buildActivity(MyFlowerActivity.class).setup().get();
        // Switches to the received tab while the sent tab's first page is still held back.
        click(teacher, R.id.tv_receive_flower_record);
        assertTrue(shows(teacher, "小雨妈妈送您了6朵鲜花"));
        answer.countDown();
        // For one second after the held reply is released, the sent record must never appear over
        // the received tab.
        assertFalse(Host.waitFor(() -> Host.visibleText(teacher).contains("微信服务号兑换"), 1000));
        assertTrue(Host.visibleText(teacher).contains("小雨妈妈送您了6朵鲜花"));

        // a next page that fails keeps the records shown
        Host.answerOnce("flower/g/info", r -> { throw new IllegalStateException("offline"); });
        ((CustomListView.OnLoadMoreListener) ReflectionHelpers.getField(teacher.findViewById(R.id.lv_my_flower),
                "loadMoreListener")).onLoadMore();
        // The failure shows the generic system-error toast, while the rows already shown remain.
        assertTrue(toasted("系统错误，请稍后再试"));
        assertTrue(Host.visibleText(teacher).contains("小雨妈妈送您了6朵鲜花"));
    }

    /**
     * Three send options of 1, 6 and 18 flowers, as the JSON stored in prefs that the dialog and
     * the send screen read.
     */
    static final String OPTIONS = "{\"SendFlowerOption\":[{\"FlowerIndex\":1,\"FlowerImage\":\"img/flower-1.png\",\"FlowerName\":\"一朵小红花\",\"SKUQty\":1},"
            + "{\"FlowerIndex\":2,\"FlowerImage\":\"img/flower-6.png\",\"FlowerName\":\"六朵小红花\",\"SKUQty\":6},"
            + "{\"FlowerIndex\":3,\"FlowerImage\":\"img/flower-18.png\",\"FlowerName\":\"十八朵小红花\",\"SKUQty\":18}]}";

    static SendFlowerDialog flowerDialog(Activity host) {
        // Shows a dialog for teacher 10000002, then waits until the balance label has loaded. The
        // 5000 ms wait ends early once the label starts with its remaining prefix.
        SendFlowerDialog dialog = new SendFlowerDialog(host, "http://127.0.0.1/img/t.png", "乐乐爸爸", "10000002");
        dialog.show();
        Host.waitFor(() -> text(dialog.findViewById(R.id.tv_leave_flower)).startsWith("剩余"), 5000);
        return dialog;
    }

    @Test
    public void sendFlowersToATeacher() {
        FFApp.getInstance().getDqcPrefs().setSendFlowerOption(OPTIONS);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SendFlowerDialog dialog = flowerDialog(host);
        assertEquals("十八朵小红花", text(dialog.findViewById(R.id.tv_eighteen_flower)).trim());
        // Choosing the 18-flower option and sending leads to the not-enough-flowers screen. Its
        // confirm button opens the flower exchange page.
        dialog.findViewById(R.id.rl_eighteen_flower).performClick();
        dialog.findViewById(R.id.tv_send_flower).performClick();
        Activity less = Host.next(1000);
        assertTrue(shows(less, "您的花不足\n请去收集"));
        click(less, R.id.tv_send_flower_message_confirm);
        assertEquals(ApiClient.getFundUrl("w/Integral/ExchangeFlowers"), started().getStringExtra("url"));

        // The count is taken first, so that one more received row for the teacher proves a single
        // send was stored.
        int received = WalletTest.server.store().where("flowerG", "FancyId", "10000002").size();
        flowerDialog(host).findViewById(R.id.tv_send_flower).performClick();
        Activity sent = Host.next(5000);
        assertTrue(shows(sent, "对方已收到您的花\n感谢您的慷慨赞赏"));
        assertEquals(received + 1, WalletTest.server.store().where("flowerG", "FancyId", "10000002").size());
        click(sent, R.id.tv_send_flower_message_confirm);
        assertTrue(sent.isFinishing());
    }

    @Test
    public void sendFlowerScreenShowsOptionsAndBalance() {
        FFApp.getInstance().getDqcPrefs().setSendFlowerOption(OPTIONS);
        Activity screen = Robolectric.buildActivity(SendFlowerActivity.class, new Intent()
                .putExtra("teacher_head_url", "http://127.0.0.1/img/t.png").putExtra("teacher_head_name", "乐乐爸爸")).setup().get();
        assertTrue(shows(screen, "十八朵小红花"));
        assertTrue(shows(screen, "朵花"));
    }

    @Test
    public void sendFlowerScreenOpensWithoutFlowerOptions() {
        // An empty JSON object has no SendFlowerOption list. The screen still opens and shows its
        // flower count.
        FFApp.getInstance().getDqcPrefs().setSendFlowerOption("{}");
        Activity screen = Robolectric.buildActivity(SendFlowerActivity.class, new Intent()
                .putExtra("teacher_head_url", "http://127.0.0.1/img/t.png").putExtra("teacher_head_name", "乐乐爸爸")).setup().get();
        assertTrue(shows(screen, "朵花"));
    }

    @Test
    public void mallBaseScreenBackCloses() {
        Activity base = Robolectric.buildActivity(MallBaseActivity.class).setup().get();
        // The action bar's custom image acts as the back button and finishes the screen.
        base.getActionBar().getCustomView().findViewById(R.id.image).performClick();
        assertTrue(base.isFinishing());
    }
}
