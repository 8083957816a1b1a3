/*
 * Loads the statement text for the education record number passed in the intent and shows it under
 * a fixed title bar. It sends one gateway request with the time and the number. On an OK code it
 * shows Result.Statement, and otherwise it shows the server message as a toast.
 */
package cn.dorreza.library;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.lib.http.JsonResponseHandler;

import com.drabeto.borrow.R;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class AgreementDeatilActivity extends Activity {
	private RelativeLayout topLayout;
	private TextView contentView;
	private String eduSysNo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agreement);
		eduSysNo = getIntent().getStringExtra("eduSysNo");
		// Views must be bound before loadStatement, whose callback writes to contentView.
		initViews();
		loadStatement();
	}

	private void initViews() {
		contentView = (TextView) findViewById(R.id.activity_pay_content);
		topLayout = (RelativeLayout) findViewById(R.id.top);
		AppUtils.initTitleBar(this, topLayout, "星河图书馆借阅管理规范");
	}

	private void loadStatement() {
		String currentTime = String.valueOf(AppUtils.getCurrentTime());
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("time", currentTime);
		// The value comes unchanged from the launching intent's "eduSysNo" extra.
		param.put("EduSysNo", eduSysNo);
		JsonObject json = RequestHelper
				.toSortedJson(param);
		List<NameValuePair> nameValuePairs = RequestHelper
				.toNameValuePairs(param);

		ApiClient.postFormToGateway(AgreementDeatilActivity.this,
				"wallet/statement", nameValuePairs, json, currentTime,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(int responseCode, Header[] headers,
							String responseString) {
						AppUtils.log("wallet/statement", responseString);
						try {
							JSONObject json = new JSONObject(responseString);
							String code = json.getString("Code");
							String msg = json.getString("Message");
							if (code.equals("OK")) {
								JSONObject orderInfo = json
										.getJSONObject("Result");
								contentView.setText(orderInfo
										.getString("Statement"));
							} else {
								AppUtils.showToast(
										AgreementDeatilActivity.this, msg);
							}
						} catch (Exception e) {
							e.printStackTrace();
							AppUtils.showNetworkError(
									AgreementDeatilActivity.this);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						// A transport failure is only logged, so the content view stays as the
						// layout left it.
						AppUtils.log(
								"wallet/statement onFailure",
								responseString);
					}
				});
	}
}
