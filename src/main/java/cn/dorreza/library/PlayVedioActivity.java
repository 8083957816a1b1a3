/*
 * Hosts a live-stream viewing screen: onCreate reads the "Sysno" extra, builds the views, and
 * fetchLiveInfo asks the "live/get-item" API for the stream's details. Its success callback fills
 * liveInfo, starts the HLS player through startPlayback, requests the viewer count, and shows a
 * status message from the returned Status; both callbacks then build the chat/class ViewPager.
 * Player state changes call fetchLiveStatus to re-query the same endpoint, and a state of 1
 * restarts playback from the stored address. Taps on the video show or hide the overlay bars,
 * which auto-hide after five seconds. The fullscreen callback switches orientation and resizes the
 * video container.
 */
package cn.dorreza.library;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.DialogUtils;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.views.ChatFragment;
import cn.dorreza.library.views.ClassFragment;

import com.drabeto.borrow.R;
import com.google.gson.JsonObject;
import com.tencent.qcload.playersdk.ui.UiChangeInterface;
import com.tencent.qcload.playersdk.ui.VideoRootFrame;
import com.tencent.qcload.playersdk.util.BuildUtil;
import com.tencent.qcload.playersdk.util.PlayerListener;
import com.tencent.qcload.playersdk.util.VideoInfo;
import com.tencent.qcload.playersdk.util.VideoInfo.VideoType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayVedioActivity extends FragmentActivity implements
		OnClickListener {

	/**
	 * Starts true and is only cleared when the player reports state 5.
	 */
	private boolean isWaiting = true;
	private Dialog loadingDialog = null;
	/**
	 * Filled by fetchLiveInfo's success callback. The refresh button, the state-1 restart and
	 * fetchOnlineCount read "HLSDownstreamAddress" and "ChannelId" from here, so those lookups
	 * only return a value after that response has arrived.
	 */
	public Map<String, String> liveInfo = new HashMap<String, String>();
	private ViewPager viewPager;
	private TextView classTab, chatTab;
	private List<Fragment> fragments;
	private TextView liveStatusText, promptText, topStatusText;
	private TextView peopleNum, topPeopleNum;
	private LinearLayout bottomBar;
	public VideoRootFrame videoFrame;
	private ChatFragment chatFragment;
	private ClassFragment classFragment;
	private LinearLayout chatLayout, classLayout;
	public TextView statusInfo;
	private ImageButton fullscreenButton, refreshButton, pauseButton;
	private LinearLayout topContainer, topBar;
	private ImageView backButton;
	public static int initialPage=1;
    private String sysNo="";
    private View statusRound;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_palyvedio);
		// Sent to the server as "Sysno" by fetchLiveInfo and fetchLiveStatus.
		sysNo=getIntent().getStringExtra("Sysno");
		initViews();
		initData();
	}

	/**
	 * Looks up the views and wires the back and refresh buttons. The chat tab starts with the
	 * 4-pixel bottom padding that updateTabs gives the selected tab, matching page 0.
	 */
	private void initViews() {
		statusRound=findViewById(R.id.status_round);
		statusRound.setVisibility(View.GONE);
		videoFrame = (VideoRootFrame) findViewById(R.id.player);
		videoContainer = (FrameLayout) findViewById(R.id.video_ll);
		bottomBar = (LinearLayout) findViewById(R.id.play_bottom);
		topContainer = (LinearLayout) findViewById(R.id.play_top_ll);
		topBar = (LinearLayout) findViewById(R.id.play_top);

		classLayout = (LinearLayout) findViewById(R.id.class_ll);
		chatLayout = (LinearLayout) findViewById(R.id.chat_ll);
		// Marks the chat tab as selected before any page-change callback runs.
		chatLayout.setPadding(0, 0, 0, 4);

		viewPager = (ViewPager) findViewById(R.id.viewPager);
		viewPager.setCurrentItem(0);
		statusInfo = (TextView) findViewById(R.id.statusInfo);
		liveStatusText = (TextView) findViewById(R.id.status);
		topStatusText = (TextView) findViewById(R.id.top_status);
		promptText = (TextView) findViewById(R.id.prompt);
		promptText.setVisibility(View.GONE);
		peopleNum = (TextView) findViewById(R.id.people_num);
		topPeopleNum = (TextView) findViewById(R.id.top_people_num);
		statusInfo.setText("直播暂未开始请稍等");
		chatTab = (TextView) findViewById(R.id.tvChat);
		chatTab.setOnClickListener(this);
		classTab = (TextView) findViewById(R.id.tvClass);
		classTab.setOnClickListener(this);

		backButton = (ImageView) findViewById(R.id.bt_back);
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		refreshButton = (ImageButton) findViewById(R.id.refresh);
		refreshButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AppUtils.log("直播", "========直播刷新========");
				restartPlayer(liveInfo.get("HLSDownstreamAddress"));
			}
		});
		// Sizes the video to the full screen width at a 0.56 height ratio. For example, a width of
		// 1080 gives 1080 * 0.56 = 604.8, which the int cast truncates to 604. startPlayback and
		// the fullscreen callback repeat the same calculation.
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels;
		int height = (int) (width * 0.56);
		videoContainer.setLayoutParams(new LayoutParams(width, height));

	}

	/**
	 * Starts the network request and then opens the loading dialog, so the dialog is created while
	 * the request is already in flight.
	 */
	private void initData() {

		fetchLiveInfo();
		loadingDialog = DialogUtils.createLoadingDialog(PlayVedioActivity.this, "正在加载视频数据");
	}

	/**
	 * Builds the two-page pager: chat at position 0 and class at position 1. These positions are
	 * the indices that updateTabs and onClick use. It is called from both fetchLiveInfo callbacks,
	 * so the pager exists whether or not the request succeeds.
	 */
	private void initViewPager() {
		fragments = new ArrayList<Fragment>();
		chatFragment = new ChatFragment();
		classFragment = new ClassFragment();

		fragments.add(chatFragment);
		fragments.add(classFragment);

		viewPager = (ViewPager) findViewById(R.id.viewPager);
		viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				super.destroyItem(container, position, object);
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return "TEST";
			}

			@Override
			public int getCount() {
				return fragments.size();
			}

			@Override
			public Fragment getItem(int arg0) {
				// Returns the same fragment instances held in the list rather than creating new
				// ones on each call.
				return fragments.get(arg0);
			}
		});

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				updateTabs(position);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		viewPager.setCurrentItem(0);
	}

	/**
	 * Releases the current player before starting again, so the new play call begins from a
	 * released frame instead of stacking on top of the old stream.
	 */
	private void restartPlayer(String palyURl) {
		videoFrame.release();
		videoFrame.refreshDrawableState();
		startPlayback(palyURl);

	}

	/**
	 * Plays a single HLS source, then registers the touch, pause, fullscreen, fullscreen-change
	 * and player listeners. Each call sets these listeners again, replacing the ones registered on
	 * the previous call.
	 */
	private void startPlayback(String palyURl) {

		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels;
		int height = (int) (width * 0.56);
		videoContainer.setLayoutParams(new LayoutParams(width, height));

		List<VideoInfo> videos = new ArrayList<VideoInfo>();

		VideoInfo video = new VideoInfo();
		video.description = "标清";
		video.type = VideoType.HLS;
		video.url = palyURl;

		videos.add(video);

		AppUtils.log("直播", "========直播开始========");
		videoFrame.play(videos);
		// The root view is looked up by resource name inside the player's own layout, not through
		// this app's R class.
		final FrameLayout root = (FrameLayout) videoFrame
				.findViewById(BuildUtil.getResourceIdByName("id", "root"));
		root.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent ev) {
				int action = ev.getAction();

				switch (action) {
				case MotionEvent.ACTION_DOWN:

					toggleControls();
					break;

				default:
					break;
				}
				// Returning true consumes every touch on the video, but only ACTION_DOWN toggles
				// the bars, so each tap causes one toggle.
				return true;
			}
		});

		pauseButton = (ImageButton) findViewById(R.id.pause);
		pauseButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// status 5 means the player is currently playing
				if (videoFrame.getCurrentStatus() == 5) {
					videoFrame.pause();
					pauseButton
							.setImageResource(R.drawable.qcloud_player_media_play);
				} else {
					videoFrame.play();
					pauseButton
							.setImageResource(R.drawable.qcloud_player_media_pause);
				}
			}
		});

		fullscreenButton = (ImageButton) findViewById(R.id.fullscreen);
		fullscreenButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Collapses the chat keyboard and hides the overlay bars before toggling, and
				// cancels the pending auto-hide so it cannot run on the new layout.
				chatFragment.hideKeyboard();
				if (!controlsHidden) {

					handler.removeCallbacks(hideControlsTask);
					controlsHidden = true;
					topContainer.setVisibility(View.GONE);
					topBar.setVisibility(View.GONE);
					bottomBar.setVisibility(View.GONE);
				}
				videoFrame.toggleFullScreen();

			}
		});

		videoFrame.setToggleFullScreenHandler(new UiChangeInterface() {
			@Override
			public void OnChange() {

				// When the frame reports full screen at callback time, the screen returns to
				// portrait with the 0.56-ratio size. Otherwise it goes to landscape with a
				// container that fills its parent, and the prompt replaces the status and
				// viewer-count labels.
				if (videoFrame.isFullScreen()) {

					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

					promptText.setVisibility(View.GONE);
					liveStatusText.setVisibility(View.VISIBLE);
					peopleNum.setVisibility(View.VISIBLE);

					DisplayMetrics metric = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(metric);
					int width = metric.widthPixels;
					int height = (int) (width * 0.56);

					videoContainer
							.setLayoutParams(new LayoutParams(width, height));

					fullscreenButton
							.setImageResource(R.drawable.icon_live_full);
				} else {

					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					promptText.setVisibility(View.VISIBLE);
					liveStatusText.setVisibility(View.GONE);
					peopleNum.setVisibility(View.GONE);
					videoContainer.setLayoutParams(new LayoutParams(
							LayoutParams.FILL_PARENT,
							LayoutParams.FILL_PARENT));
					fullscreenButton
							.setImageResource(R.drawable.icon_live_exitfull);
				}
			}
		});

		videoFrame.setListener(new PlayerListener() {

			// Any player error only shows the retry message; it does not restart the player.
			@Override
			public void onError(Exception arg0) {
				AppUtils.log("状态", "===直播结束===");
				statusInfo.setText("信号发生问题，请刷新重试");
				statusInfo.setVisibility(View.VISIBLE);
			}

			@Override
			public void onStateChanged(int arg0) {

				AppUtils.log("直播", "===状态改变=====状态码=" + arg0);
				fetchLiveStatus();
				statusInfo.setVisibility(View.VISIBLE);
				if (arg0 == 1) {
					AppUtils.log("直播", "====直播唤醒===player.play()==");
					restartPlayer(liveInfo.get("HLSDownstreamAddress"));
				}
				if (arg0 == 5) {
					statusRound.setVisibility(View.VISIBLE);
					liveStatusText.setText("直播中");
					topStatusText.setText("直播中");
					isWaiting = false;
					statusInfo.setVisibility(View.GONE);
				}
				AppUtils.log("状态", "===状态码===" + arg0);
			}
		});

	}

	/**
	 * Created on the main thread, so the posted hideControlsTask runs on the UI thread where it
	 * may touch views.
	 */
	Handler handler = new Handler();
	/**
	 * Starts false, so the first tap on the video hides the bars instead of showing them.
	 */
	private boolean controlsHidden = false;
	// Hides the player controls after they have been shown for a while
	Runnable hideControlsTask = new Runnable() {
		@Override
		public void run() {
			if (!controlsHidden) {
				handler.removeCallbacks(hideControlsTask);
				controlsHidden = true;
				topContainer.setVisibility(View.GONE);
				topBar.setVisibility(View.GONE);
				bottomBar.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Shows or hides the overlay bars. When showing, it refreshes the viewer count and picks the
	 * full-screen top bar or the normal top container depending on the player mode, then schedules
	 * hideControlsTask 5000 ms later. When hiding, it cancels that pending task so a stale timer
	 * cannot act on a later show.
	 */
	private void toggleControls() {

		if (controlsHidden) {
			fetchOnlineCount();
			controlsHidden = false;
			if (videoFrame.isFullScreen()) {
				topBar.setVisibility(View.VISIBLE);
				topContainer.setVisibility(View.GONE);
			} else {
				topBar.setVisibility(View.GONE);
				topContainer.setVisibility(View.VISIBLE);
			}

			bottomBar.setVisibility(View.VISIBLE);
			handler.postDelayed(hideControlsTask, 5000);
		} else {
			handler.removeCallbacks(hideControlsTask);
			controlsHidden = true;
			topContainer.setVisibility(View.GONE);
			topBar.setVisibility(View.GONE);
			bottomBar.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// In full screen, Back leaves full screen instead of passing the key on, so the activity
		// is not finished on that press.
		if (keyCode == KeyEvent.KEYCODE_BACK && videoFrame.isFullScreen()) {
			handled = false;
			videoFrame.toggleFullScreen();
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	private FrameLayout videoContainer;
	/**
	 * Holds the last Status from fetchLiveStatus. The branches there act only on 0, 1 and 2; other
	 * values change no text.
	 */
	private int liveState = 0;

	/**
	 * Sends the current time and Sysno as both JSON and form parameters, with time passed
	 * separately to ApiClient.request.
	 */
	private void fetchLiveInfo() {

		String time = String.valueOf(AppUtils.getCurrentTime());
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("time", time);
		map.put("Sysno", ""+sysNo);

		JsonObject params = RequestHelper.toJsonParams(map);

		List<NameValuePair> _params = RequestHelper.toNameValuePairs(map);

		ApiClient.request(this, "live/get-item", _params,
				params, time, new JsonResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {

						// The pager is still built on failure, so the chat and class tabs appear
						// even without stream details.
						initViewPager();
					}

					@SuppressLint("DefaultLocale")
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {

						AppUtils.log("网络", "=====成功==" + responseString);
						JSONObject json = null;
						try {
							json = new JSONObject(responseString);
							if (json.getString("Code").equals("OK")) {
								JSONObject data = json.getJSONObject("Result");
								liveInfo.put("Title",
										data.get("Title").toString());
								liveInfo.put("SubTitle",
										data.get("SubTitle")
												.toString());
								liveInfo.put(
										"HLSDownstreamAddress",
										data
												.get("HLSDownstreamAddress")
												.toString());
								liveInfo.put("ImGroupId",
										data.get("ImGroupId")
												.toString());
								liveInfo.put("ChannelId",
										data.get("ChannelId")
												.toString());
								liveInfo.put("Introduction",
										data.get("Introduction")
												.toString());
								liveInfo.put("StartTime",
										data.get("StartTime")
												.toString());
								liveInfo.put("EndTime",
										data.get("EndTime")
												.toString());

								// Defaults to an empty string and is replaced only when
								// "FrontCover" is present and not null, using the first element of
								// that array.
								liveInfo.put("Portrait", "");

								JSONObject pictures = (JSONObject) data
										.get("Pictures");
								if (!pictures.isNull("FrontCover")) {
									JSONArray frontCover = (JSONArray) pictures
											.get("FrontCover");
									liveInfo.put("Portrait",
											frontCover.getString(0));
								}

								// Playback starts and the viewer count is fetched only after
								// "ChannelId" has been stored, because fetchOnlineCount reads it
								// from liveInfo.
								startPlayback(data.get("HLSDownstreamAddress").toString());

								fetchOnlineCount();

								// Cast straight to Integer, so the server must send Status as a
								// JSON integer.
								int Status = (Integer) data.get("Status");
								if (Status == 0) {
									statusInfo.setText("直播暂未开始");
								} else if (Status == 1) {

									// Times are compared at whole-second resolution in
									// milliseconds. The server offset is added to the device's
									// seconds before scaling, so a device at 1000.7 s with an
									// offset of 5 gives (1000 + 5) * 1000 = 1005000. When the
									// current time lies within the start and end range, the retry
									// message is shown.
									long startTime = Long.parseLong(liveInfo
											.get("StartTime")) * 1000;
									long currenTime = (System
											.currentTimeMillis() / 1000 + FFApp
											.getInstance().getAppSettings().getTimeOffset()) * 1000;
									long endTime = Long.parseLong(liveInfo
											.get("EndTime")) * 1000;

									if (currenTime < startTime) {
										statusInfo.setText("直播暂未开始，请稍后");
									} else if (currenTime > endTime) {
										statusInfo.setText("直播已结束，请关注我们后续的活动");
									} else if (currenTime >= startTime
											&& currenTime <= endTime) {
										statusInfo.setText("信号发生问题，请刷新重试");
									}
								} else if (Status == 2) {
									statusRound.setVisibility(View.GONE);
									statusInfo.setText("直播已结束，请关注我们后续的活动");
									statusInfo.setVisibility(View.VISIBLE);
									liveStatusText.setText("直播已解散");
									topStatusText.setText("直播已解散");
								}
							}
						} catch (JSONException e) {
							// A parse error skips the remaining fields and status text, but the
							// pager below is still built.
							e.printStackTrace();
						}

						initViewPager();
					}
				});
	}

	/**
	 * Re-queries the same item endpoint as fetchLiveInfo but updates only the status text, reusing
	 * the StartTime and EndTime already stored in liveInfo. A Status of 2 or a JSON parse error
	 * also releases the player.
	 */
	private void fetchLiveStatus() {

		String time = String.valueOf(AppUtils.getCurrentTime());
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("time", time);
		map.put("Sysno", ""+sysNo);

		JsonObject params = RequestHelper.toJsonParams(map);

		List<NameValuePair> _params = RequestHelper.toNameValuePairs(map);

		ApiClient.request(this, "live/get-item", _params,
				params, time, new JsonResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {

					}

					@SuppressLint("DefaultLocale")
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {
						AppUtils.log("网络", "==直播===成功====" + responseString);
						JSONObject json = null;
						try {
							json = new JSONObject(responseString);
							if (json.getString("Code").equals("OK")) {
								JSONObject data = json.getJSONObject("Result");

								liveState = (Integer) data.get("Status");

								if (liveState == 0) {
									statusInfo.setText("直播暂未开始");
								} else if (liveState == 1) {

									long startTime = Long.parseLong(liveInfo
											.get("StartTime")) * 1000;
									long currenTime = (System
											.currentTimeMillis() / 1000 + FFApp
											.getInstance().getAppSettings().getTimeOffset()) * 1000;
									long endTime = Long.parseLong(liveInfo
											.get("EndTime")) * 1000;

									if (currenTime < startTime) {
										statusInfo.setText("直播暂未开始，请稍后");
									} else if (currenTime > endTime) {
										statusInfo.setText("直播已结束，请关注我们后续的活动");
									} else if (currenTime >= startTime
											&& currenTime <= endTime) {
										statusInfo.setText("信号发生问题，请刷新重试");
									}
								} else if (liveState == 2) {
									statusRound.setVisibility(View.GONE);
									statusInfo.setText("直播已结束，请关注我们后续的活动");
									statusInfo.setVisibility(View.VISIBLE);
									liveStatusText.setText("直播已解散");
									topStatusText.setText("直播已解散");
									videoFrame.release();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							statusInfo.setText("提示直播已结束，谢谢收看");
							videoFrame.release();
							statusInfo.setVisibility(View.VISIBLE);
						}
					}
				});
	}

	/**
	 * 获取当前在线人数
	 */
	private void fetchOnlineCount() {

		// Wraps the single channel id in a list so it is sent as a JSON array string. For example,
		// a ChannelId of "42" becomes ["42"] in the ChannelIds parameter.
		List list = new ArrayList();
		list.add(liveInfo.get("ChannelId"));

		String time = String.valueOf(AppUtils.getCurrentTime());
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("time", time);
		map.put("ChannelIds", com.alibaba.fastjson.JSON.toJSON(list)
				.toString());

		JsonObject params = RequestHelper.toJsonParams(map);

		List<NameValuePair> _params = RequestHelper.toNameValuePairs(map);

		ApiClient.request(this, "live/get-onlineUsers", _params,
				params, time, new JsonResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {

						AppUtils.log("网络", "=====onFailure=人数=" + responseString);
					}

					@SuppressLint("DefaultLocale")
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {

						JSONObject json = null;
						try {
							json = new JSONObject(responseString);
							if (json.get("Code").toString().equals("OK")) {
								JSONObject data = json.getJSONObject("Result");
								// The Result object is keyed by channel id, so the count is read
								// using the same ChannelId that was sent.
								String popNum = data.get(
										liveInfo.get("ChannelId").toString()).toString();
								peopleNum.setText(popNum + "名观众");
								topPeopleNum.setText(popNum + "名观众");
								AppUtils.log("网络", "=====成功==人数" + popNum);
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});

	}

	/**
	 * Resets both tabs to black text with no padding, then gives the selected one the orange
	 * colour and 4-pixel bottom padding. Any position other than 0 or 1 leaves both tabs plain.
	 */
	private void updateTabs(int location) {
		chatLayout.setPadding(0, 0, 0, 0);
		chatTab.setTextColor(Color.parseColor("#000000"));
		classLayout.setPadding(0, 0, 0, 0);
		classTab.setTextColor(Color.parseColor("#000000"));

		if (location == 0) {
			chatTab.setTextColor(Color.parseColor("#ffff8200"));
			chatLayout.setPadding(0, 0, 0, 4);
		} else if (location == 1) {
			classTab.setTextColor(Color.parseColor("#ffff8200"));
			classLayout.setPadding(0, 0, 0, 4);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvChat:
			// Switches only when the page differs. The setCurrentItem call also fires
			// onPageSelected, which calls updateTabs again; because updateTabs resets both tabs
			// each time, the second call leaves the same result.
			if (viewPager.getCurrentItem() != 0) {
				viewPager.setCurrentItem(0);
				updateTabs(0);
			}

			break;
		case R.id.tvClass:
			if (viewPager.getCurrentItem() != 1) {
				viewPager.setCurrentItem(1);
				updateTabs(1);
			}

			break;
		}

	}

	@Override
	protected void onDestroy() {
		// Releases the player before the activity's own teardown runs.
		videoFrame.release();
		super.onDestroy();
	};
}
