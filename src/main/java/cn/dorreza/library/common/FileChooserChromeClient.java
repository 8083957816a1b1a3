/*
 * Forwards WebView file-chooser requests to a FileChooserCallback supplied at construction. The
 * three legacy single-Uri entry points all funnel into the two-argument openFileChooser, which
 * calls openFileChooserCallBack. onShowFileChooser instead hands the Uri-array callback to
 * openAndroid5FileChooserCallBack.
 */
package cn.dorreza.library.common;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class FileChooserChromeClient extends WebChromeClient {

	private FileChooserCallback callback;

	public FileChooserChromeClient(FileChooserCallback openFileChooserCallBack) {
		callback = openFileChooserCallBack;
	}

	public interface FileChooserCallback {
		/**
		 * android 5.0以下回调
		 * @param uploadMsg
		 * @param acceptType
         */
		void openFileChooserCallBack(ValueCallback<Uri> uploadMsg, String acceptType);

		/**
		 *android 5.0以上回调
		 * @param uploadMsg
         */
		void openAndroid5FileChooserCallBack(ValueCallback<Uri[]> uploadMsg);
	}
	// For Android < 3.0
	public void openFileChooser(ValueCallback<Uri> uploadMsg) {
		// This entry point receives no accept type, so an empty one is passed on.
		openFileChooser(uploadMsg, "");
		AppUtils.log("FILEFILE", "======<3.0=========");
	}

	// For Android 3.0+
	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
		callback.openFileChooserCallBack(uploadMsg, acceptType);
		AppUtils.log("FILEFILE", "======3.0=========");
	}

	//For Android 4.1
	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
		// The capture argument is dropped; only the accept type is forwarded.
		openFileChooser(uploadMsg, acceptType);
		AppUtils.log("FILEFILE", "======>4.1=========");
	}

	// For Android 5.0+
	@Override
	public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> uploadMsg, FileChooserParams fileChooserParams) {
		AppUtils.log("FILEFILE","======>5.1=========");
		callback.openAndroid5FileChooserCallBack(uploadMsg);
		// Returning true tells WebView the request is handled. The callback owner must therefore
		// later call onReceiveValue on uploadMsg, with null when the user cancels.
		return true;
	}
}
