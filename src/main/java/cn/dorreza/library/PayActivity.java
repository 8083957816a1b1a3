/*
 * Shows the recharge statement and default deposit for a wallet passed in the Intent, and submits
 * the recharge through WalletPayManager. onCreate tints the system bars, finds the views, binds
 * the listeners and posts EduSysNo to wallet/statement. On success, showStatement fills the text
 * and stores DefaultDisposit in wallet.requestAmount, which the pay button later sends. A
 * completed payment returns RESULT_OK to the caller, and page time is reported to StatService
 * between onResume and onPause.
 */
package cn.dorreza.library;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.common.StatusBarTint;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.Wallet;
import cn.dorreza.library.payment.WalletPayManager;
import cn.dorreza.library.views.controls.OnViewClickListener;

import com.drabeto.borrow.R;
import com.google.gson.JsonObject;
import com.tencent.stat.StatService;

import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PayActivity extends Activity implements View.OnClickListener {

    private RelativeLayout titleBar;
    private ImageButton backButton;
    private TextView titleText;
    private TextView contentText;
    private TextView moneyText;
    private TextView proposerText;
    private TextView hintText;

    private Button payButton;
    private Wallet wallet;

    private final String pageName = "Recharge";
    private final String statementUrl = "wallet/statement";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);

        // A missing extra is replaced by a new Wallet, so wallet is non-null for the rest of the
        // activity.
        wallet = (Wallet) getIntent().getSerializableExtra("wallet");
        if (wallet == null) {
            wallet = new Wallet();
        }

        StatusBarTint tintManager = new StatusBarTint(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setNavigationBarTintEnabled(true);
        tintManager.setTintResource(R.color.ff_orange);

        initViews();

        bindListeners();

        loadStatement();
    }

    private void initViews() {

        titleBar = (RelativeLayout) findViewById(R.id.title_bar);
        backButton = (ImageButton) findViewById(R.id.btn_back);
        titleText = (TextView) findViewById(R.id.activity_pay_title);
        contentText = (TextView) findViewById(R.id.activity_pay_content);
        payButton = (Button) findViewById(R.id.activity_pay_pay);
        moneyText = (TextView) findViewById(R.id.activity_pay_money);
        proposerText = (TextView) findViewById(R.id.activity_pay_proposer);
        hintText = (TextView) findViewById(R.id.activity_pay_hint);
    }

    private void showStatement(JSONObject jsonObject) throws JSONException {
        contentText.setText(jsonObject.getString("Statement"));

        proposerText.setText(wallet.eduName);

        // The deposit is read as a double and turned into text; a server value of 50 becomes
        // "50.0". That text is stored as the amount to charge and formatted for display.
        String money = String.valueOf(jsonObject.getDouble("DefaultDisposit"));
        this.wallet.requestAmount = money;
        // The amount is shown after a fixed currency prefix.
        moneyText.setText("\uffe5 " + AppUtils.formatMoney(money));
    }

    /**
     * Submits eduSysNo and requestAmount from the shared wallet. If it is pressed before the
     * statement loads, the amount is whatever the Wallet carried from the Intent.
     */
    OnViewClickListener payListener = new OnViewClickListener() {
        @Override
        public void onViewClick(View v) {
            if(wallet != null)
                WalletPayManager.getInstance().submitRecharge(PayActivity.this, wallet.eduSysNo, wallet.requestAmount, new WalletPayManager.WalletPayCallback() {
                    @Override
                    public void onError(String error) {
                        // Shows the error text supplied by the pay manager; onProcessing and
                        // onFailure below show fixed messages.
                        AppUtils.showToast(PayActivity.this, error);
                    }

                    @Override
                    public void onProcessing() {
                        AppUtils.showToast(PayActivity.this, "正在支付");
                    }

                    @Override
                    public void onSuccess() {
                        AppUtils.showToast(PayActivity.this, "成功");
                        // The result is set before finish so the calling activity receives
                        // RESULT_OK.
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onFailure() {
                        AppUtils.showToast(PayActivity.this, "支付失败,用户中途取消");
                    }
                });
        }
    };

    private void bindListeners() {
        payButton.setOnClickListener(payListener);
        backButton.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
        }
    }

    private void loadStatement() {
        String currentTime = String.valueOf(AppUtils.getCurrentTime());

        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("time", currentTime);
        // Signed the same way as the other gateway calls: the same timestamp goes into both the
        // sorted JSON and the form pairs.
        hashMap.put("EduSysNo", wallet.eduSysNo);

        JsonObject jsonObject = RequestHelper.toSortedJson(hashMap);
        List<NameValuePair> nameValuePairs = RequestHelper.toNameValuePairs(hashMap);

        ApiClient.postFormToGateway(this, statementUrl, nameValuePairs, jsonObject, currentTime, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                AppUtils.logInfo("wallet/statement", responseString);

                try {
                    JSONObject response = new JSONObject(responseString);
                    String responseCode = response.getString("Code");
                    String msg = response.getString("Message");

                    // On "OK", the Result object goes to showStatement; otherwise the server
                    // message is shown.
                    if (responseCode.equals("OK")) {
                        JSONObject result = response.getJSONObject("Result");
                        showStatement(result);
                    } else {
                        AppUtils.showToast(PayActivity.this, msg);
                    }
                } catch (Exception e) {
                    // Any exception here, including a missing key inside showStatement, shows the
                    // generic network error.
                    e.printStackTrace();
                    AppUtils.showNetworkError(PayActivity.this);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A failure is only logged, so the statement fields keep their layout defaults.
                AppUtils.logInfo("wallet/statement onFailure", responseString);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page tracking starts here and ends in onPause, both under the same pageName.
        StatService.trackBeginPage(this, pageName);
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.trackEndPage(this, pageName);
    }

}
