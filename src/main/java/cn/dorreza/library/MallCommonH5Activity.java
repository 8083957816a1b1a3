/*
 * Hosts mall and activity web pages in a WebView and connects them to native screens, sharing,
 * file upload and payment. onCreate reads the "url" and optional "urlParam" extras and builds the
 * views, then loadData tags the URL, configures the WebView, registers this activity as several
 * JavaScript objects and installs the clients. Page scripts call the @JavascriptInterface methods
 * to change the title bar, open native screens, start a share or hand over an order; sendOrderMes
 * leads through startPayment and showPayDialog to DirectPayManager, whose paymentCallback opens a
 * result page in a new instance. Static FFApp flags and mallOrderNo carry state between these
 * steps and across instances. File uploads run from FileChooserChromeClient through showOptions
 * and come back in onActivityResult.
 */
package cn.dorreza.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.BabyManager;
import cn.dorreza.library.common.DialogUtils;
import cn.dorreza.library.common.FileChooserChromeClient;
import cn.dorreza.library.common.ImagePicker;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.common.WXShareHelper;
import cn.dorreza.library.common.WeChatShareManager;
import cn.dorreza.library.lib.http.FileResponseHandler;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.lib.http.RequestParams;
import cn.dorreza.library.model.Baby;
import cn.dorreza.library.model.Channel;
import cn.dorreza.library.model.MallWXShare;
import cn.dorreza.library.payment.DirectPayManager;
import cn.dorreza.library.views.controls.PayMethodPopup;
import cn.dorreza.library.views.controls.ShareDialog2;

import cn.dorreza.library.common.Logger;
import com.drabeto.borrow.R;
import com.google.gson.JsonObject;
import com.tencent.android.tpush.XGPushManager;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements FileChooserCallback so the chrome client hands its pending upload callbacks here, and
 * OnShareListener so ShareDialog2 reports the chosen target through shareType.
 */
public class MallCommonH5Activity extends Activity implements FileChooserChromeClient.FileChooserCallback, ShareDialog2.OnShareListener {
    /**
     * onReceivedError loads this bundled page in place of any page that fails to load.
     */
    public static final String ERROR_URL = "file:///android_asset/weberror.html";

    private static final String logTag = MallCommonH5Activity.class.getSimpleName();

    /**
     * Static, so it is shared by every instance: onCreate clears it, sendOrderMes sets it from the
     * order JSON, and paymentCallback reads it to build the "orderNo=..." POST body for the result
     * page.
     */
    public static String mallOrderNo = "";

    private ShareDialog2 shareDialog;
    /**
     * 跳转的url
     */
    private String currentUrl;
    /**
     * 当前加载的url
     */
    private String currentLoadUrl = "";

    /**
     * 判断URL是否匹配
     */
    private boolean urlMatched = true;
    /**
     * Created lazily by refresh as a loading dialog and dismissed by onPageFinished once the
     * reloaded page is done.
     */
    public Dialog errorDialog;

    /**
     * 判断应用宝是否失败
     */
    private boolean appStoreFailed = false;

    /**
     * downloadShareImage stores each share image here, named after the last path segment of its
     * URL.
     */
    private String shareCacheDir = Environment.getExternalStorageDirectory().getPath() + "/Facny/FancyShare/";

    /**
     * Stays null until the first startPayment; paymentCallback shows it on request start and
     * dismisses it on request end or error.
     */
    private Dialog loadingDialog=null;
    /**
     * Set by sendOrderMes and passed whole to submitDirectPay for either channel.
     */
    private JSONObject orderJson;
    /**
     * This field and courseShareText are read from the intent only when currentUrl is a coursepack
     * page, and shareClickListener reads them.
     */
    private String courseSharePicture;
    private String courseShareText;
    /**
     * Built by processShare; downloadShareImage fills in picture after a successful download, and
     * shareType passes it to WXShareHelper.
     */
    private MallWXShare shareInfo;
    /**
     * When not empty, the first load is a POST with this value as the body instead of a GET.
     */
    private String urlParam;
    /**
     * Holds shareId and customerId from the latest processShare; onResume posts them to the share
     * customer URL after a share completes.
     */
    private RequestParams requestParams;

    /**
     * Kept so ImagePicker.getResultPath can read the result in terms of the intent that started
     * the picker.
     */
    private Intent pickerIntent;
    private ImageButton backButton;
    private ImageButton rightButton;
    private TextView rightText;
    private TextView titleView;
    private WebView webView;
    private RelativeLayout titleBarLayout;
    private PayMethodPopup payDialog;
    /**
     * Only one of this and uploadMessageAboveL is used per chooser request; onActivityResult
     * checks this one first.
     */
    private ValueCallback<Uri> uploadMessage;
    private ValueCallback<Uri[]> uploadMessageAboveL;


