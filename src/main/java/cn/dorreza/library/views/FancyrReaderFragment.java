/*
 * Shows a web page inside a fragment. onCreateView inflates a layout holding a WebView and passes
 * loadData the template URL from ApiClient. loadData adds a source marker plus the stored user id
 * and token, turns on JavaScript, exposes the fragment to the page as "mall", and loads the page.
 * Links clicked in the page open MallCommonH5Activity instead, and the page can call toExchange to
 * open MainActivity.
 */
package cn.dorreza.library.views;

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

import cn.dorreza.library.FFApp;
import cn.dorreza.library.MainActivity;
import cn.dorreza.library.MallCommonH5Activity;
import cn.dorreza.library.common.ApiClient;

import com.drabeto.borrow.R;

public class FancyrReaderFragment extends Fragment {
	View rootView;
	WebView webView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_mallcommonh5, null);
		webView = ((WebView) rootView.findViewById(R.id.webView));

		this.loadData(cn.dorreza.library.common.ApiClient.getActivityTemplateUrl());

		return rootView;
	}

	public void loadData(String url) {
		StringBuilder sbUrl = new StringBuilder();
		sbUrl.append(url);

		// Tag the request source, then pass the user's id and token to the page
		if (sbUrl.toString().contains("?")) {
			// The marker is added only once, joined with & if a query exists; for example
			// "a.com/x" becomes "a.com/x?keyFrom=fsl".
			if (!sbUrl.toString().contains("keyFrom=fsl")) {
				sbUrl.append("&keyFrom=fsl");
			}
		} else {
			sbUrl.append("?keyFrom=fsl");
		}

		String fid = FFApp.getInstance().getDqcPrefs().getFid();
		String token = FFApp.getInstance().getDqcPrefs().getToken();

		if (fid != null) {
			// Always joins with & because the step above ensures a "?". Any "fid" text already in
			// the URL skips both values.
			if (!sbUrl.toString().contains("fid")) {
				sbUrl.append("&fid=" + fid + "&token=" + token);
			}
		}

		webView.getSettings().setJavaScriptEnabled(true);

		WebSettings webSettings = webView.getSettings();
		webSettings.setBuiltInZoomControls(true);

		webView.addJavascriptInterface(this, "mall");
		 
		webView.loadUrl(sbUrl.toString());
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), MallCommonH5Activity.class);
				intent.putExtra("url", url);
				startActivity(intent);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

		});
	}

	/**
	 * Page scripts call this through the "mall" object; WebView runs such calls off the UI thread.
	 */
	@JavascriptInterface
	public void toExchange() {
		FFApp.frescoInitialized = true;
		Intent intent2 = new Intent(getActivity(), cn.dorreza.library.MainActivity.class);
		getActivity().startActivity(intent2);
	}
	
}
