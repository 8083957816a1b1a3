/*
 * Runs a two-tab refund screen. One tab is a form for filing a refund request against an
 * organization that holds a wallet balance, and the other is a paged, pull-to-refresh list of past
 * refund requests. On start the screen fills the bank and reason choice lists, fetches the user's
 * balances and loads page 1 of the list. Picker rows open other activities whose results fill the
 * form; saving validates the form, shows a confirmation popup and, on confirm, posts the request.
 * A successful submit clears the form, fetches the balances again, reloads the list and switches
 * to the list tab.
 */
package cn.dorreza.library;

import cn.dorreza.library.common.Logger;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.RefundPopupWindow;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.lib.handmark.pulltorefresh.library.PullToRefreshBase;
import cn.dorreza.library.lib.handmark.pulltorefresh.library.PullToRefreshListView;
import cn.dorreza.library.lib.http.TextHttpResponseHandler;
import cn.dorreza.library.model.BabyModel;
import cn.dorreza.library.model.Refund;
import cn.dorreza.library.views.adapters.RefundAdapter;

import com.drabeto.borrow.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 退款申请登记
 */
public class RefundTabActivity extends BaseTabActivity implements View.OnClickListener {
    private ScrollView rootScrollView;

    private Button saveButton;

    private RelativeLayout selectBabyLayout;// 选择机构

    private RelativeLayout reasonLayout;// 退款原因
    private RelativeLayout paymentMethodLayout;// 选择银行
    /**
     * Holds the full parsed balance response, including organizations with no balance.
     * onActivityResult scans it for the chosen organization's recharge type.
     */
    private BabyModel babyModel;// 机构列表

    private PullToRefreshListView refreshListView;

    private RefundAdapter adapter;

    private RefundPopupWindow refundDialog;

    private TextView selectedBabyText;// 显示机构名称文本

    private TextView selectedBankText;// 显示选择银行文本

    private TextView selectedReasonText;

    private EditText moneyEdit;// 退款金额

    private EditText accountEdit;// 收款账号

    private TextView maxMoneyText;// 退款金额提示
    private EditText accountNameEdit;// 收款账号姓名

    private EditText remarkEdit;// 备注

    private RelativeLayout moneyLayout;

    /**
     * Holds only organizations with a positive balance; this is the list handed to the
     * organization picker. Each balance fetch appends to it, and only resetForm empties it.
     */
    private List<BabyModel.ResultEntity> availableBabies = new ArrayList<BabyModel.ResultEntity>();

    /**
     * Set from the organization picker's result, with 0 if the extra is absent, and used as the
     * upper bound for the requested amount in validateInput.
     */
    private double babyBalance;// 机构余额

    private String babyName = "";

    private String babyId = "";

    /**
     * This and the following string fields are snapshots that confirmRefund takes from the form
     * just before validation, and submitRefund sends them as the request values.
     */
    private String eduSysNo;

    private String requestAmount;

    private String receiptAccountNo;

    private String receiptAccountName;

    private String remark;

    private String bankName;

    /**
     * The 1-based page of the refund list that was last requested; loadRefundList moves it
     * forward, resets it or rolls it back.
     */
    private int pageIndex = 1;
    /**
     * Ten records are asked for per page.
     */
    private static final int pageSize = 10;
    private ArrayList<Refund> refundList = new ArrayList<Refund>();

    private final String balanceUrl = "Wallet/GetUserBalance";

    /**
     * Choice lists passed to the shared picker activity under the key Data; setTabTitles fills
     * them once.
     */
    private ArrayList<String> bankNames = new ArrayList<>();
    private ArrayList<String> refundReasons = new ArrayList<>();

    /**
     * The choice lists are filled before any picker can open, and then the balance fetch and the
     * first list page are started.
     */
    @Override
    protected void initViews() {
        super.initViews();
        setTabTitles();
        bindListeners();
    }

    /**
     * Starts the balance fetch and a page-1 reload of the list; submitRefund calls it again after
     * a successful submit to refresh both.
     */
    private void bindListeners() {
        setupViewPager();
        loadRefundList(false);
    }

    @Override
    protected String getPageName() {
        return "RefundRecord";
    }

    @Override
    protected String getTitleText() {
        return "退款";
    }

    @Override
    protected String getFirstTabText() {
        return "退款";
    }

    @Override
    protected String getSecondTabText() {
        return "退款登记";
    }

    @Override
    protected int getFirstTabLayoutId() {
        // The first tab holds the registration form, whose views initTabLayouts looks up.
        return R.layout.include_refund_registration;
    }

