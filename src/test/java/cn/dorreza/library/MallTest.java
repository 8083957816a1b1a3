/*
 * Exercises MallCommonH5Activity and MallFragment: the address each loads, the JavaScript object
 * registered as mall, link handling, paying a mall order by Alipay or WeChat, sharing, and the web
 * form's file chooser. Setup uses WalletTest's static server field and its signIn, popup and
 * toasted helpers, and empties ToastUtil's static toast before each test. tearDown resets the
 * static PayTask and WXAPIFactory switches that tests turn on, so they do not carry into later
 * tests. Bridge methods are called on the object returned by getJavascriptInterface, the same
 * object the page's scripts reach.
 */
package cn.dorreza.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.drabeto.borrow.R;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.SignForUCUtil;
import cn.dorreza.library.common.ToastUtil;
import cn.dorreza.library.views.MallFragment;
import cn.dorreza.library.views.controls.ShareDialog2;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import static cn.dorreza.library.WalletTest.popup;
import static cn.dorreza.library.WalletTest.toasted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The mall pages and their JavaScript bridge. */
@RunWith(RobolectricTestRunner.class)
public class MallTest {

    @Before
    public void setUp() {
        // Stored in WalletTest's static field because this class keeps no server of its own;
        // shareMallPageToWechat reads it back for baseUrl.
        WalletTest.server = Host.pointAtStandIn();
        // Signs in as 10000001, the fid that the loaded mall addresses must carry.
        WalletTest.signIn("10000001");
        // Sets ToastUtil's static toast field to null so each test starts with no toast.
        ReflectionHelpers.setStaticField(ToastUtil.class, "toast", null);
    }

    @After
    public void tearDown() {
        PayTask.setPaySucceeds(false);
        WXAPIFactory.setWXAppInstalled(false);
    }

    /**
     * Builds the page the way the app does, with the address in the url extra.
     */
    static MallCommonH5Activity open(String url) {
        return Robolectric.buildActivity(MallCommonH5Activity.class, new Intent().putExtra("url", url)).setup().get();
    }

    static WebView web(Activity a) {
        return (WebView) a.findViewById(R.id.webView);
    }

    /**
     * Reads started screens from the application's shadow, so it catches starts made by either the
     * activity or the fragment.
     */
    static Intent started() {
        return shadowOf(FFApp.getInstance()).getNextStartedActivity();
    }

    /** An order as the mall page hands it to sendOrderMes, signed as the mall signs it (or not). */
    static String order(String orderNo, boolean signed) throws Exception {
        // Every field is fixed, time included, so the same order always gets the same signature.
        Map<String, String> p = new HashMap<String, String>();
        p.put("amount", "59.00");
        p.put("orderNo", orderNo);
        p.put("description", "绘本三册");
        p.put("subject", "绘本套装");
        p.put("callBackUrl", "http://mall.example/pay/callback");
        p.put("time", "1700000000000");
        JSONObject o = new JSONObject(p);
        // A signed order gets SignForUCUtil.sign over buildSignString of the fields; an unsigned
        // one gets the literal 0, which orderWithAWrongSignIsRefused expects to be refused.
        o.put("sign", signed ? SignForUCUtil.sign(SignForUCUtil.buildSignString(p), "1004") : "0");
        return o.toString();
    }

    @Test
    public void mallPageAndItsBridge() throws Exception {
        MallCommonH5Activity page = open(ApiClient.getHotActivityUrl());
        WebView web = web(page);
        String url = shadowOf(web).getLastLoadedUrl();
        // The page address is followed by keyFrom=fsl, the signed-in fid and the current token.
        assertTrue(url, url.endsWith("activity/hotActivity.html?keyFrom=fsl&fid=10000001&token=" + FFApp.getInstance().getDqcPrefs().getToken()));
        MallCommonH5Activity mall = (MallCommonH5Activity) shadowOf(web).getJavascriptInterface("mall");
        assertTrue(mall.isInFsl());
        mall.processHTML("热门活动");
        assertEquals("热门活动", ((TextView) page.findViewById(R.id.mall_common_h5_txt_title)).getText().toString());
        mall.gotoAppPage("{\"pageName\":\"MyIntegrationPage\"}");
        assertEquals(MyPointActivity.class.getName(), started().getComponent().getClassName());
        // A page named by class name goes through MainActivity, with VIPActivity left in
        // FFApp.pendingIntent.
        mall.gotoAppPage("{\"pageName\":\"cn.dorreza.library.VIPActivity\"}");
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        assertEquals(VIPActivity.class.getName(), FFApp.getInstance().pendingIntent.getComponent().getClassName());
        page.findViewById(R.id.mall_right_btn).performClick();
        assertEquals(ApiClient.getMyActivityUrl(), started().getStringExtra("url"));
        // The first load finishes before the link is followed; the link then opens in a new page
        // with its address in the url extra, instead of loading in this WebView.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://daily.mall.service-test.example/goods/detail.html?goodsId=7");
        assertEquals("http://daily.mall.service-test.example/goods/detail.html?goodsId=7", started().getStringExtra("url"));
    }

