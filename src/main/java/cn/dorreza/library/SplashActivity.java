/*
 * Runs the launch screen: it starts background requests for payment channels, community news, the
 * start-up advert and server time, then walks a timer-driven countdown before leaving for the next
 * screen. Timer tasks post numbered messages to messageHandler, which runs them on the main
 * thread. What 1 leaves at once, what 4 polls every 100 ms until the advert request answers, and
 * what 3 counts down the skip label once a second. Every exit path goes through openNextScreen,
 * whose finish() cancels both timers so pending ticks stop.
 */
package cn.dorreza.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.dorreza.library.common.AppPreferences;
import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.LibraryManager;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.Library;
import cn.dorreza.library.model.RecommendPackageEntity;
import cn.dorreza.library.selectcity.citylist.CityList;

import com.facebook.drawee.view.SimpleDraweeView;
import com.drabeto.borrow.R;
import com.google.gson.JsonObject;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.stat.StatService;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//启动画面
public class SplashActivity extends Activity implements View.OnClickListener{

	/**
	 * Shared preferences wrapper; read for the token, first-run flag, fid and city, and written
	 * with the server time offset.
	 */
	private AppPreferences settings;
	private LayoutInflater inflater;

	private SimpleDraweeView adImage;
	private TextView skipText;
	private FrameLayout skipLayout;

	/**
	 * splashTimer drives the one-second skip ticks and adTimer the 100 ms advert polls; each task
	 * schedules only one tick, and the handler reschedules the next.
	 */
	private Timer splashTimer;
	private Timer adTimer;

	// 广告倒计时
	private int adWaitCount = 30;
	// 跳过倒计时
	private int skipCount = 3;

	// Token 为空
	private boolean tokenEmpty = true;
	// 启动页广告图片地址
	private String adPictureUrl = "blank";
	/**
	 * Lets the first skip tick bind the click listeners and load the advert image once; later
	 * ticks only refresh the countdown text.
	 */
	private boolean firstShow = true;

	// 启动页广告信息
	Map<String, String> adInfo;
	/**
	 * Overwritten for every advert entry in loadAdvert, so they end up holding the last entry,
	 * while adInfo holds the first.
	 */
	private String adSysNo = "blank";
	private String adTitle = "blank";

