/*
 * Searches books by keyword and lists the results ten per page, appending later pages as the list
 * auto-loads more. A flag from the intent decides whether tapping a row opens RecordActivity with
 * that book's ISBN, name and picture path, and it also sets the adapter's mode. Leaving through
 * the back button or back key goes through exitPage. That returns RESULT_OK when the refreshed
 * flag is set and otherwise just finishes.
 */
package cn.dorreza.library;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.common.ToastUtil;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.Illustrated;
import cn.dorreza.library.views.adapters.IllustratedAdapter;
import cn.dorreza.library.views.controls.CustomListView;

import com.alibaba.fastjson.JSON;
import com.drabeto.borrow.R;
import com.google.gson.JsonObject;
import cn.dorreza.library.common.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class AddIllustratedActivity extends BaseActivity {

	private EditText searchEdit;
	private TextView searchButton;
	private IllustratedAdapter adapter;
	private CustomListView listView;
	private View noResultsView;
	private TextView searchHintText;

	/**
	 * This is set from the intent before the base setup runs. initListView, which findViews calls,
	 * reads it when it chooses the click listener and the adapter mode.
	 */
	private boolean recordAudioMode;
	private final String pageTitle = "添加";
	private String keyword;
	/**
	 * This starts false and is reset to false in initViewsAndListeners. exitPage reports RESULT_OK
	 * only when it is true.
	 */
	private boolean refreshed = false;
	/**
	 * This is 1-based. It is moved before each request and moved back if a next-page request
	 * fails.
	 */
	private int pageIndex = 1;
	private ArrayList<Illustrated> illustrateds = new ArrayList<Illustrated>();

	@Override
	protected int getLayoutId() {
		return R.layout.activity_add_illustrated;
	}

	@Override
	protected String getTitleText() {
		return pageTitle;
	}

	@Override
	protected String getPageName() {
		return "";
	}

	@Override
	protected void initViewsAndListeners() {
		recordAudioMode = getIntent().getBooleanExtra("record_audio_flag",
				false);
		super.initViewsAndListeners();
		setRefreshed(false);
	}

	protected void findViews() {
		super.findViews();
		searchEdit = (EditText) findViewById(R.id.ed_search_content);
		searchButton = (TextView) findViewById(R.id.tv_illustrated_search);
		noResultsView = (View) findViewById(R.id.rl_illustrated_no_results);
		searchHintText = (TextView) findViewById(R.id.tv_search_hint);
		initListView();
	}

	public void setRefreshed(boolean isRefresh) {
		refreshed = isRefresh;
	}

	public boolean isRefreshed() {
		return refreshed;
	}

	/**
	 * Besides the back button, this override attaches the search button and keyboard-action
	 * listeners. The back listener set here replaces the one from the base class.
	 */
	protected void setBackListener() {
		super.setBackListener();
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				exitPage();
			}
		});
		searchButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				search();
			}
		});
		searchEdit.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// The IME search action and a hardware Enter both search. event is null for IME
				// actions, hence the null check.
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					search();
					return true;
				}
				return false;
			}
		});
	}

	private void search() {
		keyword = searchEdit.getText().toString();
		// An empty keyword sends nothing and shows a toast instead.
		if (!keyword.equals("")) {
			searchHintText.setVisibility(View.GONE);
			AppUtils.hideKeyboard(this, searchEdit);
			loadFirstPage();
		} else {
			ToastUtil.showToast(this,"查询条件不允许为空");
		}
	}

	private void initListView() {
		listView = (CustomListView) findViewById(R.id.list_illustrated_search);
		// Pull-to-refresh is off, so new results come only from a search or from load-more.
		listView.setCanRefresh(false);
		listView.setAutoLoadMore(true);
		listView.setCanLoadMore(true);
		listView.setOnLoadListener(new CustomListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				loadPage(true);
			}
		});
		if (recordAudioMode) {
			listView.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Illustrated illustrated = (Illustrated) parent.getAdapter()
							.getItem(position);
					Intent intent = new Intent();
					intent.putExtra("isbn", illustrated.getISBN());
					intent.putExtra("name", illustrated.getBookName());
					intent.putExtra("picurl", illustrated.getPicPath());
					intent.setClass(AddIllustratedActivity.this,
							RecordActivity.class);
					startActivity(intent);
				}
			});
		}
		adapter = new IllustratedAdapter(AddIllustratedActivity.this,
				illustrateds, recordAudioMode);
		listView.setAdapter(adapter);
		// The search hint is the empty view at first. It is swapped to the no-results view once an
		// OK search leaves the list empty.
		listView.setEmptyView(searchHintText);
	}

	private void loadFirstPage() {
		loadPage(false);
	}

	private void loadPage(final boolean nextPage) {

		String currentTime = String.valueOf(AppUtils.getCurrentTime());

		HashMap<String, String> maps = new HashMap<String, String>();
		maps.put("time", currentTime);
		maps.put("Keyword", keyword);

		// Example: load-more from page 2 sets the index to 3 before sending. If that fails,
		// onFailure drops it back to 2, so the next load asks for 3 again.
		if (nextPage)
			pageIndex++;
		else
			pageIndex = 1;
		maps.put("PageIndex", String.valueOf(pageIndex));
		// A page size of 10 matches the fewer-than-10 check that hides the load-more footer.
		maps.put("PageSize", String.valueOf(10));

		final JsonObject requestJson = RequestHelper
				.toSortedJson(maps);
		List<NameValuePair> nameValuePair = RequestHelper
				.toNameValuePairs(maps);

		ApiClient.postFormToGateway(this,
				"optional/search", nameValuePair, requestJson, currentTime,
				new JsonResponseHandler() {
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {
						Logger.log(responseString);
						try {
							JSONObject json = new JSONObject(responseString);
							String msg = json.getString("Message");
							String code = json.getString("Code");
							if (code.equals("OK")) {
								// Only a first-page load clears the list, so next pages append to
								// what is shown.
								if (!nextPage) {
									illustrateds.clear();
									adapter.notifyDataSetChanged();
								}
								final JSONObject result = json
										.getJSONObject("Result");
								if (!result.toString().equals("null")) {
									JSONObject jsonObject = json
											.getJSONObject("Result");
									int resultLength = jsonObject
											.getJSONArray("TValues").length();
									// The footer is hidden when a page is empty or when the first
									// page holds fewer than 10. For example, if the first page has
									// 7 items the footer is hidden. If a later page has 7 items
									// the footer stays, and the following empty page hides it.
									if (resultLength == 0
											|| (!nextPage && resultLength < 10))
										listView.setAutoLoadMoreDisappear(true);
									else
										listView.setAutoLoadMoreDisappear(false);
									String collects = jsonObject
											.getString("TValues");
									ArrayList<Illustrated> illustratedList = (ArrayList<Illustrated>) JSON
											.parseArray(collects,
													Illustrated.class);
									illustrateds.addAll(illustratedList);
									// This checks the whole list, not just this page, so a later
									// empty page does not swap the empty view.
									if (illustrateds.size() == 0) {
										listView.setEmptyView(noResultsView);
									}
									adapter.notifyDataSetChanged();
								}
							} else {
								AppUtils.showToast(
										AddIllustratedActivity.this, msg);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// This is reached after OK, non-OK and parse failures alike, so the list
						// always leaves its loading state after a reply.
						listView.finishLoadMore();
					}

					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						if (nextPage)
							pageIndex--;
						listView.finishLoadMore();
					}
				});
	}

	private void exitPage() {
		if (isRefreshed()) {
			Intent intent = new Intent();
			// The result carries no extras. RESULT_OK itself is the signal.
			setResult(Activity.RESULT_OK, intent);
			finish();
		} else {
			finish();
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 检测按键
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key goes through exitPage so the result is set before finishing.
			exitPage();
		}
		return super.onKeyDown(keyCode, event);
	}
}
