/*
 * Lets a user register a refund request. On create it fetches the user's balance data and keeps
 * its result list of selectable entries. The user picks one entry through SelectBabyActivity and
 * fills in phone, account number, account name and remark. submit() copies the inputs into fields,
 * validates them, and posts them to the refund endpoint. The screen closes only when the server
 * answers with Code "OK". The page is also timed for StatService between onResume and onPause.
 */
package cn.dorreza.library;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.lib.http.TextHttpResponseHandler;
import cn.dorreza.library.model.BabyModel;

import cn.dorreza.library.common.Logger;
import com.drabeto.borrow.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.tencent.stat.StatService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RefundActivity extends Activity implements View.OnClickListener {

    private BabyModel babyModel;
    /**
     * Starts empty, so the picker is refused until the balance response fills this list.
     */
    private List<BabyModel.ResultEntity> babyList = new ArrayList<>();

    private ImageButton backButton;
    private Button saveButton;
    private TextView selectedBabyText;
    private EditText phoneEdit, accountEdit, accountNameEdit, remarkEdit;
    private RelativeLayout selectBabyLayout;

    /**
     * babyName and babyId start as empty strings, so validation blocks submitting before any entry
     * is picked.
     */
    private String kindergartenId, mobile, accountNumber, accountName, remark, babyName = "", babyId = "";

    private final String pageName = "RefundRegister";
    private final String balanceApiPath = "Wallet/GetUserBalance";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refund);
        bindViews();
        // The balance is requested once per creation. Its result is the only source of the
        // picker's list.
        loadBalance();
    }

    private void bindViews() {
        backButton = (ImageButton) findViewById(R.id.btn_refund_back);
        backButton.setOnClickListener(this);
        saveButton = (Button) findViewById(R.id.btn_save_refund);
        saveButton.setOnClickListener(this);
        selectedBabyText = (TextView) findViewById(R.id.selected_baby_txt);
        phoneEdit = (EditText) findViewById(R.id.phone_number_edit_text);
        accountEdit = (EditText) findViewById(R.id.refund_account_edit_text);
        accountNameEdit = (EditText) findViewById(R.id.refund_account_name_edit_text);
        remarkEdit = (EditText) findViewById(R.id.refund_remark_edit_text);
        selectBabyLayout = (RelativeLayout) findViewById(R.id.rl_select_baby);
        selectBabyLayout.setOnClickListener(this);
    }

    private void loadBalance(){
        final String time = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> params = new HashMap<>();
        params.put("time", time);
        JsonObject jsonObject = RequestHelper.toSortedJson(params);
        ApiClient.postJsonToGateway(this, balanceApiPath, jsonObject, time, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int code, Header[] headers, String responseString) {
                try {
                    JSONObject txtObj = new JSONObject(responseString);
                    String icode = txtObj.getString("Code");
                    // Message is read before the Code check. A body without Message throws a
                    // JSONException, which is caught and only printed, so no toast appears.
                    String message = txtObj.getString("Message");
                    Logger.log("babyModel", responseString);
                    if (!icode.equals("OK")) {
                        AppUtils.showToast(RefundActivity.this, message);
                    } else {
                        Gson gson = new Gson();
                        // The whole body is parsed again with Gson, and the list comes from its
                        // result.
                        babyModel = gson.fromJson(responseString, BabyModel.class);

                        if (babyModel != null){
                            babyList = babyModel.getResult();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int code, Header[] headers, String responseString, Throwable throwable) {
                // Network failures are only logged, so the list stays empty and the user sees no
                // message.
                AppUtils.logError("refund", responseString);
            }
        });
    }

    private void submitRefund() {
        String time = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> params = new HashMap<>();
        // The selected entry's id is sent as KindergartenId, together with the validated form
        // fields.
        params.put("KindergartenId", kindergartenId);
        params.put("Mobile", mobile);
        params.put("AccountName", accountName);
        params.put("AccountNum", accountNumber);
        params.put("Remark", remark);
        params.put("time", time);
        JsonObject jsonObject = RequestHelper.toSortedJson(params);
        List<NameValuePair> nameValuePairs = RequestHelper.toNameValuePairs(params);
        AppUtils.log("babyModel", jsonObject.toString());
        // The parameters go to the gateway both as form pairs and as sorted JSON, stamped with the
        // same time value.
        ApiClient.postFormToGateway(this, "record/RecordRefund", nameValuePairs, jsonObject, time, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int code, Header[] headers, String responseString) {
                AppUtils.log("babyModel", responseString);
                try {
                    JSONObject txtObj = new JSONObject(responseString);
                    String icode = txtObj.getString("Code");
                    String message = txtObj.getString("Message");
                    if (!icode.equals("OK")) {
                        AppUtils.showToast(RefundActivity.this, message);
                    } else {
                        AppUtils.showToast(RefundActivity.this, "退款登记成功");
                        // The activity closes only after an OK reply. Any other Code shows the
                        // server's Message and keeps the form open.
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int code, Header[] headers, String responseString, Throwable throwable) {
                AppUtils.logError("refund", responseString);
            }
        });
    }

    /**
     * Runs the checks in order and returns false at the first failure, after showing a toast for
     * it. The checks are: entry chosen, phone present, phone accepted by AppUtils.isMobileNumber,
     * then the account number, account name and remark lengths.
     */
    private boolean validateInput(String babyName, String phoneNumber, String accountNumber, String accountName,
                                  String remark) {
        // The first argument receives kindergartenId, which is babyId, so this check really tests
        // whether an entry has been picked.
        if (babyName.equals("")) {
            AppUtils.showToast(this, "请选择学校");
            return false;
        }

        if (phoneNumber.equals("")) {
            AppUtils.showToast(this, "请输入您的手机号");
            return false;
        }

        if (!AppUtils.isMobileNumber(phoneNumber)) {
            AppUtils.showToast(this, "请输入有效的手机号码");
            return false;
        }

        if (accountNumber.equals("")) {
            AppUtils.showToast(this, "请输入您的退款账号");
            return false;
        }

        // The limits count Java chars: at most 50 for the account number, 20 for the account name
        // and 100 for the remark. The remark may be empty.
        if (accountNumber.length() > 50) {
            AppUtils.showToast(this, "退款账号的长度不能超过50位");
            return false;
        }

        if (accountName.equals("")) {
            AppUtils.showToast(this, "请输入您的退款账号姓名");
            return false;
        }

        if (accountName.length() > 20) {
            AppUtils.showToast(this, "退款账号姓名的长度不能超过20位");
            return false;
        }

        if (remark.length() > 100) {
            AppUtils.showToast(this, "备注不能超过100字");
            return false;
        }

        return true;
    }

    private void submit() {
        // Fields are filled before validation because submitRefund reads these fields, not
        // parameters.
        kindergartenId = babyId;
        mobile = phoneEdit.getText().toString();
        accountNumber = accountEdit.getText().toString();
        accountName = accountNameEdit.getText().toString();
        remark = remarkEdit.getText().toString();
        boolean isValidInput = validateInput(kindergartenId, mobile, accountNumber, accountName, remark);

        if (isValidInput) {
            this.submitRefund();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 is handled, matching the picker launched from onClick. A canceled
        // pick leaves the previous selection.
        if (resultCode == RESULT_OK && requestCode == 1) {
            babyName = data.getStringExtra("babyName");
            babyId = data.getStringExtra("babyId");
            selectedBabyText.setText(babyName);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_refund_back:
                finish();
                break;
            case R.id.btn_save_refund:
                submit();
                break;
            case R.id.rl_select_baby:
                // An empty list means there is nothing to choose from, so the picker is not
                // opened.
                if(babyList.size() == 0){
                    AppUtils.showToast(this, "您的账号下没有绑定相关可选择的学校");
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("babyModelList", (Serializable) babyList);
                // Passes the currently shown name, or an empty string, so the picker can mark the
                // current choice.
                String selectBabyNameString = selectedBabyText.getText().equals("") == false ? selectedBabyText.getText().toString()
                        : "";
                intent.putExtra("babyName", selectBabyNameString);
                intent.setClass(this, SelectBabyActivity.class);
                startActivityForResult(intent, 1);
                break;

            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts timing this page under pageName. onPause ends the timing with the same name, so
        // the two calls stay paired.
        StatService.trackBeginPage(this, pageName);
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.trackEndPage(this, pageName);
    }
}
