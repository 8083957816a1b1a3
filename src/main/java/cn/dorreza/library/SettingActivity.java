/*
 * Settings screen that shows the app version, offers logout and, in test mode only, a row that
 * opens the test address type picker. Clicks from all three views go through the one onClick
 * switch on view id. Logging out first asks for confirmation and then starts a destroy request to
 * the server. Right after that it unregisters push, clears cached libraries, blanks the stored
 * token, user number and user info, and opens MainActivity with login_skip set.
 */
package cn.dorreza.library;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.LibraryManager;
import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.views.controls.CustomTipDialog;

import com.drabeto.borrow.R;
import com.google.gson.JsonObject;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.stat.StatService;

import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class SettingActivity extends SwipeBackActivity implements
		View.OnClickListener {

	/**
	 * Name sent to the stat service, with begin in onResume and end in onPause.
	 */
	private final String pageName = "Setting";

	private RelativeLayout settingLayout, addressLayout;
	private ImageButton backButton;
	private TextView titleText, versionText;

	public final String destroyPath = "User/Destroy";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);

		initViews();
		bindListeners();
	}

	private void initViews() {
		settingLayout = (RelativeLayout) findViewById(R.id.layout_setting);
		addressLayout = (RelativeLayout) findViewById(R.id.layout_my_address);
		versionText = (TextView) findViewById(R.id.current_version_txt);
		versionText.setText(getVersionName());
		titleText = (TextView) findViewById(R.id.txt_title);
		titleText.setText("设置");
		backButton = (ImageButton) findViewById(R.id.btn_back);

		// Outside test mode the address row is hidden, so its case in onClick is not reached
		// there.
		if (!AppUtils.isTestMode) {
			addressLayout.setVisibility(View.GONE);
		}
	}

	private void bindListeners() {
		settingLayout.setOnClickListener(this);
		backButton.setOnClickListener(this);
		addressLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.layout_setting:
			final CustomTipDialog dlg = new CustomTipDialog(this, "退出", "您确定退出登录吗？");
			dlg.setTipListener(new CustomTipDialog.OnTipClickListener() {

				@Override
				public void onResult(Boolean confirm) {
					// logout runs right after the destroy request is started and does not wait for
					// or depend on its reply.
					if (confirm == true) {
						requestDestroy();

						logout(SettingActivity.this);
					}
				}
			});
			dlg.show();
			break;
		case R.id.layout_my_address:
			startActivity(new Intent(this, SelectTestAddressTypeActivity.class));
			break;
		}
	}

	/**
	 * Returns only versionName, or a fixed placeholder text when the package lookup throws
	 * NameNotFoundException.
	 */
	private String getVersionName() {
		String versionName;
		try {
			PackageManager pm = getPackageManager();
			PackageInfo pinfo = pm.getPackageInfo(getPackageName(), 0);
			versionName = pinfo.versionName;
			String ver = "v" + versionName + " (Build " + pinfo.versionCode
					+ ") ";
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			versionName = "无版本信息";
		}

		return versionName;
	}

	private void logout(Activity context) {
		// 注销信鸽推送及登录信息
		XGPushManager.unregisterPush(getApplicationContext());
		// Stored login data is cleared by writing empty strings rather than by removing the
		// entries.
		LibraryManager.getInstance().clearLocalLibraries();
		FFApp.getInstance().getDqcPrefs().setToken("");
		FFApp.getInstance().getDqcPrefs().setUserNo("");
		FFApp.getInstance().getDqcPrefs().setUserInfo("");
		Intent i = new Intent(context, MainActivity.class);
		// This activity is not finished here; only MainActivity is started, with the login_skip
		// flag.
		i.putExtra("login_skip", true);
		context.startActivity(i);
	}

	// 通知服务器注销账户
	private void requestDestroy() {
		// The request carries a time stamp and a fixed AppNo, sent as sorted JSON and as form
		// pairs like the other calls.
		String time = String.valueOf(AppUtils.getCurrentTime());

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("AppNo", "1001");
		params.put("time", time);

		JsonObject json = RequestHelper.toSortedJson(params);
		List<NameValuePair> pairList = RequestHelper.toNameValuePairs(params);

		ApiClient.postFormRawAlt(SettingActivity.this, destroyPath, pairList,
				json, time, new JsonResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {
						try {
							JSONObject obj = new JSONObject(responseString);

							String code = obj.getString("Code");
							String msg = obj.getString("Message");

							// Only a failing Code is shown to the user. Any exception while
							// parsing, such as a missing Code or Message, shows the generic
							// network error instead.
							if (!code.equals("OK")) {
								AppUtils.showToast(SettingActivity.this, msg);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
							AppUtils.showNetworkError(SettingActivity.this);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable error) {
						// Transport failures are only logged, because the local logout goes ahead
						// either way.
						AppUtils.log("User/Destroy onFailure", responseString);
					}
				});
	}

	@Override
	public void onResume() {
		super.onResume();
		StatService.trackBeginPage(this, pageName);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.trackEndPage(this, pageName);
	}
}