    @Test
    public void payMallOrderByAlipayUnpaidThenPaid() throws Exception {
        MallCommonH5Activity page = open(ApiClient.getMyOrderUrl());
        // sendOrderMes shows the payment popup, and the zfb_ll row pays by Alipay.
        page.sendOrderMes(order("M1001", true));
        popup().getContentView().findViewById(R.id.zfb_ll).performClick();
        // PayTask does not succeed here, so the result is the cancelled-payment toast.
        assertTrue(toasted("支付失败,用户中途取消"));
        PayTask.setPaySucceeds(true);
        page.sendOrderMes(order("M1002", true));
        popup().getContentView().findViewById(R.id.zfb_ll).performClick();
        assertTrue(toasted("成功"));
        Intent success = started();
        // After a successful payment, the payment-success page opens with orderNo=M1002 as
        // urlParam, carrying the order number over from the JSON.
        assertEquals(ApiClient.getPaymentSuccessUrl(), success.getStringExtra("url"));
        assertEquals("orderNo=M1002", success.getStringExtra("urlParam"));
    }

    @Test
    public void payMallOrderByWechat() throws Exception {
        MallCommonH5Activity page = open(ApiClient.getMyOrderUrl());
        page.sendOrderMes(order("M2001", true));
        popup().getContentView().findViewById(R.id.wx_ll).performClick();
        // Without WeChat installed, the payment stops at the install prompt.
        assertTrue(toasted("请先安装微信"));
        WXAPIFactory.setWXAppInstalled(true);
        page.sendOrderMes(order("M2002", true));
        popup().getContentView().findViewById(R.id.wx_ll).performClick();
        // The request is polled for up to 5000 ms; the expected prepayId, wxM2002, ties it to
        // order M2002.
        assertTrue(Host.waitFor(() -> WXAPIFactory.getLastRequest() instanceof PayReq
                && "wxM2002".equals(((PayReq) WXAPIFactory.getLastRequest()).prepayId), 5000));
    }

    @Test
    public void orderWithAWrongSignIsRefused() throws Exception {
        MallCommonH5Activity page = open(ApiClient.getMyOrderUrl());
        // The sign 0 fails the check, so choosing Alipay ends with the invalid-order toast.
        page.sendOrderMes(order("M3001", false));
        popup().getContentView().findViewById(R.id.zfb_ll).performClick();
        assertTrue(toasted("订单无效"));
    }

    @Test
    public void shareMallPageToWechat() throws Exception {
        MallCommonH5Activity page = open(ApiClient.getMyActivityUrl());
        JSONObject share = new JSONObject().put("shareId", "S1").put("customerId", "C1").put("shareType", "3")
                .put("shareURL", "http://mall.example/activity/7").put("shareTitle", "亲子共读").put("shareSubTitle", "一起来读书")
                .put("shareImageURL", WalletTest.server.baseUrl() + "img/share-7.png");
        // processShare opens a ShareDialog2, which is waited for because it may not appear at
        // once.
        page.processShare(share.toString());
        assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ShareDialog2, 5000));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_share_1).performClick();
        // With WeChat missing, dialog_share_1 gives the not-installed toast, and the same dialog
        // is tapped again below.
        assertTrue(toasted("您还未安装微信客户端"));
        WXAPIFactory.setWXAppInstalled(true);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_share_1).performClick();
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.getLastRequest();
        // The web page object carries shareURL, and the message title carries shareTitle.
        assertEquals("http://mall.example/activity/7", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("亲子共读", req.message.title);
    }

    @Test
    public void uploadPhotoFromWebForm() throws Exception {
        MallCommonH5Activity page = open(ApiClient.getMyActivityUrl());
        WebView web = web(page);
        // The one-element array lets the anonymous callback record what the chooser hands back.
        final Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> form = new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                chosen[0] = value;
            }
        };
        // onShowFileChooser shows a choice dialog where item 0 starts the camera and item 1 the
        // gallery.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, form, null);
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("从相册选择", shadowOf(options).getItems()[1].toString());
        shadowOf(options).clickOnItem(1);
        Intent gallery = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // A three-byte file in the cache directory is returned as the picked photo; only its URI
        // is compared.
        File photo = new File(page.getCacheDir(), "photo.jpg");
        FileOutputStream out = new FileOutputStream(photo);
        out.write(new byte[]{1, 2, 3});
        out.close();
        shadowOf(page).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertEquals(Uri.fromFile(photo), chosen[0][0]);

        shadowOf(web).getWebChromeClient().onShowFileChooser(web, form, null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(page).getNextStartedActivity();
        // A cancelled camera result gives the callback null, so the form gets no file.
        shadowOf(page).receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertNull(chosen[0]);
    }

    @Test
    public void mallTabLoadsTheMallAndOpensLinks() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MallFragment mall = new MallFragment();
        // commitNow adds the fragment at once, so its WebView exists when it is looked up on the
        // next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, mall).commitNow();
        WebView web = web(host);
        String url = shadowOf(web).getLastLoadedUrl();
        // The fragment loads the mall root with the same keyFrom, fid and token parameters.
        assertTrue(url, url.startsWith("http://daily.mall.bookshop.example/rct/?keyFrom=fsl&fid=10000001&token="));
        MallFragment bridge = (MallFragment) shadowOf(web).getJavascriptInterface("mall");
        assertTrue(bridge.isInFsl());
        bridge.processHTML("小小书店");
        assertEquals("小小书店", ((TextView) host.findViewById(R.id.mall_common_h5_txt_title)).getText().toString());
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        // The fragment opens links in a new MallCommonH5Activity and passes the link as url.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://daily.mall.bookshop.example/goods/detail.html?goodsId=9");
        Intent link = started();
        assertEquals(MallCommonH5Activity.class.getName(), link.getComponent().getClassName());
        assertEquals("http://daily.mall.bookshop.example/goods/detail.html?goodsId=9", link.getStringExtra("url"));
    }
}
