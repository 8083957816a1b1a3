/*
 * Lets the user change their password: the three fields are checked locally, then the old and new
 * passwords are posted with a time stamp. On an OK reply the new password replaces the stored one
 * and the screen closes. The submit button and loading dialog are locked while the request runs.
 */
package cn.dorreza.library;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.lib.http.ResponseCallback;

import com.drabeto.borrow.R;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码
 */
public class ChangePSWDActivity extends BaseActivity {
	private final String pageName = "ModifyPassword";

	private EditText oldPasswordEdit, newPasswordEdit, confirmPasswordEdit;
	private Button submitButton;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_change_pw;
	}

	@Override
	protected String getTitleText() {
		return "修改密码";
	}

	@Override
	protected String getPageName() {
		return pageName;
	}

	@Override
	protected void findViews() {
		super.findViews();
		oldPasswordEdit = (EditText) findViewById(R.id.old_ps_edit);
		newPasswordEdit = (EditText) findViewById(R.id.new_ps_edit);
		confirmPasswordEdit = (EditText) findViewById(R.id.affirm_new_ps_edit);
		submitButton = (Button) findViewById(R.id.change_ps_btn);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				validateAndSubmit();
			}
		});
	}

	/**
	 * The checks run in order and only the first failure is shown. Input is trimmed first, so a
	 * field holding only spaces counts as empty.
	 */
	private void validateAndSubmit() {
		String oldPW = oldPasswordEdit.getText().toString().trim();
		String newPW = newPasswordEdit.getText().toString().trim();
		String affirmPW = confirmPasswordEdit.getText().toString().trim();
		if (oldPW.equals("")) {
			Toast.makeText(this, "请输入当前密码", Toast.LENGTH_SHORT).show();
		} else if (newPW.equals("")) {
			Toast.makeText(this, "请输入新密码", Toast.LENGTH_SHORT).show();
		} else if (affirmPW.equals("")) {
			Toast.makeText(this, "请再次输入新密码", Toast.LENGTH_SHORT).show();
		} else if (!affirmPW.equals(newPW)) {
			Toast.makeText(this, "密码不一致，请重新输入", Toast.LENGTH_SHORT).show();
		} else if (!Pattern
				.matches("^[0-9a-zA-Z]{6,20}", newPW)) {
			// Pattern.matches must match the whole new password, so it needs 6 to 20 ASCII letters
			// or digits. "abc12" fails on length and "abc_123" fails on the underscore.
			Toast.makeText(this, "请输入6-20位的密码", Toast.LENGTH_SHORT).show();
		} else {
			changePassword(this, oldPW, newPW);
		}
	}

	private void changePassword(final Context context, final String oldPassword, final String newPassword) {
		// Disabling the button stops a second submit while this request is pending. Both callbacks
		// enable it again and dismiss the loading dialog.
		submitButton.setEnabled(false);
		RequestHelper.showLoading(this, "正在提交……");
		String currentTime = String.valueOf(AppUtils.getCurrentTime());
		HashMap<String, String> changePwdHashMap = new HashMap<>();
		changePwdHashMap.put("OldPassword", oldPassword);
		changePwdHashMap.put("NewPassword", newPassword);
		changePwdHashMap.put("time", currentTime);
		JsonObject changePwdJson = RequestHelper.toSortedJson(changePwdHashMap);
		List<NameValuePair> changePwdNameValuePairs = RequestHelper.toNameValuePairs(changePwdHashMap);
		ApiClient.postFormRaw(context,"User/ChangePassword", changePwdNameValuePairs, changePwdJson, currentTime, (ResponseCallback) new JsonResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				AppUtils.log("ChangePSWDActivity", "statusCode:" + statusCode + " responseString:" + responseString);
				// The button comes back before parsing, so a bad response still leaves the screen
				// usable.
				submitButton.setEnabled(true);
				RequestHelper.dismissLoading();
				try {
					JSONObject response = new JSONObject(responseString);
					String responseCode = response.getString("Code");
					String message = response.getString("Message");
					if (responseCode.equals("OK")) {
						//如果密码正确，且修改密码成功，修改已保存的密码
						FFApp.getInstance().getDqcPrefs().savePassword(newPassword);
						AppUtils.showToast(context,"修改成功");
						finish();
					} else {
						AppUtils.showToast(context, message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A reply that is not valid JSON, or that lacks Code or Message, is reported
					// as a network error.
					AppUtils.showNetworkError((Context) context);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				// On transport failure only the log records the status and body; no message is
				// shown to the user.
				RequestHelper.dismissLoading();
				submitButton.setEnabled(true);
				AppUtils.log("ChangePSWDActivity", "statusCode:" + statusCode + " responseString:" + responseString);
			}
		});
	}

}
