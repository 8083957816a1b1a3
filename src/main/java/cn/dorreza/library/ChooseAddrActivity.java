/*
 * Lets the user drill down through provinces, cities, districts, kindergartens and classes, one
 * level per screen, by relaunching this activity for each step. The incoming intent's level and
 * levelid pick the request that loadLevel posts to the gateway. Its success callback parses the
 * Result array into the list field for that level and shows it through an AddrAdapter.
 * AddrItemClickListener then reads that same list field by clicked position and starts this
 * activity again with level plus one and the chosen item's id. The kindergarten level may open the
 * payment screen instead, and the class level saves the class and opens the baby editing screen.
 */
package cn.dorreza.library;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.DataCache;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.common.ToastUtil;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.AddrCity;
import cn.dorreza.library.model.AddrClass;
import cn.dorreza.library.model.AddrDistric;
import cn.dorreza.library.model.AddrKindergarten;
import cn.dorreza.library.model.AddrProvince;
import cn.dorreza.library.views.adapters.AddrAdapter;

import com.drabeto.borrow.R;
import com.google.gson.JsonObject;
import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseAddrActivity extends Activity{
	private RelativeLayout titleBar;
	private ImageButton backButton;

	AddrAdapter addrAdapter;
	private TextView titleText;
	private ListView addrList;

	private final String pageName = "选择省份/城市/地区/幼儿园/班级页面";
	/**
	 * One list per level. Only the list matching level is filled by the response, and the click
	 * listener indexes that same list by row position.
	 */
	ArrayList<AddrProvince> provinces = new ArrayList<AddrProvince>();
	ArrayList<AddrCity> cities = new ArrayList<AddrCity>();
	ArrayList<AddrDistric> districts = new ArrayList<AddrDistric>();
	ArrayList<AddrKindergarten> kindergartens = new ArrayList<AddrKindergarten>();
	ArrayList<AddrClass> classes = new ArrayList<AddrClass>();
	/**
	 * 0 is province, 1 city, 2 district, 3 kindergarten and 4 class. It is read from the intent in
	 * initViews before any request is made.
	 */
	private int level = 0;
	private AddrItemClickListener itemClickListener = new AddrItemClickListener();
	/**
	 * Kept as a field so the asynchronous success callback can log which endpoint answered.
	 */
	String requestUrl = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addr);

		initViews();
		initListeners();
	}

	DataCache cache;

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

	private void initViews() {
		cache = new DataCache(this);
		titleBar = (RelativeLayout) findViewById(R.id.title_bar);
		backButton = (ImageButton) findViewById(R.id.btn_back);
		titleText = (TextView) findViewById(R.id.txt_title);
		addrList = (ListView) findViewById(R.id.addr_list);

		// 获取上个页面传来的层级
		level = getIntent().getIntExtra("level", 0);
		String id = getIntent().getStringExtra("levelid");
		// 获取页面数据
		loadLevel(this, level, id);
		// There is no default branch, so a level outside 0 to 4 keeps whatever title the layout
		// has.
		switch (level) {
		case 0:
			titleText.setText("选择省份");
			break;
		case 1:
			titleText.setText("选择城市");
			break;
		case 2:
			titleText.setText("选择地区");
			break;
		case 3:
			titleText.setText("选择幼儿园");
			break;
		case 4:
			titleText.setText("选择班级");
			break;
		}

	}

	private void initListeners() {
		addrList.setOnItemClickListener(itemClickListener);

		backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
	}

	@SuppressWarnings("deprecation")
	private void loadLevel(final Activity context, final int level, String id) {
		// A level out of range sends no request, so the list stays empty.
		if (level < 0 || level > 4) {
			return;
		}
		String currentTime = String.valueOf(AppUtils.getCurrentTime());
		JsonObject jsonObject = null;
		jsonObject = new JsonObject();
		// Every request carries the time. Levels 1 to 4 also put the parent id under the key that
		// endpoint expects, and the same map is turned into both the sorted JSON and the form
		// pairs.
		HashMap<String, String> addrHashMap = new HashMap<String, String>();
		addrHashMap.put("time", currentTime);
		switch (level) {
		case 0:// 省份数据
			requestUrl = "region/GetAllProvience/";

			break;
		case 1:// 城市数据
			requestUrl = "region/GetSubRegion/" + id;
			addrHashMap.put("parentId", id);
			break;
		case 2:// 地区数据
			requestUrl = "region/GetSubRegion/" + id;
			addrHashMap.put("parentId", id);
			break;
		case 3:// 幼儿园数据
			requestUrl = "edu/GetEduInstitutionByRegionId/" + id;
			addrHashMap.put("regionId", id);
			break;
		case 4:// 班级数据
			requestUrl = "class/get/" + id;
			addrHashMap.put("kindergartenId", id);
			break;
		}

		jsonObject = RequestHelper.toSortedJson(addrHashMap);
		List<NameValuePair> libParam = RequestHelper.toNameValuePairs(addrHashMap);

		ApiClient.postFormToGateway(this,requestUrl, libParam, jsonObject,
				currentTime, new JsonResponseHandler() {

					@Override
					public void onSuccess(int statusCode,
												Header[] headers, String responseString) {
						AppUtils.logError(requestUrl, responseString);
						AppUtils.log("Mylog", "=========" + responseString);
						try {
							JSONObject responseObject = new JSONObject(responseString);
							String responseCode = responseObject.getString("Code");
							responseObject.getString("Message");
							// Only an OK code builds the adapter. Any other code, or a body that
							// fails to parse as JSON or lacks Code, Message or Result, ends in the
							// network error message.
							if (responseCode.equals("OK")) {
								addrAdapter = new AddrAdapter(context);

								String data;
								switch (level) {// 将数据转成model
								case 0:
									data = responseObject.getString("Result");
									// The parsed list replaces the field, so a click at position n
									// maps to the nth parsed province.
									provinces = (ArrayList<AddrProvince>) com.alibaba.fastjson.JSON
											.parseArray(data, AddrProvince.class);
									addrAdapter.addProvinces(provinces);
									break;
								case 1:
									data = responseObject.getString("Result");
									cities = (ArrayList<AddrCity>) com.alibaba.fastjson.JSON
											.parseArray(data, AddrCity.class);
									addrAdapter.addCities(cities);
									break;
								case 2:
									data = responseObject.getString("Result");
									districts = (ArrayList<AddrDistric>) com.alibaba.fastjson.JSON
											.parseArray(data, AddrDistric.class);
									addrAdapter.addDistricts(districts);
									break;
								case 3:
									data = responseObject.getString("Result");
									kindergartens = (ArrayList<AddrKindergarten>) com.alibaba.fastjson.JSON
											.parseArray(data, AddrKindergarten.class);
									addrAdapter.addKindergartens(kindergartens);
									break;
								case 4:
									data = responseObject.getString("Result");
									classes = (ArrayList<AddrClass>) com.alibaba.fastjson.JSON
											.parseArray(data, AddrClass.class);
									addrAdapter.addClasses(classes);
									break;
								}
								// 渲染适配器
								addrList.setAdapter(addrAdapter);
							} else {
								AppUtils.showNetworkError(context);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							AppUtils.showNetworkError(context);
						}
					} // onSuccess

					@Override
					public void onFailure(int statusCode,
												Header[] headers, String responseString, Throwable throwable) {
						AppUtils.showNetworkError(context);
					}
				});

	}

	private class AddrItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			Intent i = new Intent(ChooseAddrActivity.this, ChooseAddrActivity.class);
			// Each case opens this same activity one level deeper and passes the clicked item's id
			// as the next request's parent id. For example, a click on row 2 of the city list
			// starts level 2 with cities.get(2).Id.
			switch (level) {
			// 根据点击的level和item项跳转页面
			case 0:
				i.putExtra("level", 1);
				i.putExtra("levelid", provinces.get(arg2).Id);
				break;
			case 1:
				i.putExtra("level", 2);
				i.putExtra("levelid", cities.get(arg2).Id);
				break;
			case 2:
				i.putExtra("level", 3);
				i.putExtra("levelid", districts.get(arg2).Id);
				break;
			case 3:
				i.putExtra("level", 4);
				// Kindergartens pass SysNo rather than Id as the id for the class request.
				i.putExtra("levelid", kindergartens.get(arg2).SysNo);
				FFApp.getInstance().getDqcPrefs().setKinName(kindergartens.get(arg2).Name);
				// With the wallet flag set, recharge type 2 shows a message and starts nothing.
				// Any other type swaps the intent for the payment screen, carrying the
				// kindergarten's number, name, deposit limit and recharge type. Without the flag,
				// the kindergarten is stored in preferences and the class level opens.
				if(FFApp.getInstance().getWalletLibrary()){
					if(kindergartens.get(arg2).RechargeType==2){
						ToastUtil.showToast(ChooseAddrActivity.this, "此机构无法通过线上进行充值，请线下联系相关人员充值");
						return;
					}else{
						i = new Intent(ChooseAddrActivity.this, LibraryPayActivity.class);
						i.putExtra("eduSysNo", kindergartens.get(arg2).SysNo);
						i.putExtra("Name", kindergartens.get(arg2).Name);

						i.putExtra("LimitDisposit", kindergartens.get(arg2).LimitDisposit);
						i.putExtra("RechargeType", kindergartens.get(arg2).RechargeType);
					}
				}else {
					FFApp.getInstance().getDqcPrefs().setKindergarten(kindergartens.get(arg2));
				}
				break;
			case 4:// 跳转页面保存班级数据
				// The class level ends the chain: the chosen class is stored in preferences and
				// the baby editing screen opens instead of another level.
				i = new Intent(ChooseAddrActivity.this, EditBabyActivity.class);
				FFApp.getInstance().getDqcPrefs().setClass(classes.get(arg2));
				break;
			}
			startActivity(i);
		}

	}
}