    @Override
    protected int getSecondTabLayoutId() {
        return R.layout.channel_bookshelf_borrowed;
    }

    /**
     * Looks up the form views in the first tab and routes taps on the three picker rows and on the
     * save button to onClick.
     */
    @Override
    protected void initTabLayouts() {
        saveButton = (Button) firstTabView.findViewById(R.id.btn_save_refund_registration);
        selectedBabyText = (TextView) firstTabView.findViewById(R.id.selected_baby_txt);
        selectedReasonText = (TextView) firstTabView.findViewById(R.id.selected_method_of_reason_txt);
        moneyEdit = (EditText) firstTabView.findViewById(R.id.money_number_edit_text);
        accountEdit = (EditText) firstTabView.findViewById(R.id.refund_account_edit_text);
        accountNameEdit = (EditText) firstTabView.findViewById(R.id.refund_account_name_edit_text);
        remarkEdit = (EditText) firstTabView.findViewById(R.id.refund_remark_edit_text);
        selectBabyLayout = (RelativeLayout) firstTabView.findViewById(R.id.rl_select_baby);
        paymentMethodLayout = (RelativeLayout) firstTabView.findViewById(R.id.rl_method_of_payment);
        selectedBankText = (TextView) firstTabView.findViewById(R.id.selected_method_of_payment_txt);
        maxMoneyText = (TextView) firstTabView.findViewById(R.id.refund_max_money_text);
        moneyLayout = (RelativeLayout) firstTabView.findViewById(R.id.money_number_edit_layout);
        reasonLayout = (RelativeLayout) firstTabView.findViewById(R.id.rl_method_of_reason);
        rootScrollView = (ScrollView) firstTabView.findViewById(R.id.rootView);
        reasonLayout.setOnClickListener(this);
        AppUtils.limitMoneyInput(moneyEdit);
        moneyLayout.setFocusable(true);
        moneyLayout.setFocusableInTouchMode(true);
        selectBabyLayout.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        paymentMethodLayout.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        // Pull down reloads page 1 and pull up appends the next page. The adapter wraps refundList
        // itself, so loadRefundList changes that list in place and then notifies the adapter.
        refreshListView = (PullToRefreshListView) secondTabView.findViewById(R.id.pull_refresh_list);
        refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadRefundList(false);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadRefundList(true);
            }
        });
        ListView actualListView = refreshListView.getRefreshableView();
        adapter = new RefundAdapter(this, refundList);
        actualListView.setAdapter(adapter);
    }

    /**
     * Fills the bank and refund-reason choice lists. The lists are never cleared, so each extra
     * call would add every entry again; only initViews calls it.
     */
    private void setTabTitles() {


        bankNames.add("中国工商银行");
        bankNames.add("中国农业银行");
        bankNames.add("中国银行");
        bankNames.add("中国建设银行");
        bankNames.add("交通银行");
        bankNames.add("中信银行");
        bankNames.add("中国光大银行");
        bankNames.add("华夏银行");
        bankNames.add("中国民生银行");
        bankNames.add("广发银行股份有限公司");
        bankNames.add("平安银行（原深圳发展银行）");
        bankNames.add("招商银行");
        bankNames.add("兴业银行");
        bankNames.add("上海浦东发展银行");
        bankNames.add("恒丰银行");
        bankNames.add("浙商银行");
        bankNames.add("渤海银行");
        bankNames.add("徽商银行");
        bankNames.add("上海银行");
        bankNames.add("中国邮政储蓄银行");

        refundReasons.add("毕业");
        refundReasons.add("转学");
        refundReasons.add("误充值");
        refundReasons.add("多次充值");
        refundReasons.add("不再使用");
        refundReasons.add("其他");

    }

    /**
     * Fetches the user's balances by posting only a timestamp to balanceUrl. On an OK code the
     * whole response is parsed into babyModel and each organization with a balance above zero is
     * appended to availableBabies; any other code shows the server message, and a transport
     * failure is only logged. Because it appends without clearing, availableBabies has to be
     * emptied before a repeat call, which resetForm does before bindListeners runs again.
     */
    private void setupViewPager() {

        // The same timestamp goes into the request body and is also passed to the gateway call.
        final String time = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> balanceHashMap = new HashMap<String, String>();
        balanceHashMap.put("time", time);
        final JsonObject balanceJson = RequestHelper.toSortedJson(balanceHashMap);
        ApiClient.postJsonToGateway(RefundTabActivity.this, balanceUrl,
                balanceJson, time, new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        try {

                            Logger.json(responseString);
                            JSONObject JSONObject = new JSONObject(responseString);
                            String code = JSONObject.getString("Code");
                            String message = JSONObject.getString("Message");
                            if (code.equals("OK")) {
                                Gson g = new Gson();
                                babyModel = g.fromJson(responseString, BabyModel.class);

                                // 只保留有余额的机构
                                if (babyModel != null) {
                                    // Example: organizations with balances 20.5, 0 and 3 leave two
                                    // entries; a zero or negative balance is dropped.
                                    for(BabyModel.ResultEntity babyModel : babyModel.getResult()){
                                        if(babyModel.getBalance() > 0){
                                            availableBabies.add(babyModel);
                                        }
                                    }
                                }
                            } else {
                                AppUtils.showToast(RefundTabActivity.this, message);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString,
                                  Throwable throwable) {

                        AppUtils.logError("refund", responseString);
                    }
                });
    }

    /**
     * Posts the refund request as form pairs plus a sorted JSON copy of the same map. It runs from
     * the popup's confirm button after confirmRefund has validated and stored the snapshots. On an
     * OK code it clears the form, fetches balances and the list again, and moves the pager to its
     * second page. Any other code shows the server message, and a transport failure is only
     * logged.
     */
    private void submitRefund() {

        // The popup is closed first so it does not stay on screen while the request runs.
        if (refundDialog != null && refundDialog.isShowing()) {
            refundDialog.dismiss();
        }
        final String time = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> refundHashMap = new HashMap<String, String>();
        refundHashMap.put("EduSysNo", eduSysNo);
        refundHashMap.put("RequestAmount", requestAmount);
        refundHashMap.put("ReceiptAccountNo", receiptAccountNo);
        refundHashMap.put("ReceiptAccountName", receiptAccountName);
        refundHashMap.put("Remark",
                remark);

        refundHashMap.put("AccountType", "银行卡");// 默认传银行卡
        // Bank and reason are read from the text views here, not from the snapshot fields.
        refundHashMap.put("BankName", selectedBankText.getText().toString());
        refundHashMap.put("RefundDescription", selectedReasonText.getText().toString());

        refundHashMap.put("time", time);

        final JsonObject refundJson = RequestHelper.toSortedJson(refundHashMap);
        List<NameValuePair> refundNameValuePair = RequestHelper
                .toNameValuePairs(refundHashMap);

        ApiClient.postFormToGateway(RefundTabActivity.this, "wallet/refund/apply",
                refundNameValuePair, refundJson, time, new TextHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        AppUtils.logInfo("babyModel", responseString);
                        try {
                            JSONObject JSONObject = new JSONObject(
                                    responseString);
                            String code = JSONObject
                                    .getString("Code");
                            String message = JSONObject
                                    .getString("Message");
                            if (code.equals("OK")) {
                                AppUtils.showToast(RefundTabActivity.this, "退款登记成功");
                                // resetForm has to run before bindListeners because it empties
                                // availableBabies, which the new balance fetch then appends to.
                                resetForm();
                                bindListeners();
                                viewPager.setCurrentItem(1);
                            } else {
                                AppUtils.showToast(RefundTabActivity.this, message);
                            }
                        } catch (JSONException e) {

                            e.printStackTrace();
                        }


                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                        AppUtils.logError("refund", responseString);
                    }
                });
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure, showing one toast for it;
     * it returns true only when every check passes. The first argument receives the organization
     * id from confirmRefund, which stays empty until one is picked. Example: an amount of 150 with
     * a balance of 100 fails the balance check, and bank, account, name, reason and remark are
     * then not checked. The account must be 10 to 50 characters, the name at most 20 and the
     * remark at most 100; the remark may be empty.
     */
    private boolean validateInput(String babyName, String moenyNumber,
                                  String bankName, String account, String accountName, String content) {
        boolean isValidate = false;

        if (babyName.equals("")) {
            AppUtils.showToast(RefundTabActivity.this, "请选择机构");
        } else if (moenyNumber.equals("")) {
            AppUtils.showToast(RefundTabActivity.this, "请输入退款金额");
        } else if (AppUtils.parseDouble(moenyNumber, 0) >  babyBalance) {
            AppUtils.showToast(RefundTabActivity.this, "退款金额不能大于余额");
        } else if (bankName.equals("")) {
            AppUtils.showToast(RefundTabActivity.this, "请选择银行类型");
        } else if (account.equals("")) {
            AppUtils.showToast(RefundTabActivity.this, "请输入您的银行卡号");
        } else if (accountEdit.getText().length() < 10) {
            AppUtils.showToast(RefundTabActivity.this, "请核对您的银行卡号");
        } else if (accountEdit.getText().length() > 50) {
            AppUtils.showToast(RefundTabActivity.this, "退款账号的长度不能超过50位");
        } else if (accountName.equals("")) {
            AppUtils.showToast(RefundTabActivity.this, "请输入您的退款账号姓名");
        } else if (accountName.length() > 20) {
            AppUtils.showToast(RefundTabActivity.this, "退款账号姓名的长度不能超过20位");
        } else if (AppUtils.isEmpty(selectedReasonText.getText().toString())) {
            AppUtils.showToast(RefundTabActivity.this, "请选择退款原因");
        } else if (content.length() > 100) {
            AppUtils.showToast(RefundTabActivity.this, "备注不能超过100字");
        } else {
            isValidate = true;

        }

        return isValidate;
    }

    /**
     * Copies the form into the snapshot fields and validates them. If they pass, it fills the
     * confirmation popup with display strings, with the amount prefixed by ￥. The popup is built
     * once with a confirm listener that calls submitRefund; later calls only replace its data
     * before showing it over the scroll view.
     */
    private void confirmRefund() {
        eduSysNo = babyId;
        requestAmount = moneyEdit.getText().toString();
        receiptAccountNo = accountEdit.getText().toString();
        receiptAccountName = accountNameEdit.getText().toString();
        remark = remarkEdit.getText().toString();
        bankName = selectedBankText.getText().toString();
        boolean checkParams = validateInput(eduSysNo, requestAmount,
                bankName, receiptAccountNo, receiptAccountName, remark);
        if (checkParams) {
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("refundOrgan", selectedBabyText.getText().toString());
            dataMap.put("refundNum","￥"+ moneyEdit.getText().toString());
            dataMap.put("refundBank", selectedBankText.getText().toString());
            dataMap.put("refundAccount", accountEdit.getText().toString());
            dataMap.put("refundName", accountNameEdit.getText().toString());
            dataMap.put("refundReson", selectedReasonText.getText().toString());
            if(AppUtils.isEmpty(remarkEdit.getText().toString())){
                dataMap.put("refundNote", "");
            }else{
                dataMap.put("refundNote", remarkEdit.getText().toString());
            }
            if (refundDialog == null) {
                refundDialog = new RefundPopupWindow(RefundTabActivity.this);
                refundDialog.setConfirmListener(new RefundPopupWindow.ConfirmClickListener() {
                    @Override
                    public void onConfirm() {
                        submitRefund();

                    }
                });
                refundDialog.setRefundData(dataMap);
            } else {

                refundDialog.setRefundData(dataMap);
            }

            refundDialog.show(rootScrollView);
        }

    }

    /**
     * The reason text and babyBalance are not cleared here. availableBabies is emptied so the next
     * balance fetch starts from nothing.
     */
    private void resetForm() {
        selectedBabyText.setText("");
        babyId = "";
        moneyEdit.setText("");
        accountEdit.setText("");
        accountNameEdit.setText("");
        remarkEdit.setText("");
        selectedBankText.setText("");
        // The balance hint stays hidden until an organization is picked again in onActivityResult,
        // which makes it visible.
        maxMoneyText.setVisibility(View.GONE);
        maxMoneyText.setText("");
        availableBabies.clear();
    }

    /**
     * Only RESULT_OK results are used, and the request code tells which picker answered. The
     * organization picker returns the name, id and balance; the bank and reason pickers both
     * return their choice under the key account.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // 1: 选择机构, 2: 选择银行, 3: 选择退款原因
            if (requestCode == 1) {
                maxMoneyText.setVisibility(View.VISIBLE);
                babyName = data.getStringExtra("babyName");
                babyId = data.getStringExtra("babyId");
                babyBalance = data.
                        getDoubleExtra("babyBalance", 0);

                // babyModel is set whenever this runs: the organization picker opens only when
                // availableBabies is non-empty, and that list is filled only after babyModel is
                // parsed. A matching entry with a recharge type other than 1 opens the blocking
                // dialog.
                for (BabyModel.ResultEntity babyModel : babyModel.getResult()) {

                    if (babyId.equals(babyModel.getEduSysNo()) && babyModel.getRechargeType() != 1) {
                        showNotOnlineDialog();
                        break;
                    }
                }

                maxMoneyText.setText("最多退" + AppUtils.formatMoney(babyBalance) + "元");
                selectedBabyText.setText(babyName);

            } else if (requestCode == 2) {
                bankName = data.getStringExtra("account");
                selectedBankText.setText(bankName);

            } else if (requestCode == 3) {
                String reason = data.getStringExtra("account");
                selectedReasonText.setText(reason);
            }
        }
    }

    // 机构不支持线上退款时提示并关闭页面
    public void showNotOnlineDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("提示").setMessage("此机构无法通过线上提交退款申请，请线下联系相关人员进行退款").setPositiveButton("确定", new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
        builder.setCancelable(false);
        builder.show();

    }

    /**
     * The organization row opens its picker only when some organization has a balance. The bank
     * and reason rows both open SelectBankActivity with different lists and request codes 2 and 3,
     * which onActivityResult matches. The save button starts confirmRefund.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_select_baby:
                if (availableBabies.size() == 0) {
                    AppUtils.showToast(RefundTabActivity.this, "您的账号下没有可退款的机构");
                } else {
                    Intent intent = new Intent();
                    // The cast holds because availableBabies is created as an ArrayList and never
                    // reassigned.
                    intent.putExtra("babyModelList", (Serializable) availableBabies);
                    intent.putExtra("babyName", (!selectedBabyText.getText().equals("") ?
                            selectedBabyText.getText().toString() : ""));
                    intent.setClass(RefundTabActivity.this,
                            SelectBabyActivity.class);
                    startActivityForResult(intent, 1);
                }
                break;
            case R.id.rl_method_of_payment:

                Intent bankIntent = new Intent(RefundTabActivity.this, SelectBankActivity.class);
                bankIntent.putStringArrayListExtra("Data", bankNames);
                bankIntent.putExtra("REQUEST_SELECT", 2);
                startActivityForResult(bankIntent, 2);

                break;
            case R.id.rl_method_of_reason:

                Intent reaIntent = new Intent(RefundTabActivity.this, SelectBankActivity.class);
                reaIntent.putStringArrayListExtra("Data", refundReasons);
                reaIntent.putExtra("REQUEST_SELECT", 3);
                startActivityForResult(reaIntent, 3);

                break;
            case R.id.btn_save_refund_registration:

                confirmRefund();

                break;
        }
    }

    @Override
    public void onSwipeOut() {

    }

    /**
     * Requests one page of refund records. getMore moves pageIndex forward before the request, and
     * a reload resets it to 1. On an OK code the TValues text inside Result is parsed as an array
     * of Refund and either replaces refundList (reload) or is appended to it (load more). Example:
     * with pages 1 and 2 shown, a pull up asks for page 3; if the transport fails, pageIndex goes
     * back to 2, so the next pull asks for page 3 again.
     */
    private void loadRefundList(final boolean getMore) {

        final String time = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> reserveHashMap = new HashMap<String, String>();
        reserveHashMap.put("time", time);

        if (getMore) {
            pageIndex += 1;
        } else {
            pageIndex = 1;
        }
        reserveHashMap.put("PageIndex", String.valueOf(pageIndex));//第几页
        reserveHashMap.put("PageSize", String.valueOf(pageSize));//条数

        final JsonObject balanceJson = RequestHelper.toSortedJson(reserveHashMap);
        List<NameValuePair> reserveNameValuePair = RequestHelper
                .toNameValuePairs(reserveHashMap);
        ApiClient.postFormToGateway(RefundTabActivity.this, "wallet/refund/getlist",
                reserveNameValuePair, balanceJson, time, new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                  String responseString) {
                        AppUtils.logInfo("Refund", "=======responseString退款=======" + responseString);
                        try {
                            Logger.json(responseString);
                            // The pull indicator is stopped before parsing, so it ends even when
                            // the code is not OK or the JSON parsing throws.
                            refreshListView.onRefreshComplete();
                            JSONObject JSONObject = new JSONObject(responseString);
                            String code = JSONObject.getString("Code");


                            if (code.equals("OK")) {
                                JSONObject result = JSONObject.getJSONObject("Result");
                                String values = result.optString("TValues");

                                // TValues holds the records as JSON array text, which is parsed
                                // here with fastjson, not Gson.
                                ArrayList<Refund> list = (ArrayList<Refund>) com
                                        .alibaba.fastjson.JSON.parseArray(values, Refund.class);

                                // A reload clears the list only after a successful response, so a
                                // failed pull down keeps the old rows on screen.
                                if (!getMore) {
                                    refundList.clear();
                                    refundList.addAll(list);

                                } else {
                                    refundList.addAll(list);
                                }


                                adapter.notifyDataSetChanged();

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        refreshListView.onRefreshComplete();
                        if (getMore) {
                            pageIndex -= 1;
                        }
                    }
                });
    }
}
