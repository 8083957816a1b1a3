/*
 * Hosts the app's bottom-tab shell: six fragments from the layout are kept in an array and shown
 * one at a time by a RadioGroup listener, which also logs a Navigation analytics event for each
 * tab. Some tabs open another screen instead, or the login flow when no user is signed in. On
 * creation it can fetch up to three adverts and show them in a delayed popup, and it acts on an
 * advert map left in FFApp.extraHeaders. Later intents and static FFApp flags, some set by
 * MallCommonH5Fragment, steer it to a tab or straight to another activity; each flag is reset
 * before it is acted on, so it fires once.
 */
package cn.dorreza.library;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.RecommendPackageEntity;
import cn.dorreza.library.views.CommunityFragment;
import cn.dorreza.library.views.FancyRankFragment;
import cn.dorreza.library.views.FancyRecommendFragment;
import cn.dorreza.library.views.MallFragment;
import cn.dorreza.library.views.FancyUserFragment;
import cn.dorreza.library.views.controls.AdBannerPopup;

import com.drabeto.borrow.R;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements
		FancyRankFragment.SkipCallback{
	// 红点提醒
	private RelativeLayout communityRedPoint;
	/**
	 * Both red-point badges are hidden when the community tab is chosen, and that choice is also
	 * saved to prefs as viewed.
	 */
	private RelativeLayout lessCommunityRedPoint;
	/**
	 * Index map used by the whole class: 0 recommend, 1 discovery, 2 community (rb_reader), 3
	 * rink, 4 mall, 5 user center.
	 */
	private Fragment[] fragments;
	private RadioGroup bottomGroup;
	private FancyRecommendFragment recommendFragment ;
	private CommunityFragment communityFragment;
	private MallFragment mallFragment;
	private FancyUserFragment userFragment;
	private RadioButton mallTab;
	private RadioButton rankTab;
	private FragmentManager fragmentManager;
	private FragmentTransaction fragmentTransaction;
	private static Context appContext;
	/**
	 * Index of the fragment last shown by the tab listener. It is also used as a child position in
	 * bottomGroup to re-check a tab, so the group's child order must match these indices.
	 */
	public int currentIndex=1;
	/**
	 * Time in milliseconds of the back press that showed the exit toast; 0 means none yet.
	 */
	private long lastBackPressTime = 0;
	private View contentView;
	/**
	 * Makes the user tab push the selected record's level only the first time it opens with a
	 * record loaded.
	 */
	private boolean needLevelUpdate = true;

	//播放广告相关
	private Handler handler = new Handler();
	/**
	 * Built once the advert response arrives and shown through handler after a 500 ms delay.
	 */
	private AdBannerPopup advertPopup;

	/**
	 * Event name and property key passed to AppUtils.trackEvent; the tab strings below are the
	 * values logged under MenuName.
	 */
	private final String navigationEvent = "Navigation";
	private final String menuNameKey = "MenuName";
	//导航组
	private final String navigationGroup = "NG";
	private final String tabCommunity = "社区";
	private final String tabPlayground = "乐园";
	private final String tabRecommend = "推荐";
	private final String tabRank = "排行榜";
	private final String tabParent = "亲子";
	private final String tabDiscovery = "发现";
	private final String tabMine = "我";

	/**
	 * Order matters: initUi needs contentView inflated and set, and checking the home tab there
	 * runs the listener, which sets recommendFragment for later switchToTab calls.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = MainActivity.this;
		contentView = LayoutInflater.from(appContext).inflate(R.layout.activity_main, null);

		setContentView(contentView);

		initUi();

		// The prefs flag is cleared right after the request starts, so the advert fetch happens
		// once until something sets the flag again.
		if(FFApp.getInstance().getMallPrefs().isLoadAdvert()){
			//提前加载广告。
			loadAdverts();
			FFApp.getInstance().getMallPrefs().setLoadAdvert(false);
		}
		// Runs on every creation; it does nothing unless FFApp.extraHeaders holds an advert map.
		handleAdClick();
	}

	// 在Activity将要被销毁的时候，调用此方法保存即将被销毁的Activity中的数据。
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A "skip" intent with no fragmentIndex defaults to 2, which switchToTab treats as the
		// recommend tab.
		if(intent.getBooleanExtra("skip",false)){
			switchToTab(intent.getIntExtra("fragmentIndex",2));
		}
		if(intent.getBooleanExtra("login_skip",false)){
			if(userFragment!=null){
				// Tells the user fragment to reload the user before the switch to the recommend
				// tab.
				userFragment.shouldLoadUser = true;
			}
			switchToTab(2);
		}
		// 跳转至VIP页面
		if(intent.getBooleanExtra("UserFragment",false)){
			// A pending intent stored in FFApp is started once with the last tab button checked,
			// then cleared.
			if (FFApp.getInstance().pendingIntent != null){
				fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.hide(fragments[0]).hide(fragments[1])
						.hide(fragments[2]).hide(fragments[3]);
				RadioButton rb = (RadioButton) bottomGroup.getChildAt(fragments.length-1);
				rb.setChecked(true);
				startActivity(FFApp.getInstance().pendingIntent);
				FFApp.getInstance().pendingIntent = null;
			}
			if (FFApp.frescoInitialized){
				FFApp.frescoInitialized = false;
				fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.hide(fragments[0]).hide(fragments[1])
						.hide(fragments[2]).hide(fragments[3]);
				RadioButton rb = (RadioButton) bottomGroup.getChildAt(fragments.length-1);
				rb.setChecked(true);
				Intent newIntent = new Intent(this, VIPActivity.class);
				startActivity(newIntent);
			}

		}
		// Set by MallCommonH5Fragment when a page links to the activity page; it opens the
		// activity list in a new H5 screen. The else branch does the same for the order list under
		// debugEnabled, so at most one of the two runs per intent.
		if(FFApp.crashReportEnabled){
			FFApp.crashReportEnabled = false;
			fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.hide(fragments[0]).hide(fragments[1])
					.hide(fragments[2]).hide(fragments[3]);
			RadioButton rb = (RadioButton) bottomGroup.getChildAt(fragments.length-1);
			rb.setChecked(true);
			Intent intent2 = new Intent(this, MallCommonH5Activity.class);
			intent2.putExtra("url", ApiClient.getMyActivityUrl());
			startActivity(intent2);
		}else if(FFApp.debugEnabled){
			FFApp.debugEnabled = false;
			fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.hide(fragments[0]).hide(fragments[1])
					.hide(fragments[2]).hide(fragments[3]);
			RadioButton rb = (RadioButton) bottomGroup.getChildAt(fragments.length-1);
			rb.setChecked(true);
			Intent intent2 = new Intent(this, MallCommonH5Activity.class);
			intent2.putExtra("url", ApiClient.getMyOrderUrl());
			startActivity(intent2);
		}
		// Runs even without the UserFragment extra. When the block above already ran, the flag is
		// false here, so VIPActivity starts at most once per intent.
		if (FFApp.frescoInitialized){
			FFApp.frescoInitialized = false;
			fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.hide(fragments[0]).hide(fragments[1])
					.hide(fragments[2]).hide(fragments[3]);
			RadioButton rb = (RadioButton) bottomGroup.getChildAt(fragments.length-1);
			rb.setChecked(true);
			Intent newIntent = new Intent(this, VIPActivity.class);
			startActivity(newIntent);
		}
	}

	/**
	 * Views must be bound before the listener is set, and the listener before the home tab is
	 * checked, because checking runs the listener.
	 */
	private void initUi() {
		bindViews();
		bindListeners();
		selectHomeTab();
	}

	private void bindViews() {

		communityRedPoint = (RelativeLayout) contentView
				.findViewById(R.id.rl_community_red_point);

		lessCommunityRedPoint = (RelativeLayout) contentView
				.findViewById(R.id.rl_less_community_red_point);



		bottomGroup = (RadioGroup) contentView.findViewById(R.id.bottomRg);
		mallTab = (RadioButton) contentView
				.findViewById(R.id.rb_mall);
		rankTab = (RadioButton) contentView.findViewById(R.id.rb_rank);
		// Mall status 0 hides the mall tab and 1 shows it; any other value leaves the layout's own
		// visibility.
		if (FFApp.getInstance().getDqcPrefs().getMallStatus() == 0) {// 为0时隐藏商城tab
			mallTab.setVisibility(View.GONE);
		} else if (FFApp.getInstance().getDqcPrefs().getMallStatus() == 1) {

			mallTab.setVisibility(View.VISIBLE);
		}

		/**
		 * fragment初始化
		 */
		fragments = new Fragment[6];
		// The fragments come from fixed layout ids, so each slot is null only if the layout lacks
		// that id.
		fragmentManager=getSupportFragmentManager();
		fragments[0]=fragmentManager.findFragmentById(R.id.fragment_recommend);
		fragments[1]=fragmentManager.findFragmentById(R.id.fragement_discovery);
		fragments[2]=fragmentManager.findFragmentById(R.id.fragement_reader);
		fragments[3]=fragmentManager.findFragmentById(R.id.fragement_rink);
		fragments[4]=fragmentManager.findFragmentById(R.id.fragement_mall);
		fragments[5]=fragmentManager.findFragmentById(R.id.fragement_user_center);
		fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.hide(fragments[0]).hide(fragments[1])
				.hide(fragments[2]).hide(fragments[3]).hide(fragments[4])
				.hide(fragments[5]);
	}

	private void bindListeners() {
		bottomGroup.setOnCheckedChangeListener(checkedChangeListener);
	}

	private void selectHomeTab() {
		RadioButton rb = (RadioButton) bottomGroup.getChildAt(0);
		rb.setChecked(true);
	}

	/**
	 * Swallows only the first back event (repeat count 0), so a dialog using this listener is not
	 * dismissed by back; every other key goes on as usual.
	 */
	DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if ((keyCode == KeyEvent.KEYCODE_BACK)
					&& (event.getRepeatCount() == 0)) {
				return true;
			} else {
				return false;
			}
		}
	};

	private RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup arg0, int checkedId) {
			// Each change starts a new transaction with all six fragments hidden; each case that
			// shows a fragment then commits it.
			fragmentTransaction = fragmentManager.beginTransaction().hide(fragments[0]).hide(fragments[1])
					.hide(fragments[2]).hide(fragments[3]).hide(fragments[4])
					.hide(fragments[5]);
			Properties prop = new Properties();
			switch (checkedId) {
				case R.id.rb_home:
					recommendFragment = (FancyRecommendFragment) fragments[0];
					fragmentTransaction.show(recommendFragment).commit();
					currentIndex = 0;
					prop.put(menuNameKey, tabRecommend);
					break;

				case R.id.rb_discovery:
					fragmentTransaction.show(fragments[1]).commit();
					currentIndex = 1;
					prop.put(menuNameKey, tabDiscovery );
					break;
				// Opening community clears both badges and records in prefs that it has been seen.
				case R.id.rb_reader:
					// 红点提醒
					communityRedPoint.setVisibility(View.GONE);
					lessCommunityRedPoint.setVisibility(View.GONE);
					FFApp.getInstance().getDqcPrefs().setCommunityViewed(true);
					communityFragment = (CommunityFragment) fragments[2];
					fragmentTransaction.show(communityFragment).commit();
					currentIndex = 2;
					prop.put(menuNameKey, tabCommunity);
					break;
				case R.id.rb_rank:
					// The rank tab never stays checked: re-checking the home button runs this
					// listener again, which shows the recommend fragment and sets currentIndex to
					// 0, and only then is MaiTaoActivity or login started.
					selectHomeTab();
					if (AppUtils.isLoggedIn()) {
						prop.put(menuNameKey, tabParent);
						Intent maiTaoIntent = new Intent();
						maiTaoIntent.putExtra("mai_tao_forward_type", "HomePage");
						maiTaoIntent.setClass(appContext, MaiTaoActivity.class);
						startActivity(maiTaoIntent);
					} else {
						AppUtils.startLogin(MainActivity.this);
					}
					break;
				case R.id.rb_mall:
					mallFragment = (MallFragment) fragments[4];
					fragmentTransaction.show(mallFragment).commit();
					currentIndex = 4;
					prop.put(menuNameKey, tabPlayground);
					break;
				// When a user is signed in the user center is shown and its unread count reloaded;
				// otherwise the button at currentIndex is checked again, e.g. from mall (4) that
				// re-runs this listener for the mall tab before login starts.
				case R.id.rb_user_center:
					if (AppUtils.isLoggedIn()) {
						fragmentTransaction.show(fragments[5]).commit();
						currentIndex = 5;
						userFragment = (FancyUserFragment) fragments[5];
						if (userFragment.selectedRecord != null && needLevelUpdate) {
							needLevelUpdate = false;
							//设置用户等级
							userFragment.updateLevelAndGuide(userFragment.selectedRecord.getLevel());
						}
						userFragment.loadUnreadCount();
						prop.put(menuNameKey, tabMine);
					} else {
						//未登录时保留currentIndex的fragment
						RadioButton rb = (RadioButton) bottomGroup.getChildAt(currentIndex);
						rb.setChecked(true);
						AppUtils.startLogin(MainActivity.this);
					}
			}
			// Runs for every case; when a case adds no menu name, the event goes out with empty
			// properties.
			AppUtils.trackEvent(MainActivity.this,navigationEvent, prop);
		}

	};

	/**
	 * 处理双击退出程序
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Exit needs two back presses within 4000 ms: a press at 10000 shows the toast and records
		// 10000, and a press at 12500 falls through to the default back handling, while a press at
		// 15000 shows the toast again.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			long thistime = System.currentTimeMillis();
			if (thistime - lastBackPressTime > 4000) {
				Toast.makeText(appContext, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				lastBackPressTime = thistime;
				return false;
			}
			else
				super.onKeyDown(keyCode,event);
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Called by FancyRankFragment; the index uses switchToTab's codes, not the fragments array
	 * positions.
	 */
	@Override
	public void onSkip(int fragmentIndex) {
			switchToTab(fragmentIndex);
	}

	/**
	 * Does nothing until recommendFragment has been set by the home tab. Code 2 shows recommend
	 * and checks the home button; code 3 opens the user center when signed in, otherwise starts
	 * login, then checks the button at currentIndex. Other codes are ignored.
	 */
	private void switchToTab(int fragmentIndex) {
		if(null != recommendFragment){
			fragmentTransaction = fragmentManager.beginTransaction().hide(fragments[0]).hide(fragments[1])
					.hide(fragments[2]).hide(fragments[3]).hide(fragments[4])
					.hide(fragments[5]);
			switch (fragmentIndex){
				case 2:
					fragmentTransaction.show(recommendFragment).commit();
					selectHomeTab();
					break;
				case 3:
					if(AppUtils.isLoggedIn()){
						fragmentTransaction.show(fragments[5]).commit();
						currentIndex = 5;
						FancyUserFragment userFragment = (FancyUserFragment) fragments[5];
						if(userFragment.selectedRecord != null){
							userFragment.updateLevelAndGuide(userFragment.selectedRecord.getLevel());
						}
					}else{
						AppUtils.startLogin(MainActivity.this);
					}
					RadioButton rb = (RadioButton) bottomGroup.getChildAt(currentIndex);
					rb.setChecked(true);
					break;
			}
		}
	}

	/**
	 * Filled by loadAdverts and never cleared, so it holds at most three entries across all
	 * responses.
	 */
	List<Map> advertList = new ArrayList<Map>(); // 广告列表

	// 加载广告
	private void loadAdverts() {
		// The same timestamp goes into the parameters and into the gateway call, and the sorted
		// JSON and form pairs are both built from this one map.
		String currentTimes = String.valueOf(AppUtils.getCurrentTime());
		HashMap<String, String> hashMaps = new HashMap<String, String>();
		hashMaps.put("time", currentTimes);

		hashMaps.put("Classify", "Recommend");
		if (!AppUtils.isEmpty(FFApp.getInstance().getDqcPrefs().getFancyId())) {
			hashMaps.put("FancyId", FFApp.getInstance().getDqcPrefs().getFancyId());
		}

		if (!AppUtils.isEmpty(FFApp.getInstance().getDqcPrefs().getRegionId())) {
			hashMaps.put("RegionId", FFApp.getInstance().getDqcPrefs().getRegionId());
		}

		JsonObject jsonObject = RequestHelper.toSortedJson(hashMaps);
		List<NameValuePair> nameValuePairs = RequestHelper
				.toNameValuePairs(hashMaps);

		ApiClient.postFormToGateway(MainActivity.this, "advert/get-list",
				nameValuePairs, jsonObject, currentTimes,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
										 String responseString) {
						AppUtils.log("广告", "===responseString======="
								+ responseString);

						try {
							JSONObject obj = new JSONObject(responseString);
							// Only a response whose Code is "OK" is parsed; other codes and
							// failures leave no popup, and JSON errors are only printed.
							if (obj.get("Code").toString().equals("OK")) {

								JSONArray Result = obj.getJSONArray("Result");
								for (int i = 0; i < Result.length(); i++) {
									Map<String, String> map = new HashMap<String, String>();
									JSONObject temp = (JSONObject) Result.get(i);
									String Introduction = temp.get("Introduction")
											.toString();

									// Type codes 1 to 5 are the ones handleAdClick switches on.
									// For most types the text after the first '&' is kept, e.g.
									// "type=Book&x=42" stores "x=42"; Package keeps everything
									// after the first 13 characters. An entry matching no type
									// gets no Type or Introduction.
									if (Introduction.contains("type=Info")) {
										map.put("Type", "1");
										map.put("Introduction",
												Introduction.split("&")[1]);
									} else if (Introduction.contains("type=Book")) {
										map.put("Type", "2");
										map.put("Introduction",
												Introduction.split("&")[1]);
									} else if (Introduction.contains("type=Package")) {
										map.put("Type", "3");
										map.put("Introduction",
												Introduction.substring(13));
									} else if (Introduction.contains("type=Mall")) {
										map.put("Type", "4");
										map.put("Introduction",
												Introduction.split("&")[1]);
									} else if (Introduction
											.contains("type=PersonIndex")) {
										map.put("Type", "5");
										map.put("Introduction",
												Introduction.split("&")[1]);
									}

									map.put("PictureUrl", temp.get("PictureUrl")
											.toString());
									map.put("Title", temp.get("Title").toString());
									map.put("SysNo", temp.get("SysNo").toString());
									// Every result is parsed, but only the first three reach the
									// list and the popup.
									if (advertList.size() < 3) {
										advertList.add(map);
									}
								}
								// The popup is shown whenever Result is non-empty, posted 500 ms
								// later and anchored on the rootView view.
								if (Result.length() > 0) {
									advertPopup = new AdBannerPopup(MainActivity.this,
											advertList);
									handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											advertPopup
													.show(findViewById(R.id.rootView));
										}
									}, 500);
								}
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode,
										 Header[] headers, String responseString,
										 Throwable throwable) {
					}
				});
	}

	;

	/**
	 * FFApp.extraHeaders holds a map shaped like the advertList entries (SysNo, Title, Type,
	 * Introduction). Each handled case clears it so it opens once; a missing Type gives location
	 * 0, no screen opens and the map is left in place.
	 */
	private void handleAdClick(){

		//广告跳转
		if(FFApp.extraHeaders != null){

			Map itemData = FFApp.extraHeaders;
			Properties prop = new Properties();
			//广告点击事件
			prop.put("Sysno", itemData.get("SysNo"));
			prop.put("Title", itemData.get("Title"));
			prop.put("FID", FFApp.getInstance().getDqcPrefs().getFancyId());
			AppUtils.trackEvent(appContext, "AD-Click", prop);

			int location = 0;

			if (!AppUtils.isEmpty((String)itemData.get("Type"))){
				location = Integer.parseInt((String)itemData.get("Type"));
			}

			switch (location) {
				// Cases 1, 2 and 5 pass on the text after the first '='; "x=42" gives "42".
				case 1:// 资讯
					Intent intent1 = new Intent(this, IMInfoActivity.class);
					intent1.putExtra("infoSysNo", itemData.get("Introduction").toString().split("=")[1]);
					startActivity(intent1);
					FFApp.extraHeaders = null;
					break;
				case 2:// 单本

					Intent intent2 = new Intent(this, BookInfoActivity.class);
					intent2.putExtra("ISBN", itemData.get("Introduction").toString().split("=")[1]);
					startActivity(intent2);
					FFApp.extraHeaders = null;
					break;
				case 3:// 套餐
					// Splits the stored text on '&' and fills the entity from the tokens
					// containing Sysno, PackageBackGround or homePictures, each taking its value
					// after '='; "Sysno=7&homePictures=p" gives sysNo 7 and home pictures [p].
					String temp[] = itemData.get("Introduction").toString().split("&");
					RecommendPackageEntity value = new RecommendPackageEntity();
					for (int i = 0; i < temp.length; i++) {
						if (temp[i].contains("Sysno")) {
							value.setSysNo(Integer.parseInt(temp[i].split("=")[1]));

						} else if (temp[i].contains("PackageBackGround")) {
							List<String> list = new ArrayList<>();
							list.add(temp[i].split("=")[1]);
							value.setBackgroundPictures(list);
						} else if (temp[i].contains("homePictures")) {
							List<String> list = new ArrayList<>();
							list.add(temp[i].split("=")[1]);
							value.setHomePictures(list);
						}
					}
					Intent intent3 = new Intent(this, RecommendDetailsActivity.class);
					intent3.putExtra("package",value);
					startActivity(intent3);
					FFApp.extraHeaders = null;
					break;
				case 4:// 商城
					Intent intent4 = new Intent(this, MallCommonH5Activity.class);
					// The Mall target URL is the stored text minus its first four characters.
					intent4.putExtra("url", itemData.get("Introduction").toString().substring(4));
					AppUtils.log("SSSSS", "=====SSS="+itemData.get("Introduction").toString().substring(4));
					startActivity(intent4);
					FFApp.extraHeaders = null;
					break;
				case 5:// 主播
					Intent intent5 = new Intent(this, AnchorCenterActivity.class);
					intent5.putExtra("Fid", itemData.get("Introduction").toString().split("=")[1]);
					startActivity(intent5);
					FFApp.extraHeaders = null;
					break;
			}
		}
	}
}
