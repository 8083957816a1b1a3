/*
 * Hosts a mall web page in a WebView and connects it to native screens, sharing, payment and file
 * upload. onCreateView clears the shared FFApp flags, binds the views and calls loadWebPage.
 * loadWebPage adds keyFrom, fid and token to the URL, configures the WebView and exposes this
 * fragment to page script under several names. Its WebViewClient keeps the first navigation in
 * place and sends later ones to MainActivity, an app-store intent or a new MallCommonH5Activity.
 * File uploads run from FileChooserChromeClient through openFileChooserCallBack and
 * showFileChooser to onActivityResult, which answers the stored upload callback.
 */
package cn.dorreza.library.views;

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
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import cn.dorreza.library.FFApp;
import cn.dorreza.library.MainActivity;
import cn.dorreza.library.MallCommonH5Activity;
import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.BabyManager;
import cn.dorreza.library.common.FileChooserChromeClient;
import cn.dorreza.library.common.ImagePicker;
import cn.dorreza.library.common.WeChatShareManager;
import cn.dorreza.library.common.WXShareHelper;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.lib.http.RequestParams;
import cn.dorreza.library.model.Baby;
import cn.dorreza.library.model.MallWXShare;
import cn.dorreza.library.payment.DirectPayManager;
import cn.dorreza.library.views.controls.ShareDialog2;

import com.drabeto.borrow.R;
import com.tencent.android.tpush.XGPushManager;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.util.EncodingUtils;

