/*
 * Shows a ranking tab: when it is un-hidden it posts a request for the list of ranking classes,
 * fills a one-tab drop-down with the class names, and then requests the kiddie ranking for the
 * chosen class before binding it to the list. The request callbacks and the two click listeners
 * share rankResults, selectedClass, bookInfos and the state string. The state string decides what
 * the error panel's button does. onAttach must find a SkipCallback host, and onCreateView must
 * build the views before loadRankClasses runs, because that method touches them straight away.
 */
package cn.dorreza.library.views;

import cn.dorreza.library.common.Logger;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dorreza.library.EditBabyActivity;
import cn.dorreza.library.FFApp;
import cn.dorreza.library.MyWalletActivity;
import cn.dorreza.library.RankDetailsActivity;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.Rank;
import cn.dorreza.library.model.RankDetails;
import cn.dorreza.library.views.adapters.DropDownAdapter;
import cn.dorreza.library.views.adapters.RankAdapter;
import cn.dorreza.library.views.controls.DropDownMenu;

import com.drabeto.borrow.R;
import com.google.gson.JsonObject;
import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.http.Header;
import org.apache.http.NameValuePair;

public class FancyRankFragment extends Fragment {

	/**
	 * Created once, on the first successful class load; whether it is null decides if setupTabs
	 * builds the drop-down menu or only resets it.
	 */
	private DropDownAdapter classAdapter;
	private DropDownMenu dropDownMenu;
	private RelativeLayout errorLayout;
	private LinearLayout loadingLayout;
	private LinearLayout rankLayout;
	private Button skipButton;
	private TextView messageText;

	private ListView classList;
	private ListView rankList;

	private View listLayout;
	private View footerHint;

	private SkipCallback callback;
	private RankAdapter kiddieAdapter;

	/**
	 * Holds "NotFound", "NotData", "onFailure" or any other non-OK code from the server; the skip
	 * button branches on it.
	 */
	private String state;
	private Rank rankData;
	/**
	 * Index into rankResults of the class shown in rankList; it is reset to 0 on each successful
	 * class load and read by the rank item click listener.
	 */
	private int selectedClass = 0;
	/**
	 * Sent as PageIndex with the class request; nothing in this class changes it from 1.
	 */
	private int pageIndex = 1;

	private final String kiddieListUrl = "ranking/read/list/kiddie";
	private final String classListUrl = "ranking/read/class";

	private String[] classNames;

	/**
	 * Single-element array holding the one drop-down tab title, which is set to the first class's
	 * name.
	 */
	private String[] tabNames = new String[1];
	/**
	 * Items of every class joined in order; its first element supplies the kiddie for the first
	 * ranking request. For example, if class 0 has no items and class 1 has [A, B], the request
	 * uses A.
	 */
	private List<Rank.ResultEntity.ItemsEntity> allItems = new ArrayList<>();
	private List<View> tabViews = new ArrayList<>();

	private List<Rank.ResultEntity> rankResults;
	/**
	 * Entries are formatted as "coverId,ISBN,name,none" from the latest kiddie ranking response;
	 * this same list object is handed to every RankAdapter.
	 */
	private ArrayList<String> bookInfos = new ArrayList<String>();

