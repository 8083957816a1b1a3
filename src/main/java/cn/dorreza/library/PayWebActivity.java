/*
 * Runs a wallet top-up inside a WebView. On creation it reads the Wallet passed in the intent and
 * posts a recharge-apply request carrying the time, EduSysNo and RequestAmount. When the reply's
 * Code is "OK", it loads the returned PayUrl with the order fields appended as a query string. A
 * loading dialog is shown before the request and hidden when a page finishes loading or the
 * request fails. The page can close the screen through the JavaScript object "wst", and after each
 * finished load the activity calls the page's javacalljs function.
 */
package cn.dorreza.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.DialogUtils;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.common.StatusBarTint;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.lib.http.RequestParams;
import cn.dorreza.library.model.Wallet;

import com.drabeto.borrow.R;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class PayWebActivity extends Activity implements View.OnClickListener {

    private ImageButton backButton;
    private WebView webView;
    /**
     * Created on first use by showProgress and reused after that; closePage drops the reference so
     * a later showProgress builds a new one.
     */
    private Dialog progressDialog = null;
    /**
     * Read from the "wallet" intent extra; initViews dereferences it at once to start the request,
     * so the extra must be present.
     */
    private Wallet wallet;
    /**
     * Relative gateway path for the recharge request, also used as the log tag for its response.
     */
    private final String applyUrl = "wallet/recharge/apply";
 
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From API 19 the status bar is made translucent so StatusBarTint can paint it with the
        // orange tint set below.
        if (Build.VERSION.SDK_INT >= 19)
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        
        setContentView(R.layout.activity_webpay);

        // Must be read before initViews, which sends the request from this object's fields.
        wallet = (Wallet)getIntent().getSerializableExtra("wallet");
        
        StatusBarTint tintManager =new StatusBarTint(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setNavigationBarTintEnabled(true);
        tintManager.setTintResource(R.color.ff_orange);
        initViews();
        bindListeners();

    }

    private void initViews() {
       
        backButton = (ImageButton) findViewById(R.id.btn_back);
        webView = (WebView) findViewById(R.id.pay_web);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webView.getSettings().setLoadWithOverviewMode(true);
        // Page scripts reach JsBridge as the global object wst, for example wst.finishActivity()
        // to close the activity.
        webView.addJavascriptInterface(new JsBridge(), "wst");
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link the page follows is loaded in this same WebView; returning true tells
                // the WebView the app has handled the navigation.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedSslError(WebView view,
                                           SslErrorHandler handler, SslError error) {
                handler.cancel();
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // After each finished load, including every page reached by following links, the
                // page's own javacalljs function is invoked.
                webView.loadUrl("javascript:javacalljs()");
                hideProgress();
            }
        });
      
        // The request starts here, so on success the dialog stays up until onPageFinished hides
        // it.
        submitRecharge(this, wallet.requestAmount, wallet.eduSysNo);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            closePage();
        }
        // Returns true for every key code, so no key reaches default handling; only the back key
        // has an effect.
        return true;
    }

    private void closePage() {
        if (progressDialog != null) {
            hideProgress();
            progressDialog = null;
        }
        finish();
    }

    private void bindListeners() {
        backButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                closePage();
                break;
        }
    }

    /**
     * Builds one parameter map and hands it to the gateway both as sorted JSON and as form pairs,
     * with the same time string also passed on its own. The context argument is used only for the
     * failure toast.
     */
    private void submitRecharge(final Activity context, String money, String eduSysNo) {
        showProgress();

        String currentTime =  String.valueOf(AppUtils.getCurrentTime());

        HashMap<String,String> paramsmap = new HashMap<String,String>();
        paramsmap.put("time",currentTime); 
        paramsmap.put("EduSysNo", eduSysNo);
        paramsmap.put("RequestAmount", money);

        JsonObject jsonBody = RequestHelper.toSortedJson(paramsmap);
        List<NameValuePair>  formParams  = RequestHelper.toNameValuePairs(paramsmap);
        ApiClient.postFormToGateway(this, applyUrl, formParams, jsonBody, currentTime, new JsonResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString)
            {

                AppUtils.log(applyUrl, responseString);
                try
                {
                    JSONObject jsonResp = new JSONObject(responseString);

                    // getString throws if Code or Message is absent; that lands in the catch below
                    // and shows the network error.
                    String code = jsonResp.getString("Code");
                    String message = jsonResp.getString("Message");
                    if (code.equals("OK"))
                    {
                        JSONObject data = jsonResp.getJSONObject("Result");
                        RequestParams params = new RequestParams();
                        // Only the first payment channel is used; an empty Channels array throws
                        // and is handled by the catch below.
                        params.put("channelId",data.getJSONArray("Channels").getJSONObject(0).getString("ChannelId"));
                        params.put("accountNo", data.getString("AccountNo"));
                        params.put("orderNo", data.getString("OrderNo"));
                        params.put("subject", data.getString("OrderSubject"));
                        params.put("amount", data.getString("OrderAmount"));
                        params.put("callbackurl", data.getString("BizCallbackUrl"));
                        // The dialog is left showing here; onPageFinished hides it when the pay
                        // page loads.
                        webView.loadUrl(getUrlWithQueryString(data.getString("PayUrl"), params));
                    }
                    else
                    {
                        hideProgress();
                        AppUtils.showToast(PayWebActivity.this, message);
                    }

                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    hideProgress();
                    AppUtils.showNetworkError(PayWebActivity.this);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error)
            {
                hideProgress();
                AppUtils.showToast(context,  "网络不通，请检查网络");
            }
        });
    }


    /**
     * 显示加载进度旋转器
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = DialogUtils.createLoadingDialog(this, "正在提交请求");
        }
        progressDialog.show();
    }

    /**
     * 隐藏加载进度旋转器
     */
    private void hideProgress() {
        // The checks let every path call this without knowing whether the dialog exists or is
        // visible.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public final class JsBridge {

        /**
         * Called from page script on a WebView background thread, so finish() is posted to the UI
         * thread.
         */
        @JavascriptInterface
        public void finishActivity() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    }


    /**
     * Appends the params as a query string, using "&" when the URL already contains "?" and "?"
     * otherwise. Example: "pay.do" with "a=1" gives "pay.do?a=1", while "pay.do?x=2" gives
     * "pay.do?x=2&a=1". Null params, or a param string that trims to empty or to a lone "?",
     * return the URL unchanged.
     */
    public String getUrlWithQueryString(String url,RequestParams params)
    {

        if (params != null)
        {
            // Convert RequestParams to a query string and append to url
            String paramString = params.getParamString().trim();
            if (!paramString.equals("") && !paramString.equals("?"))
            {
                url += url.contains("?") ? "&" : "?";
                url += paramString;
            }
        }
        return url;
    }
}
