/*
 * Hosts a full-screen WebView that loads one configured page and keeps all further navigation
 * inside it. onCreate builds the view, looks up the address, and finishes with a toast when none
 * is configured. onKeyDown steps back through the history before letting back close the screen,
 * and onDestroy releases the view.
 */
package cn.dorreza.library;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.dorreza.library.common.AppUtils;

/**
 * The parent-child ("亲子") pages of the partner service, opened from the main tab bar. Extra
 * "mai_tao_forward_type" names the page (e.g. "HomePage"); its address comes from the app
 * config (UrlConfig key "MaiTao-" + type). Links open in the same view; back goes back a page.
 */
public class MaiTaoActivity extends Activity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the link here and returning true keeps every link in this view instead
                // of handing it to another app.
                view.loadUrl(url);
                return true;
            }
        });
        String forwardType = getIntent().getStringExtra("mai_tao_forward_type");
        // A missing extra falls back to HomePage, so no extra looks up MaiTao-HomePage.
        String url = AppUtils.getConfigUrl("MaiTao-" + (forwardType == null ? "HomePage" : forwardType));
        if (AppUtils.isEmpty(url)) {
            AppUtils.showToast(this, "页面暂时无法打开");
            finish();
            return;
        }
        webView.loadUrl(url);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }
}
