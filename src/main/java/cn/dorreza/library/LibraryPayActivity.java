/*
 * Runs a recharge screen for one institution. It reads the institution number, display name,
 * optional minimum first deposit and recharge type from the launching Intent, then lets the user
 * enter an amount and accept an agreement. Pressing the pay button checks the agreement, the
 * amount and the recharge type, in that order, before posting an apply request to the gateway. The
 * reply's Result object and its channels are kept in fields. Then either a channel popup is shown
 * or DepositPayManager is called directly, and the popup callbacks later reuse those same fields.
 * Payment progress comes back through one shared listener that drives the loading dialog and
 * toasts.
 */
package cn.dorreza.library;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.DialogUtils;
import cn.dorreza.library.common.LibraryManager;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.common.ToastUtil;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.Channel;
import cn.dorreza.library.payment.DepositPayManager;
import cn.dorreza.library.views.controls.PayMethodPopup;

import com.drabeto.borrow.R;
import com.google.gson.JsonObject;
import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class LibraryPayActivity extends Activity implements View.OnClickListener {

    /**
     * Set from a channel with type 1 and category 0 in the apply reply; the onAlipayPay popup
     * callback pays with it.
     */
    private Channel primaryChannel;
    /**
     * Set from a channel with type 1 and category 1 in the apply reply; the onWechatPay popup
     * callback pays with it.
     */
    private Channel secondaryChannel;
    private TextView promptText;
    private CheckBox agreementCheckBox;
    private EditText amountInput;
    private Button payButton;
    private TextView libraryNameText;
    private String libraryName;
    private LinearLayout agreementLayout;
    private LinearLayout agreementDetailLayout;
    private String eduSysNo;
    private RelativeLayout topBar;
    /**
     * Result object of the last successful apply reply, passed unchanged to submitDepositPay, so
     * popup payments depend on a completed requestRecharge.
     */
    private JSONObject rechargeResult;
    /**
     * Null means no minimum, so the prompt is hidden and the amount defaults to 100; otherwise it
     * appears in the prompt and prefills the amount.
     */
    private String limitDisposit;
    private int rechargeType = 2;//Recharge Type  2-do not online recharge

    private PayMethodPopup channelPicker;

    /**
     * Shared by the apply request and the payment callbacks; every use checks it for null first.
     */
    private Dialog loadingDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_librarypay);
        initLoadingDialog();
        eduSysNo = getIntent().getStringExtra("eduSysNo");
        libraryName = getIntent().getStringExtra("Name");
        // The else branch assigns the same null that getStringExtra returned, so limitDisposit is
        // simply the extra or null.
        if(getIntent().getStringExtra("LimitDisposit") != null){
            limitDisposit = getIntent().getStringExtra("LimitDisposit");
        }else{
            limitDisposit = null;
        }
        // Only a value other than 2 replaces the field; a missing extra yields 2 and keeps the
        // default, which onClick treats as no online recharge.
        if(getIntent().getIntExtra("RechargeType",2) != 2){
            rechargeType = getIntent().getIntExtra("RechargeType",2);
        }
        // Views are bound after the extras are read because initViews uses libraryName and
        // limitDisposit.
        initViews();
        initChannelPicker();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Begin and end calls use the same page name so the stats library can pair them for each
        // visible stretch of the screen.
        StatService.trackBeginPage(this, "TransactionFlow");
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.trackEndPage(this, "TransactionFlow");
    }

    private void initLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = DialogUtils.createLoadingDialog(this,
                   "\u6b63\u5728\u83b7\u53d6\u652f\u4ed8\u4fe1\u606f");
        }
    }

    private void initChannelPicker() {
        channelPicker = new PayMethodPopup(this);
        // Each callback closes the popup first, then pays with rechargeResult and the channel
        // field set by the last requestRecharge reply.
        channelPicker.setPayListener(new PayMethodPopup.OnPayListener() {
            @Override
            public void onWechatPay() {
                channelPicker.dismiss();
                DepositPayManager.getInstance().submitDepositPay(LibraryPayActivity.this, rechargeResult, secondaryChannel, payCallback);
            }

            @Override
            public void onAlipayPay() {
                channelPicker.dismiss();
                DepositPayManager.getInstance().submitDepositPay(LibraryPayActivity.this, rechargeResult, primaryChannel, payCallback);
            }
        });
    }

    /**
     * Shared by every submitDepositPay call; onRequestStart and onRequestEnd bracket the payment
     * request with the loading dialog, and onError closes it as well.
     */
    DepositPayManager.DepositPayListener payCallback = new DepositPayManager.DepositPayListener() {
        @Override
        public void onError(String errMsg) {
            if (loadingDialog != null)
                loadingDialog.dismiss();
            AppUtils.showToast(LibraryPayActivity.this, errMsg);
        }

        @Override
        public void onProcessing() {
            AppUtils.showToast(LibraryPayActivity.this, "\u6b63\u5728\u652f\u4ed8");
        }

        @Override
        public void onSuccess() {
            AppUtils.showToast(LibraryPayActivity.this, "\u6210\u529f");
        }

        @Override
        public void onFailure() {
            AppUtils.showToast(LibraryPayActivity.this, "\u652f\u4ed8\u5931\u8d25,\u7528\u6237\u4e2d\u9014\u53d6\u6d88");
        }

        @Override
        public void onRequestEnd() {
            if (loadingDialog != null)
                loadingDialog.dismiss();
        }

        @Override
        public void onRequestStart() {
            if (loadingDialog != null)
                loadingDialog.show();
        }
    };

    /**
     * Request to obtain channel information
     *
     * @param eduSysNo Educational institution number
     * @param amount requested recharge amount
     */
    public void requestRecharge(String eduSysNo, final String amount) {
        // The dialog stays up until one of the response callbacks runs.
        if (loadingDialog != null)
            loadingDialog.show();
        // One timestamp goes into the request map and also as a separate argument to
        // postFormToGateway, so both carry the same value.
        String timeStamp = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> request = new HashMap<>();
        request.put("time", timeStamp);
        request.put("EduSysNo", eduSysNo);
        request.put("RequestAmount", amount);
        // The sorted JSON and the form pairs are built from the same map, so they hold identical
        // fields.
        JsonObject json = RequestHelper.toSortedJson(request);
        List<NameValuePair> data = RequestHelper.toNameValuePairs(request);
        ApiClient.postFormToGateway(this, "wallet/recharge/apply", data, json, timeStamp, new JsonResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                // Closed before parsing so the dialog goes away even when parsing throws.
                if (loadingDialog != null)
                    loadingDialog.dismiss();
                JSONObject jsonRes;
                try {
                    jsonRes = new JSONObject(s);
                    String Code = jsonRes.getString("Code");
                    String Message = jsonRes.getString("Message");
                    // Any code other than OK shows the server's Message as a toast; a missing Code
                    // or Message key throws and ends in the catch below.
                    if (Code.equals("OK")) {
                        // Channels is read as a string and parsed with fastjson into Channel
                        // objects, while Result is kept as an org.json object for rechargeResult.
                        ArrayList<Channel> channels = (ArrayList<Channel>) com.alibaba.fastjson.JSON.parseArray(jsonRes.getJSONObject("Result")
                                .getString("Channels"), Channel.class);
                        rechargeResult = jsonRes.getJSONObject("Result");
                        // Only type 1 channels are used; if several share a category, the last one
                        // in the array wins, e.g. two category 0 entries leave primaryChannel at
                        // the second. Each match also enables its option in the popup.
                        for (Channel c : channels) {
                            if (c.type == 1 && c.category == 0) {
                                primaryChannel = c;
                                channelPicker.showAlipayOption();
                            } else if (c.type == 1 && c.category == 1) {
                                secondaryChannel = c;
                                channelPicker.showWechatOption();
                            }
                        }
                        // With both channels the user picks one in the popup; with only one,
                        // payment starts at once without the popup.
                        if(primaryChannel != null && secondaryChannel != null){
                            channelPicker.showAtBottom(findViewById(R.id.rootView));
                        }else if(primaryChannel != null){
                            DepositPayManager.getInstance().submitDepositPay(LibraryPayActivity.this,
                                    rechargeResult, primaryChannel,payCallback);
                        }else{
                            DepositPayManager.getInstance().submitDepositPay(LibraryPayActivity.this,
                                    rechargeResult, secondaryChannel,payCallback);
                        }
                    } else {
                        AppUtils.showToast(LibraryPayActivity.this, Message);
                    }
                } catch (Exception e) {
                    // Parse and cast failures are only printed, so the user sees no message.
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                // An HTTP failure only closes the dialog; nothing is shown to the user.
                if (loadingDialog != null)
                    loadingDialog.dismiss();
            }
        });
    }

    /**
     * True for any parseable number other than zero: "12.5" and "-3" pass, "0" and "0.00" fail,
     * and non-numeric text such as "abc" is caught and fails.
     */
    private static boolean isNonZeroAmount(String text) {
        try {
            return Double.parseDouble(text) != 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private void initViews() {
        topBar = (RelativeLayout) findViewById(R.id.top);
        AppUtils.initTitleBar(this, topBar, "\u5145\u503c");

        libraryNameText = (TextView) findViewById(R.id.library_name);
        libraryNameText.setText(libraryName);
        agreementCheckBox = (CheckBox) findViewById(R.id.agreement_cb);
        // Ticking the box colours the button as active without checking the amount; the text
        // watcher below refines this only while the box stays ticked.
        agreementCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean ischecked) {
                if (ischecked) {
                    payButton.setBackgroundResource(R.drawable.common_fe6000_button);
                } else {
                    payButton.setBackgroundResource(R.drawable.common_c8c8c8_button);
                }
            }
        });
        promptText = (TextView) findViewById(R.id.prompt);
        payButton = (Button) findViewById(R.id.pay_method);
        payButton.setOnClickListener(this);
        amountInput = (EditText) findViewById(R.id.payAmount);
        if(limitDisposit == null){
            // INVISIBLE keeps the prompt's space in the layout.
            promptText.setVisibility(View.INVISIBLE);
            amountInput.setText("100");
        }else{
            StringBuilder promptContent = new StringBuilder();
            promptContent.append("\u6e29\u99a8\u63d0\u793a\uff1a\u9996\u6b21\u5145\u503c\u91d1\u989d\u4e0d\u5f97\u4f4e\u4e8e" + limitDisposit+"\u5143");
            // The configured extra text is added on its own line only when it is non-empty.
            if(!AppUtils.getConfigText("MyWallet-Recharge").equals("")) {
                promptContent.append("\n");
                promptContent.append(AppUtils.getConfigText("MyWallet-Recharge"));
            }
            promptText.setText(promptContent.toString());
            amountInput.setText(""+limitDisposit);
        }
        amountInput.addTextChangedListener(new TextWatcher() { // Text change listener
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // While unticked the button is already grey from the checkbox listener, so amount
                // changes are ignored.
                if (agreementCheckBox.isChecked()) {
                    if (!AppUtils.isEmpty(s.toString()) && isNonZeroAmount(s.toString())) {
                        payButton.setBackgroundResource(R.drawable.common_fe6000_button);
                    } else {
                        payButton.setBackgroundResource(R.drawable.common_c8c8c8_button);
                    }
                }
            }
        });
        agreementLayout = (LinearLayout) findViewById(R.id.agreement_ll);
        agreementLayout.setOnClickListener(this);
        agreementDetailLayout = (LinearLayout) findViewById(R.id.agreement_detail);
        agreementDetailLayout.setOnClickListener(this);
    }


    /**
     * Every finish, including the default back-key path, reloads the libraries and opens
     * MyWalletActivity as this screen closes.
     */
    @Override
    public void finish() {
        super.finish();
        LibraryManager.getInstance().loadLibraries(this, false);
        Intent i = new Intent(this, MyWalletActivity.class);
        startActivity(i);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // An agreement that is not ticked, an empty or zero amount, or recharge type 2 each
            // stops here with a toast; only when all checks pass is the apply request sent.
            case R.id.pay_method://Check agreement
                if (!agreementCheckBox.isChecked()) {
                    ToastUtil.showToast(this, "\u8bf7\u5148\u540c\u610f\u4ed8\u6b3e\u534f\u8bae");
                } else {
                    if (AppUtils.isEmpty(amountInput.getText().toString()) ||
                            !isNonZeroAmount(amountInput.getText().toString())) {
                        ToastUtil.showToast(this, "\u8bf7\u8f93\u5165\u91d1\u989d");
                    } else {
                        if(rechargeType ==2 ){
                            ToastUtil.showToast(this, "\u6b64\u673a\u6784\u65e0\u6cd5\u901a\u8fc7\u7ebf\u4e0a\u8fdb\u884c\u5145\u503c\uff0c\u8bf7\u7ebf\u4e0b\u8054\u7cfb\u76f8\u5173\u4eba\u5458\u5145\u503c");
                        }else{
                            requestRecharge(eduSysNo, amountInput.getText().toString());
                        }
                    }
                }

                break;
            // Tapping the row toggles the checkbox, which fires its change listener and recolours
            // the button.
            case R.id.agreement_ll:
                if (agreementCheckBox.isChecked()) {
                    agreementCheckBox.setChecked(false);
                } else {
                    agreementCheckBox.setChecked(true);
                }
                break;
            case R.id.agreement_detail://Agreement details
                // The detail screen receives the same institution number this screen was started
                // with.
                Intent i = new Intent(this, AgreementDeatilActivity.class);
                i.putExtra("eduSysNo", eduSysNo);
                startActivity(i);
                break;
        }
    }
}
