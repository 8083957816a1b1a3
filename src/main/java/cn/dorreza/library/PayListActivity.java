/*
 * Shows the user's wallets with their balance, locked amount and paged account flows, and routes
 * to the top-up, refund and wallet-selection screens. Startup calls loadBalance. Its success fills
 * wallets and walletNames in the same order and then calls showWallet(0), which sets wallet and
 * eduSysNo and starts loadBills, so bills are requested for the wallet on display. Screens opened
 * with request code 7 return a chosen index, and code 8 screens trigger a balance reload on
 * RESULT_OK. pageIndex is shared by pull-down refresh, pull-up paging and the failure handler that
 * rolls it back.
 */
package cn.dorreza.library;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.DialogUtils;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.common.StatusBarTint;
import cn.dorreza.library.lib.handmark.pulltorefresh.library.PullToRefreshBase;
import cn.dorreza.library.lib.handmark.pulltorefresh.library.PullToRefreshListView;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.Bill;
import cn.dorreza.library.model.Wallet;
import cn.dorreza.library.views.adapters.BillAdapter;
import cn.dorreza.library.views.controls.CustomTipDialog;

import com.drabeto.borrow.R;
import com.google.gson.JsonObject;
import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class PayListActivity extends Activity implements View.OnClickListener {

    /**
     * Built over bills in initViews; loadBills changes bills and then calls
     * notifyDataSetInvalidated on this adapter.
     */
    private BillAdapter adapter;
    private ArrayList<Bill> bills = new ArrayList<>();
    private PullToRefreshListView listView;
    private ImageButton backButton;
    private Button payButton;
    private Button refundButton;
    /**
     * Current page of account flows, starting at 1. Refresh resets it to 1, load-more raises it
     * before the request, and a failed load-more lowers it again, e.g. 1 becomes 2 on pull-up and
     * goes back to 1 if that request fails.
     */
    private int pageIndex = 1;
    /**
     * System number of the wallet on display, copied from wallet in showWallet and sent as
     * EduSysNo with every bills request.
     */
    private String eduSysNo;
    private TextView walletNameView;
    private TextView moneyView;
    private TextView lockMoneyView;
    private LinearLayout payLayout;
    private RelativeLayout selectWalletLayout;
    /**
     * Replaced wholesale on each successful balance load. Index i here matches index i in
     * walletNames, which lets the position returned by the selection screen pick the right wallet.
     */
    private ArrayList<Wallet> wallets = new ArrayList<>();
    private ArrayList<String> walletNames = new ArrayList<>();
    /**
     * Wallet on display; null until a balance load succeeds with at least one wallet.
     */
    private Wallet wallet;

    private String pageName = "MyWallet";
    /**
     * Holds only the most recent loading dialog; network callbacks dismiss whatever this field
     * points to when they run.
     */
    private Dialog loadingDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_list);
        StatusBarTint tintManager = new StatusBarTint(this);
// enable status bar tint
        tintManager.setStatusBarTintEnabled(true);
