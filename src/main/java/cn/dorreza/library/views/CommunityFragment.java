/*
 * Hosts the community post list web page in a WebView and routes link clicks either inside the
 * WebView or out to other activities. onCreateView picks the production or test URL from the
 * server mode, syncs login cookies, and loads the page. The loadInWebView flag is shared between
 * the WebViewClient callbacks: onPageFinished clears it once the finished page equals homeUrl, and
 * after that shouldOverrideUrlLoading opens links in a new activity instead of navigating in
 * place. onResume and onActivityResult re-sync cookies and reload when the login state changes.
 */
package cn.dorreza.library.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.dorreza.library.FFApp;
import cn.dorreza.library.MainActivity;
import cn.dorreza.library.MallCommonH5Activity;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.PopupHelper;

import com.drabeto.borrow.R;

import java.net.URLDecoder;

public class CommunityFragment extends Fragment {

    private View rootView;
    private WebView webView;

    /**
     * Snapshot of the UC token taken at view creation; onResume compares it with the stored token
     * to detect a login change.
     */
    private String userKey;
    private String homeUrl = "";
    /**
     * True while the WebView is still reaching the home page, including redirects; false once the
     * home page is showing, so that taps leave this screen.
     */
    private boolean loadInWebView = true;//是否在webview中加载
    public Dialog loadingDialog;//加载框
    /**
     * Ensures the guide popup is requested at most once per fragment instance.
     */
    private boolean showGuide = true;
    /**
     * Kept so onHiddenChanged, which receives no inflater, can pass one to the guide popup.
     */
    private LayoutInflater inflater;
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
						   Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_mallcommonh5, null);
        this.inflater = inflater;
        userKey = FFApp.getInstance().getDqcPrefs().getUcToken();

        webView = (WebView) rootView.findViewById(R.id.webView);

        // Server mode 888 selects the production host; any other value uses the test host.
        homeUrl = FFApp.getInstance().getDqcPrefs().getServerMode() == 888 ? "https://community.example/w/post/PostList?boardId=1" : "http://community-test.example/w/post/PostList?boardId=1";

        // Cookies are synced before the first load so that the initial request already carries the
        // user and UC tokens.
        AppUtils.syncCookies(getActivity(), FFApp.getInstance().getDqcPrefs().getUserToken(), FFApp.getInstance().getDqcPrefs().getUcToken());

        loadUrl(homeUrl);

		return rootView;
	}

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // onHiddenChanged fires only when the fragment is shown or hidden by a transaction, so the
        // guide appears the first time the tab becomes visible.
        if (!hidden && showGuide) {
            showGuide = false;
            PopupHelper.getInstance().showCommunityGuideIfNeeded(getActivity().getWindow().getDecorView(), inflater, getResources().getDrawable(R.drawable.community_guide_one), getResources().getDrawable(R.drawable.community_guide_two));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A reload happens only when the stored token differs from the snapshot, for example after
        // logging in or out on another screen; the snapshot is updated first so that later resumes
        // do not reload again.
        if (webView != null && !userKey.equals(FFApp.getInstance().getDqcPrefs().getUcToken())) {
            userKey = FFApp.getInstance().getDqcPrefs().getUcToken();
            AppUtils.syncCookies(getActivity(), FFApp.getInstance().getDqcPrefs().getUserToken(), userKey);

            webView.reload();
        }
    }

    /**
     * 加载网页
     * @param url
     */
    @SuppressLint("JavascriptInterface")
    public void loadUrl(String url) {
        String userAgent = webView.getSettings().getUserAgentString();
        webView.getSettings().setUserAgentString(userAgent + "fancy1001");

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);//打开JS弹出窗口（提示对话框）
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        //js调用安卓方法
        webView.addJavascriptInterface(this, "mall");
        webView.addJavascriptInterface(this, "processShare"); // 分享数据
        webView.addJavascriptInterface(this, "sendOrderMes");
        webView.addJavascriptInterface(this, "fslTitle");
        webView.addJavascriptInterface(this, "isShowHead");
        webView.addJavascriptInterface(this, "callNative");
        webView.addJavascriptInterface(this, "back");
        webView.addJavascriptInterface(this, "toExchange");

        webView.loadUrl(url);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error){
                // Any certificate error cancels the load, so the page is not shown.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load the URL itself; true means this method
                // handled the navigation.
                boolean consumed = false;

                AppUtils.log("MYH5URL","=========shouldOverrideUrlLoading======" + url);

                if (loadInWebView) {
                    // While still heading to the home page, each redirect target becomes the new
                    // homeUrl, so the later comparison in onPageFinished matches the page that
                    // actually finishes.
                    homeUrl = url;
                } else {
                    if (!AppUtils.isEmpty(url)) {
                        Intent intent = new Intent();
                        String goURL = "";
                        try {
                            // If decoding fails, goURL stays empty, matches neither path, and
                            // MallCommonH5Activity is opened with an empty url extra.
                            goURL = URLDecoder.decode(url, "UTF-8");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (goURL.contains("/activity/myActivity.html")) {
                            FFApp.crashReportEnabled = true;

                            intent = new Intent(getActivity(), MainActivity.class);
                            startActivity(intent);
                        } else if (FFApp.debugEnabled && goURL.contains("/order/myOrder.html")) {
                            FFApp.debugEnabled = true;

                            intent = new Intent(getActivity(), MainActivity.class);
                            startActivity(intent);
                        } else {
                            intent.setClass(getActivity(), MallCommonH5Activity.class);
                            intent.putExtra("url", goURL);
                            startActivity(intent);
                        }
                        consumed = true;
                    } else {
                        // An empty URL is loaded into this WebView, and false is still returned.
                        CommunityFragment.this.webView.loadUrl(url);
                    }
                }

                return consumed;
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);

                AppUtils.log("MYH5URL","=====onLoadResource====加载资源======" + url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                AppUtils.log("MYH5URL","=====加载错误页面=====");

                // The bundled error page then finishes with an asset URL that differs from
                // homeUrl, so loadInWebView becomes true again.
                view.loadUrl("file:///android_asset/weberror.html");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                String title = view.getTitle();

                AppUtils.log("MYH5URL","=========加载完成======" + title);

                try {
                    // Example: the home URL finishes and equals homeUrl, so the flag becomes false
                    // and the next tapped link opens in a new activity. A page that finishes on
                    // any other URL sets the flag back to true. If decoding fails, the flag keeps
                    // its previous value.
                    if (homeUrl.equals(URLDecoder.decode(url, "utf-8"))) {
                        loadInWebView = false;
                    } else {
                        loadInWebView = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // loadingDialog is public and shown elsewhere; every page completion dismisses it
                // if it is open.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 3 with RESULT_OK re-syncs cookies and reloads; all other results are
        // ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 3:
                    AppUtils.syncCookies(getActivity(), FFApp.getInstance().getDqcPrefs().getUserToken(), FFApp.getInstance().getDqcPrefs().getUcToken());
                    webView.reload();

                    break;
            }
        }
    }
}