	/**
	 * A first launch goes straight on via message 1 with no advert. Later launches fetch the
	 * advert, refresh the guide-layer flags, sync server time and start the advert poll.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Translucent status and navigation bars are only requested from API 19 up, where these
		// flags exist.
		if (Build.VERSION.SDK_INT >= 19) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
		splashTimer = new Timer();
		adTimer = new Timer();
		// 获取页面控件
		setContentView(R.layout.splashactivity);
		StatService.trackCustomEvent(SplashActivity.this, "onCreate", "");
		settings = FFApp.getInstance().getPreferences();

		inflater =  LayoutInflater.from(this);

		// Both requests are fire-and-forget; their results only land in preferences or app state
		// and never hold up the splash flow.
		loadPaymentChannels();
		loadLatestNews();
		// 本页面用到的控件
		skipLayout = (FrameLayout) findViewById(R.id.avd_root);
		skipText = (TextView) findViewById(R.id.Time);
		adImage = (SimpleDraweeView) findViewById(R.id.advImg);

		// The first-run flag is cleared before startSplash(true), so the next launch takes the
		// advert path.
		if (settings.isFirst()) {
			settings.setFirst(false);
			startSplash(true);
		}else{
			// The advert request goes out before startSplash(false) starts polling, and the poll
			// waits on adPictureUrl leaving its "blank" value.
			loadAdvert();
			FFApp.getInstance().getAppState().setNeedRefresh(true);
			String oldVersion = FFApp.getInstance().getPreferences().getVersion();
			String newVersion = AppUtils.getVersionName(SplashActivity.this);
			// Guide layers are shown only after the version name changes. For example, stored
			// "2.1" against installed "2.2" turns all four flags on and reloads libraries, and
			// equal names turn them off.
			if (oldVersion.equals(newVersion)){
				FFApp.getInstance().getPreferences().setGuideLayerShow(false);
				FFApp.getInstance().getPreferences().setMineGuideLayerShow(false);
				FFApp.getInstance().getPreferences().setNGGuideLayerShow(false);
				FFApp.getInstance().getPreferences().setCommunityGuideLayerShow(false);
			}else{
				FFApp.getInstance().getPreferences().setGuideLayerShow(true);
				FFApp.getInstance().getPreferences().setMineGuideLayerShow(true);
				FFApp.getInstance().getPreferences().setNGGuideLayerShow(true);
				FFApp.getInstance().getPreferences().setCommunityGuideLayerShow(true);
				LibraryManager.getInstance().loadLibraries(SplashActivity.this,false);
			}
			// The version is saved after the comparison, so the guides appear once per version
			// change.
			FFApp.getInstance().getPreferences().setVersion(newVersion);

			// 同步服务器时间
			syncServerTime(this);
			// The token has to be read here, before ticks start, because every exit branch in the
			// handler depends on tokenEmpty.
			startSplash(false);
		}
	}

	/**
	 * Asks for the newest community item number and marks community news unread when the server
	 * number is higher than the one stored.
	 */
	private void loadLatestNews(){
		// 当前时间
		String currentTime = String.valueOf(AppUtils
				.getCurrentTime());

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("time", currentTime);
		JsonObject jsonParams = RequestHelper
				.buildJsonParams(params);
		List<NameValuePair> httpParams = RequestHelper
				.buildHttpParams(params);

		ApiClient.postFormToApi(SplashActivity.this, "community/getnews",
				httpParams, jsonParams, currentTime,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(int statusCode,
											 Header[] headers, String responseString) {
						try{
							JSONObject result = new JSONObject(responseString);
							// optInt returns 0 for a missing or non-numeric Result, which never
							// beats a stored number of 0 or more, so nothing changes.
							int jResult = result.optInt("Result");
							if (FFApp.getInstance().getPreferences().getLastCommunityNo() < jResult) {
								FFApp.getInstance().getPreferences().setLastCommunityNo(jResult);
								FFApp.getInstance().getPreferences().setReadNewCommunity(false);
							}
						}catch (Exception e){
							e.printStackTrace();
						}					}

					@Override
					public void onFailure(int statusCode,
											 Header[] headers, String responseString,
											 Throwable throwable) {

					}
				});

	}
	/**
	 * Loads the available payment channels into app state; the state is reset first, so a failed
	 * or empty response leaves every channel off.
	 */
	private void loadPaymentChannels(){
		FFApp.getInstance().getAppState().reset();
		String currentTime = String.valueOf(AppUtils
				.getCurrentTime());

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("time", currentTime);
		JsonObject jsonParams = RequestHelper
				.buildJsonParams(params);
		List<NameValuePair> httpParams = RequestHelper
				.buildHttpParams(params);
		ApiClient.postFormToServiceUrl(SplashActivity.this, "payment/channels",
				httpParams, jsonParams, currentTime,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(int statusCode,
											 Header[] headers, String responseString) {
						try{
							JSONObject results = new JSONObject(responseString);
							JSONArray Result = results.getJSONArray("Result");
							for (int i = 0; i < Result.length(); i++) {
								JSONObject temp = (JSONObject) Result.get(i);
								// Any Type 1 entry marks channels as loaded, even when its
								// Category matches neither branch.
								if (temp.getInt("Type") == 1) {//1 支付渠道
									FFApp.getInstance().getAppState().setChannelsLoaded(true);
									// Category 0 enables the WeChat channel and 1 the Alipay
									// channel, each storing its ChannelId; other categories are
									// ignored.
									if (temp.getInt("Category") == 0) {
										FFApp.getInstance().getAppState().setWechatEnabled(true);
										FFApp.getInstance().getAppState().setWechatChannelId(temp.getString("ChannelId"));
									} else if (temp.getInt("Category") ==1) {
										FFApp.getInstance().getAppState().setAlipayEnabled(true);
										FFApp.getInstance().getAppState().setAlipayChannelId(temp.getString("ChannelId"));
									}

								}
							}
						}catch (Exception e){
							e.printStackTrace();
						}					}

					@Override
					public void onFailure(int statusCode,
											 Header[] headers, String responseString,
											 Throwable throwable) {
					}
				});

	}
	/**
	 * With bfirst, message 1 leaves right away on the main thread. Otherwise it records whether a
	 * token exists and begins the 100 ms advert poll.
	 */
	public void startSplash(boolean bfirst){
		if (bfirst) {
			Message msg = this.messageHandler.obtainMessage();
			msg.what = 1;
			this.messageHandler.sendMessage(msg);
		} else{
			// An empty token means not logged in; the exit paths then sync server time again
			// instead of registering for push.
			if(settings.getToken().equals("")) {
				tokenEmpty = true;
			} else {
				tokenEmpty = false;
			}
			scheduleAdTick();
		}
	}

	/**
	 * Posts one what-4 message after 100 ms; case 4 calls this again while the advert answer is
	 * still pending.
	 */
	private void scheduleAdTick() {
		//广告时间
		adTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				Message msg = SplashActivity.this.messageHandler.obtainMessage();
				msg.what = 4;
				SplashActivity.this.messageHandler.sendMessage(msg);
			}
		}, 100);
	}

	/**
	 * Posts one what-3 message after 1000 ms; case 3 calls this again until skipCount runs out.
	 */
	private void scheduleSkipTick() {
		//跳过时间
		splashTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				Message msg = SplashActivity.this.messageHandler.obtainMessage();
				msg.what = 3;
				SplashActivity.this.messageHandler.sendMessage(msg);
			}
		}, 1000);
	}

	/**
	 * Timer tasks run on a background thread, so they only post messages here and all view and
	 * navigation work happens on the thread that built the activity.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
                // First launch: no advert or countdown, just sync the server time and leave.
                case 1: // 首次，启动页
                    // 同步服务器时间
                    syncServerTime(SplashActivity.this);
                    // 跳转下一页面
                    openNextScreen();
                    break;
                // With skipCount starting at 3, ticks show 3, 2 and 1 one second apart, and the
                // fourth tick, at 0, leaves the screen.
                case 3:
                    if (skipCount <= 0) {
                        // 停止跳过计时
                        if (splashTimer != null) {
                            splashTimer.cancel();
                        }
                        if(tokenEmpty) {
                            // 同步服务器时间
                            syncServerTime(SplashActivity.this);
                            // 跳转下一页面
                            openNextScreen();
                        } else {
                            // 已经登录，跳转下一页面
                            openNextScreen();
							// Logged-in users register for push under their fid, skipped when the
							// fid is empty; this same block repeats in every exit path.
							if (!FFApp.getInstance().getPreferences().getFid().equals("")) {
								XGPushManager.registerPush(getApplicationContext(), FFApp.getInstance().getPreferences().getFid());
							}
                        }
                    } else {
                        // Listeners are bound only once an advert is actually shown, so taps
                        // before then do nothing.
                        if (firstShow) {
                            adImage.setOnClickListener(SplashActivity.this);
                            skipText.setOnClickListener(SplashActivity.this);
                            adImage.setImageURI(AppUtils.getImageUri(adPictureUrl));
                            firstShow = false;
                        }
                        // The label is HTML so "跳过" and the number get separate colours through
                        // Html.fromHtml.
                        String timeStr = "<font color=\"#ffffff\">跳过  </font>" +
										 "<font color=\"#ff5f00\">"+ skipCount + " </font>";
                        skipText.setText(Html.fromHtml(timeStr));
                        skipText.setVisibility(View.VISIBLE);
                        skipLayout.setVisibility(View.VISIBLE);

                        // Decrement after display, so the number shown is the seconds left before
                        // leaving.
                        skipCount--;
                        scheduleSkipTick();
                    }
                    break;
                // Advert poll. adWaitCount starts at 30, so with 100 ms ticks the screen waits
                // about 3 seconds for the advert answer before leaving anyway.
                case 4:
                    // 启动页广告
                    if (adWaitCount <= 0) {
                        if(tokenEmpty) {
                            // 同步服务器时间
                            syncServerTime(SplashActivity.this);
                            // 跳转下一页面
                            openNextScreen();
                        } else {
                            // 已经登录，跳转下一页面
                            openNextScreen();
							if (!FFApp.getInstance().getPreferences().getFid().equals("")) {
								XGPushManager.registerPush(getApplicationContext(), FFApp.getInstance().getPreferences().getFid());
							}
                        }
                    } else {
                        // Every poll costs one tick, whether or not the answer has arrived.
                        adWaitCount--;
                        // "blank" means no answer yet: still in flight, or a successful answer
                        // with an empty Result list, which also leaves it unchanged.
                        if (adPictureUrl.equals("blank")) {
                            scheduleAdTick();
                        } else {
                            // An answer has arrived, so polling stops for good; a cancelled Timer
                            // accepts no new tasks.
                            adTimer.cancel();
                            // An empty URL comes from a failed request or a parse error and means
                            // no advert, so the screen leaves immediately.
                            if (AppUtils.isEmpty(adPictureUrl)) {
                                if(tokenEmpty) {
                                    // 同步服务器时间
                                    syncServerTime(SplashActivity.this);
                                    // 跳转下一页面
                                    openNextScreen();
                                } else {
                                    // 已经登录，跳转下一页面
                                    openNextScreen();
									if (!FFApp.getInstance().getPreferences().getFid().equals("")) {
										XGPushManager.registerPush(getApplicationContext(), FFApp.getInstance().getPreferences().getFid());
									}
                                }
                            } else {
                                // 广告展示统计
                                Properties prop = new Properties();
                                // adInfo was filled in the same response that set adPictureUrl, so
                                // SysNo and Title are present whenever a picture URL is.
                                prop.put("Sysno", adInfo.get("SysNo").toString());
                                prop.put("Title", adInfo.get("Title").toString());
                                prop.put("FID", FFApp.getInstance().getPreferences().getFid());
                                AppUtils.trackEvent(SplashActivity.this,
                                        "AD-Show", prop);
                                adTimer.cancel();
                                // The switch to skip ticks happens here; the first what-3 tick
                                // then shows the image and the countdown.
                                scheduleSkipTick();
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
		}
	};

	@Override
	public void onClick(View v) {
		int checkedId = v.getId();

		// A tap on start_img takes the same path as a first launch.
		if (R.id.start_img == checkedId) {
			settings.setFirst(false);
			startSplash(true);
		}

		//跳过点击事件
		if(R.id.Time == checkedId) {
			// Both timers stop first so no queued tick can call openNextScreen a second time.
			splashTimer.cancel();
			adTimer.cancel();

			if(tokenEmpty){
				syncServerTime(SplashActivity.this);
				openNextScreen();
			}else{
				openNextScreen();
				if (!FFApp.getInstance().getPreferences().getFid().equals("")) {
					XGPushManager.registerPush(getApplicationContext(), FFApp.getInstance().getPreferences().getFid());
				}
			}
		}

		//广告图片点击事件
		if (R.id.advImg == checkedId) {
			splashTimer.cancel();
			adTimer.cancel();

			// 修改FFAPP中广告信息
			FFApp.extraHeaders = adInfo;

			// The tapped advert's data is handed to FFApp.extraHeaders before leaving, so the next
			// screen can act on it.
			if(tokenEmpty){
				syncServerTime(SplashActivity.this);
				openNextScreen();
			}else{
				openNextScreen();
				if (!FFApp.getInstance().getPreferences().getFid().equals("")) {
					XGPushManager.registerPush(getApplicationContext(), FFApp.getInstance().getPreferences().getFid());
				}
			}
		}

	}

	/**
	 * 同步服务器时间
	 */
	private void syncServerTime(Context context) {
		// 当前时间
		String currentTime = String.valueOf(AppUtils
				.getCurrentTime());

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("time", currentTime);
		JsonObject jsonParams = RequestHelper
				.buildJsonParams(params);

		List<NameValuePair> httpParams = RequestHelper
				.buildHttpParams(params);

		// Sends the local time to the gateway and, on an OK reply, stores the gap between server
		// and local clocks, then loads app config and library updates.
		ApiClient.postFormToGateway(context, "AppConfig/CurrentTime",
				httpParams, jsonParams, currentTime,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(int statusCode,
											 Header[] headers, String responseString) {

						try {
							JSONObject response = new JSONObject(
									responseString);
							// 获取Code码
							String code = response.getString("Code");

							// 判断处理结果
							if (code.equals("OK")) {
								// 取得服务器时间
								long severCurrentTime = response
										.getLong("Result");
								// 本地系统时间
								long localCurrentTime = AppUtils
										.getLocalTime();
								// 取得服务器时间和本地系统时间之间的差值
								long dValue = severCurrentTime- localCurrentTime;
								// 将服务器时间与本地系统时间的差值
								settings.setSystemTime(dValue);
								// The offset is server minus local; for example, server 1000500
								// and local 1000000 store 500. Config and library loading happen
								// only after a successful sync.
								loadAppConfig();
								// 获取服务器所有书单更新信息
								uploadLibraries();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// A failed sync resets the stored offset to 0, so local time is used as is;
					// config and libraries are not loaded on this path.
					@Override
					public void onFailure(int statusCode,
											 Header[] headers, String responseString,
											 Throwable throwable) {
						// 服务器时间
						settings.setSystemTime(0);
					}
				});
	}
	/**
	 * 批量读取书单信息
	 */
	private void uploadLibraries(){
		// 取得当前用户所有的书单信息
		ArrayList<Library> libraries = LibraryManager
				.getInstance().getLocalLibraries();
		// Builds a bracketed, comma-separated list of local library numbers; for example,
		// libraries 12 and 34 give "12,," trimmed to "[12,34]".
		String ids = "";
		int count = libraries.size();
		// 若本地数据库中没有书单信息那么不调用接口
		if (count != 0) {
			for (int i = 0; i < count; i++) {
				ids += libraries.get(i).getLibraryNo() + ",";
			}
			// Safe only because count is non-zero here: the trailing comma is cut, which would
			// throw on an empty string.
			ids = "[" + ids.substring(0, ids.length() - 1) + "]";
			LibraryManager.getInstance().loadLibraryInfo(this,ids);
		}
	}

	/**
	 * Fetches the general app config and copies each field into preferences.
	 */
	public void loadAppConfig() {
		// 当前时间
		String currentTime = String.valueOf(AppUtils
				.getCurrentTime());

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("time", currentTime);
		params.put("AppNo","1001" );
		JsonObject jsonParams = RequestHelper
				.buildJsonParams(params);
		List<NameValuePair> httpParams = RequestHelper
				.buildHttpParams(params);
		ApiClient.postFormToGateway(this, "AppConfig/Normal", httpParams, jsonParams, currentTime, new JsonResponseHandler() {
			@Override
			public void onFailure(int statusCode,
										 Header[] headers, String responseString, Throwable throwable) {
				AppUtils.log("Normal", responseString);


			}

			@Override
			public void onSuccess(int statusCode,
										 Header[] headers, String responseString) {
				AppUtils.log("Normal", responseString);
				AppUtils.log("Normal", "=====Normal=====" + responseString);
				try {
					JSONObject response = new JSONObject(responseString);
					// 获取Code码
					String code = response.getString("Code");
					// 判断处理结果
					if (code.equals("OK")) {
						// Any missing key makes getString or getInt throw, and the catch below
						// skips every field after it.
						JSONObject data = response.getJSONObject("Result");

						FFApp.getInstance().getPreferences().setActivitiesDesImgUrl(data.getString("ReaderInfo").toString());
                        String NGClubConfiguration = data.getString("NGClubConfiguration").toString();
                        AppUtils.log("Normal", "=====NGClubConfiguration=====" + NGClubConfiguration.toString());

                        FFApp.getInstance().getPreferences().setNGClubConfiguration(NGClubConfiguration.toString());

						FFApp.getInstance().getPreferences().setAppVersionCheck(data.getString("AppVersionCheck").toString());
						FFApp.getInstance().getPreferences().setEducationListInfo(data.getString("EducationListInfo").toString());
						FFApp.getInstance().getPreferences().setSendFlowerOption(data.getString("SendFlowerOption").toString());
						FFApp.getInstance().getPreferences().setOperationTips(data.getString("OperationTips").toString());
						FFApp.getInstance().getPreferences().setUrlConfig(data.getString("UrlConfig").toString());
						// The two switches are read as integers, unlike the string fields above.
						FFApp.getInstance().getPreferences().setNavigationMallSwitch(data.getInt("NavigationMallSwitch"));
						FFApp.getInstance().getPreferences().setMaiTaoSwitch(data.getInt("MaitaoSwitch"));
						// MallCategory holds a JSON string whose own MallCategory array is stored;
						// an empty value leaves the stored category as it was.
						if (!AppUtils.isEmpty(data.getString("MallCategory"))){
							FFApp.getInstance().getPreferences()
									.setMallCategory(new JSONObject(data.getString("MallCategory")).getJSONArray("MallCategory").toString());
						}
					}

				}catch (Exception e){
					e.printStackTrace();
				}

			}
		});


	}
	/**
	 * Cancelling both timers here covers every exit, since openNextScreen always ends in finish().
	 */
	@Override
	public void finish() {
		super.finish();
		splashTimer.cancel();
		adTimer.cancel();
	}
	/**
	 * Loads the home web page first, then picks the destination. With no city saved it opens the
	 * city picker; a VIEW intent with data opens a deep link; anything else opens MainActivity.
	 * The activity always finishes.
	 */
	private void openNextScreen() {
		loadHomeWebView();
		// An empty locate means no city was chosen, and the picker is told it is the first launch.
		if (FFApp.getInstance().getPreferences().getLocate().equals("")){
			Intent loginIntent = new Intent(this, CityList.class);
			loginIntent.putExtra("first",true);
			startActivity(loginIntent);
		}else{
			Intent i_getvalue=getIntent();
			String action=i_getvalue.getAction();
			if(Intent.ACTION_VIEW.equals(action)){
				Uri uri=i_getvalue.getData();
				if(uri!=null){
					try {
						// The config query value is split on ';' with the type first; for example,
						// "3;42" opens IMInfoActivity with infoSysNo "42".
						String parameter[] = uri.getQueryParameter("config").split(";");
						String type = parameter[0];
						//type(1,书单;2,图书;3,资讯；4，商城）
						if(type.equals("2")){
							String ISBN = parameter[1];
							Intent intent = new Intent();
							intent.putExtra("ISBN", ISBN);
							intent.setClass(SplashActivity.this, BookInfoActivity.class);
							startActivity(intent);
						}else if (type.equals("3")){
							Intent intent = new Intent(SplashActivity.this, IMInfoActivity.class);
							String infoSysNo = parameter[1];
							intent.putExtra("infoSysNo",infoSysNo);
							startActivity(intent);
						}else if(type.equals("4")){
							Intent intent = new Intent(SplashActivity.this, MallCommonH5Activity.class);
							String url = parameter[1];
							intent.putExtra("url",url);
							startActivity(intent);
						}else if(type.equals("1")){
							// Type 1 reads the package number at index 1, its home picture at 2
							// and its background at 3 into one entity.
							RecommendPackageEntity value=new RecommendPackageEntity();
							List<String> list1 = new ArrayList<>();
							String packageBackGround = parameter[3];
							list1.add(packageBackGround);
							value.setBackgroundPictures(list1);
							List<String> list2 = new ArrayList<>();
							String packageIndex = parameter[2];
							list2.add(packageIndex);
							value.setHomePictures(list2);
							value.setSysNo(Integer.valueOf(parameter[1]));
							Intent intent=new Intent(SplashActivity.this,RecommendDetailsActivity.class);
							intent.putExtra("package",value);
							startActivity(intent);
						}else if(type.equals("5")){
							Intent intent = new Intent(SplashActivity.this, AnchorCenterActivity.class);
							intent.putExtra("Fid",parameter[1]);
							startActivity(intent);
						}
					}catch (Exception e){
						// A missing config parameter, too few parts or a non-numeric package
						// number all end up here and fall back to MainActivity.
						Intent loginIntent = new Intent(SplashActivity.this, MainActivity.class);
						startActivity(loginIntent);

					}

				}else {
					Intent loginIntent = new Intent(SplashActivity.this, MainActivity.class);
					startActivity(loginIntent);

				}
			}else {
				Intent loginIntent = new Intent(SplashActivity.this, MainActivity.class);
				startActivity(loginIntent);
			}

		}

		// Reached on every branch, so this screen never stays on the back stack.
		finish();
	}
	/**
	 * Loads the login page into the layout's WebView with the user's fid and token appended; the
	 * set of extra query fields depends on whether the base URL ends in ".html".
	 */
	private void loadHomeWebView() {
		WebView mWebView = (WebView) this.findViewById(R.id.mWebView);
		String url = ApiClient.getLoginUrl();
		String fid = FFApp.getInstance().getPreferences().getFid();
		String token = FFApp.getInstance().getPreferences().getToken();

		StringBuilder sbUrl = new StringBuilder();
		sbUrl.append(url);
		// Non-.html pages also get city, app and OS versions, device model and the push token;
		// only the city and app label are URL-encoded.
		if(!url.endsWith(".html")){
			try {
				sbUrl.append("&fid=").append(fid)
						.append("&token=").append(token)
						.append("&location=").append(URLEncoder.encode(FFApp.getInstance().getPreferences().getCity(), "utf-8"))
						.append("&userVs=").append(FFApp.getInstance().getVersionName())
						.append("&developVs=").append(FFApp.getInstance().getVersionCode())
						.append("&pushToken=").append(XGPushConfig.getToken(SplashActivity.this))
						.append("&os=").append("Android")
						.append("&osVs=").append(android.os.Build.VERSION.RELEASE)
						.append("&deviceType=").append(android.os.Build.MODEL)
						.append("&deviceUtdid=").append(XGPushConfig.getToken(SplashActivity.this))
						.append("&fromApp=").append(URLEncoder.encode("示例应用","utf-8"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			// .html pages get only fid, token and requestType=1.
			sbUrl.append("&fid=").append(fid)
					.append("&token=").append(token)
					.append("&requestType=1");
		}
		// Existing cookies are cleared before the page loads, so the session comes only from the
		// query parameters.
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.getCookie(sbUrl.toString());
		cookieManager.removeAllCookie();
		// 不记录含 token 的完整地址
		AppUtils.log("登录sbUrl", "========sbUrl==========" + url);


		mWebView.loadUrl(sbUrl.toString());
		//设置Web视图
		mWebView.setWebViewClient(new WebViewClient() {
			// Returning true after loading the URL keeps link navigation inside this WebView
			// instead of handing it to another app.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				AppUtils.log("登录sbUrl","=========错误=====");
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.getCookie(url);
				super.onPageFinished(view, url);
			}
		});
	}

	/**
	 * Requests the start-up advert list for the user's fid and region, each sent only when
	 * non-empty, and sets adPictureUrl, which the case 4 poll watches.
	 */
	private void loadAdvert() {
		// 当前时间
		String currentTimes = String.valueOf(AppUtils
				.getCurrentTime());

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("time", currentTimes);
		params.put("Classify", "Start");

		if(!AppUtils.isEmpty(FFApp.getInstance().getPreferences().getFid())){
			params.put("FancyId", FFApp.getInstance().getPreferences().getFid());
		}
		if(!AppUtils.isEmpty(FFApp.getInstance().getPreferences().getLocate())){
			params.put("RegionId", FFApp.getInstance().getPreferences().getLocate());
		}


		JsonObject jsonParams = RequestHelper.buildJsonParams(params);
		List<NameValuePair> httpParams = RequestHelper.buildHttpParams(params);

		ApiClient.postFormToGateway(this, "advert/get-list", httpParams, jsonParams, currentTimes,
				new JsonResponseHandler() {
					// 成功
					@Override
					public void onSuccess(int statusCode, Header[] headers, String responseString) {
						AppUtils.log("ssssss",responseString);
						try {
							JSONObject results = new JSONObject(responseString);
							JSONArray Result = results.getJSONArray("Result");
							// The first pass keeps overwriting adSysNo and adTitle, leaving the
							// values of the last entry.
							for (int i =0; i < Result.length() ; i++ ){
								JSONObject temp = (JSONObject) Result.get(i);
								adSysNo = temp.get("SysNo").toString();
								adTitle = temp.get("Title").toString();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

						// The second pass parses the response again on its own, so a failure in
						// the first loop does not stop adInfo from being built.
						try {
							JSONObject obj = new JSONObject(responseString);
							if (obj.get("Code").toString().equals("OK")) {

								JSONArray Result = obj.getJSONArray("Result");
								// 只取第一条广告
								if (Result.length() > 0){
									// Only the first entry is used. Without any entries, adInfo
									// stays unset and adPictureUrl stays "blank".
									adInfo = new HashMap<String, String>();
									JSONObject temp = (JSONObject) Result.get(0);
									String Introduction = temp.get("Introduction").toString();
									// The Introduction decides Type: Info 1, Book 2, Package 3,
									// Mall 4, PersonIndex 5. Most keep the text after the first
									// '&'; for example, "type=Book&X" stores "X".
									if(Introduction.contains("type=Info")){
										adInfo.put("Type", "1");
										adInfo.put("Introduction", Introduction.split("&")[1]);
									} else if (Introduction.contains("type=Book")) {
										adInfo.put("Type", "2");
										adInfo.put("Introduction", Introduction.split("&")[1]);
									} else if(Introduction.contains("type=Package")){
										adInfo.put("Type", "3");
										adInfo.put("Introduction", Introduction.substring(13));
									} else if(Introduction.contains("type=Mall")){
										adInfo.put("Type", "4");
										adInfo.put("Introduction", Introduction.split("&")[1]);
									} else if (Introduction.contains("type=PersonIndex")) {
										adInfo.put("Type", "5");
										adInfo.put("Introduction", Introduction.split("&")[1]);
									}

									// Setting the URL is what releases the poll; the Title and
									// SysNo added below are read when the advert is tracked.
									adPictureUrl = temp.get("PictureUrl").toString();
									adInfo.put("PictureUrl", temp.get("PictureUrl").toString());
									adInfo.put("Title", temp.get("Title").toString());
									adInfo.put("SysNo", temp.get("SysNo").toString());
								}
							}
						} catch (JSONException e) {
							// A parse error sets the URL to empty rather than leaving "blank", so
							// the poll leaves at once instead of waiting out its ticks.
							e.printStackTrace();
							// 图片地址为空
							adPictureUrl = "";
						}
					}

					// 失败
					@Override
					public void onFailure(int statusCode, Header[] headers,
										 String responseString, Throwable throwable) {
						// 图片地址为空
						adPictureUrl = "";
					}
				});

	}
}
