/*
 * Adds a family member by phone number after checking a verification code. The code is sent by SMS
 * or by voice call. Each send starts a Timer that ticks once a second for 60 ticks, disabling both
 * send controls until it ends or a send fails. The add-member request goes to the gateway with the
 * code. Its reply is shown in a ResultDialog while a loading dialog covers the wait. Both requests
 * build one parameter map that is sent as sorted JSON and as form pairs, stamped with the same
 * time value.
 */
package cn.dorreza.library;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.DialogUtils;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.views.controls.ResultDialog;

import com.drabeto.borrow.R;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class AddFMemberActivity extends BaseActivity implements
		OnClickListener {
	private final String pageId = "AddFamilyMember";
	private EditText phoneEdit;
	private EditText checkCodeEdit;
	private Button submitButton;
	private Button getCodeButton;
	private TextView audioCodeText;
	/**
	 * At most one countdown is held here. It is replaced on each send and cancelled on reset and
	 * in onDestroy.
	 */
	private Timer countdownTimer = null;
	private final String addMemberPath = "Family/AddMember";
	private final String sendSmsPath = "Family/SendAddMemberSms";
	private final String sendVoicePath = "Family/SendAddMemberVoice";
	/**
	 * This is set on each send and read by the callbacks only for logging, so a later send changes
	 * what an earlier reply logs under.
	 */
	private String verifyCodePath;
	private TextView tipText;
	private Dialog progressDialog = null;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_add_family_member;
	}

	@Override
	protected String getTitleText() {
		return "添加家庭成员";
	}

	@Override
	protected String getPageName() {
		return pageId;
	}

	@Override
	protected void findViews() {
		super.findViews();
		phoneEdit = (EditText) findViewById(R.id.add_member_phone_et);
		checkCodeEdit = (EditText) findViewById(R.id.add_member_check_et);
		submitButton = (Button) findViewById(R.id.add_member_btn);
		getCodeButton = (Button) findViewById(R.id.add_member_check_code_btn);
		audioCodeText = (TextView) findViewById(R.id.add_member_tv_audio_code);
		tipText = (TextView) findViewById(R.id.tv_add_family_tip);

		submitButton.setOnClickListener(this);
		getCodeButton.setOnClickListener(this);
		audioCodeText.setOnClickListener(this);
		
		StringBuilder tipBuilder = new StringBuilder();
		tipBuilder.append("家庭管理员可添加家庭成员，被添加人必须是星河用户，且未被其他人添加过\n");
		tipBuilder.append("如添加时提示用户已存在其他家庭中，建议被添加用户做退出家庭或解删除庭操作\n");
		tipBuilder.append("如被添加用户是非管理员，可做退出家庭操作\n");
		tipBuilder.append("如被添加用户是管理员，可删除所有宝宝及家庭成员，并做退款操作，退款完成后做删除家庭操作");
		// The extra configured tip is appended on its own line only when it is non-empty.
		if(!AppUtils.getConfigText("My-AddFamilyMember").equals("")){
			tipBuilder.append("\n");
			tipBuilder.append(AppUtils.getConfigText("My-AddFamilyMember"));
		}
		tipText.setText(tipBuilder.toString());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_member_btn:
			validateAndSubmit();
			break;
		case R.id.add_member_check_code_btn:
			// Passing true selects the SMS path and false selects the voice path, as
			// sendVerifyCode maps it.
			requestVerifyCode(true);
			break;
		case R.id.add_member_tv_audio_code:
			requestVerifyCode(false);
			break;
		}
	}

	/**
	 * The checks run in order and only the first failing one shows a toast. An empty phone stops
	 * before the format check.
	 */
	private void validateAndSubmit() {
		String phone = phoneEdit.getText().toString().trim();
		String reg_check = checkCodeEdit.getText().toString().trim();

		if (phone.equals("")) {
			Toast.makeText(this, "请输入手机号码", Toast.LENGTH_SHORT).show();
		} else if (!AppUtils.isMobileNumber(phone)) {
			Toast.makeText(this, "请输入有效的手机号码", Toast.LENGTH_SHORT).show();
		} else if (reg_check.equals("")) {
			Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
		} else {
			addMember(this, phone, reg_check);
		}
	}

	private void addMember(final Activity context, String phoneNumber,
			String identifyCode) {
		showProgressDialog();
		// The same time string goes into the parameters and is passed separately to
		// postFormToGateway.
		String currentTime = String.valueOf(AppUtils.getCurrentTime());

		HashMap<String, String> param = new HashMap<String, String>();
		param.put("CheckCode", identifyCode);
		param.put("Mobile", phoneNumber);
		param.put("time", currentTime);

		// One map feeds both encodings, so the JSON and the form fields carry identical keys and
		// values.
		JsonObject json = RequestHelper.toSortedJson(param);
		List<NameValuePair> nameValuePairs = RequestHelper
				.toNameValuePairs(param);

		ApiClient.postFormToGateway(context, addMemberPath,
				nameValuePairs, json, currentTime, new JsonResponseHandler() {
					@Override
					public void onSuccess(int responseCode, Header[] headers,
							String responseString) {
						// The dialog is dismissed before parsing, so it closes even when the body
						// is not valid JSON.
						progressDialog.dismiss();
						AppUtils.log(addMemberPath, responseString);
						try {
							JSONObject json = new JSONObject(responseString);
							String code = json.getString("Code");
							String msg = json.getString("Message");

							// Success uses the four-argument ResultDialog with a confirm label,
							// while failure uses the three-argument one. Both show the server's
							// Message.
							if (code.equals("OK")) {
								ResultDialog dialogAddBaby = new ResultDialog(
										context, "添加成功", msg, "确定");
								dialogAddBaby.show();
							} else {
								ResultDialog dialogAddBaby = new ResultDialog(
										context, "添加失败", msg);
								dialogAddBaby.show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						// On failure the dialog is closed and the body logged, with nothing shown
						// to the user.
						progressDialog.dismiss();
						AppUtils.log(addMemberPath, responseString);
					}
				});
	}

	private void showProgressDialog() {
		// Any earlier loading dialog is dismissed first, so only one is tracked and shown at a
		// time.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		progressDialog = DialogUtils.createLoadingDialog(this, "正在验证登录信息");
		progressDialog.show();
	}

	private void requestVerifyCode(boolean both) {
		String phone = phoneEdit.getText().toString().trim();
		if (phone.equals("")) {
			Toast.makeText(this, "请输入手机号码", Toast.LENGTH_SHORT).show();
		} else if (!AppUtils.isMobileNumber(phone)) {
			Toast.makeText(this, "请输入有效的手机号码", Toast.LENGTH_SHORT).show();
		} else {
			sendVerifyCode(this, phone, both);
		}
	}

	private void sendVerifyCode(final Activity context, String phoneNumber,
			boolean both) {
		// The old countdown is cancelled first so that two timers never tick the same button.
		if (countdownTimer != null) {
			countdownTimer.cancel();
		}
		countdownTimer = new Timer();
		// The countdown starts before the request is made. The first tick comes after 1 s and
		// shows 59, and the 60th tick reaches 0, about 60 s after the send.
		countdownTimer.schedule(new CountdownTask(60), 1000, 1000);

		verifyCodePath = (both) ? sendSmsPath : sendVoicePath;
		String currentTime = String.valueOf(AppUtils.getCurrentTime());

		HashMap<String, String> param = new HashMap<String, String>();
		param.put("time", currentTime);
		param.put("Mobile", phoneNumber);

		JsonObject json = RequestHelper.toSortedJson(param);
		List<NameValuePair> nameValuePairs = RequestHelper
				.toNameValuePairs(param);

		ApiClient.postFormToGateway(context, verifyCodePath,
				nameValuePairs, json, currentTime, new JsonResponseHandler() {
					@Override
					public void onSuccess(int responseCode, Header[] headers,
							String responseString) {
						AppUtils.log(verifyCodePath, responseString);
						try {
							JSONObject json = new JSONObject(responseString);
							String code = json.getString("Code");
							String msg = json.getString("Message");

							// Only a non-OK code is handled here. An OK reply leaves the countdown
							// running.
							if (!code.equals("OK")) {
								resetCodeButton();
								AppUtils.log(verifyCodePath, msg);
								AppUtils.showToast(context, msg);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						// A transport failure re-enables the send controls at once, so the user
						// can retry without waiting.
						resetCodeButton();
						AppUtils.log(verifyCodePath, responseString);
					}
				});
	}

	@Override
	protected void onDestroy() {
		// Stops the countdown so no tick is posted to a finished screen.
		if (countdownTimer != null) {
			// The timer is cancelled before super.onDestroy.
			countdownTimer.cancel();
		}
		super.onDestroy();
	}

	/**
	 * run is called on the Timer's own thread, so the work is posted to the UI thread, where the
	 * views may be touched and the counter is changed.
	 */
	public class CountdownTask extends TimerTask {
		long countdown;

		public CountdownTask(long expires) {
			countdown = expires;
		}

		@Override
		public void run() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// The controls are disabled again on every tick, not just once. The counter
					// drops before it is shown.
					getCodeButton.setClickable(false);
					countdown--;
					getCodeButton.setText("再次获取" + "(" + countdown + ")");
					audioCodeText.setTextColor(getResources().getColor(
							R.color.ff_font_light_gray));
					audioCodeText.setClickable(false);
					// At 0, resetCodeButton cancels the timer, so no tick after that shows a
					// negative number.
					if (countdown == 0) {
						resetCodeButton();
					}
				}
			});
		}
	}

	private void resetCodeButton() {
		// Callers reach this only after sendVerifyCode has created the timer.
		countdownTimer.cancel();
		getCodeButton.setClickable(true);
		getCodeButton.setText("获取验证码");
		audioCodeText.setTextColor(getResources().getColor(
				R.color.register_audio_code_color));
		audioCodeText.setClickable(true);
	}
}
