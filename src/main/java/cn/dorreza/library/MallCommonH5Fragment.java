/*
 * Shows a mall H5 page in a WebView, starting at the wallets URL with a source marker and the
 * stored fid and token added as query parameters. The same fragment is exposed to page scripts
 * under several names and answers isInFsl. After the first page finishes loading, link taps leave
 * this WebView: two special pages send MainActivity flags, and every other link opens in a new
 * MallCommonH5Activity.
 */
package cn.dorreza.library;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.ApiClient;

import com.drabeto.borrow.R;

import java.net.URLDecoder;

public class MallCommonH5Fragment extends Fragment {
	View rootView;
	/**
	 * True while navigations should stay in this WebView; onPageFinished sets it false once the
	 * loaded URL equals currentUrl, after which link taps open new screens.
	 */
	private boolean isInitialLoad = true;
	String currentUrl = "";
	WebView webView;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_mallcommonh5, null);
		webView = (WebView) rootView.findViewById(R.id.webView);
		currentUrl = ApiClient.getMyWalletsUrl();
		loadUrlWithParams(currentUrl);
		return rootView;
	}

	/**
	 * Adds keyFrom=fsl once, with '?' or '&' as the URL needs, then adds fid and token only when a
	 * fid is stored and the URL has no "fid" yet; e.g. a URL without '?' gets
	 * "?keyFrom=fsl&fid=F&token=T".
	 */
	public void loadUrlWithParams(String url) {
		StringBuilder sbUrl = new StringBuilder();
		sbUrl.append(url);
		if(sbUrl.toString().contains("?")){
			if(!sbUrl.toString().contains("keyFrom=fsl")){
				sbUrl.append("&keyFrom=fsl");
			}
		}
		else{
			sbUrl.append("?keyFrom=fsl");
		}
		
		String fid = FFApp.getInstance().getDqcPrefs().getFancyId();
		String token = FFApp.getInstance().getDqcPrefs().getToken();
		if (fid != null && !sbUrl.toString().contains("fid")) {
			sbUrl.append("&fid=" + fid + "&token=" + token);
		}
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		// 设置缩放控件
		webSettings.setBuiltInZoomControls(true);
		// 设置缓存模式：
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// 添加js接口
		webView.addJavascriptInterface(this, "mall");
		// This one object is bound under every name, so isInFsl can be reached through any of
		// them, including the "mall" name the page scripts call.
		webView.addJavascriptInterface(this, "processShare");
		webView.addJavascriptInterface(this, "sendOrderMes");
		webView.addJavascriptInterface(this, "fslTitle");
		webView.addJavascriptInterface(this, "isShowHead");
		webView.addJavascriptInterface(this, "callNative");
		webView.addJavascriptInterface(this, "back");
		webView.addJavascriptInterface(this, "toExchange");// 兑换
		currentUrl = sbUrl.toString();
		webView.loadUrl(currentUrl);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean flag = false;
				AppUtils.log("MYH5URL", "=========shouldOverrideUrlLoading======"+url);
				// While loading the first page, redirects stay here and update currentUrl, and
				// false lets the WebView load them.
				if(isInitialLoad){
					currentUrl = url;
				}else{
					if (!AppUtils.isEmpty(url)) {
						flag =  true;
						String goURL = "";
						try {
							goURL = URLDecoder.decode(url, "UTF-8");
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Links are URL-decoded first; when decoding fails goURL stays empty and
						// the new H5 screen gets an empty URL.
						if(goURL.contains("/activity/myActivity.html")){
							FFApp.crashReportEnabled = true;
							Intent intent2 = new Intent(getActivity(), MainActivity.class);
							startActivity(intent2);
						}else if(FFApp.debugEnabled&&goURL.contains("/order/myOrder.html")){
							FFApp.debugEnabled = true;
							Intent intent2 = new Intent(getActivity(), MainActivity.class);
							startActivity(intent2);
						}else{
							Intent intent = new Intent();
							intent.setClass(getActivity(), MallCommonH5Activity.class);
							intent.putExtra("url", goURL);
							startActivity(intent);
						}
						
					} else {
						// An empty URL after the first page is loaded here, and false is returned.
						webView.loadUrl(url);
					}}
				return flag;
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
				AppUtils.log("MYH5URL", "====="+"onLoadResource"+"====加载资源======" + url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				AppUtils.log("MYH5URL", "=====加载错误页面=====");
				// Any load error replaces the page with a bundled error page.
				view.loadUrl("file:///android_asset/weberror.html");
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				String title = view.getTitle();
				AppUtils.log("MYH5URL","=========加载完成======"+ title);
				try {
					// The first load ends only when the finished URL, decoded, equals currentUrl;
					// any other finished page puts it back in the first-load state.
					if(currentUrl.equals(URLDecoder.decode(url,"utf-8"))){
						isInitialLoad = false;
					}else{
						isInitialLoad = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Calls the page through javascript: URLs after each load: the check reaches
				// isInFsl, and processHTML gets the value of the J-fsl-title element.
				webView.loadUrl("javascript:window.mall.isInFsl()");
				webView.loadUrl("javascript:window.mall.processHTML(document.getElementById('J-fsl-title').value);");
			}
		});
	}

	/**
	 * Always true, so page scripts can tell they run inside this app's WebView.
	 */
	@JavascriptInterface
	public boolean isInFsl() {
		return true;
	}

}
