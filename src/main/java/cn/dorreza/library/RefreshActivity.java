/*
 * Provides a base for paged list screens. It backs a pull-to-refresh ListView with a gateway
 * request whose path and extra parameters come from subclasses. Pulling down reloads page 1, and
 * pulling up requests the next page of ten. The raw list JSON is handed to the registered
 * TextCallback, and subclasses build the adapter from it. pageIndex is shared state: every load
 * moves it first, and a failed "more" load moves it back.
 */
package cn.dorreza.library;

import android.view.View;
import android.widget.ListView;

import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.common.TextCallback;
import cn.dorreza.library.lib.handmark.pulltorefresh.library.PullToRefreshBase;
import cn.dorreza.library.lib.handmark.pulltorefresh.library.PullToRefreshListView;
import cn.dorreza.library.lib.http.TextHttpResponseHandler;

import cn.dorreza.library.common.Logger;
import com.drabeto.borrow.R;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class RefreshActivity extends BaseActivity implements
		PullToRefreshBase.OnRefreshListener2 {

	protected PullToRefreshListView refreshListView;
	protected ListView listView;
	
	/**
	 * Pages are 1-based. A refresh resets the index to 1, a "more" load adds one, and a failed or
	 * non-OK "more" load subtracts it again.
	 */
	protected int pageIndex;
	 
	/**
	 * Receives the list JSON: onSuccess for a first-page load and onFailure for a "more" load.
	 * With no listener set, results are dropped.
	 */
	protected TextCallback loadListener;
	
	@Override
	protected int getLayoutId() {
		return R.layout.common_listview;
	}
	
	@Override
	protected void initViewsAndListeners() { 
		super.initViewsAndListeners();
		initListView();
	}

    private void initListView(){
        refreshListView = (PullToRefreshListView) findViewById(R.id.common_listview);
        listView = (ListView) refreshListView.getRefreshableView();
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        refreshListView.setOnRefreshListener(this);
        // The adapter is set up before the first load, so it already exists when the first
        // response reaches loadListener.
        setupAdapter();

        loadData(false);
    }
	
	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		loadData(false);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
		loadData(true);
	}

	public void setOnLoadListener(TextCallback mOnLoadListener) {
		this.loadListener = mOnLoadListener;
	}
	
	/**
	 * Moves pageIndex before the request is sent, so the index already names the page being
	 * fetched.
	 */
	private void loadData(final boolean isMore) {
		if (isMore) {
			pageIndex++;
		} else {
			pageIndex = 1;
		}
		String time = String.valueOf(AppUtils.getCurrentTime());

		HashMap<String, String> params = getRequestParams();
        // The paging keys are written into whatever map the subclass returns, replacing any keys
        // of the same name.
        params.put("time", time);
        params.put("PageIndex", String.valueOf(pageIndex));
        params.put("PageSize", "10");

        // The same map is sent both as sorted JSON and as form pairs, with the timestamp also
        // passed to the client on its own.
        JsonObject jsonObject = RequestHelper.toSortedJson(params);
		List<NameValuePair> nameValuePairList = RequestHelper.toNameValuePairs(params);
        String path = getApiPath();
		ApiClient.postFormToGateway(this, path, nameValuePairList, jsonObject, time, new TextHttpResponseHandler() {
			
			@Override
			public void onFailure(int code, Header[] headers, String responseString, Throwable throwable) {
				refreshListView.onRefreshComplete();
				if (isMore) {
					pageIndex--;
				}
			}
			
			@Override
			public void onSuccess(int code, Header[] headers, String responseString) {
                Logger.json(responseString);

				// The refresh indicator is stopped before parsing, so it ends even when the body
				// is rejected or fails to parse.
				refreshListView.onRefreshComplete();

				try {
					JSONObject txtObj = new JSONObject(responseString);
					String icode = txtObj.getString("Code");

					// A Code other than "OK" rolls back a "more" page and delivers nothing.
					if (!icode.equals("OK")) {
						if (isMore) {
							pageIndex--;
						}
						return;
					}

					// "Result" is either the list itself or an object holding it in "TValues".
					JSONTokener jsonParser = new JSONTokener(txtObj.getString("Result"));
					String message = null;
					
					Object json = jsonParser.nextValue();
					if (json instanceof JSONArray) {
						message = json.toString();
					} else if (json instanceof JSONObject) {
						message = new JSONObject(txtObj.getString("Result")).optString("TValues");
					}

					// Empty or missing list JSON is not delivered. isMore picks which callback
					// method receives it.
					if (loadListener != null && message != null
							&& !message.equals("")) {
						if (!isMore) {
							loadListener.onSuccess(message);
						} else {
							loadListener.onFailure(message);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

    protected abstract void setupAdapter();

    protected abstract String getApiPath();

    protected abstract HashMap<String, String> getRequestParams();
}
