/*
 * Screen that confirms and sends one family action, chosen by the int extra "FamilyManager": 1
 * removes a guardian, 2 dissolves the family and 3 leaves it. initViews reads that extra and sets
 * the title, button, message, confirmation texts, request parameters and endpoint path. The delete
 * button then shows a confirmation dialog, and only a confirmed choice calls submitRequest. The
 * same action name labels the page for StatService between onResume and onPause. On an OK reply
 * the screen finishes; otherwise the server's message is shown.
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
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.Parent;
import cn.dorreza.library.views.controls.CustomTipDialog;

import com.facebook.drawee.view.SimpleDraweeView;
import com.drabeto.borrow.R;
import com.google.gson.JsonObject;
import com.tencent.stat.StatService;

import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FamilyManagerActivity extends Activity {

	private TextView titleView;
	private RelativeLayout parentLayout;
	private ImageButton backButton;
	private Button deleteButton;

	private SimpleDraweeView portraitView;
	private TextView nameView;
	private TextView mobileView;
	private TextView messageView;

	/**
	 * Confirmation dialog texts set by setDialogTexts for the chosen mode; they stay null for an
	 * unknown mode.
	 */
	private String dialogTitle;
	private String dialogMessage;
	private String dialogCancel;
	private String dialogConfirm;

	/**
	 * The StatService page name, fixed in initViews together with apiPath. Both are null when the
	 * extra is missing or not 1 to 3.
	 */
	private String action;
	private String apiPath;

	/**
	 * Holds GuardianId in mode 1 only. submitRequest adds time on each send, replacing any earlier
	 * value.
	 */
	private  HashMap<String,String> requestParams = new HashMap<String, String>();
	private Parent parent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manage_family);

		initViews();
		bindListeners();
	}

	@Override
	public void onResume() {
		super.onResume();
		StatService.trackBeginPage(this, action);
	}

    private void initViews() {

        parentLayout = (RelativeLayout) findViewById(R.id.parent_layout);
        titleView = (TextView) findViewById(R.id.txt_title);
        backButton = (ImageButton) findViewById(R.id.btn_back);
        deleteButton = (Button) findViewById(R.id.activity_delete_member);
        nameView = (TextView) findViewById(R.id.family_name);
        mobileView = (TextView) findViewById(R.id.family_mobile);
        portraitView = (SimpleDraweeView) findViewById(R.id.family_picture);
        messageView = (TextView) findViewById(R.id.delete_message);

        // A missing extra yields 0, which falls to default and leaves every mode-dependent field
        // unset.
        int flag = getIntent().getIntExtra("FamilyManager",0);
        switch (flag){
            case 1:
                action = "DeleteGuardian";
                titleView.setText("管理");
                deleteButton.setText("删除家庭成员");
                // Mode 1 needs a Serializable Parent under "parent". Its fields are displayed and
                // its member id becomes GuardianId.
                parent = (Parent) getIntent().getSerializableExtra("parent");
                // Each mode shows either the guardian card or the warning text, never both.
                messageView.setVisibility(View.GONE);
                parentLayout.setVisibility(View.VISIBLE);
                fillParentInfo();
                requestParams.put("GuardianId", parent.getMemberId());
                setDialogTexts("提示", "确认要删除家庭成员", "取消", "确认");
                apiPath = "Family/DeleteGuardian";
                break;
            case 2:
                action = "DeleteFamily";
                titleView.setText("删除家庭");
                deleteButton.setText("删除家庭");
                messageView.setVisibility(View.VISIBLE);
                parentLayout.setVisibility(View.GONE);
                messageView.setText("删除家庭信息操作，将删除所有与您家庭相关的信息，删除后不可恢复，请您谨慎操作\n删除前请先归还图书，并已完成借阅押金退款操作");
                setDialogTexts("提示", "确认要删除家庭", "取消", "确认");
                apiPath = "Family/Resolve";
                break;
            case 3:
                action = "QuitFamily";
                titleView.setText("退出家庭");
                deleteButton.setText("退出家庭");
                messageView.setVisibility(View.VISIBLE);
                parentLayout.setVisibility(View.GONE);
                messageView.setText("退出家庭后您将无法继续共享此家庭的借阅权限，请您谨慎操作");
                setDialogTexts("提示", "确认要退出家庭", "取消", "确认");
                apiPath = "Family/Quit";
                break;
            default:
                break;
        }
    }

    private void fillParentInfo() {
	nameView.setText(parent.getNickName());
	mobileView.setText(parent.getMobile());
	portraitView.setImageURI(AppUtils.getImageUri(parent
						.getPortrait()));
	}

	private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FamilyManagerActivity.this.finish();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on each tap from the texts chosen in initViews.
                CustomTipDialog dlg = new CustomTipDialog(FamilyManagerActivity.this, dialogTitle, dialogMessage, dialogCancel, dialogConfirm);
                dlg.setTipListener(new CustomTipDialog.OnTipClickListener() {
                    @Override
                    public void onResult(Boolean obj) {
                        // Only a true result submits the request; a false result sends nothing.
                        if (obj) {
                            submitRequest(FamilyManagerActivity.this);
                        }
                    }
                });

                dlg.show();
            }
        });

	}

    private void setDialogTexts(String title, String container, String cancel,String confirm) {
        dialogCancel = cancel;
        dialogConfirm = confirm;
        dialogTitle = title;
        dialogMessage = container;

    }

	/**
	 * context is used for the toasts, while the loading helper and the request use this instance
	 * directly.
	 */
	private void submitRequest(final Activity context) {
	    RequestHelper.showLoading(this, "正在提交请求");
	    String timeStamp= String.valueOf(AppUtils.getCurrentTime());
	    requestParams.put("time", timeStamp);
	    // The same map feeds both the JSON body and the name/value list, and its timestamp is also
	    // passed on its own.
	    JsonObject jsonObj = RequestHelper.toJson(requestParams);
	    List<NameValuePair> headers = RequestHelper.toNameValuePairs(requestParams);
	    ApiClient.sendRequest(this, apiPath, headers, jsonObj, timeStamp, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                RequestHelper.dismissLoading();
                AppUtils.log(apiPath, response);
                try {
                    JSONObject obj =new JSONObject(response);
                    String code = obj.getString("Code");
                    String message=obj.getString("Message");
                    // Only Code "OK" counts as success. Any other code shows the server's Message
                    // as a toast and keeps the screen open.
                    if(code.equals("OK")){
                        AppUtils.showToast(context, "操作成功");
                        FamilyManagerActivity.this.finish();
                    }else{
                        AppUtils.showToast(context, message);
                    }

                } catch (JSONException e) {
                    // A reply that is not JSON, or that lacks Code or Message, is reported as a
                    // network error.
                    e.printStackTrace();
                    AppUtils.showNetworkError(context);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                          String errorResponse, Throwable e) {
                // A transport failure only dismisses the loader and logs the response; no toast
                // appears.
                RequestHelper.dismissLoading();
                AppUtils.log(apiPath + " onFailure",
                        errorResponse);

            }
        });

	}

	@Override
	public void onPause() {
		super.onPause();
		// Ends the page span begun in onResume under the same action name.
		StatService.trackEndPage(this, action);
	}

}
