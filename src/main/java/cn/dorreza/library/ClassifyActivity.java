/*
 * Shows a two-level category menu as rows of up to three subcategories under each top-level
 * heading. onCreate calls loadCategories, which posts a time-only request to
 * category/GetCategories. An OK body is cached and then passed through parseCategories, buildRows
 * and initAdapter in that order, and a failed request replays the cached body through the same
 * three steps. parseCategories fills firstClassifies from the Result array, and buildRows turns
 * that list into ClassifyItem rows in items. fillItem copies up to three subcategory entries into
 * one row.
 */
package cn.dorreza.library;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.DataCache;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.lib.handmark.pulltorefresh.library.PullToRefreshScrollView;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.ClassifyItem;
import cn.dorreza.library.model.FirstClassifyModel;
import cn.dorreza.library.model.SecondClassifyModel;
import cn.dorreza.library.views.adapters.ClassifyAdapter;
import cn.dorreza.library.views.controls.MeasureListView;

import com.drabeto.borrow.R;
import com.google.gson.JsonObject;
import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassifyActivity extends FragmentActivity {

	private ImageButton backButton;
	private TextView titleText;
	private PullToRefreshScrollView scrollView;
	private MeasureListView classifyList;

	private DataCache cache;

	private ClassifyAdapter adapter;
	/**
	 * Parsed top-level categories, each holding its subcategory list. The list is cleared at the
	 * start of every parse.
	 */
	private ArrayList<FirstClassifyModel> firstClassifies = new ArrayList<FirstClassifyModel>();
	/**
	 * Display rows built from firstClassifies. The adapter is created over this list, so the rows
	 * must be built before initAdapter runs.
	 */
	private ArrayList<ClassifyItem> items = new ArrayList<ClassifyItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
 		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_classify);

		cache = new DataCache(this);

		initViews();
		loadCategories();
	}

	@Override
	protected void onResume() {
 		super.onResume();
		StatService.trackBeginPage(this, "Category");
	}

	@Override
	protected void onPause() {
 		super.onPause();
		StatService.trackEndPage(this, "Category");
	}

	// 初始化视图
	private void initViews() {
		backButton = (ImageButton) findViewById(R.id.btn_back);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
            public void onClick(View v) {
				finish();
			}
		});
		// 初始化标题
		titleText = (TextView) findViewById(R.id.txt_title);
		titleText.setText("分类");

		scrollView = (PullToRefreshScrollView) findViewById(R.id.classify_scroll_view);
		// Pull to refresh is turned off, so the scroll view only hosts the list.
		scrollView.setPullToRefreshEnabled(false);

		classifyList = (MeasureListView) findViewById(R.id.lv_classify);
	}

	// 初始化适配器
	private void initAdapter() {
		// A new adapter is built over items and attached each time data arrives, whether from the
		// network or from the cache.
		adapter = new ClassifyAdapter(this, items);
		classifyList.setAdapter(adapter);
	}

	// 加载分类数据
	private void loadCategories() {
		String currentTime = String.valueOf(AppUtils.getCurrentTime());
		HashMap<String, String> libraryHashMap = new HashMap<String, String>();
		libraryHashMap.put("time", currentTime);
		JsonObject jsonObject = RequestHelper.toSortedJson(libraryHashMap);

		List<NameValuePair> libaryParam = RequestHelper.toNameValuePairs(libraryHashMap);
		ApiClient.postFormToGateway(this,"category/GetCategories", libaryParam, jsonObject,
				currentTime, new JsonResponseHandler() {

					@Override
					public void onSuccess(int statusCode,
												Header[] headers, String responseString) {

						try {
							JSONObject responseObject = new JSONObject(
									responseString);
							String responseCode = responseObject
									.getString("Code");
							String message = responseObject
									.getString("Message");
							// Only an OK body is cached, so onFailure replays the last good
							// categories.
							if (responseCode.equals("OK")) {
								cache.putString("classify", responseString);
								parseCategories(responseObject);
								buildRows(firstClassifies);
								initAdapter();
							} else {
								// A code other than OK shows the server's message and leaves the
								// list as it was.
								AppUtils.showToast(ClassifyActivity.this, message);
							}
						} catch (JSONException e) {
							// A body that is not valid JSON, or that lacks Code or Message, is
							// only logged and no message reaches the user.
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode,
												Header[] headers, String responseString,
							Throwable throwable) {

						AppUtils.logError("FancyClassifyActivity", responseString);
						String data = cache.getString("classify");
						// When the cache holds no body, nothing is shown.
						if (!data.equals("")) {
							try {
								JSONObject jsonObject = new JSONObject(data);
								parseCategories(jsonObject);
								buildRows(firstClassifies);
								initAdapter();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
	}

	private void parseCategories(JSONObject categories) {
		// A missing Result or Value array stops parsing at that point and keeps the groups already
		// added. Missing fields inside an entry fall back to the optString and optInt defaults.
		try {
			firstClassifies.clear();
			JSONArray firstJSONArray = categories.getJSONArray("Result");
			int firstLength = firstJSONArray.length();
			for (int i = 0; i < firstLength; i++) {
				JSONObject classify = firstJSONArray.getJSONObject(i);

				FirstClassifyModel firstClassifyModel = new FirstClassifyModel();
				firstClassifyModel
						.setFirstClassifyName(classify.optString("Key"));

				ArrayList<SecondClassifyModel> secondClassifyModelList = new ArrayList<SecondClassifyModel>();
				// Each Value entry becomes one subcategory with its parent id, title, picture path
				// and SysNo id.
				JSONArray secondJSONArray = classify.getJSONArray("Value");
				int secondLength = secondJSONArray.length();
				for (int j = 0; j < secondLength; j++) {
					JSONObject child = secondJSONArray.getJSONObject(j);

					SecondClassifyModel secondClassifyModel = new SecondClassifyModel();
					secondClassifyModel.setFirstMenuId(child
							.optInt("ParentId"));
					secondClassifyModel.setSecondMenuName(child
							.optString("Title"));
					secondClassifyModel.setSecondMenuPic(child
							.optString("PicPath"));
					secondClassifyModel.setSecondMenuId(child.optInt("SysNo"));

					secondClassifyModelList.add(secondClassifyModel);
				}
				firstClassifyModel
						.setSecondClassifyModelArrayList(secondClassifyModelList);
				firstClassifies.add(firstClassifyModel);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 创建行
	 * 
	 * @param firstClassifies
	 */
	private void buildRows(ArrayList<FirstClassifyModel> firstClassifies) {
		// 一级菜单
		for (int i = 0; i < firstClassifies.size(); i++) {
			FirstClassifyModel firstClassify = firstClassifies.get(i);
			// 二级菜单
			ArrayList<SecondClassifyModel> secondClassifies = firstClassify
					.getSecondClassifyModelArrayList();
			// lineCount is the size divided by 3, rounded up, and leaveCount is the size of a
			// short last row. With 7 entries: (7 + 2) / 3 = 3 rows, and 7 % 3 = 1, so the last row
			// holds one entry.
			int lineCount = (secondClassifies.size() + 2) / 3;
			int leaveCount = secondClassifies.size() % 3;
			// 当前一级菜单的行数
			for (int j = 0; j < lineCount; j++) {

				ClassifyItem item = new ClassifyItem();
				item.setClassifyLabel(firstClassify.getFirstClassifyName());
				// Only the first row of each group shows the heading, so a group with 5 entries
				// gives two rows with the label on the first.
				boolean isShowLabel = false;
				if (j == 0) {
					isShowLabel = true;
				}
				item.setIsShowClassifyLabel(isShowLabel);
				// 不是最后一行
				if (j + 1 < lineCount) {
					fillItem(item, secondClassifies, j, true, true);
				} else {// 是最后一行
					// leaveCount sets how many slots the last row fills: 0 means all three, 1 only
					// the first, and 2 the first two. For 8 entries, lineCount is 3 and leaveCount
					// is 2, so row j = 2 takes entries 6 and 7.
					switch (leaveCount) {
					case 0:
						fillItem(item, secondClassifies, j, true, true);
						break;
					case 1:
						fillItem(item, secondClassifies, j, false, false);
						break;
					case 2:
						fillItem(item, secondClassifies, j, true, false);
						break;
					default:
						break;
					}
				}
				items.add(item);
			}
		}
	}

	/**
	 * Row j takes subcategories j*3, j*3+1 and j*3+2. The two flags choose whether the second and
	 * third slots are filled, and buildRows sets them so that no index goes past the end of the
	 * list.
	 */
	private void fillItem(ClassifyItem item,
			ArrayList<SecondClassifyModel> secondClassifies, int j,
			boolean isInitLeaveCountOne, boolean isInitLeaveCountTwo) {
		// 第一个二级菜单项
		item.setOneClassifyImageUrl(secondClassifies.get(j * 3)
				.getSecondMenuPic());
		item.setOneClassifyId(secondClassifies.get(j * 3).getSecondMenuId());
		item.setOneClassifyName(secondClassifies.get(j * 3)
				.getSecondMenuName());
		if (isInitLeaveCountOne) {// 第二个二级菜单项
			item.setTwoClassifyImageUrl(secondClassifies.get(j * 3 + 1)
					.getSecondMenuPic());
			item.setTwoClassifyId(secondClassifies.get(j * 3 + 1)
					.getSecondMenuId());
			item.setTwoClassifyName(secondClassifies.get(j * 3 + 1)
					.getSecondMenuName());
		}
		if (isInitLeaveCountTwo) {// 第三个二级菜单项
			item.setThreeClassifyImageUrl(secondClassifies.get(j * 3 + 2)
					.getSecondMenuPic());
			item.setThreeClassifyId(secondClassifies.get(j * 3 + 2)
					.getSecondMenuId());
			item.setThreeClassifyName(secondClassifies.get(j * 3 + 2)
					.getSecondMenuName());
		}
	}
}