	private static final String pageName = "Ranking";
	private static final String switchClassEvent = "Ranking-SwitchClass";
	private static final String kiddieEvent = "Ranking-Kiddie";



	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement SkipCallback fails here with a ClassCastException
			// that has a clearer message.
			this.callback = (SkipCallback) activity;
		} catch (ClassCastException classCastException) {
			throw new ClassCastException(
					"The Activity must implement FancyRankFragment.SkipCallback interface...");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		// attachToRoot is false because the Fragment framework adds the returned view to the
		// container itself.
		final View rankView = inflater.inflate(R.layout.fragment_rank,
				container, false);
		initViews(rankView);
		bindListeners();
		return rankView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with trackEndPage in onPause, so each visible period is timed under the same page
		// name.
		StatService.trackBeginPage(getActivity(), pageName);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.trackEndPage(getActivity(), pageName);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// The host shows this tab by un-hiding it; the ranking is loaded each time it is shown.
		if (!hidden) {
			loadRankClasses();
		}
	}

	private void initViews(View rankView) {
		errorLayout = (RelativeLayout) rankView
				.findViewById(R.id.rank_error_layout);
		skipButton = (Button) rankView.findViewById(R.id.rank_skip);
		messageText = (TextView) rankView.findViewById(R.id.rank_message);
		loadingLayout = (LinearLayout) rankView.findViewById(R.id.include_loading);
		rankLayout = (LinearLayout) rankView.findViewById(R.id.rank_layout);
		dropDownMenu = (DropDownMenu) rankView.findViewById(R.id.dropDownMenu);

		// Becomes the content area that setupTabs hands to DropDownMenu, below the tab.
		listLayout = LayoutInflater.from(getActivity()).inflate(R.layout.include_pull_listview, null);
		footerHint = LayoutInflater.from(getActivity()).inflate(R.layout.rank_bottom_hint, null);
		rankList = (ListView) listLayout.findViewById(R.id.channel_rank_pull_refresh_list);
		// The footer is added here, before bindKiddieList sets any adapter, so it follows every
		// ranking list.
		rankList.addFooterView(footerHint);
		// Built in code and used as the only drop-down panel, listing the class names.
		classList = new ListView(getActivity());
	}

	private void bindListeners() {
		skipButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// NotFound opens the add-baby screen, NotData asks the host to switch to position
				// 2, onFailure retries the class load, and any other state opens the wallet
				// screen.
				if (state.equals("NotFound")) {
					// 跳转到添加宝宝页
					startActivity(new Intent(FancyRankFragment.this.getActivity(), EditBabyActivity.class));
				} else if (state.equals("NotData")) {
					// 跳转到推荐页
					FancyRankFragment.this.callback.onSkip(2);
				} else if (state.equals("onFailure")) {
					// 重新加载
					loadRankClasses();
				} else {
					// 跳转充值页
					startActivity(new Intent(FancyRankFragment.this.getActivity(), MyWalletActivity.class));
				}
			}
		});

		classList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Set before anything loads so that rankList clicks look up items in the newly
				// chosen class.
				selectedClass = position;
				AppUtils.trackEvent(getActivity(), switchClassEvent);
				classAdapter.setSelectedPosition(position);

				// A class with no items is bound at once with an empty list. Otherwise the ranking
				// is requested for the class's first kiddie, and the list is bound only when that
				// response arrives.
				if (rankResults.get(position).getItems().isEmpty()) {
					bindKiddieList(getActivity(), position);
				} else {
					loadKiddieRanking(rankResults.get(position).getSysNo(), rankResults.get(position).getItems().get(0), position);
				}

				String tabText = "";

				// After a load, tabNames[0] and classNames[0] both hold the first class's name, so
				// both branches give that class's own name.
				if (position == 0) {
					tabText = tabNames[0];
				} else {
					tabText = classNames[position];
				}
				dropDownMenu.setTabText(tabText);
				dropDownMenu.closeMenu();
			}
		});

		rankList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Clicks on the footer are ignored: its position equals the item count, so the
				// range check fails. A null item list or a null entry is ignored in the same way.
				if (rankResults.get(selectedClass).getItems() != null && position < rankResults.get(selectedClass).getItems().size() && rankResults.get(selectedClass).getItems().get(position) != null) {
					Rank.ResultEntity.ItemsEntity itemsEntity = rankResults.get(selectedClass).getItems().get(position);
					Properties prop = new Properties();
					// The rank is 1-based: the first row is sent as 1.
					prop.put("RankingNum", position + 1);
					prop.put("KiddieName", itemsEntity.getKiddieName() != null ? itemsEntity.getKiddieName() : "");
					prop.put("FID", FFApp.getInstance().getDqcPrefs().getFid());
					AppUtils.trackEvent(getActivity(), kiddieEvent, prop);

					startActivity(new Intent(FancyRankFragment.this.getActivity(), RankDetailsActivity.class)
							.putExtra("rankSysNo", rankResults.get(selectedClass).getSysNo())
							.putExtra("kiddieId", itemsEntity.getKiddieSysNo())
							.putExtra("kiddieName", itemsEntity.getKiddieName()));
				}
			}
		});
	}

	/**
	 * On the first call it builds the class adapter and the menu. On later calls it keeps the
	 * existing adapter and only resets the selection and tab text to the first class.
	 */
	private void setupTabs() {
		if (classAdapter == null) {
			classAdapter = new DropDownAdapter(getActivity(), Arrays.asList(classNames));
			classAdapter.setSelectedPosition(0);
			classList.setDividerHeight(0);
			classList.setAdapter(classAdapter);
			tabViews.add(classList);
			// Both sizes are 1 after classList is added, so the menu is built on this first pass.
			if (Arrays.asList(tabNames).size() == tabViews.size()) {
				dropDownMenu.setDropDownMenu(Arrays.asList(tabNames), tabViews, listLayout);
			}
		} else {
			classAdapter.setSelectedPosition(0);
			dropDownMenu.resetTabText(tabNames[0]);
		}
	}

	private void bindKiddieList(Context context, final int position) {
		// A new adapter is made on each bind from the class's items, the shared bookInfos and the
		// class sysNo.
		kiddieAdapter = new RankAdapter(context, rankResults.get(position).getItems(), bookInfos, rankResults.get(position).getSysNo());
		rankList.setAdapter(kiddieAdapter);
	}

	/**
	 * Shows the loading view and hides the error panel and the menu. It then posts the class
	 * request, with the same parameter map turned into both a sorted JSON object and form pairs,
	 * plus the timestamp.
	 */
	public void loadRankClasses() {
		loadingLayout.setVisibility(View.VISIBLE);
		errorLayout.setVisibility(View.GONE);
		dropDownMenu.setVisibility(View.GONE);

		String time = String.valueOf(AppUtils.getCurrentTime());
		HashMap<String, String> params = new HashMap<>();
		params.put("time", time);
		params.put("PageIndex", String.valueOf(pageIndex));
		params.put("PageSize", "50");
		JsonObject json = RequestHelper.toSortedJson(params);
		List<NameValuePair> paramList = RequestHelper.toNameValuePairs(params);
		ApiClient.postFormToGateway(getActivity(), classListUrl, paramList,
				json, time, new JsonResponseHandler() {
					@Override
					public void onFailure(int statusCode,
					                            Header[] headers, String response, Throwable throwable) {
						// Any failure swaps the loading view for the error panel in retry mode.
						loadingLayout.setVisibility(View.GONE);
						dropDownMenu.setVisibility(View.GONE);
						errorLayout.setVisibility(View.VISIBLE);
						messageText.setText("数据请求异常");
						state = "onFailure";
						skipButton.setText("重新加载");
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, String response) {
						Logger.json(response);
						loadingLayout.setVisibility(View.GONE);
						rankData = com.alibaba.fastjson.JSON.parseObject(response, Rank.class);
						if (rankData.getCode().equals("OK")) {
							dropDownMenu.setVisibility(View.VISIBLE);
							rankResults = rankData.getResult();
							if (rankResults != null) {
								// Index errors fall into the catch below and show the no-data
								// panel. For example, an empty result list makes get(0) throw, as
								// does an allItems that stays empty because no class has items.
								try {
									rankLayout.setVisibility(View.VISIBLE);

									tabNames[0] = rankResults.get(0).getName();

									classNames = new String[rankResults.size()];
									allItems.clear();
									// Reset together with the tabs, so the list and the drop-down
									// both point at class 0.
									selectedClass = 0;
									for (int i = 0; i < rankResults.size(); i++) {
										classNames[i] = rankResults.get(i).getName();
										allItems.addAll(rankResults.get(i).getItems());
									}
									setupTabs();
									// Binding of class 0 waits for this second request to answer.
									loadKiddieRanking(rankResults.get(0).getSysNo(), allItems.get(0), 0);
								} catch (Exception e) {
									Logger.log("Exception" + e.getMessage());
									state = "NotData";
									errorLayout.setVisibility(View.VISIBLE);
									messageText.setText("暂无排行榜数据！想要上榜？\n快来开始借阅吧");
									skipButton.setText("查看图书推荐");
								}
							} else {
								state = "NotData";
								errorLayout.setVisibility(View.VISIBLE);
								messageText.setText("暂无排行榜数据！想要上榜？\n快来开始借阅吧");
								skipButton.setText("查看图书推荐");
							}
						} else {
							// Any non-OK code is kept as state. NotFound labels the button for
							// binding a baby; every other code labels it for the deposit, which
							// opens the wallet screen.
							state = rankData.getCode();
							if (state.equals("NotFound")) {
								skipButton.setText("绑定宝宝");
							} else {
								skipButton.setText("充值押金");
							}
							errorLayout.setVisibility(View.VISIBLE);
							messageText.setText(rankData.getMessage());
						}
					}
				});
	}

	/**
	 * Asks for up to 100 entries of page 1 for one ranking class and kiddie, then binds the class
	 * at position once the response is OK.
	 */
	private void loadKiddieRanking(String rankSysNo, Rank.ResultEntity.ItemsEntity itemsEndtity, final int position) {
		String time = String.valueOf(AppUtils.getCurrentTime());
		HashMap<String, String> params = new HashMap<>();
		params.put("time", time);
		params.put("PageIndex", "1");
		params.put("PageSize", "100");
		params.put("RankingSysNo", rankSysNo);
		params.put("KiddieId", itemsEndtity.getKiddieSysNo());
		Logger.log("KiddieId:" + itemsEndtity.getKiddieSysNo() + "RankingSysNo:" + rankSysNo);

		JsonObject json = RequestHelper.toSortedJson(params);
		List<NameValuePair> paramList = RequestHelper.toNameValuePairs(params);

		ApiClient.postFormToGateway(getActivity(), kiddieListUrl, paramList,
				json, time, new JsonResponseHandler() {
					// On failure nothing changes, so the list keeps its previous adapter.
					@Override
					public void onFailure(int statusCode,
					                            Header[] headers, String response, Throwable throwable) {
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, String response) {
						Logger.json(response);
						RankDetails mRankDetails = com.alibaba.fastjson.JSON.parseObject(response, RankDetails.class);
						if (mRankDetails.getCode().equals("OK")) {
							// When BorrowItems is null, bookInfos keeps the previous response's
							// entries, and the new adapter reuses them.
							if (mRankDetails.getResult().getBorrowItems() != null) {
								bookInfos.clear();
								for (RankDetails.ResultEntity.BorrowItemsEntity brrowItem : mRankDetails.getResult().getBorrowItems()) {
									bookInfos.add(brrowItem.getBookCoverId() + ","
											+ brrowItem.getBookISBN() + ","
											+ brrowItem.getBookName() + ","
											+ "none");
								}
							}
							// On an OK response this runs even when there are no borrow items.
							bindKiddieList(getActivity(), position);
						}
					}
				});
	}

	/**
	 * Implemented by the host activity. onSkip(2) is called from the no-data state to move away
	 * from this tab.
	 */
	public interface SkipCallback {
		void onSkip(int position);
	}

}
