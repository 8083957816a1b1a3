/*
 * Robolectric tests that drive the wallet, recharge and refund screens against a BackendServer and
 * check what the user would see: list rows, toasts, popups, web page URLs and the activities that
 * open next. setUp points the app at the server, signs in a user and clears toast and WeChat
 * state, so every test starts from the same place. The static helpers find text in view trees,
 * click views, fill fields, wait for toasts and pick list rows. They also pass activity results
 * back by hand, because activities built separately here are not linked. Payment results are
 * controlled through PayTask.setPaySucceeds and WXAPIFactory.setWXAppInstalled, and the server is
 * told an order is paid through its notify endpoint.
 */
package cn.dorreza.library;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.drabeto.borrow.R;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.ToastUtil;
import cn.dorreza.library.lib.handmark.pulltorefresh.library.PullToRefreshListView;
import cn.dorreza.library.model.Wallet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import server.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static server.Store.str;

/** Wallet, payments and refunds. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {
    /**
     * Static so the static helpers can reach it; setUp replaces it before every test, so no test
     * sees another test's server.
     */
    static BackendServer server;

    @Before
    public void setUp() {
        // Must run before signIn, which asks this server's store for the user and a token.
        server = Host.pointAtStandIn();
        signIn("10000001");
        // Clears ToastUtil's static toast field, so no test starts with a toast held over from an
        // earlier one.
        ReflectionHelpers.setStaticField(ToastUtil.class, "toast", null);
        // Tests start with WeChat absent; only rechargeByWechatNeedsTheWechatApp switches it on.
        WXAPIFactory.setWXAppInstalled(false);
    }

    @After
    public void tearDown() {
        // Payments fail unless a test turns them on, so a test that ends with payments succeeding
        // must not leak that into the next one.
        PayTask.setPaySucceeds(false);
    }

    /**
     * Stores both a token the server issued for this user and the user's fid; the refund tests
     * call it again to switch to user 10000002 after setUp signed in user 10000001.
     */
    static void signIn(String fid) {
        FFApp.getInstance().getDqcPrefs().setToken(server.store().issueToken(server.store().user(fid)));
        FFApp.getInstance().getDqcPrefs().setFid(fid);
    }

    /**
     * Collects the text of every visible TextView in depth-first order, one per line, skipping any
     * hidden subtree. For example, a visible layout holding TextViews "a" and "b" gives "a\nb\n",
     * and a hidden one gives "".
     */
    static String text(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        StringBuilder s = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s.append(text(((ViewGroup) v).getChildAt(i)));
        }
        return s.toString();
    }

    /**
     * Either returns true or throws with the screen's full visible text, so the assertTrue around
     * each call never sees false and a failure shows what was on screen.
     */
    static boolean shows(final Activity a, final String s) {
        if (Host.waitFor(() -> Host.visibleText(a).contains(s), 5000)) return true;
        throw new AssertionError("\"" + s + "\" not in:\n" + Host.visibleText(a));
    }

    /**
     * Compares against the latest toast only, so an expected toast followed quickly by another one
     * fails.
     */
    static boolean toasted(final String s) {
        if (Host.waitFor(() -> s.equals(ShadowToast.getTextOfLatestToast()), 5000)) return true;
        throw new AssertionError("toast \"" + ShadowToast.getTextOfLatestToast() + "\", not \"" + s + "\"");
    }

    /**
     * Idles the main looper first so pending posts such as list loads are done before the click;
     * the wait after it has a condition that is never true, so it only spends its 50 ms, which
     * lets async work started by the click move on.
     */
    static void click(Activity a, int id) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        a.findViewById(id).performClick();
        Host.waitFor(() -> false, 50);
    }

    static void type(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    /** A fresh row of the list whose text contains s (its listeners bound as the adapter binds them). */
    static View row(ListView list, String s) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (v != null && text(v).contains(s)) return v;
        }
        throw new IllegalStateException("no row " + s);
    }

    static ListView list(Activity a, int id) {
        // The id names a PullToRefreshListView wrapper; rows and the adapter live on the inner
        // ListView it returns.
        return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
    }

    static PopupWindow popup() {
        // The result of the wait is ignored; if no popup shows within 5 s, the latest one,
        // possibly null or closed, is returned anyway.
        Host.waitFor(() -> shadowOf(FFApp.getInstance()).getLatestPopupWindow() != null
                && shadowOf(FFApp.getInstance()).getLatestPopupWindow().isShowing(), 5000);
        return shadowOf(FFApp.getInstance()).getLatestPopupWindow();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** What the payment provider does once an order is paid: it calls back the order's notify address. */
    static void providerCallsBack(String orderNo) throws Exception {
        // Setting doOutput and writing a body makes HttpURLConnection send a POST; the form body
        // carries only OrderNo, and anything but 200 fails the test.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "api/payment/notify").openConnection();
        c.setDoOutput(true);
        OutputStream out = c.getOutputStream();
        out.write(("OrderNo=" + orderNo).getBytes("UTF-8"));
        out.close();
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void myWalletShowsBalancesAndMallWallet() {
        Activity wallet = Robolectric.buildActivity(MyWalletActivity.class).setup().get();
        assertTrue(shows(wallet, "星河图书馆西湖馆"));
        com.google.gson.JsonObject w = server.store().where("wallets", "FancyId", "10000001").get(0);
        // The row must show Balance plus FrozenAmount together, formatted by AppUtils.formatMoney,
        // so frozen money still counts in the shown figure.
        String balance = AppUtils.formatMoney(Double.parseDouble(str(w, "Balance")) + Double.parseDouble(str(w, "FrozenAmount")));
        assertTrue(text(row(list(wallet, R.id.pay_list), "星河图书馆西湖馆")).contains(balance));
        row(list(wallet, R.id.pay_list), "星河图书馆浦东馆");
        click(wallet, R.id.my_wallet);
        android.webkit.WebView web = (android.webkit.WebView) wallet.findViewById(R.id.webView);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.contains("customer/myWallets.html?keyFrom=fsl&fid=10000001&token="));
        // Page load finishes first, then a link to a goods detail page must be taken over by the
        // app and open MallCommonH5Activity instead of loading in place.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://daily.mall.service-test.example/goods/detail.html?goodsId=1");
        assertEquals(MallCommonH5Activity.class, Host.next(1000).getClass());
    }

    @Test
    public void offlineInstitutionCannotBeRechargedOnline() {
        Activity wallet = Robolectric.buildActivity(MyWalletActivity.class).setup().get();
        assertTrue(shows(wallet, "星河图书馆西湖馆"));
        // The second institution accepts no online recharge, so its pay button gives a toast
        // instead of opening the pay screen.
        row(list(wallet, R.id.pay_list), "星河图书馆浦东馆").findViewById(R.id.pay_money).performClick();
        assertTrue(toasted("此机构无法通过线上进行充值，请线下联系相关人员充值"));
    }

    @Test
    public void transactionFlowOfAnInstitution() {
        Activity wallet = Robolectric.buildActivity(MyWalletActivity.class).setup().get();
        assertTrue(shows(wallet, "星河图书馆西湖馆"));
        // The detail button of the first institution opens its bill list, which must show a
        // borrowing charge of -50.00.
        row(list(wallet, R.id.pay_list), "星河图书馆西湖馆").findViewById(R.id.pay_detail).performClick();
        Activity bill = Host.next(1000);
        assertTrue(shows(bill, "订单号:W2024000102"));
        assertTrue(Host.visibleText(bill).contains("借阅消费"));
        assertTrue(Host.visibleText(bill).contains("-50.00"));
    }

    @Test
    public void rechargeByAlipayUnpaidThenPaid() throws Exception {
        Activity wallet = Robolectric.buildActivity(MyWalletActivity.class).setup().get();
        assertTrue(shows(wallet, "星河图书馆西湖馆"));
        row(list(wallet, R.id.pay_list), "星河图书馆西湖馆").findViewById(R.id.pay_money).performClick();
        Activity pay = Host.next(1000);
        assertTrue(Host.visibleText(pay).contains("温馨提示：首次充值金额不得低于100元"));
        // The checks run in a set order: the agreement must be accepted before the amount is even
        // looked at.
        click(pay, R.id.pay_method);
        assertTrue(toasted("请先同意付款协议"));
        click(pay, R.id.agreement_ll);
        type(pay, R.id.payAmount, "");
        click(pay, R.id.pay_method);
        assertTrue(toasted("请输入金额"));
        type(pay, R.id.payAmount, "10000000000");
        // No click comes between these two entries, so only 100 is submitted.
        type(pay, R.id.payAmount, "100");
        click(pay, R.id.pay_method);
        popup().getContentView().findViewById(R.id.zfb_ll).performClick();
        // With PayTask failing, the Alipay choice in the payment popup reports a cancel by the
        // user.
        assertTrue(toasted("支付失败,用户中途取消"));

        PayTask.setPaySucceeds(true);
        click(pay, R.id.pay_method);
        popup().getContentView().findViewById(R.id.zfb_ll).performClick();
        assertTrue(toasted("成功"));
        // The last row of rechargeOrders is the order just made; paying it through the notify
        // endpoint is what must raise the balance that a newly built wallet screen shows as
        // 250.00.
        java.util.List<com.google.gson.JsonObject> orders = server.store().table("rechargeOrders");
        providerCallsBack(str(orders.get(orders.size() - 1), "OrderNo"));
        Activity again = Robolectric.buildActivity(MyWalletActivity.class).setup().get();
        assertTrue(shows(again, "250.00"));
    }

    @Test
    public void rechargeByWechatNeedsTheWechatApp() {
        // The pay screen is launched directly with these extras instead of through the wallet
        // list.
        Intent intent = new Intent().putExtra("eduSysNo", "1").putExtra("Name", "星河图书馆西湖馆")
                .putExtra("LimitDisposit", "100").putExtra("RechargeType", 1);
        Activity pay = Robolectric.buildActivity(LibraryPayActivity.class, intent).setup().get();
        click(pay, R.id.agreement_ll);
        click(pay, R.id.pay_method);
        popup().getContentView().findViewById(R.id.wx_ll).performClick();
        assertTrue(toasted("请先安装微信"));

        WXAPIFactory.setWXAppInstalled(true);
        click(pay, R.id.pay_method);
        popup().getContentView().findViewById(R.id.wx_ll).performClick();
        final java.util.List<com.google.gson.JsonObject> orders = server.store().table("rechargeOrders");
        // Waits because the request is sent asynchronously; the PayReq prepayId must be "wx"
        // followed by the number of the newest recharge order.
        assertTrue(Host.waitFor(() -> WXAPIFactory.getLastRequest() instanceof PayReq && ("wx"
                + str(orders.get(orders.size() - 1), "OrderNo")).equals(((PayReq) WXAPIFactory.getLastRequest()).prepayId), 5000));
    }

    @Test
    public void legacyWalletListAndFixedAmountRecharge() {
        Activity list = Robolectric.buildActivity(PayListActivity.class).setup().get();
        // Older flow: the list shows past orders, and paying for the first wallet opens
        // PaySelectActivity for 200.00, which returns RESULT_OK once payment succeeds.
        assertTrue(shows(list, "订单号:W2024000102"));
        click(list, R.id.activity_pay_pay);
        Activity select = Host.next(1000);
        assertEquals(PaySelectActivity.class, select.getClass());
        assertTrue(shows(select, "￥ 200.00"));
        click(select, R.id.activity_pay_select_pay);
        assertTrue(toasted("支付失败,用户中途取消"));
        PayTask.setPaySucceeds(true);
        click(select, R.id.activity_pay_select_pay);
        assertTrue(toasted("成功"));
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());

        click(list, R.id.activity_select_wallet);
        Activity pick = Host.next(1000);
        ListView wallets = (ListView) pick.findViewById(R.id.wallet_list);
        // Position 1 chooses the second wallet; its result is passed back to the list by hand on
        // the next line.
        wallets.performItemClick(null, 1, 1);
        shadowOf(list).receiveResult(new Intent(list, SelectWalletActivity.class), shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        assertTrue(shows(list, "星河图书馆浦东馆"));
        click(list, R.id.activity_pay_pay);
        Activity fixed = Host.next(1000);
        // For this wallet the pay button opens PayActivity for a fixed 100.00, and paying is
        // refused because the institution recharges offline only.
        assertEquals(PayActivity.class, fixed.getClass());
        assertTrue(shows(fixed, "￥ 100.00"));
        click(fixed, R.id.activity_pay_pay);
        assertTrue(toasted("此机构无法通过线上进行充值，请线下联系相关人员充值"));
    }

    @Test
    public void webRechargePageLoadsTheOrder() {
        Wallet wallet = new Wallet();
        wallet.eduSysNo = "1";
        wallet.requestAmount = "100";
        Activity web = Robolectric.buildActivity(PayWebActivity.class, new Intent().putExtra("wallet", wallet)).setup().get();
        final android.webkit.WebView view = (android.webkit.WebView) web.findViewById(R.id.pay_web);
        assertTrue(Host.waitFor(() -> shadowOf(view).getLastLoadedUrl() != null, 5000));
        String url = shadowOf(view).getLastLoadedUrl();
        // The page URL must carry an order number starting with R and the amount with two
        // decimals, so "100" is sent as 100.00.
        assertTrue(url, url.contains("pay/recharge.html?") && url.contains("orderNo=R") && url.contains("amount=100.00"));
        ((PayWebActivity.JsBridge) shadowOf(view).getJavascriptInterface("wst")).finishActivity();
        assertTrue(web.isFinishing());
    }

    @Test
    public void refundApplicationAndRecords() {
        // Runs as user 10000002, whose wallet this test debits.
        signIn("10000002");
        Activity wallet = Robolectric.buildActivity(MyWalletActivity.class).setup().get();
        assertTrue(shows(wallet, "星河图书馆西湖馆"));
        click(wallet, R.id.refund);
        Activity refund = Host.next(1000);
        assertTrue(shows(refund, "招商银行"));
        // With no institution chosen, saving is rejected before any other field is checked.
        click(refund, R.id.btn_save_refund_registration);
        assertTrue(toasted("请选择机构"));
        click(refund, R.id.rl_select_baby);
        Intent pick = shadowOf(refund).getNextStartedActivity();
        assertEquals(SelectBabyActivity.class.getName(), pick.getComponent().getClassName());
        // Sets the institution's balance to 200, so the 500 typed next exceeds it and is rejected.
        shadowOf(refund).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("babyName", "星河图书馆西湖馆")
                .putExtra("babyId", "1").putExtra("babyBalance", 200d));
        type(refund, R.id.money_number_edit_text, "500");
        click(refund, R.id.btn_save_refund_registration);
        assertTrue(toasted("退款金额不能大于余额"));
        type(refund, R.id.money_number_edit_text, "50");
        choose(refund, R.id.rl_method_of_payment, "中国工商银行");
        type(refund, R.id.refund_account_edit_text, "62220212");
        type(refund, R.id.refund_account_name_edit_text, "王大乐");
        choose(refund, R.id.rl_method_of_reason, "毕业");
        click(refund, R.id.btn_save_refund_registration);
        // An 8-digit card number is rejected, and the 16-digit one typed next is accepted.
        assertTrue(toasted("请核对您的银行卡号"));
        type(refund, R.id.refund_account_edit_text, "6222021234567890");
        click(refund, R.id.btn_save_refund_registration);
        String summary = text(popup().getContentView());
        assertTrue(summary, summary.contains("￥50") && summary.contains("6222021234567890") && summary.contains("毕业"));
        popup().getContentView().findViewById(R.id.confirm).performClick();
        assertTrue(toasted("退款登记成功"));
        // The message prints the amount as 50.0 while the wallet prints 50.00, and the card number
        // is shown with only its first three and last four digits.
        assertTrue(shows(refund, "您的50.0元退款申请已提交，请耐心等待客服人员处理"));
        assertTrue(Host.visibleText(refund).contains("622****7890"));
        // The form is cleared after a successful save, so saving again asks for an institution
        // again.
        click(refund, R.id.btn_save_refund_registration);
        assertTrue(toasted("请选择机构"));
        Activity again = Robolectric.buildActivity(MyWalletActivity.class).setup().get();
        // The refund is shown as locked money in the wallet, not as spent.
        assertTrue(shows(again, "其中50.00元锁定"));
    }

    /** Bank and reason come from SelectBankActivity, opened with the list, returning the tapped entry. */
    static void choose(Activity host, int rowId, String entry) {
        click(host, rowId);
        Intent sent = shadowOf(host).getNextStartedActivity();
        // The Intent recorded by the click is opened as a real activity, so its list can be
        // tapped; tapping the row's name view sets that activity's result, which is then passed
        // back to the host by hand.
        Activity pick = Host.open(sent);
        ListView list = (ListView) pick.findViewById(R.id.mList);
        row(list, entry).findViewById(R.id.name).performClick();
        shadowOf(host).receiveResult(sent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
    }

    @Test
    public void legacyRefundRegistration() {
        signIn("10000002");
        Activity refund = Robolectric.buildActivity(RefundActivity.class).setup().get();
        click(refund, R.id.btn_save_refund);
        assertTrue(toasted("请选择学校"));
        // Clicks again until the activity records a start-for-result, since earlier clicks may not
        // start one; peek leaves the intent queued for getNextStartedActivity on the next line.
        assertTrue(Host.waitFor(() -> {
            click(refund, R.id.rl_select_baby);
            return shadowOf(refund).peekNextStartedActivityForResult() != null;
        }, 5000));
        Intent pick = shadowOf(refund).getNextStartedActivity();
        shadowOf(refund).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("babyName", "星河图书馆滨江馆").putExtra("babyId", "2"));
        type(refund, R.id.phone_number_edit_text, "12345");
        click(refund, R.id.btn_save_refund);
        // A 5-digit phone number is rejected and an 11-digit one is accepted; after a successful
        // save the activity finishes itself.
        assertTrue(toasted("请输入有效的手机号码"));
        type(refund, R.id.phone_number_edit_text, "13800000002");
        type(refund, R.id.refund_account_edit_text, "6225880099998888");
        type(refund, R.id.refund_account_name_edit_text, "王大乐");
        click(refund, R.id.btn_save_refund);
        assertTrue(toasted("退款登记成功"));
        assertTrue(refund.isFinishing());
    }

    @Test
    public void accountTypePickerReturnsTheChoice() {
        Activity pick = Robolectric.buildActivity(SelectAccountTypeActivity.class).setup().get();
        click(pick, R.id.set_weixin_account);
        // Tapping the WeChat option sets the result extra "account" to the option's label.
        assertEquals("微信", shadowOf(pick).getResultIntent().getStringExtra("account"));
    }
}