public class MallFragment extends Fragment implements FileChooserChromeClient.FileChooserCallback, ShareDialog2.OnShareListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_mall, null);
        webView = (WebView) rootView.findViewById(R.id.webView);
        // orderNo is static, so this clears the order number for every instance each time a view
        // is created; payCallback.onSuccess reads it.
        orderNo = "";
        // Both flags are cleared so that onResume sends no share report until shareType sets
        // statEnabled again and pushEnabled is also set.
        FFApp.pushEnabled = false;
        FFApp.statEnabled = false;
        FFApp.imageCacheReady = false;
        // Starting address; it is also the value titleBackListener matches against and
        // shareClickListener shares as the link.
        currentUrl = "http://daily.mall.bookshop.example/rct/";
        bindViews();
        if(!AppUtils.isEmpty(currentUrl)) {
            loadWebPage(currentUrl);
        }
        return rootView;
    }


        @Override
    public void onResume() {
        super.onResume();
        // The share report is sent only when both flags are true, and both are cleared first, so
        // one arming produces at most one request; when requestClient is null the flags stay set.
        if (FFApp.statEnabled && FFApp.pushEnabled) {
            if(requestClient !=null){
                FFApp.statEnabled = false;
                FFApp.pushEnabled = false;
                // Both callbacks only log the outcome; nothing is retried and no state changes on
                // failure.
                ApiClient.fetchWithParamsDirect(getActivity(), ApiClient.getShareCustomerUrl(), requestClient, new JsonResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        AppUtils.log("CALL","失败");
                    }
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        AppUtils.log("CALL","成功");
                    }
                });
            }
        }else{
            FFApp.statEnabled = false;
            FFApp.pushEnabled = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        XGPushManager.onActivityStoped(getActivity());
    }

    /**
     * 用 webView 加载页面
     *
     * @param url
     */
    @SuppressLint("AddJavascriptInterface")
    public void loadWebPage(String url) {
        StringBuilder sbUrl = new StringBuilder();
        sbUrl.append(url);
        if(sbUrl.toString().contains("?")){
            if(!sbUrl.toString().contains("keyFrom=fsl")) {
                sbUrl.append("&keyFrom=fsl");
            }
        }else{
            sbUrl.append("?keyFrom=fsl");
        }
        String fid = FFApp.getInstance().getDqcPrefs().getFid();
        String token = FFApp.getInstance().getDqcPrefs().getToken();
        // A '?' is always present by now, so '&' is the correct joiner; the pair is skipped when
        // fid is null or when the text "fid" appears anywhere in the URL.
        if (fid != null && !sbUrl.toString().contains("fid")) {
            sbUrl.append("&fid=" + fid + "&token=" + token);
        }
        String ua = webView.getSettings().getUserAgentString();
        webView.getSettings().setUserAgentString(ua + "fancy1001");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);
        // Android 5.0 及以上允许混合内容
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        // The same object is registered under every name, so page script can call isInFsl or
        // processHTML through any of them; onPageFinished uses the "mall" name.
        webView.addJavascriptInterface(this, "hideTitleBar");
        webView.addJavascriptInterface(this, "mall");
        webView.addJavascriptInterface(this, "processShare");
        webView.addJavascriptInterface(this, "sendOrderMes");
        webView.addJavascriptInterface(this, "fslTitle");
        webView.addJavascriptInterface(this, "isShowHead"); //是否显示头部
        webView.addJavascriptInterface(this, "callNative");
        webView.addJavascriptInterface(this, "back"); //添加android后退方法
        webView.addJavascriptInterface(this, "getAppVersion"); //添加版本号获取

        // Any download the page starts is handed to an external ACTION_VIEW activity, and the host
        // activity is then finished.
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);

                getActivity().finish();
            }
        });
        webView.addJavascriptInterface(this, "toExchange");
        // lastUrl holds the decorated URL; onPageFinished compares each finished URL with it to
        // decide whether later navigations stay in this view.
        lastUrl = sbUrl.toString();
        AppUtils.log("MYH5URL",urlParam+"========="+"initURL"+"======"+lastUrl);
        // With no urlParam the page is fetched with GET; otherwise the parameters are posted as
        // the request body by postWebPage.
        if(AppUtils.isEmpty(urlParam)) {
            webView.loadUrl(lastUrl);
        }else{
            postWebPage(lastUrl,urlParam);
        }

        // This chrome client passes the page's file-input requests back to this fragment through
        // the FileChooserCallback methods.
        webView.setWebChromeClient(new FileChooserChromeClient(this));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // 证书无效时不继续加载
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                AppUtils.log("MYH5URL","========="+"shouldOverrideUrlLoading"+"======"+url);
                boolean promptDownload = false;
                //第一次加载前台进行处理
                if(isInitialLoad){
                    //加载初始链接
                    lastUrl = url;
                }else {
                    if (!AppUtils.isEmpty(url)) {
                        String goURL = "";
                        try {
                            // If decoding throws, goURL stays empty and matches none of the tests
                            // below, so the final branch opens MallCommonH5Activity with an empty
                            // url.
                            goURL = URLDecoder.decode(url, "UTF-8");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Links to the my-activity page leave the web flow: crashReportEnabled is
                        // set and MainActivity is started.
                        if (goURL.contains("/activity/myActivity.html")) {
                            FFApp.crashReportEnabled = true;
                            Intent intent = new Intent(getActivity(), MainActivity.class);
                            startActivity(intent);
                            promptDownload = true;
                        }else if(FFApp.debugEnabled && goURL.contains("/order/myOrder.html")){
                            FFApp.debugEnabled = true;
                            Intent intent = new Intent(getActivity(), MainActivity.class);
                            startActivity(intent);
                            promptDownload = true;
                        }else {
                            // 打开应用宝链接，打不开时提示先下载应用宝
                            if (goURL.startsWith("tmast://appdetails")) {
                                // The launch is attempted with the raw URL. If no activity can
                                // handle it, startActivity throws, and the failure is recorded in
                                // appStoreLaunchFailed and shown as a toast.
                                try {
                                    Intent viewIntent1 = new Intent("android.intent.action.VIEW",
                                            Uri.parse(url));
                                    startActivity(viewIntent1);
                                    appStoreLaunchFailed = false;
                                } catch (Exception e) {
                                    appStoreLaunchFailed = true;
                                    AppUtils.showToast(getActivity(), "请先下载应用宝");
                                }
                                promptDownload = true;
                            }else if (!appStoreLaunchFailed && goURL.startsWith("http://saweb.3g.qq.com/")) {
                                AppUtils.log("MYH5URL","=====杀死本次链接====");
                                promptDownload = true;
                            } else {
                                //在这个地方弹出新页面打开;
                                Intent intent = new Intent();
                                intent.setClass(getActivity(), MallCommonH5Activity.class);
                                intent.putExtra("url", goURL);
                                startActivity(intent);
                                promptDownload = true;
                            }
                        }
                    } else {
                        webView.loadUrl(url);
                    }
                }
                return promptDownload;

            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                AppUtils.log("MYH5URL","=====onLoadResource"+"===="+"加载资源"+"======"+url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                AppUtils.log("MYH5URL","=====加载错误页面=====");
                // Any main-frame load error replaces the page with the bundled error page from the
                // assets.
                view.loadUrl("file:///android_asset/weberror.html");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                String title = view.getTitle();
                AppUtils.log("MYH5URL","========="+"加载完成"+"======"+title);
                if (title != null && !title.equals("about:blank") && !title.contains("http") && !url.contains(title)) {
                    titleText.setText(title);
                }
                try {
                    // isInitialLoad becomes false only when the decoded finished URL equals
                    // lastUrl. A redirect to a different URL leaves it true, so the next
                    // navigation also loads in place and becomes the new lastUrl; a decoding
                    // failure leaves the flag unchanged.
                    if(lastUrl.equals(URLDecoder.decode(url, "utf-8"))) {
                        isInitialLoad = false;
                    } else {
                        isInitialLoad = true;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                // 关闭进度条
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                //通知页面处于Android此页面有title
                webView.loadUrl("javascript:window.mall.isInFsl()");
                //设置网页的顶部标题栏内容;
                webView.loadUrl("javascript:window.mall.processHTML(document.getElementById('J-fsl-title').value);");
            }
        });
    }

    @JavascriptInterface
    public boolean isInFsl() {
        return true;
    }

    @JavascriptInterface
    public void processHTML(final String html) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!AppUtils.isEmpty(html)) {
                    titleText.setText(html);
                }
            }
        });
    }

    /**
     * webView is looked up again by the same id as in onCreateView, so it refers to the same view.
     */
    private void bindViews() {
        backButton = (ImageButton) rootView.findViewById(R.id.mall_common_h5_back_btn);
        rightButton = (ImageButton) rootView.findViewById(R.id.mall_right_btn);
        titleText = (TextView) rootView.findViewById(R.id.mall_common_h5_txt_title);
        rightText = (TextView) rootView.findViewById(R.id.tv_mall_right);
        webView = (WebView) rootView.findViewById(R.id.webView);
        titleBarLayout = (RelativeLayout) rootView.findViewById(R.id.mall_common_h5_title_bar_layout);
    }

    private void openH5Page(String url) {
        startActivity(new Intent(getActivity(), MallCommonH5Activity.class).putExtra("url", url));
    }


    /**
     * 微信分享的点击回调方法
     *
     * @param type 分享类型
     */
    @Override
    public void shareType(int type) {
        FFApp.statEnabled = true;
        switch (type) {
            case 1:

                WXShareHelper.getInstance().shareToWx(1, wxShare);
                break;
            case 2:
                WXShareHelper.getInstance().shareToWx(2, wxShare);
                break;
        }
    }

    public Dialog progressDialog;
    private TextView rightText;
    private RelativeLayout titleBarLayout;
    private String currentUrl;
    /**
     * Decorated or last recorded initial URL; it starts empty, so no finished page matches it
     * until loadWebPage sets it.
     */
    private String lastUrl = "";
    /**
     * True until the recorded initial page finishes loading; while it is true, navigations stay in
     * this WebView.
     */
    private boolean isInitialLoad = true;

    private MallWXShare wxShare;
    private WebView webView;
    private ImageButton backButton;
    private ImageButton rightButton;
    private TextView titleText;
    private String shareImageId;
    /**
     * Set when the last app-store link could not be opened; it decides whether the app-store
     * host's http links are dropped or opened.
     */
    private boolean appStoreLaunchFailed = false;

    /**
     * Maps currentUrl to another page by path; the tests run in order and the first match wins.
     * For example, a URL containing "/activity/signup.html" opens the hot-activity page, and a URL
     * that matches none of the paths does nothing.
     */
    View.OnClickListener titleBackListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!AppUtils.isEmpty(currentUrl) && currentUrl.contains("/activity/myActivity.html")) {
                openH5Page(ApiClient.getHotActivityUrl());
            } else {
                if (!AppUtils.isEmpty(currentUrl) && currentUrl.contains("/activity/hotActivity.html")) {
                    openH5Page(ApiClient.getMyActivityUrl());
                } else {
                    if (!AppUtils.isEmpty(currentUrl) && currentUrl.contains("/activity/activityDetail.html")) {
                        openH5Page(ApiClient.getHotActivityUrl());
                    } else {
                        if (!AppUtils.isEmpty(currentUrl) && currentUrl.contains("/activity/signup.html")) {
                            openH5Page(ApiClient.getHotActivityUrl());
                        }else if(!AppUtils.isEmpty(currentUrl) && currentUrl.contains("/channel/index.html")){
                            openH5Page(ApiClient.getCartUrl());
                        }
                    }
                }
            }
        }
    };

    /**
     * Exactly one locally stored baby puts that baby's name in the title; zero or several babies
     * give the generic title. The picture URL is built from shareImageId, and the shared link is
     * currentUrl.
     */
    View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String shareTitle = "";
            ArrayList<Baby> localBabys = BabyManager.getInstance().getLocalBabies();
            if (localBabys.size() != 0 && localBabys.size() <= 1) {
                if (localBabys.size() == 1) {
                    String babyName = localBabys.get(0).babyName;
                    shareTitle = "我和" + babyName + "完成了：" + activityTitle + "，快来加入我们吧！";
                }
            } else {
                shareTitle = "我完成了：" + activityTitle + "，快来加入我们吧！";
            }
            String shareContent = "来小小阅读家和孩子一起完成亲子项目，培养孩子想象力、表达力和创造力。";
            String sharePicUrl = "http://image.bookshop.example/" + shareImageId + "/sscc_h120_w120";
            String shareUrl = currentUrl;
            WeChatShareManager.getInstance().shareWebpage(getActivity(), shareTitle, shareContent, sharePicUrl, shareUrl);
        }
    };

    /**
     * Shown when a payment request starts and dismissed when it ends or fails; it is skipped while
     * still null.
     */
    private Dialog loadingDialog = null;

    /**
     * 支付请求回调
     */
    DirectPayManager.DirectPayListener payCallback = new DirectPayManager.DirectPayListener() {
        @Override
        public void onSuccess() {
            AppUtils.showToast(getActivity(), "成功");
            Intent intent = new Intent(getActivity(), MallCommonH5Activity.class);
            intent.putExtra("url", ApiClient.getPaymentSuccessUrl());
            intent.putExtra("urlParam", "orderNo=" + orderNo);
            startActivity(intent);

        }

        @Override
        public void onFailure() {
            AppUtils.showToast(getActivity(), "支付失败,用户中途取消");
        }

        @Override
        public void onProcessing() {
            AppUtils.showToast(getActivity(), "正在支付");

        }

        @Override
        public void onRequestEnd() {

            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        }

        @Override
        public void onRequestStart() {

            if (loadingDialog != null) {
                loadingDialog.show();
            }
        }

        @Override
        public void onError(String errorDesc) {

            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            AppUtils.showToast(getActivity(), errorDesc);
            Intent intent = new Intent(getActivity(), MallCommonH5Activity.class);
            intent.putExtra("url", ApiClient.getPaymentFailedUrl());
            intent.putExtra("urlParam", "orderNo=" + MallCommonH5Activity.mallOrderNo);
            startActivity(intent);

        }
    };

    /**
     * Static, so it is shared by every instance and by payCallback, and it is reset to empty in
     * onCreateView.
     */
    public static String orderNo = "";
    private RequestParams requestClient;
    private String urlParam;
    private String activityTitle;


    View rootView;


    private String shareDir = Environment.getExternalStorageDirectory().getPath() + "/Facny/FancyShare/";

    //文件上传引用
    private android.webkit.ValueCallback<Uri> fileUploadCallback;
    private android.webkit.ValueCallback<Uri[]> fileUploadCallbackLollipop;
    /**
     * The intent last started by showFileChooser; onActivityResult passes it with the result data
     * to ImagePicker.getSourcePath to find the picked file.
     */
    private Intent chooserIntent;
    private static final String logTag = MallCommonH5Activity.class.getSimpleName();


    @Override
    public void openFileChooserCallBack(android.webkit.ValueCallback<Uri> uploadMsg, String acceptType) {
        fileUploadCallback = uploadMsg;
        showFileChooser();
    }

    @Override
    public void openAndroid5FileChooserCallBack(android.webkit.ValueCallback<Uri[]> uploadMsg) {
        fileUploadCallbackLollipop = uploadMsg;
        showFileChooser();
    }

    /** Answers the page's pending file chooser with no file, so it can open again. */
    private void cancelFileChooser() {
        if (fileUploadCallback != null) {
            fileUploadCallback.onReceiveValue(null);
            fileUploadCallback = null;
        } else if (fileUploadCallbackLollipop != null) {
            fileUploadCallbackLollipop.onReceiveValue(null);
            fileUploadCallbackLollipop = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            cancelFileChooser();
            return;
        }

        switch (requestCode) {
            case (0):
            case (1):
                try {
                    // The request may have been answered already, for example by the cancel
                    // listener, so there is nothing left to deliver.
                    if (fileUploadCallback == null && fileUploadCallbackLollipop == null) {
                        return;
                    }
                    String sourcePath = ImagePicker.getSourcePath(getActivity(), chooserIntent, data);
                    if (TextUtils.isEmpty(sourcePath) || !new File(sourcePath).exists()) {
                        Log.w(logTag, "sourcePath empty or not exists.");
                        cancelFileChooser();
                        break;
                    }
                    Uri uri = Uri.fromFile(new File(sourcePath));
                    if (fileUploadCallback != null) {
                        fileUploadCallback.onReceiveValue(uri);
                    } else if (fileUploadCallbackLollipop != null) {
                        fileUploadCallbackLollipop.onReceiveValue(new Uri[]{uri});
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                webView.reload();
                break;
        }
    }


    /**
     * Dismissing the dialog with back or an outside tap answers the page with null, so its file
     * input can be used again; choosing an item does not trigger this.
     */
    private class FileChooserCancelListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
            cancelFileChooser();
        }
    }


    /**
     * Item 0 starts the camera with request code 0, and any other item starts the gallery with
     * request code 1; onActivityResult handles both codes the same way.
     */
    public void showFileChooser() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setOnCancelListener(new FileChooserCancelListener());
        alertDialog.setTitle("选择");
        alertDialog.setItems(R.array.options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    chooserIntent = ImagePicker.createCameraIntent();
                    startActivityForResult(chooserIntent, 0);
                } else {
                    chooserIntent = ImagePicker.createGalleryIntent();
                    startActivityForResult(chooserIntent, 1);
                }
            }
        });

        alertDialog.show();
    }

    /**
     * Exceptions are only printed, so when building or posting the body fails, nothing is loaded.
     */
    private void postWebPage(String url, String urlParam) {
        try {
            webView.postUrl(url, EncodingUtils.getBytes(urlParam, "BASE64"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
