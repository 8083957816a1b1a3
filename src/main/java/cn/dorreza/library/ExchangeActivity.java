/*
 * Lets the user redeem a gift card by sending a 16-character code and an optional password to the
 * GiftCard/UseGiftCard endpoint. The reply becomes either a success dialog or an error tip.
 * onCreate sets up the title bar, builds one loading dialog and wires the submit button.
 * submitExchange shows that dialog while the request runs, and both response callbacks hide it
 * again. Tapping the button on a success dialog closes the screen.
 */
package cn.dorreza.library;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.DialogUtils;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.common.ToastUtil;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.views.controls.PopDialog;

import com.drabeto.borrow.R;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeActivity extends Activity {
    private RelativeLayout topLayout;
    private EditText codeInput;
    private EditText passwordInput;
    private Button submitButton;

    /**
     * Created once in onCreate and reused for every submission; showLoading and hideLoading do
     * nothing while it is null.
     */
    private Dialog loadingDialog = null;
    /**
     * Replaced by a new PopDialog on each successful redemption.
     */
    PopDialog successDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exchange);

        topLayout = (RelativeLayout) findViewById(R.id.top_ll);
        AppUtils.initTitleBar(this, topLayout, "NG KIDS CLUB");


        createLoadingDialog();
        initViews();
        initData();
    }

    private void createLoadingDialog() {
        // The null guard keeps a repeated call from building a second dialog.
        if(loadingDialog == null)
            loadingDialog = DialogUtils.createLoadingDialog(this, "正在账号信息");
    }

    private void showLoading() {
        if (loadingDialog != null)
            loadingDialog.show();
    }

    private void hideLoading() {
        if (loadingDialog != null)
            loadingDialog.dismiss();
    }

    private void showSuccessDialog(String message){
        successDialog = new PopDialog(ExchangeActivity.this,"兑换成功",message,"确定");
        successDialog.setCanceledOnTouchOutside(false);
        successDialog.show();
        // finish runs only from this button click, so the screen closes when the user taps the
        // dialog's button.
        successDialog.setButtonClickListener(new PopDialog.OnPopClickListener() {
            @Override
            public void onPopClick() {
                finish();
            }
        });
    }

    private void initData() {

    }

    private void initViews() {
        codeInput = (EditText) findViewById(R.id.exchage_et);
        passwordInput = (EditText) findViewById(R.id.exchage_et_pass);
        submitButton = (Button) findViewById(R.id.exchage_bt);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitExchange();
            }
        });
    }

    private void submitExchange() {
        // Only the character count is tested. A 16-character code passes, while 15 or 17
        // characters show the toast and return before any loading dialog or request.
        if (AppUtils.isEmpty(codeInput.getText().toString()) || codeInput.length() != 16){
            ToastUtil.showToast(this,"请输入16位数字兑换码");
            return;
        }
        showLoading();
        // The same timestamp string goes into the request map and is also passed on its own to
        // ApiClient.sendRequest.
        String timeStamp = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> nameValuePairs = new HashMap<String, String>();
        nameValuePairs.put("time", timeStamp);
        nameValuePairs.put("CardNo", codeInput.getText().toString());
        // An empty password is left out of the request entirely rather than sent as an empty
        // value.
        if(!AppUtils.isEmpty(passwordInput.getText().toString()))
            nameValuePairs.put("password", passwordInput.getText().toString());

        // The one map is turned into both a JSON body and a name/value list, so both carry
        // identical fields.
        JsonObject jsonObject = RequestHelper.toJson(nameValuePairs);
        List<NameValuePair> basicNameValuePairs = RequestHelper.toNameValuePairs(nameValuePairs);

        ApiClient.sendRequest(this, "GiftCard/UseGiftCard", basicNameValuePairs, jsonObject, timeStamp, new JsonResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                // A failed request only hides the loading dialog and shows the user no message.
                hideLoading();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                hideLoading();
                try {
                    JSONObject obj = new JSONObject(response.toString());
                    // Code "OK" means the card was redeemed. Result.Type chooses the plan name and
                    // SubDescription is inserted as the day count: Type "1" with SubDescription
                    // "30" reads as a 30-day plan. Any other Type shows nothing.
                    if (obj.getString("Code").equals("OK")) {
                        JSONObject resultObj = (JSONObject)obj.get("Result");
                        if (resultObj.get("Type").toString().equals("1")) {
                            showSuccessDialog("小小阅读家计划（" + resultObj.get("SubDescription").toString() + "天)兑换成功");
                        } else if (resultObj.get("Type").toString().equals("2")) {
                            showSuccessDialog("牛娃妈妈说（" + resultObj.get("SubDescription").toString() + "天)兑换成功");
                        }
                    } else if (obj.getString("Code").equals("Error")) {
                        String strNum = obj.getString("Message");
                        // On Code "Error" the Message field holds a numeric reason from 1 to 6,
                        // each mapped to its own tip dialog; other numbers show nothing.
                        switch (Integer.parseInt(strNum)) {
                            case 1:
                                AppUtils.showTipDialog(ExchangeActivity.this,"错误原因","您输入的兑换码或密码错误，请确认后重新输入" ,"确定");
                                break;
                            case 2:
                                AppUtils.showTipDialog(ExchangeActivity.this,"错误原因","您输入的兑换码暂未激活，请确认后重新输入" ,"确定");
                                break;
                            case 3:
                                AppUtils.showTipDialog(ExchangeActivity.this,"错误原因","您输入的兑换码无法使用，请确认后重新输入" ,"确定");
                                break;
                            case 4:
                                AppUtils.showTipDialog(ExchangeActivity.this,"错误原因","您输入的兑换码已被使用，请确认后重新输入" ,"确定");
                                break;
                            case 5:
                                AppUtils.showTipDialog(ExchangeActivity.this,"错误原因","系统异常，请联系管理员" ,"确定");
                                break;
                            case 6:
                                AppUtils.showTipDialog(ExchangeActivity.this,"错误原因","错误次数过多，卡号已被锁定，请联系管理员" ,"确定");
                                break;
                            default:
                                break;
                        }
                    }
                } catch (JSONException e) {
                    // A reply that fails to parse as expected is only logged, and the screen stays
                    // as it was.
                    e.printStackTrace();
                }
            }
        });

    }

}
