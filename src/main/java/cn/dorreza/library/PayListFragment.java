/*
 * Shows the user's balance at each library as a pull-to-refresh list, with entry points for
 * recharge and refund. Each resume and each pull from the top calls loadBalance, which empties the
 * adapter's list, requests all balances and rebuilds one Library row per result entry. When the
 * result array is empty, a prompt shows in place of the refund link. loadBalance and its callbacks
 * share a single loading-dialog field.
 */
package cn.dorreza.library;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.DialogUtils;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.common.StatusBarTint;
import cn.dorreza.library.lib.handmark.pulltorefresh.library.PullToRefreshBase;
import cn.dorreza.library.lib.handmark.pulltorefresh.library.PullToRefreshListView;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.Library;
import cn.dorreza.library.model.Wallet;
import cn.dorreza.library.views.adapters.LibraryAdapter;

import com.drabeto.borrow.R;
import com.google.gson.JsonObject;
import cn.dorreza.library.common.Logger;
import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class PayListFragment extends Fragment implements View.OnClickListener {
    
    private PullToRefreshListView listView;
    private Wallet wallet;
    private String eduSysNo;
    
    /**
     * Every lookup in initViews goes through this view, so it must be set before setupWindow runs.
     */
    private View rootView;

    private LinearLayout payLayout;
    private TextView walletNameView;
    private TextView moneyView;
    private TextView lockMoneyView;
    private TextView refundView;
    private Button payButton;

    private LibraryAdapter adapter;
    private TextView promptView;

    private ArrayList<Library> libraries = new ArrayList<>();
    private ArrayList<String> walletNames = new ArrayList<>();

    private String pageName = "MyWallet";
    private Dialog loadingDialog = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent, the layout_ attributes on the inflated root are not applied from any
        // container.
        rootView = inflater.inflate(R.layout.fragment_pay_list, null);
        // setupWindow tints the host activity's bars and then wires the views, so it needs
        // rootView from the line above.
        setupWindow();
        return rootView;
    }

    private void setupWindow() {
        StatusBarTint tintManager = new StatusBarTint(getActivity());
// enable status bar tint
        tintManager.setStatusBarTintEnabled(true);
// enable navigation bar tint
        tintManager.setNavigationBarTintEnabled(true);
        tintManager.setTintResource(R.color.ff_orange);

        initViews();
        initListeners();
    }
    
    private void initViews() {
        walletNameView = (TextView) rootView.findViewById(R.id.activity_wallet_name);
        refundView = (TextView) rootView.findViewById(R.id.refund);
        refundView.setOnClickListener(this);
        payLayout = (LinearLayout) rootView.findViewById(R.id.activity_pay_layout);
        payButton = (Button) rootView.findViewById(R.id.activity_pay_pay);
        moneyView = (TextView) rootView.findViewById(R.id.activity_pay_money);
        lockMoneyView = (TextView) rootView.findViewById(R.id.activity_pay_Lock_money);
        promptView = (TextView) rootView.findViewById(R.id.prompt);
        listView = (PullToRefreshListView) rootView.findViewById(R.id.pay_list);
        // Only the pull from the top is enabled, so the list works as a reload gesture rather than
        // a pager.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadBalance(getActivity());
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadBalance(getActivity());
            }
        });
        ListView actualListView = listView.getRefreshableView();
        // Built over libraries; loadBalance later edits adapter.libraries directly and then
        // notifies the adapter.
        adapter = new LibraryAdapter(getActivity(), libraries);
        actualListView.setAdapter(adapter);
    }

    private void initListeners() {
        payButton.setOnClickListener(this);
    }

    private void showWallet(int postion) {
        walletNameView.setText(wallet.eduName);
        eduSysNo = wallet.eduSysNo;
        lockMoneyView.setText(AppUtils.formatMoney(String.valueOf(wallet.lockAmount)));
        moneyView.setText(AppUtils.formatMoney(String.valueOf(wallet.balance)));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                getActivity().finish();
                break;
            case R.id.activity_pay_pay:
                // Tags the recharge event with the user's FID before the recharge flow opens.
                Properties prop = new Properties();
                prop.put("FID", FFApp.getInstance().getDqcPrefs().getFid());
                AppUtils.trackEvent(getActivity(),"MyWallet-EduInstitutionRecharge",prop);
                //为True时,为钱包的充值
                FFApp.getInstance().setWalletLibrary(true);
                // Recharge starts at ChooseAddrActivity rather than at a payment screen; the
                // wallet flag set above is passed through the app instance, not through the
                // intent.
                Intent intent = new Intent(getActivity(),ChooseAddrActivity.class);
                intent.putExtra("level",0);
                startActivity(intent);
                break;
            case R.id.activity_select_wallet:
                startActivityForResult(new Intent(getActivity(), SelectWalletActivity.class)
                        .putExtra(
                                "wallets",
                                walletNames
                        ), 7);
                break;
            case R.id.refund:
                //退款
                Properties pro = new Properties();
                // Same FID tagging as recharge, under the refund event name.
                pro.put("FID", FFApp.getInstance().getDqcPrefs().getFid());
                AppUtils.trackEvent(getActivity(),"MyWallet-Refund",pro);
                Intent refundIntent = new Intent();
                refundIntent.setClass(getActivity(),RefundTabActivity.class);
                startActivity(refundIntent);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        if (resultCode == getActivity().RESULT_OK) {
            switch (requestCode) {
                case 7:
                    showWallet(data.getIntExtra("position", 0));
                    break;
                case 8:
                    // A request code 8 result reloads all balances.
                    loadBalance(getActivity());
                    break;
            }
        }
    }

    /**
     * Empties the list and notifies first so old rows vanish while the request runs. Each result
     * entry becomes a Library whose shown balance is Balance plus FrozenAmount, e.g. Balance 30.0
     * and FrozenAmount 5.0 give formatMoney("35.0"). Locked and frozen amounts are formatted
     * separately, and LimitDisposit and RechargeType are copied as numbers. A non-OK Code shows
     * the Message as a toast; a parse error shows a network error.
     */
    private void loadBalance(final Activity context) {
        adapter.libraries.clear();
        adapter.notifyDataSetChanged();
        showLoadingDialog();
        final String url = "Wallet/GetUserBalance";
        String currentTime = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("time", currentTime);
        JsonObject jsonObject = RequestHelper.toSortedJson(hashMap);
        List<NameValuePair> nameValuePairs = RequestHelper.toNameValuePairs(hashMap);
        ApiClient.postFormToGateway(getActivity(), url, nameValuePairs, jsonObject, currentTime, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // Stops the refresh animation before anything that can throw.
                listView.onRefreshComplete();
                Logger.log(responseString);
                loadingDialog.dismiss();
                try {
                    JSONObject response = new JSONObject(responseString);
                    String code = response.getString("Code");
                    String msg = response.getString("Message");
                    if (code.equals("OK")) {
                        Library mLibrary = null;
                        JSONObject temp = null;
                        JSONArray result = response.getJSONArray("Result");
                        // An empty result shows the prompt and hides the refund link; one or more
                        // entries reverse that.
                        if (result == null || result.length() == 0) {
                            promptView.setVisibility(View.VISIBLE);
                            refundView.setVisibility(View.GONE);
                        } else {
                            promptView.setVisibility(View.GONE);
                            refundView.setVisibility(View.VISIBLE);
                        }
                        for (int i = 0; i < result.length(); i++) {
                            temp = (JSONObject) result.get(i);
                            mLibrary = new Library();
                            mLibrary.setLibraryName(temp.getString("EduName"));
                            mLibrary.setLibraryNo(temp.getInt("EduSysNo"));
                            mLibrary.setBalance(AppUtils.formatMoney(String.valueOf(temp.getDouble("Balance") + temp.getDouble("FrozenAmount"))));
                            mLibrary.setLockAmount(AppUtils.formatMoney(temp.getString("LockAmount")));
                            mLibrary.setFrozenAmount(AppUtils.formatMoney(temp.getString("FrozenAmount")));
                            mLibrary.setLimitDisposit(temp.getInt("LimitDisposit")+"");
                            mLibrary.setRechargeType(temp.getInt("RechargeType"));
                            // Rows are appended in result order, and the adapter is notified once
                            // after the loop.
                            adapter.libraries.add(mLibrary);
                        }
                        adapter.notifyDataSetChanged();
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
                listView.onRefreshComplete();
                loadingDialog.dismiss();
                AppUtils.log(url + " onFailure", responseString);
            }
        });
    }

    /**
     * Replaces any dialog still open, so reloads on each resume and each pull never stack dialogs.
     */
    private void showLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        loadingDialog = DialogUtils.createLoadingDialog(getActivity(), "正在获取账户信息");
        loadingDialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading here refreshes the balances whenever the user comes back from the recharge or
        // refund screens.
        loadBalance(getActivity());
        StatService.trackBeginPage(getActivity(), pageName);
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.trackEndPage(getActivity(), pageName);
    }
}
