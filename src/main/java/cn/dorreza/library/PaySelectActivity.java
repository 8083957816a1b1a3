/*
 * Lets the user pick a top-up amount for the wallet passed in by the caller and submit the
 * recharge. onCreate reads the wallet extra and requests the amount list. The response fills
 * moneys with the first entry preselected, and only then is the adapter created. Tapping an item
 * updates selectedIndex and the adapter's highlight. The pay button sends the chosen amount and
 * the wallet's system number to WalletPayManager, and a successful payment returns RESULT_OK to
 * the caller.
 */
package cn.dorreza.library;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.Money;
import cn.dorreza.library.model.Wallet;
import cn.dorreza.library.payment.WalletPayManager;
import cn.dorreza.library.views.adapters.MoneyAdapter;
import cn.dorreza.library.views.controls.OnViewClickListener;

import com.drabeto.borrow.R;
import com.google.gson.JsonObject;
import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class PaySelectActivity extends Activity implements View.OnClickListener {

    private TextView walletNameView;
    private ListView listView;
    private ImageButton backButton;
    private Button payButton;
    /**
     * Starts at 0, the first amount, which is marked selected when the list loads, so paying
     * without a tap uses the first amount.
     */
    private int selectedIndex;
    private MoneyAdapter adapter;
    private Wallet wallet;
    private final String pageName = "AmountOption";
    /**
     * Filled once when the amounts load and never cleared; the adapter is built over it only after
     * it is filled.
     */
    private ArrayList<Money> moneys = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_select);
        wallet = (Wallet) getIntent().getSerializableExtra("wallet");
        initViews();
        loadRechargeList();
    }

    /**
     * Called from the response handler, so the wallet name and the list appear only once the
     * amounts have loaded.
     */
    private void setupAdapter(){
        walletNameView.setText(wallet.eduName);
        adapter = new MoneyAdapter(PaySelectActivity.this,moneys);
        listView.setAdapter(adapter);
    }

    private void initViews() {
        walletNameView = (TextView) findViewById(R.id.activity_pay_select_kindergarten_name);
        listView = (ListView) findViewById(R.id.activity_pay_select_list);
        backButton = (ImageButton) findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
        payButton = (Button) findViewById(R.id.activity_pay_select_pay);
        // Pay goes through an OnViewClickListener instead of this activity's onClick.
        payButton.setOnClickListener(payClickListener);
        listView.setOnItemClickListener(itemClickListener);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
        }
    }

    private final String rechargeListUrl = "Wallet/GetRechargeList";
    private void loadRechargeList() {
        final String url = rechargeListUrl;
        String currentTime = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("time", currentTime);
        JsonObject jsonObject = RequestHelper.toSortedJson(hashMap);
        List<NameValuePair> nameValuePairs = RequestHelper.toNameValuePairs(hashMap);
        ApiClient.postFormToGateway(this, url, nameValuePairs, jsonObject, currentTime, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                AppUtils.log(url, responseString);
                try {
                    JSONObject response = new JSONObject(responseString);
                    String code = response.getString("Code");
                    String msg = response.getString("Message");
                    if (code.equals("OK")) {
                        String data = response.getString("Result");
                        // Result is a JSON array of amount strings, and each one becomes a Money,
                        // e.g. a three-element result gives three rows with only the first
                        // selected.
                        JSONArray array = new JSONArray(data);
                        Money money = null;
                        for (int i = 0; i < array.length(); i++) {
                            money = new Money();
                            money.money = array.getString(i);
                            if (i == 0) {
                                money.isSelect = true;
                            }else {
                                money.isSelect = false;
                            }
                            moneys.add(money);
                        }
                        setupAdapter();
                    } else {
                        // A non-OK Code shows a network error rather than the server's Message.
                        AppUtils.showNetworkError(PaySelectActivity.this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppUtils.showNetworkError(PaySelectActivity.this);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                AppUtils.log(url + " onFailure", responseString);
            }
        });
    }

    private class ItemClickListener implements AdapterView.OnItemClickListener{

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Stored so the pay handler reads the same index the adapter highlights.
            selectedIndex = position;
            adapter.setSelected(position);
        }
    }

    private ItemClickListener itemClickListener = new ItemClickListener();

    OnViewClickListener payClickListener = new OnViewClickListener() {
        @Override
        public void onViewClick(View v) {
            // Does nothing until the amounts have loaded.
            if (moneys.size() == 0) return;
            wallet.requestAmount = moneys.get(selectedIndex).money;
            if (wallet != null) {
                // The callback reports progress and outcome as toasts; only onSuccess closes the
                // screen.
                WalletPayManager.getInstance().submitRecharge(PaySelectActivity.this,wallet.eduSysNo,wallet.requestAmount,new WalletPayManager.WalletPayCallback() {
                    @Override
                    public void onError(String error) {
                        AppUtils.showToast(PaySelectActivity.this,error);
                    }

                    @Override
                    public void onProcessing() {
                        AppUtils.showToast(PaySelectActivity.this,"正在支付");
                    }

                    @Override
                    public void onSuccess() {
                        AppUtils.showToast(PaySelectActivity.this,"成功");
                        // RESULT_OK makes PayListActivity reload balances under request code 8.
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onFailure() {
                        AppUtils.showToast(PaySelectActivity.this,"支付失败,用户中途取消");
                    }
                });
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        StatService.trackBeginPage(this, pageName);
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.trackEndPage(this, pageName);
    }
}