    /**
     * initViews must run before loadData because loadData configures webView; with no "url" extra
     * the WebView stays empty.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mallcommonh5);

        mallOrderNo  = "";
        // Clears the share-report flags and the order flag so state left by an earlier instance
        // cannot trigger the report in onResume.
        FFApp.pushEnabled = false;
        FFApp.statEnabled = false;
        FFApp.imageCacheReady = false;
        currentUrl = getIntent().getStringExtra("url");
        urlParam  = getIntent().getStringExtra("urlParam");
        initViews();
        if(!AppUtils.isEmpty(currentUrl)){
            loadData(currentUrl);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The share report is sent only when both flags are true and a share was set up; shareType
        // sets statEnabled when the user picks a target.
        if(FFApp.statEnabled&&FFApp.pushEnabled) {
            if(requestParams!=null){

                // Both flags are cleared before the request, so each share is reported at most
                // once even if the activity resumes again.
                FFApp.statEnabled = false;
                FFApp.pushEnabled = false;

                ApiClient.fetchWithParamsDirect(this, ApiClient.getShareCustomerUrl(), requestParams, new JsonResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        AppUtils.log("CALL", "失败");
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        AppUtils.log("CALL", "成功");
                    }
                });
            }
        }
        else {
            // Clears both flags when only one is set, so it cannot pair with a flag set later.
            FFApp.statEnabled = false;
            FFApp.pushEnabled = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs the push SDK's activity tracking with this pause.
        XGPushManager.onActivityStoped(this);
    }

    @SuppressLint("AddJavascriptInterface")
    public void loadData(String url) {

        StringBuilder sbUrl = new StringBuilder();
        sbUrl.append(url);

        if(sbUrl.toString().contains("?")){
            if(!sbUrl.toString().contains("keyFrom=fsl")) {
                sbUrl.append("&keyFrom=fsl");
            }
        }else {
            sbUrl.append("?keyFrom=fsl");
        }

        String fid = FFApp.getInstance().getDqcPrefs().getFid();
        String token = FFApp.getInstance(). getDqcPrefs().getToken();

        String tokenHost = getIntent().getStringExtra("tokenHost");
        // fid and token are added only when no "fid" substring is present and either no tokenHost
        // was passed or the URL's host equals it, ignoring case. "&" is always correct here
        // because keyFrom already ensured a "?".
        if(fid!=null && !sbUrl.toString().contains("fid")
                && (tokenHost == null || tokenHost.equalsIgnoreCase(Uri.parse(url).getHost()))) {
            sbUrl.append("&fid="+fid+"&token="+token);
        }

        // Appends a marker to the default user agent so the pages can tell they run inside the
        // app.
        String ua = webView.getSettings().getUserAgentString();

        webView.getSettings().setUserAgentString(ua + "fancy1001");

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // Pages are always fetched from the network, not the HTTP cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setDomStorageEnabled(true);

        String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();

        webView.getSettings().setAppCachePath(appCachePath);

        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // The same object is registered under every name, so each name exposes all of its
        // @JavascriptInterface methods; onPageFinished relies on the "mall" name to call isInFsl
        // and processHTML.
        webView.addJavascriptInterface(this, "hideTitleBar");
        webView.addJavascriptInterface(this, "mall");
        webView.addJavascriptInterface(this, "processShare");
        webView.addJavascriptInterface(this, "sendOrderMes");
        webView.addJavascriptInterface(this, "fslTitle");
        webView.addJavascriptInterface(this, "isShowHead");
        webView.addJavascriptInterface(this, "callNative");
        webView.addJavascriptInterface(this, "back");
        webView.addJavascriptInterface(this, "getAppVersion");

        // Any download is handed to an ACTION_VIEW intent for its URL, and this page is closed.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                finish();
            }
        });

        webView.addJavascriptInterface(this, "toExchange");

        // The full tagged URL is kept for refresh and for the urlMatched check in onPageFinished.
        currentLoadUrl = sbUrl.toString();
        // the loaded url carries the token, so only the url without it is logged
        AppUtils.log("MYH5URL",urlParam + "=========initURL======"+url);

        // An empty or null urlParam means a plain GET; otherwise postUrl sends it as the body.
        if(AppUtils.isEmpty(urlParam)) {
            webView.loadUrl(currentLoadUrl);
        }else {
            postUrl(currentLoadUrl, urlParam);
        }

        // The load is asynchronous, so clients installed right after it still receive its
        // callbacks.
        webView.setWebChromeClient(new FileChooserChromeClient(MallCommonH5Activity.this));

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling the handler stops loading any page whose certificate fails.
                handler.cancel();
            }

            // urlMatched stays true until onPageFinished sees the first page finish at
            // currentLoadUrl; until then navigation stays in this WebView and currentLoadUrl
            // follows it. After that, each link is diverted to a native screen, the app store,
            // dropped, or opened in a new instance.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                AppUtils.log("MYH5URL", "=========shouldOverrideUrlLoading======" + url);

                if (urlMatched) {
                    currentLoadUrl = url;
                } else {
                    if (!AppUtils.isEmpty(url)){
                        String goURL = "";
                        try {
                            // If decoding fails, goURL stays "" and falls to the last branch,
                            // whose new instance loads nothing because its url is empty.
                            goURL = URLDecoder.decode(url, "UTF-8");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // A link to the activity list opens MainActivity and sets
                        // crashReportEnabled.
                        if (goURL.contains("/activity/myActivity.html")) {
                            FFApp.crashReportEnabled = true;
                            Intent intent = new Intent(MallCommonH5Activity.this, MainActivity.class);
                            startActivity(intent);
                            return true;
                        } else if (FFApp.debugEnabled && goURL.contains("/order/myOrder.html")) {
                            FFApp.debugEnabled = true;
                            Intent intent = new Intent(MallCommonH5Activity.this, MainActivity.class);
                            startActivity(intent);
                            return true;

                        } else if (goURL.startsWith("tmast://appdetails")) {
                            try {
                                // A failed launch sets appStoreFailed, which lets later saweb
                                // links reach the last branch instead of being dropped.
                                Intent toMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(toMarket);
                                appStoreFailed = false;
                            } catch (Exception e) {
                                appStoreFailed = true;
                                AppUtils.showToast(MallCommonH5Activity.this, "请先下载应用宝");
                            }

                            return true;
                        } else if (!appStoreFailed && goURL.startsWith("http://saweb.3g.qq.com/")) {
                            AppUtils.log("MYH5URL", "=====杀死本次链接====");
                            return true;
                        } else {
                            // Any other link opens a new instance with the decoded URL. tokenHost
                            // is passed on, or taken from currentUrl's host, so child pages get
                            // fid and token only on that same host.
                            Intent intent = new Intent();
                            intent.setClass(MallCommonH5Activity.this, MallCommonH5Activity.class);
                            intent.putExtra("url", goURL);
                            String tokenHost = getIntent().getStringExtra("tokenHost");
                            intent.putExtra("tokenHost", tokenHost != null ? tokenHost : Uri.parse(currentUrl).getHost());
                            startActivity(intent);
                            return true;
                        }
                    }else {
                        // An empty URL is loaded in place.
                        webView.loadUrl(url);
                    }
                }
                // Returning false lets the WebView load the URL itself.
                return false;
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                AppUtils.log("MYH5URL", "=====onLoadResource====加载资源======"+url);

            }

            // This overload reports main-frame failures; the bundled error page replaces the
            // failed one.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                AppUtils.log("MYH5URL", "=====加载错误页面=====");
                view.loadUrl(ERROR_URL);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                String title = view.getTitle();
                AppUtils.log("MYH5URL", "=========加载完成======" + title);

                // Skips titles that are blank, contain "http" or appear inside the URL, such as
                // the URL-like title a page without a <title> gets; processHTML may still set the
                // title below.
                if (title != null && !title.equals("about:blank") && !title.contains("http")
                        && !url.contains(title)) {
                    titleView.setText(title);
                }

                try {
                    if (currentLoadUrl.equals(URLDecoder.decode(url, "utf-8"))) {
                        urlMatched = false;
                    } else {
                        urlMatched = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Closes the dialog that refresh opened.
                if (errorDialog != null && errorDialog.isShowing()) {
                    errorDialog.dismiss();
                }

                //开启调用JavaScript方法
                webView.loadUrl("javascript:window.mall.isInFsl()");
                // Passes the value of the J-fsl-title element to processHTML; if the element is
                // missing, reading .value throws in the page and processHTML is not called.
                webView.loadUrl("javascript:window.mall.processHTML(document.getElementById('J-fsl-title').value);");
            }
        });

    }
    /**
     * Bridge methods are called off the UI thread, so view changes are posted to it.
     */
    @JavascriptInterface
    public void hideTitleBar(){
        MallCommonH5Activity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                titleBarLayout.setVisibility(View.GONE);
            }
        });
    }


    /**
     * An empty value is ignored, so the title from onPageFinished remains.
     */
    @JavascriptInterface
    public void processHTML(final String html) {
        MallCommonH5Activity.this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                AppUtils.log("MYH5URL", "=========html======" + html);
                if(!AppUtils.isEmpty(html)) {
                    titleView.setText(html);
                }
            }
        });
    }
    /**
     * Opens the login screen and closes this page.
     */
    @JavascriptInterface
    public void fslLogin() {
        MallCommonH5Activity.this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setClass(MallCommonH5Activity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }


    /**
     * Returns true to any page script that calls it.
     */
    @JavascriptInterface
    public boolean isInFsl() {
        return true;
    }

    /**
     * Shows the loading dialog, then reloads the last tracked URL; onPageFinished dismisses the
     * dialog.
     */
    @JavascriptInterface
    public void refresh() {
        if (errorDialog == null) {
            errorDialog = DialogUtils.createLoadingDialog(this, "正在刷新，请稍等");
        }
        if (!errorDialog.isShowing()) {
            errorDialog.show();
        }

        MallCommonH5Activity.this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                webView.loadUrl(currentLoadUrl);
            }
        });
    }
    /**
     * Returns the app's version name to the page.
     */
    @JavascriptInterface
    public String getAppVersion() {
      return FFApp.getInstance().getVersionName();
    }

    /**
     * Expects JSON with "pageName"; its last dot-separated segment picks the target. Example:
     * {"pageName":"a.b.RecordActivity","isbn":"9"} gives "RecordActivity" and index 0, so an
     * intent for class a.b.RecordActivity with extra isbn is stored as FFApp's pendingIntent and
     * MainActivity opens with UserFragment set. Unknown names give index -1 and nothing happens.
     */
    @JavascriptInterface
    public void gotoAppPage(final String str) {

        AppUtils.log("MYH5URL", "=========html======" + str);

        MallCommonH5Activity.this.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                JSONObject obj = null;
                try {
                    obj = new JSONObject(str);
                    String pageName = obj.get("pageName").toString();

                    // A name without dots splits into itself, so a bare class name still selects a
                    // branch.
                    String s = pageName.split("\\.")[pageName.split("\\.").length-1];
                    int index = -1;
                    switch (s){
                        case "RecordActivity":
                            index = 0;break;
                        case "MyWalletActivity":
                            index = 1;break;
                        case "ExchangeActivity":
                            index = 2;break;
                        case "VIPActivity":
                            index = 3;break;
                        case "EditBabyActivity":
                            index = 4;break;
                        case "FNCGoldTeacherlHomePageTableViewController":
                            index = 5;break;
                        case"FNCPostingViewController":
                            index = 6;break;
                        case"FNCCommunityReplyViewController":
                            index = 7;break;
                        case"MyIntegrationPage":
                            index = 8;break;
                        default:break;
                    }

                    switch (index){
                        case 0:
                            // Cases 0 to 4 load pageName with Class.forName, so it must be a full
                            // class name; if it is not, the exception is caught below and nothing
                            // opens.
                            Intent intent = new Intent(MallCommonH5Activity.this, Class.forName(pageName));
                            if (!obj.isNull("isbn")) {
                                intent.putExtra("isbn", obj.get("isbn").toString());
                            }
                            if (!obj.isNull("bookCover")) {
                                intent.putExtra("picurl", obj.get("bookCover").toString());
                            }
                            if (!obj.isNull("bookName")) {
                                intent.putExtra("name", obj.get("bookName").toString());
                            }

                            // The target intent is not started here; it is left in pendingIntent
                            // and MainActivity is opened with UserFragment.
                            FFApp.getInstance().pendingIntent = intent;
                            Intent intent1 = new Intent(MallCommonH5Activity.this, MainActivity.class);
                            intent1.putExtra("UserFragment",true);
                            startActivity(intent1);
                            break;
                        case 1:
                            Intent intent2 = new Intent(MallCommonH5Activity.this, Class.forName(pageName));
                            FFApp.getInstance().pendingIntent = intent2;
                            Intent intent3 = new Intent(MallCommonH5Activity.this, MainActivity.class);
                            intent3.putExtra("UserFragment",true);
                            startActivity(intent3);
                            break;
                        case 2:
                            Intent intent4 = new Intent(MallCommonH5Activity.this, Class.forName(pageName));
                            FFApp.getInstance().pendingIntent = intent4;
                            Intent intent5 = new Intent(MallCommonH5Activity.this, MainActivity.class);
                            intent5.putExtra("UserFragment",true);
                            startActivity(intent5);
                            break;
                        case 3:
                            Intent intent6 = new Intent(MallCommonH5Activity.this, Class.forName(pageName));
                            FFApp.getInstance().pendingIntent = intent6;
                            Intent intent7 = new Intent(MallCommonH5Activity.this, MainActivity.class);
                            intent7.putExtra("UserFragment",true);
                            startActivity(intent7);
                            break;
                        case 4:
                            Intent intent8 = new Intent(MallCommonH5Activity.this, Class.forName(pageName));
                            FFApp.getInstance().pendingIntent = intent8;
                            Intent intent9 = new Intent(MallCommonH5Activity.this, MainActivity.class);
                            intent9.putExtra("UserFragment",true);
                            startActivity(intent9);
                            break;
                        case 5:
                            // The teacher page key opens AnchorCenterActivity, passing "fid" as
                            // the "Fid" extra when present.
                            Logger.log("pageName" +pageName);

                            Intent intent10 = new Intent(MallCommonH5Activity.this, AnchorCenterActivity.class);
                            if (!obj.isNull("fid"))
                            {
                                intent10.putExtra("Fid", obj.get("fid").toString());
                            }

                            startActivity(intent10);

                            break;
                        case 6:
                            // When logged in, a postId opens the screen with is_post_comment false
                            // and a boardId opens it with true; request code 3 makes
                            // onActivityResult reload this page when it returns OK. When logged
                            // out, login opens instead.
                            if(AppUtils.isLoggedIn()) {
                                Intent intent11 = new Intent(MallCommonH5Activity.this, CommunityActivity.class);
                                if (!obj.isNull("postId")) {
                                    intent11.putExtra("community_comment_id", obj.getString("postId"));
                                    intent11.putExtra("is_post_comment", false);
                                    startActivityForResult(intent11, 3);
                                }
                                if (!obj.isNull("boardId")) {
                                    intent11.putExtra("community_comment_id", obj.getString("boardId"));
                                    intent11.putExtra("is_post_comment", true);
                                    startActivityForResult(intent11, 3);
                                }
                            }
                            else {
                                AppUtils.startLogin(MallCommonH5Activity.this);
                            }
                            break;
                        case 7:
                            if(AppUtils.isLoggedIn()){
                                //回复
                                Intent intent12 = new Intent(MallCommonH5Activity.this, CommunityReplyActivity.class);

                                // getString throws if replayToUserName or replayToUserId is
                                // missing, so the reply screen only opens when all three keys are
                                // present.
                                if (!obj.isNull("replayId")) {
                                    intent12.putExtra("community_reply_id", obj.getString("replayId"));
                                    intent12.putExtra("reply_to_user_name", obj.getString("replayToUserName"));
                                    intent12.putExtra("reply_to_user_id", obj.getString("replayToUserId"));
                                    intent12.putExtra("is_post_comment", false);
                                    startActivityForResult(intent12,3);
                                }
                            }else {
                                AppUtils.startLogin(MallCommonH5Activity.this);
                            }
                            break;
                        case 8:
                          // Opens the points page with no extras.
                          startActivity(new Intent(MallCommonH5Activity.this, MyPointActivity.class));
                            break;
                        default:break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }



    /**
     * Sets the title as given, even when empty, unlike processHTML.
     */
    @JavascriptInterface
    public void fslTitle(final String str) {

        MallCommonH5Activity.this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                titleView.setText(str);
            }
        });
    }


    /**
     * Only the exact string "true" shows the title bar; any other value hides it.
     */
    @JavascriptInterface
    public void isShowHead(final String str) {
        MallCommonH5Activity.this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if(str.equals("true")){
                    titleBarLayout.setVisibility(View.VISIBLE);
                }else {
                    titleBarLayout.setVisibility(View.GONE);
                }
            }
        });
    }


    /**
     * Parses the order and stores its orderNo statically before payment starts. If the order has
     * no "isActivity" key, debugEnabled is set so the order list link is later diverted to
     * MainActivity; otherwise crashReportEnabled is set for the activity list link.
     */
    @JavascriptInterface
    public void sendOrderMes(final String str) {
        try {
            // Setting imageCacheReady here is undone by the next onCreate.
            FFApp.imageCacheReady = true;
            orderJson = new JSONObject(str);
            mallOrderNo = orderJson.get("orderNo").toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        MallCommonH5Activity.this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if(orderJson.isNull("isActivity")){
                    FFApp.crashReportEnabled = false;
                    FFApp.debugEnabled = true;
                }
                else{
                    AppUtils.log("myActivity", "我的活动");
                    FFApp.crashReportEnabled = true;
                    FFApp.debugEnabled = false;
                }
                startPayment();
            }
        });
    }

    /**
     * Sets frescoInitialized and opens MainActivity with UserFragment, leaving this page open.
     */
    @JavascriptInterface
    public void toExchange() {
        FFApp.frescoInitialized=true;
        Intent intent2 = new Intent(this, MainActivity.class);
        intent2.putExtra("UserFragment",true);
        startActivity(intent2);
    }


    /**
     * Calls that arrive while a share dialog is showing are ignored. Every key below is required;
     * a missing one throws JSONException, is logged, and no dialog opens.
     */
    @JavascriptInterface
    public void processShare(final String str) {

        if(shareDialog==null|| !shareDialog.isShowing()) {

            // WXShareHelper is set up before shareType can use it.
            WXShareHelper.getInstance().init(this);
            shareInfo = new MallWXShare();

            try {
                JSONObject result = new JSONObject(str);
                requestParams = new RequestParams();

                requestParams.put("shareId",result.getString("shareId"));
                requestParams.put("customerId",result.getString("customerId"));

                shareInfo.shareType = result.getString("shareType");
                shareInfo.webpageUrl = result.getString("shareURL");
                shareInfo.title = result.getString("shareTitle");
                shareInfo.content = result.getString("shareSubTitle");
                String shareImageURL = result.getString("shareImageURL");

                AppUtils.log("share", "=====share======" + str);

                downloadShareImage(shareImageURL);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }



    /**
     * Lets the page close itself.
     */
    @JavascriptInterface
    public void back() {
        finish();
    }


    /**
     * Opens NgKidsDetailsActivity with RESULT -1 and closes the two media activities through their
     * static instances along with this page.
     */
    @JavascriptInterface
    public void callNative() {
        startActivity(new Intent(this, NgKidsDetailsActivity.class).putExtra("RESULT", -1));
        NgMediaActivity.instance.finish();
        NgMediaEditActivity.instance.finish();
        finish();
    }


    /**
     * The right-hand control is picked by the first substring of currentUrl that matches, in the
     * same order rightClickListener checks. Example: a URL containing "/activity/myActivity.html"
     * shows the hot_activity icon, and a click opens the hot activity URL.
     */
    private void initViews(){


        backButton  = (ImageButton)findViewById(R.id.mall_common_h5_back_btn);
        rightButton = (ImageButton)findViewById(R.id.mall_right_btn);
        titleView = (TextView) findViewById(R.id.mall_common_h5_txt_title);
        rightText = (TextView) findViewById(R.id.tv_mall_right);
        webView = (WebView) findViewById(R.id.webView);
        titleBarLayout = (RelativeLayout)findViewById(R.id.mall_common_h5_title_bar_layout);




        if(!AppUtils.isEmpty(currentUrl)&&currentUrl.contains("/activity/myActivity.html")){
            rightButton.setVisibility(View.VISIBLE);
            rightButton.setImageResource(R.drawable.hot_activity);
            rightButton.setOnClickListener(rightClickListener);
        }else if(!AppUtils.isEmpty(currentUrl)&&currentUrl.contains("/activity/hotActivity.html")){
            rightButton.setVisibility(View.VISIBLE);
            rightButton.setImageResource(R.drawable.my_activity);
            rightButton.setOnClickListener(rightClickListener);
        }else if(!AppUtils.isEmpty(currentUrl)&&currentUrl.contains("/activity/activityDetail.html")){
            rightButton.setVisibility(View.VISIBLE);
            rightButton.setImageResource(R.drawable.hot_activity);
            rightButton.setOnClickListener(rightClickListener);
        } else if(!AppUtils.isEmpty(currentUrl)&&currentUrl.contains("/activity/signup.html")){
            rightButton.setVisibility(View.VISIBLE);
            rightButton.setImageResource(R.drawable.hot_activity);
            rightButton.setOnClickListener(rightClickListener);
        } else if(!AppUtils.isEmpty(currentUrl)&&currentUrl.contains("/channel/index.html")){
            rightButton.setVisibility(View.VISIBLE);
            rightButton.setImageResource(R.drawable.shop_car);
            rightButton.setOnClickListener(rightClickListener);
        } else if(!AppUtils.isEmpty(currentUrl)&&currentUrl.contains("http://m.mall.example/coursepack")){
            courseShareText = getIntent().getStringExtra("courseShareText");
            courseSharePicture = getIntent().getStringExtra("courseSharePicture");
            rightText.setVisibility(View.VISIBLE);
            rightText.setOnClickListener(shareClickListener);
        }

        // Returns result code 2 to the caller before closing.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MallCommonH5Activity.this, MainActivity.class);
                setResult(2, intent);
                finish();
            }
        });
    }

    /**
     * Reads currentUrl again at click time to choose the page to open, mirroring the icon choice
     * in initViews.
     */
    View.OnClickListener rightClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (!AppUtils.isEmpty(currentUrl) && currentUrl.contains("/activity/myActivity.html")) {
                openPage(ApiClient.getHotActivityUrl());
            } else if (!AppUtils.isEmpty(currentUrl) && currentUrl.contains("/activity/hotActivity.html")) {
                openPage(ApiClient.getMyActivityUrl());
            } else if (!AppUtils.isEmpty(currentUrl) && currentUrl.contains("/activity/activityDetail.html")) {
                openPage(ApiClient.getHotActivityUrl());
            } else if (!AppUtils.isEmpty(currentUrl) && currentUrl.contains("/activity/signup.html")) {
                openPage(ApiClient.getHotActivityUrl());
            } else if (!AppUtils.isEmpty(currentUrl) && currentUrl.contains("/channel/index.html")) {
                openPage(ApiClient.getCartUrl());
            }
        }
    };

    /**
     * Builds and sends a WeChat webpage share for the course.
     */
    View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String shareTitle = "";
            ArrayList<Baby> localBabys = BabyManager.getInstance().getLocalBabies();
            // Exactly one local baby gives a title with that baby's name; zero or more than one
            // gives the generic title.
            if(localBabys.size()!=0&&localBabys.size()<=1)
            {
                if(localBabys.size()==1)
                {
                    String babyName = localBabys.get(0).babyName;
                    shareTitle = "我和" + babyName + "完成了：" + courseShareText + "，快来加入我们吧！";
                }
            }
            else
            {
                shareTitle ="我完成了：" + courseShareText + "，快来加入我们吧！";
            }

            String shareContent = "来小小阅读家和孩子一起完成亲子项目，培养孩子想象力、表达力和创造力。";
            // The picture URL is built from the picture key passed in the intent.
            String sharePicUrl = "http://image.mall.example/"+courseSharePicture+"/sscc_h120_w120";
            // currentUrl is the raw "url" extra, so the shared link carries no keyFrom, fid or
            // token.
            String shareUrl = currentUrl;  //网址

            WeChatShareManager.getInstance().shareWebpage(MallCommonH5Activity.this, shareTitle, shareContent, sharePicUrl, shareUrl);
        }
    };

    /**
     * Loading about:blank replaces the page so it stops running; it is posted to the WebView, so
     * it runs after finish returns.
     */
    @Override
    public void finish() {
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("about:blank");
            }
        });

        // Clearing debugEnabled means the order list link is diverted only after a new
        // sendOrderMes.
        FFApp.debugEnabled = false;
        super.finish();
    }


    /**
     * Back is handled by AppUtils.closeActivity rather than WebView history; other keys return
     * false so default handling applies.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                AppUtils.closeActivity(this);
                break;
            default:
                ret = false;
                break;
        }
        return ret;
    }

    /**
     * No tokenHost is passed, so the new instance adds fid and token for whatever host the URL
     * has.
     */
    private void openPage(String url){
        startActivity(new Intent(this, MallCommonH5Activity.class).putExtra("url", url));
    }

    private void downloadShareImage(String imgURL){

        if(shareInfo.shareType.equals("2")) {
            shareDialog = new ShareDialog2(this);
            shareDialog.show();
            shareDialog.setShareListener(this);
        }
        else {

            File tmpFile = new File(shareCacheDir + imgURL.split("/")[imgURL.split("/").length-1]);

            // Creates the cache folders the first time a given file is needed.
            if (!tmpFile.exists()) {
                tmpFile.getParentFile().mkdirs();
            }

            File file = touchFile(tmpFile);

            ApiClient.downloadImage(imgURL, file, new FileResponseHandler(file) {

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {

                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, File file) {

                    shareInfo.picture = file.getPath();
                    shareDialog = new ShareDialog2(MallCommonH5Activity.this);
                    shareDialog.show();
                    shareDialog.setShareListener(MallCommonH5Activity.this);
                }
            });
        }
    }

    /**
     * Creates the file if it is missing; an IOException is only logged and the same File is
     * returned.
     */
    private File touchFile(File file) {

        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return file;

    }


    /**
     * statEnabled is set for every type so onResume can report the share; type 1 or 2 is passed to
     * WXShareHelper, and other values send nothing.
     */
    @Override
    public void shareType(int type) {

        FFApp.statEnabled = true;
        switch (type) {
            case 1:
                WXShareHelper.getInstance().shareToWx(1, shareInfo);
                break;
            case 2:
                WXShareHelper.getInstance().shareToWx(2, shareInfo);
                break;
        }
    }

    /**
     * Creates the loading dialog once, then uses the channel flags cached in MallPrefs if already
     * loaded, or fetches them first.
     */
    private void startPayment(){

        if( loadingDialog == null){
            loadingDialog = DialogUtils.createLoadingDialog(this,"正在获取支付信息");
        }

        if(FFApp.getInstance().getMallPrefs().isChannelsLoaded()) {
            showPayDialog();
        } else {
            fetchPayChannels();
        }
    }


    /**
     * The popup is built once per instance, so the options shown are those enabled when it was
     * first built. Each option builds a Channel from MallPrefs and submits orderJson with
     * paymentCallback.
     */
    private void showPayDialog(){

        if(payDialog==null) {
            payDialog = new PayMethodPopup(this);

            if(FFApp.getInstance().getMallPrefs().isAlipayEnabled()) {
                payDialog.showAlipayOption();
            }

            if(FFApp.getInstance().getMallPrefs().isWechatEnabled()) {
                payDialog.showWechatOption();
            }

            payDialog.setPayListener(new PayMethodPopup.OnPayListener() {

                @Override
                public void onWechatPay() {

                    AppUtils.log("WX", "============payJson======" + String.valueOf(orderJson));

                    Channel c = new Channel();
                    c.channelId = FFApp.getInstance().getMallPrefs().getWechatChannelId();
                    c.category = FFApp.getInstance().getMallPrefs().getWechatCategory();
                    c.description = "微信";
                    DirectPayManager.getInstance().submitDirectPay(MallCommonH5Activity.this, orderJson, c, paymentCallback);

                    payDialog.dismiss();
                }

                @Override
                public void onAlipayPay() {

                    Channel c = new Channel();
                    c.channelId = FFApp.getInstance().getMallPrefs().getAlipayChannelId();
                    c.category = FFApp.getInstance().getMallPrefs().getAlipayCategory();
                    c.description = "支付宝";
                    DirectPayManager.getInstance().submitDirectPay(MallCommonH5Activity.this, orderJson, c, paymentCallback);

                    payDialog.dismiss();
                }
            });
        }

        // The popup is anchored to the layout's root view.
        payDialog.showAtBottom(findViewById(R.id.rootView));
    }

    /**
     * Clears the cached channels and posts the current time to the channels URL. Only "Type" 1
     * entries count: "Category" 0 enables WeChat and 1 enables Alipay, each storing its
     * "ChannelId". Example: a Result of [{"Type":1,"Category":1,"ChannelId":"7"}] marks channels
     * loaded, enables Alipay with id "7", and leaves WeChat off after the reset.
     */
    private void fetchPayChannels() {

        FFApp.getInstance().getMallPrefs().reset();

        String currentTime = String.valueOf(AppUtils.getCurrentTime());

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("time", currentTime);

        JsonObject jsonObject = RequestHelper.toSortedJson(map);
        List<NameValuePair> nameValuePairs = RequestHelper.toNameValuePairs(map);

        ApiClient.postFormToServiceUrl(this, ApiClient.getPaymentChannelsUrl(), nameValuePairs, jsonObject, currentTime, new JsonResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {

                try {

                    JSONObject temp = null;

                    JSONObject jo = new JSONObject(responseString);
                    JSONArray ja = jo.getJSONArray("Result");

                    for(int i = 0 ; i < ja.length() ;++i) {

                        temp = (JSONObject) ja.get(i);

                        if (temp.getInt("Type") == 1) {

                            FFApp.getInstance().getMallPrefs().setChannelsLoaded(true);

                            if(temp.getInt("Category") == 0){
                                FFApp.getInstance().getMallPrefs().setWechatEnabled(true);
                                FFApp.getInstance().getMallPrefs().setWechatChannelId(temp.getString("ChannelId"));
                            }else if(temp.getInt("Category") == 1){
                                FFApp.getInstance().getMallPrefs().setAlipayEnabled(true);
                                FFApp.getInstance().getMallPrefs().setAlipayChannelId(temp.getString("ChannelId"));
                            }
                        }
                    }

                    // The popup opens even if no Type 1 entry arrived; channelsLoaded then stays
                    // false, so the next payment fetches again.
                    showPayDialog();


                } catch(Exception e) {
                    e.printStackTrace();

                    // A malformed response shows the same server error toast as a failed request.
                    AppUtils.showToast(MallCommonH5Activity.this, "服务器异常");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                AppUtils.showToast(MallCommonH5Activity.this, "服务器异常");
            }
        });
    }



    /**
     * Any non-OK result cancels a pending file chooser, including a cancelled community screen
     * (request 3), which then does not reload. Requests 0 and 1 are the camera and gallery pickers
     * from showOptions.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (resultCode != RESULT_OK) {
            cancelFileChooser();
            return;
        }

        switch (requestCode) {
            case 0:
            case 1:
                try {
                    // No pending chooser means the result is dropped.
                    if (uploadMessage == null && uploadMessageAboveL == null) {
                        return;
                    }

                    String sourcePath = ImagePicker.getResultPath(this, pickerIntent, intent);
                    // The picked file must exist; otherwise the chooser is answered with no file.
                    if (!TextUtils.isEmpty(sourcePath) && new File(sourcePath).exists()) {

                        Uri uri = Uri.fromFile(new File(sourcePath));

                        if(uploadMessage != null){
                            // 使用旧版API
                            uploadMessage.onReceiveValue(uri);
                        }else if (uploadMessageAboveL != null) {
                            //适配android 5.0
                            uploadMessageAboveL.onReceiveValue(new Uri[] {uri});
                        }

                    } else {
                        Log.w(logTag, "sourcePath empty or not exists.");
                        cancelFileChooser();
                    }
                }  catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 3:

                 // A community screen returning OK reloads the page so it reflects the change.
                 webView.reload();

                break;
            default:
                break;
        }
    }

    /** Answers the page's pending file chooser with no file, so it can open again. */
    private void cancelFileChooser() {
        // Each callback is cleared after being answered, so cancelFileChooser never answers the
        // same one twice.
        if (uploadMessage != null) {
            uploadMessage.onReceiveValue(null);
            uploadMessage = null;
        } else if (uploadMessageAboveL != null) {
            uploadMessageAboveL.onReceiveValue(null);
            uploadMessageAboveL = null;
        }
    }

    /**
     * The pre-Lollipop chooser path stores the single-URI callback and asks for a source.
     */
    @Override
    public void openFileChooserCallBack(ValueCallback<Uri> uploadMsg, String acceptType) {
        uploadMessage = uploadMsg;
        showOptions();
    }

    /**
     * The Lollipop and later path stores the URI-array callback and asks for a source.
     */
    @Override
    public void openAndroid5FileChooserCallBack(ValueCallback<Uri[]> uploadMsg) {
        uploadMessageAboveL = uploadMsg;
        showOptions();
    }


    /**
     * Item 0 starts the camera with request 0 and any other item starts the gallery with request
     * 1. Cancelling the dialog answers the chooser with no file; picking an item does not trigger
     * cancel.
     */
    public void showOptions() {
        // setup the alert builder
        AlertDialog.Builder aDialog = new AlertDialog.Builder(this);

        aDialog.setOnCancelListener(new FileChooserCancelListener());
        aDialog.setTitle("选择");
        aDialog.setItems(R.array.options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        pickerIntent = ImagePicker.getCameraIntent();
                        startActivityForResult(pickerIntent, 0);
                        break;
                    default:
                        pickerIntent = ImagePicker.getGalleryIntent();
                        startActivityForResult(pickerIntent, 1);
                        break;
                }
            }
        });

        // show dialog
        aDialog.show();
    }

    /**
     * Dismissing the source dialog without a choice still answers the page's chooser.
     */
    private class FileChooserCancelListener implements DialogInterface.OnCancelListener {

        @Override
        public void onCancel(DialogInterface dialogInterface) {
            cancelFileChooser();
        }
    }




    /**
     * Posts urlParam as the body of the first load, for example "orderNo=123" from
     * paymentCallback; an exception is only logged and nothing loads.
     */
    private void postUrl(String url, String urlParam) {
        try {
            webView.postUrl(url, EncodingUtils.getBytes(urlParam, "BASE64"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Success and error each open a new instance on the matching result URL with the order number
     * as POST body; this instance stays open under it.
     */
    DirectPayManager.DirectPayListener paymentCallback = new DirectPayManager.DirectPayListener() {

        @Override
        public void onSuccess() {

            AppUtils.showToast(MallCommonH5Activity.this, "成功");

            Intent intent2 = new Intent(MallCommonH5Activity.this, MallCommonH5Activity.class);
            intent2.putExtra("url", ApiClient.getPaymentSuccessUrl());
            intent2.putExtra("urlParam", "orderNo=" + mallOrderNo);
            startActivity(intent2);
        }

        @Override
        public void onProcessing() {
            AppUtils.showToast(MallCommonH5Activity.this, "正在支付");
        }

        @Override
        public void onFailure() {
            AppUtils.showToast(MallCommonH5Activity.this, "支付失败,用户中途取消");
        }

        @Override
        public void onError(String msg) {
            // Dismisses the loading dialog before the toast and the failure page.
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }

            AppUtils.showToast(MallCommonH5Activity.this, msg);

            Intent intent2 = new Intent(MallCommonH5Activity.this, MallCommonH5Activity.class);
            intent2.putExtra("url", ApiClient.getPaymentFailedUrl());
            intent2.putExtra("urlParam", "orderNo=" + mallOrderNo);
            startActivity(intent2);
        }

        @Override
        public void onRequestEnd() {
            if(loadingDialog!=null) {
                loadingDialog.dismiss();
            }
        }

        // Shows the loading dialog that startPayment created.
        @Override
        public void onRequestStart() {
            if(loadingDialog!=null) {
                loadingDialog.show();
            }
        }
    };

}
