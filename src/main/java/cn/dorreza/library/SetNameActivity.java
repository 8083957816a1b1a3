/*
 * Edits either the user's nickname or profile text on one screen, chosen by the is_set_profile
 * extra. onCreate reads the starting values from the intent, initViews shows only the matching
 * input, and the OK listener checks it and calls submitNickName or submitProfile. Each submit
 * disables OK and posts a time-stamped map as both a sorted JSON object and form pairs. OK is
 * re-enabled when the reply arrives. A Code of OK hands the new value back to the caller through
 * setResult and closes the screen.
 */
package cn.dorreza.library;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.lib.http.JsonResponseHandler;

import com.drabeto.borrow.R;
import com.google.gson.JsonObject;
import com.tencent.stat.StatService;

import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SetNameActivity extends Activity {

	/**
	 * Page name sent to the stat service, with begin in onResume and end in onPause, so each
	 * visible period is tracked under this name.
	 */
	private final String pageName = "ModifyNickname";

	private TextView titleView;
	private LinearLayout nameLayout;
	private EditText nameEdit;
	private ImageButton backButton;
	private Button okButton;

	private String nickName;
	private String profile; // 简介
	/**
	 * Sets the mode for the whole screen: the title, which input is visible, which empty check
	 * runs and which endpoint is called.
	 */
	private boolean isSetProfile; // 是否设置简介
	private EditText profileEdit; // 简介输入框

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_name);

		// getStringExtra returns null when an extra is absent, so these fields can be null when
		// initViews puts them into the edits.
		nickName = this.getIntent().getStringExtra("nick_name");
		profile = this.getIntent().getStringExtra("profile");
		isSetProfile = this.getIntent().getBooleanExtra("is_set_profile",
				false);

		// initViews must run before bindListeners, because bindListeners uses the buttons that
		// initViews looks up.
		initViews();
		bindListeners();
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

	private void bindListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This local hides the profile field, so only the typed text is checked and sent.
				// Each check compares with the empty string exactly, so input made only of spaces
				// passes.
				String profile = profileEdit.getText().toString();
				String name = nameEdit.getText().toString();

				if (isSetProfile) { // 编辑简介
					if (profile.equals("")) {
						AppUtils.showToast(SetNameActivity.this, "请输入您的简介");
					} else {
						submitProfile();
					}
				} else { // 编辑昵称
					if (name.equals("")) {
						AppUtils.showToast(SetNameActivity.this, "请输入您的昵称");
					} else {
						submitNickName();
					}
				}
			}
		});
	}

	private void initViews() {
		titleView = (TextView) findViewById(R.id.txt_title);
		titleView.setText(isSetProfile ? "修改简介" : "修改昵称");

		nameLayout = (LinearLayout) findViewById(R.id.ll_name);
		nameLayout.setVisibility(isSetProfile ? View.GONE : View.VISIBLE);
		nameEdit = (EditText) findViewById(R.id.set_name_edit);
		nameEdit.setText(nickName);

		profileEdit = (EditText) findViewById(R.id.edt_profile);
		profileEdit.setVisibility(isSetProfile ? View.VISIBLE : View.GONE);
		profileEdit.setText(profile);

		backButton = (ImageButton) findViewById(R.id.btn_back);
		okButton = (Button) findViewById(R.id.set_name_ok);
	}

	private void submitNickName() {
		// Disabled to block double submits while the request is pending; both callbacks turn it
		// back on.
		okButton.setEnabled(false);
		String time = String.valueOf(AppUtils.getCurrentTime());

		HashMap<String, String> requestmap = new HashMap<String, String>();
		requestmap.put("time", time);
		requestmap.put("NickName", String.valueOf(nameEdit.getText()));

		// The same map is sent twice, as a key-sorted JSON object and as form pairs, and time is
		// also passed on its own.
		JsonObject json = RequestHelper.toSortedJson(requestmap);
		List<NameValuePair> pairList = RequestHelper
				.toNameValuePairs(requestmap);

		ApiClient.postFormRaw(this, "User/PerfectUser", pairList, json, time,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {

						AppUtils.log("SetNameActivity", responseString);
						// Re-enabled before parsing, so a malformed reply that throws
						// JSONException still leaves the button usable.
						okButton.setEnabled(true);
						try {
							JSONObject obj = new JSONObject(responseString);

							String code = obj.getString("Code");
							String msg = obj.getString("Message");

							if (code.equals("OK")) {
								// Uses the configured My-NicknameUpdate text when it is non-empty,
								// otherwise the built-in success message.
								AppUtils.showToast(SetNameActivity.this, AppUtils
										.getConfigText("My-NicknameUpdate").equals("") ? "昵称修改成功"
										: AppUtils.getConfigText("My-NicknameUpdate"));

								Intent data = new Intent();
								// The result key matches the nick_name extra read in onCreate, so
								// the caller reads the new value back under the same name.
								data.putExtra("nick_name",
										String.valueOf(nameEdit.getText()));
								setResult(RESULT_OK, data);
								finish();
							} else {
								// A Code other than OK shows the server's Message and keeps the
								// screen open for another try.
								AppUtils.showToast(SetNameActivity.this, msg);
								AppUtils.log("SetNameActivity",
										String.valueOf(statusCode));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable error) {

						AppUtils.log("SetNameActivity", responseString);
						okButton.setEnabled(true);
					}
				});
	}

	// 提交用户简介
	private void submitProfile() {
		// Follows the same steps as submitNickName, but posts PersonalProfile to a different path
		// and returns the text under the profile key.
		okButton.setEnabled(false);
		String time = String.valueOf(AppUtils.getCurrentTime());

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("time", time);
		params.put("PersonalProfile", String.valueOf(profileEdit.getText()));

		JsonObject json = RequestHelper.toSortedJson(params);
		List<NameValuePair> pairList = RequestHelper.toNameValuePairs(params);

		ApiClient.postFormRaw(this, "User/PerfectPersonalProfile", pairList,
				json, time, new JsonResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {

						AppUtils.log("SetNameActivity", responseString);
						okButton.setEnabled(true);
						try {
							JSONObject obj = new JSONObject(responseString);

							String code = obj.getString("Code");
							String msg = obj.getString("Message");

							if (code.equals("OK")) {
								AppUtils.showToast(SetNameActivity.this, "简介修改成功");

								Intent data = new Intent();
								data.putExtra("profile",
										String.valueOf(profileEdit.getText()));
								setResult(RESULT_OK, data);
								finish();
							} else {
								AppUtils.showToast(SetNameActivity.this, msg);
								AppUtils.log("SetNameActivity",
										String.valueOf(statusCode));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable error) {

						AppUtils.log("SetNameActivity", responseString);
						okButton.setEnabled(true);
					}
				});
	}
}
