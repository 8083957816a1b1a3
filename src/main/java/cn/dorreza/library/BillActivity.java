/*
 * Shows a paged list of wallet transactions for the "eduSysNo" passed in the Intent. Pulling down
 * reloads page 1 and pulling up fetches the next page. loadBills keeps pageIndex in step with
 * those two gestures, posts the request and either replaces or extends the bills list that the
 * adapter reads. Page views are reported to StatService under one fixed page name, beginning in
 * onResume and ending in onPause.
 */
package cn.dorreza.library;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.lib.handmark.pulltorefresh.library.PullToRefreshBase;
import cn.dorreza.library.lib.handmark.pulltorefresh.library.PullToRefreshListView;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.Bill;
import cn.dorreza.library.views.adapters.BillAdapter;

import com.drabeto.borrow.R;
import com.google.gson.JsonObject;
import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class BillActivity extends Activity {
    private RelativeLayout topLayout;
    private PullToRefreshListView listView;
    private ArrayList<Bill> bills = new ArrayList<>();
    private BillAdapter adapter;
    private String eduSysNo = "";
    /**
     * One-based page number that loadBills resets to 1 for a reload and increments for each
     * load-more.
     */
    private int pageIndex = 1;
    private final String accountFlowUrl = "Wallet/GetAccountFlows";
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill);
        topLayout = (RelativeLayout) findViewById(R.id.top);
        AppUtils.initTitleBar(this, topLayout, "交易流水");
        eduSysNo = getIntent().getStringExtra("eduSysNo");
        listView = (PullToRefreshListView) findViewById(R.id.pay_list);
        // BOTH enables pull-down and pull-up, which map to the two OnRefreshListener2 callbacks
        // below.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        loadBills(false);

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>(){
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
            {
                loadBills(false);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
            {
                loadBills(true);
            }
        });
        ListView actualListView = listView.getRefreshableView();
        adapter = new BillAdapter(this, bills);
        actualListView.setAdapter(adapter);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // This begin call is paired with the end call in onPause under the same page name.
        StatService.trackBeginPage(this, "RechargeNew");
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        StatService.trackEndPage(this, "RechargeNew");
    }

    /**
     * Sends the time, EduSysNo, a page size of 12 and the page number, in both sorted JSON and
     * form-pair form, to the account-flow endpoint.
     */
    private void loadBills(final boolean isLoadMore){
        if (isLoadMore) {
            pageIndex++;
        }else{
            pageIndex = 1;
        }

        String currentTime = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> map = new HashMap<>();
        map.put("time", currentTime);
        map.put("EduSysNo", eduSysNo);
        map.put("PageSize", "12");
        map.put("PageIndex", String.valueOf(pageIndex));

        JsonObject json = RequestHelper.toSortedJson(map);
        List<NameValuePair> kvs = RequestHelper.toNameValuePairs(map);
        ApiClient.postFormToApi(this, accountFlowUrl, kvs, json, currentTime, new JsonResponseHandler(){
            @Override
            public void onSuccess(int i, Header[] headers, String s)
            {
                AppUtils.log(accountFlowUrl, s);
                // The refresh indicator is stopped before parsing, so it ends even if the response
                // fails to parse.
                listView.onRefreshComplete();
                try{
                    JSONObject jsonResponse = new JSONObject(s);
                    if (jsonResponse.getString("Code").equals("OK")) {
                        String billsStr = jsonResponse.getJSONObject("Result").getString("TValues");
                        if (!isLoadMore) {
                            bills.clear();
                        }
                        // TValues is read as a raw JSON string and parsed by fastjson into Bill
                        // objects; a reload clears the list first, while a load-more appends.
                        bills.addAll((ArrayList<Bill>) com.alibaba.fastjson.JSON.parseArray(billsStr,Bill.class));
                        adapter.notifyDataSetInvalidated();
                    }else {
                        // On a non-OK code a load-more rolls pageIndex back, so the next pull-up
                        // requests the same page.
                        if (isLoadMore) {
                            pageIndex--;
                        }
                        AppUtils.showNetworkError(BillActivity.this);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    AppUtils.showNetworkError(BillActivity.this);
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable)
            {
                listView.onRefreshComplete();
                // A failed load-more also steps pageIndex back, while a failed reload leaves the
                // current rows in place.
                if (isLoadMore) {
                    pageIndex--;
                }
                AppUtils.log(accountFlowUrl + " onFailure", s);
            }
        });
    }
}