// enable navigation bar tint
        tintManager.setNavigationBarTintEnabled(true);
        tintManager.setTintResource(R.color.ff_orange);
        // initViews must run before initListeners, because the listeners attach to the views it
        // looks up; loadBalance then starts the chain that fills the header and the list.
        initViews();
        initListeners();
        loadBalance(this);
    }

    private void initViews() {
        walletNameView = (TextView) findViewById(R.id.activity_wallet_name);
        payLayout = (LinearLayout) findViewById(R.id.activity_pay_layout);
        payButton = (Button) findViewById(R.id.activity_pay_pay);
        backButton = (ImageButton) findViewById(R.id.btn_back);
        refundButton = (Button) findViewById(R.id.btn_refund);
        moneyView = (TextView) findViewById(R.id.activity_pay_money);
        lockMoneyView = (TextView) findViewById(R.id.activity_pay_Lock_money);
        listView = (PullToRefreshListView) findViewById(R.id.pay_list);
        selectWalletLayout = (RelativeLayout) findViewById(R.id.activity_select_wallet);
        // BOTH lets a pull from the top reload page 1 and a pull from the bottom fetch the next
        // page.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadBills(false);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadBills(true);
            }
        });
        ListView actualListView = listView.getRefreshableView();
        adapter = new BillAdapter(this, bills);
        actualListView.setAdapter(adapter);
    }

    private void initListeners() {
        payButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        refundButton.setOnClickListener(this);
        selectWalletLayout.setOnClickListener(this);
    }

    /**
     * Makes wallets[postion] current, writes its name, locked amount and balance into the header,
     * and reloads its bills from page 1. postion must be a valid index into wallets, so callers
     * pass indexes that line up with walletNames.
     */
    private void showWallet(int postion) {
        wallet = wallets.get(postion);
        walletNameView.setText(wallet.eduName);
        eduSysNo = wallet.eduSysNo;
        lockMoneyView.setText(AppUtils.formatMoney(String.valueOf(wallet.lockAmount)));
        moneyView.setText(AppUtils.formatMoney(String.valueOf(wallet.balance)));
        loadBills(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_refund:
                Intent refundIntent = new Intent();
                refundIntent.setClass(this, RefundActivity.class);
                startActivity(refundIntent);
                break;
            case R.id.activity_pay_pay:
                // A missing wallet or a zero balance goes to PayActivity; any other balance goes
                // to PaySelectActivity, which reads the wallet back with getSerializableExtra.
                // Both use request code 8, so a successful result reloads the balance.
                if (wallet == null || wallet.balance == 0) {
                    startActivityForResult(new Intent(this, PayActivity.class)
                            .putExtra(
                                    "wallet",
                                    wallet
                            ), 8);
                } else {
                    startActivityForResult(new Intent(this, PaySelectActivity.class)
                            .putExtra(
                                    "wallet",
                                    wallet
                            ), 8);
                }
                break;
            case R.id.activity_select_wallet:
                // Only the names are sent; the position that comes back under request code 7 is
                // resolved against wallets.
                startActivityForResult(new Intent(this, SelectWalletActivity.class)
                        .putExtra(
                                "wallets",
                                walletNames
                        ), 7);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK, such as a cancel with the back key, change nothing.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 7:
                    // Falls back to position 0, the first wallet, if the extra is absent.
                    showWallet(data.getIntExtra("position", 0));
                    break;
                case 8:
                    loadBalance(PayListActivity.this);
                    break;
            }
        }
    }

    /**
     * Requests one page of up to 12 account flows for eduSysNo. The same parameter map is turned
     * into sorted JSON and into form pairs, and both go through the gateway with the timestamp. On
     * success a refresh replaces bills and a load-more appends to them; a non-OK Code or a parse
     * error shows a network error.
     */
    private void loadBills(final boolean isMore) {
        if (isMore) {
            pageIndex++;
        } else {
            pageIndex = 1;
        }
        final String url = "Wallet/GetAccountFlows";
        String currentTime = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("time", currentTime);
        hashMap.put("EduSysNo", eduSysNo);
        hashMap.put("PageSize", "12");
        hashMap.put("PageIndex", String.valueOf(pageIndex));
        JsonObject jsonObject = RequestHelper.toSortedJson(hashMap);
        List<NameValuePair> nameValuePairs = RequestHelper.toNameValuePairs(hashMap);
        ApiClient.postFormToGateway(PayListActivity.this, url, nameValuePairs, jsonObject, currentTime, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                AppUtils.log(url, responseString);
                // Runs before parsing so the pull indicator stops even if parsing throws below.
                listView.onRefreshComplete();
                try {
                    JSONObject response = new JSONObject(responseString);
                    String code = response.getString("Code");
                    if (code.equals("OK")) {
                        String data = response.getJSONObject("Result").getString("TValues");
                        // Clearing only on refresh keeps earlier pages when appending, e.g. after
                        // pages 1 and 2 the list holds up to 24 entries.
                        if (!isMore) bills.clear();
                        bills.addAll((Collection<? extends Bill>) com.alibaba.fastjson.JSON.parseArray(data, Bill.class));
                        adapter.notifyDataSetInvalidated();
                    } else {
                        AppUtils.showNetworkError(PayListActivity.this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppUtils.showNetworkError(PayListActivity.this);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                listView.onRefreshComplete();
                if (isMore) {
                    // Undoes the increment made at the start, so the next pull-up asks for the
                    // same page again.
                    pageIndex--;
                }
                AppUtils.log(url + " onFailure", responseString);
            }
        });
    }

    /**
     * Fetches all wallets while a loading dialog shows. With at least one wallet, the pay area is
     * shown, walletNames is rebuilt in wallet order and the first wallet is displayed. With none,
     * the pay area is hidden and a tip dialog closes this screen on either choice, opening
     * EditBabyActivity first when the user confirms. A non-OK Code shows the server's Message as a
     * toast.
     */
    private void loadBalance(final Activity context) {
        showLoadingDialog();
        final String url = "Wallet/GetBalance";
        String currentTime = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("time", currentTime);
        JsonObject jsonObject = RequestHelper.toSortedJson(hashMap);
        List<NameValuePair> nameValuePairs = RequestHelper.toNameValuePairs(hashMap);
        ApiClient.postFormToGateway(this, url, nameValuePairs, jsonObject, currentTime, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                AppUtils.log(url, responseString);
                // Dismissed before parsing so the dialog closes even when parsing fails.
                loadingDialog.dismiss();
                try {
                    JSONObject response = new JSONObject(responseString);
                    String code = response.getString("Code");
                    String msg = response.getString("Message");
                    if (code.equals("OK")) {
                        String data = response.getString("Result");
                        // The parse result may be null, and the next check treats null the same as
                        // an empty list.
                        wallets = (ArrayList<Wallet>) com.alibaba.fastjson.JSON.parseArray(data, Wallet.class);
                        if (wallets != null && wallets.size() > 0) {
                            // Cleared before refilling so names from an earlier load are not
                            // duplicated.
                            walletNames.clear();
                            payLayout.setVisibility(View.VISIBLE);
                            payButton.setVisibility(View.VISIBLE);
                            for (Wallet mWallet : wallets) {
                                walletNames.add(mWallet.eduName);
                            }
                            showWallet(0);
                        } else {
                            payLayout.setVisibility(View.GONE);
                            payButton.setVisibility(View.GONE);
                            CustomTipDialog dlg = new CustomTipDialog(context, "您尚未添加宝宝", "未添加宝宝不能获得取书码\n点击确定添加宝宝");
                            dlg.setTipListener(new CustomTipDialog.OnTipClickListener() {
                                @Override
                                public void onResult(Boolean obj) {
                                    if (obj) {
                                        Intent editIntent = new Intent(context, EditBabyActivity.class);
                                        context.startActivity(editIntent);
                                        finish();
                                    }else {
                                        finish();
                                    }
                                }
                            });
                            dlg.show();
                        }
                    } else {
                        AppUtils.showToast(context, msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppUtils.showNetworkError(context);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                loadingDialog.dismiss();
                AppUtils.log(url + " onFailure", responseString);
            }
        });
    }

    /**
     * Dismisses any dialog still showing before creating a new one, so repeated loads, such as the
     * one after returning from a top-up, never stack two dialogs.
     */
    private void showLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        loadingDialog = DialogUtils.createLoadingDialog(PayListActivity.this, "正在获取账户信息");
        loadingDialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Begin and end tracking calls are paired on resume and pause under the same page name.
        StatService.trackBeginPage(this, pageName);
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.trackEndPage(this, pageName);
    }
}
