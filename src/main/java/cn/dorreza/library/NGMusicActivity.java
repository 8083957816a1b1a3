/*
 * Plays three track lists (sleep, attention, pressure) in one screen: a pager of list fragments, a
 * bottom radio group that switches between them, and one shared AudioPlayer driven by play, next
 * and previous buttons and a seek bar. The lists arrive as serializable intent extras. A fragment
 * reports a picked track through onProgress, which records the active list and index and starts
 * playback. A track plays from a cached file named by its sysNo when one exists; otherwise its
 * path is fetched from the gateway and streamed. A refused track or onComplete resets playback and
 * opens an unlock page, and shares made from there set preference flags that onStart turns into a
 * recharge request.
 */
package cn.dorreza.library;

import cn.dorreza.library.common.Logger;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.CacheDirs;
import cn.dorreza.library.common.NGShareHelper;
import cn.dorreza.library.common.ProgressListener;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.NGMusic;
import cn.dorreza.library.views.MusicListFragment;
import cn.dorreza.library.views.adapters.ScrollFragmentPagerAdapter;
import cn.dorreza.library.views.controls.AudioPlayer;
import cn.dorreza.library.views.controls.NoSlideViewPager;
import cn.dorreza.library.views.controls.ScrollAbleFragment;
import cn.dorreza.library.views.controls.ScrollableLayout;

import com.drabeto.borrow.R;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ProgressListener so the three MusicListFragment instances can report a chosen track
 * (onProgress) and completion (onComplete) back to this activity.
 */
public class NGMusicActivity extends BaseActivity implements View.OnClickListener, ProgressListener{

	private NoSlideViewPager viewPager;

	/**可滑动的标题栏  */
	private RelativeLayout titleBar;
	private ScrollableLayout scrollLayout;
	private RadioGroup bottomRadioGroup;

	private TextView runTimeText;
	private TextView totalTimeText;
	private SeekBar progressSeekBar;
	private ImageView playImageButton;
	private ImageView nextImageButton;
	private ImageView previousImageButton;
	/**
	 * Created lazily by the first playUrl call and reused afterwards; null means nothing has
	 * played yet, and the play, next and previous handlers branch on that.
	 */
	private AudioPlayer player;
	/**  播放和暂停  */
	private boolean canPause;
	/** 开始和播放中  */
	private boolean canPlay = true;
	/** 重新开始 */
	private boolean canReplay;
	/**
	 * Registered in setBackListener and unregistered in onDestroy; set back to null so a second
	 * unregister is skipped.
	 */
	private ShareRechargeReceiver shareReceiver;

	// viewpager startIndex
	private int currentViewPagerIndex = 0;

	private String memberProductUrl;
	private String memberName;

	private ArrayList<NGMusic> sleepMusics;
	private ArrayList<NGMusic> attentionMusics;
	private ArrayList<NGMusic> pressureMusics;

	private MusicListFragment sleepFragment;
	private MusicListFragment attentionFragment;
	private MusicListFragment pressureFragment;

	private final ArrayList<ScrollAbleFragment> fragments = new ArrayList<ScrollAbleFragment>();

	// 替示当前活动的音乐列表位置，
	// 0:表示帮助睡眠， 1:提神专注力,2:减缓压力
	private int activeMusicTab = -1;
	/**
	 * Index of the list shown in the pager, which can differ from activeMusicTab, the list whose
	 * track is actually playing.
	 */
	private int selectedTab = 0;
	/**
	 * Each list keeps its own track index, so switching tabs and back returns to the same position
	 * in that list.
	 */
	private int sleepMusicIndex = 0;
	private int attentionMusicIndex = 0;
	private int pressureMusicIndex = 0;
	
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_ng_music;
	}

	@Override
	protected String getTitleText() {
		return "欧洲古典音乐治疗计划";
	}

	@Override
	protected String getPageName() {
		return "欧洲古典音乐治疗计划";
	}

	@Override
	protected void findViews() {
		super.findViews();
		// Must run before initFragments, because each fragment receives its list as an argument
		// when it is created.
		readIntentExtras();
		this.initPlayerViews();
		viewPager = (NoSlideViewPager) findViewById(R.id.viewpager);
		titleBar = (RelativeLayout) findViewById(R.id.title_bar);
		backButton = (ImageButton) titleBar.findViewById(R.id.btn_back);

		scrollLayout = (ScrollableLayout) findViewById(R.id.scrollableLayout);
		bottomRadioGroup = (RadioGroup) findViewById(R.id.ng_music_bottomRg);
		final ImageView imageHeader =(ImageView) findViewById(R.id.ng_music_top_img);
		
		scrollLayout.setActionBar(titleBar);
		scrollLayout.setOnScrollListener(new ScrollableLayout.HeaderScrollListener() {
					@Override
					public void onHeaderScrolled(int currentY, int maxY) {
						// Moves the header image at half the scroll speed for a parallax effect,
						// e.g. currentY 200 gives a translation of 100.
						imageHeader.setTranslationY((float) (currentY * 0.5));
					}
					});
		imageHeader.setOnClickListener(this);
		bottomRadioGroup.setOnCheckedChangeListener(checkedChangeListener);
		// Runs last because it needs viewPager, scrollLayout and bottomRadioGroup, and
		// checkedChangeListener must already be attached to the radio group.
		initFragments();
	}

	@Override
	protected void setBackListener() {
		backButton.setOnClickListener(this);
		// Clears both share flags on entry, so onStart only sends a recharge request for shares
		// made after this screen opened.
		FFApp.getInstance().getDqcPrefs().setNGShareToMoment(false);
		FFApp.getInstance().getDqcPrefs().setShareToFriend(false);
		registerShareReceiver();
	}

	private void readIntentExtras() {
		memberProductUrl = getIntent().getStringExtra("MemberProductURL");
		memberName = getIntent().getStringExtra("MemberName");
		sleepMusics = (ArrayList<NGMusic>) getIntent().getSerializableExtra("Sleep");
		attentionMusics = (ArrayList<NGMusic>) getIntent().getSerializableExtra("Attention");
		pressureMusics = (ArrayList<NGMusic>) getIntent().getSerializableExtra("Pressure");
	}

	/**
	 * Builds the three fragments with tab numbers 0, 1 and 2. These numbers also index the
	 * fragments list, the pager pages and the radio group's children, so all four must stay in the
	 * same order.
	 */
	public void initFragments() {
		sleepFragment = MusicListFragment.newInstance();
		Bundle args1 = new Bundle();
		args1.putInt("tab_music", 0);
		args1.putString("ChannelId", "music-sleep");
		args1.putSerializable("Music", sleepMusics);
		sleepFragment.setArguments(args1);
		sleepFragment.setSelectMusicListener(this);
		
		attentionFragment = MusicListFragment.newInstance();
		Bundle args2 = new Bundle();
		args2.putInt("tab_music", 1);
		args2.putString("ChannelId", "music-attention");
		args2.putSerializable("Music", attentionMusics);
		attentionFragment.setArguments(args2);
		attentionFragment.setSelectMusicListener(this);
		
		pressureFragment = MusicListFragment.newInstance();
		Bundle args3 = new Bundle();
		args3.putInt("tab_music", 2);
		args3.putString("ChannelId", "music-pressure");
		args3.putSerializable("Music", pressureMusics);
		pressureFragment.setArguments(args3);
		pressureFragment.setSelectMusicListener(this);
		
		fragments.add(sleepFragment);
		fragments.add(attentionFragment);
		fragments.add(pressureFragment);

		List<String> titleList = new ArrayList<String>();
		titleList.add("Sleep");
		titleList.add("Attention");
		titleList.add("Pressure");

		// Any value other than 0, 1 or 2 leaves currentViewPagerIndex and selectedTab at their
		// defaults of 0.
		int tabIndex = getIntent().getIntExtra("tab_music", 0);
		switch (tabIndex) {
		case 0:
			currentViewPagerIndex = 0;
			selectedTab = 0;
			break;
		case 1:
			currentViewPagerIndex = 1;
			selectedTab = 1;
			break;
		case 2:
			currentViewPagerIndex = 2;
			selectedTab = 2;
			break;
		}
		viewPager.setAdapter(new ScrollFragmentPagerAdapter(getSupportFragmentManager(), fragments, titleList));
		// Points the scroll helper at the visible fragment so header scrolling follows that
		// fragment's list.
		scrollLayout.getHelper().setContainer(fragments.get(currentViewPagerIndex));
		viewPager.setCurrentItem(currentViewPagerIndex);

		// Radio child i matches pager page i. Because the listener is already attached, checking
		// the button here also runs checkedChangeListener.
		RadioButton rb = (RadioButton) bottomRadioGroup.getChildAt(currentViewPagerIndex);
		rb.setChecked(true);
	}

	/**
	 * Moves the pager to the chosen list without changing what plays. Every fragment first gets
	 * -1, then only the fragment of the playing list (activeMusicTab) gets its stored index back.
	 */
	private RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.rb_sleep:
				trackEvent("EurMusicList-Tab", "帮助睡眠");
				currentViewPagerIndex = 0;
				selectedTab = 0;
				break;
			case R.id.rb_promote_attention:
				trackEvent("EurMusicList-Tab", "提神专注力");
				currentViewPagerIndex = 1;
				selectedTab = 1;
				break;
			case R.id.rb_decompress:
				trackEvent("EurMusicList-Tab", "减缓压力");
				currentViewPagerIndex = 2;
				selectedTab = 2;
				break;
			default:
				break;
			}

			viewPager.setCurrentItem(currentViewPagerIndex);
			scrollLayout.getHelper().setContainer(fragments.get(currentViewPagerIndex));
			pressureFragment.playMusic(-1);
			attentionFragment.playMusic(-1);
			sleepFragment.playMusic(-1);
			
			// With activeMusicTab still -1 (nothing played yet), no case matches and all fragments
			// are left with -1.
			switch (activeMusicTab) {
			case 0:
				sleepFragment.playMusic(sleepMusicIndex);
				break;
			case 1:
				attentionFragment.playMusic(attentionMusicIndex);
				break;
			case 2:
				pressureFragment.playMusic(pressureMusicIndex);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The cache path is CacheDirs.cacheDir with sysNo appended directly. A hit plays the file at
	 * once; a miss goes through requestPlayUrl, which plays asynchronously once the gateway
	 * answers.
	 */
	private void playMusic(String channelId,NGMusic ngMusic) {
		if (AppUtils.fileExists(CacheDirs.cacheDir + ngMusic.getSysNo())) {
			playUrl(CacheDirs.cacheDir + ngMusic.getSysNo());
		} else {
			requestPlayUrl(channelId,ngMusic.getSysNo());
		}
	}

	/**
	 * The first call builds the player bound to the seek bar and time labels; later calls only
	 * hand the existing player a new source. Both paths put the buttons in the pausable state and
	 * start from the beginning.
	 */
	private void playUrl(String playUrl) {
		if (player == null) {
			player = new AudioPlayer(NGMusicActivity.this, progressSeekBar, playUrl, runTimeText, totalTimeText);
			setButtonStates(false, true, false);
			playImageButton.setImageResource(R.drawable.music_pause);
			player.playFromStart();
			// Completion advances with isAllPlay true, so after the last track of a list the
			// button switches to the replay state instead of showing a toast.
			player.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {
							switchTrack(true, true);
						}
					});
		} else {
			player.playUrl(playUrl);
			setButtonStates(false, true, false);
			playImageButton.setImageResource(R.drawable.music_pause);
			player.playFromStart();
		}
	}

	private void initPlayerViews() {
		nextImageButton = (ImageView) findViewById(R.id.img_music_next);
		previousImageButton = (ImageView) findViewById(R.id.img_music_previous);
		runTimeText = (TextView) findViewById(R.id.tv_music_run_time);
		totalTimeText = (TextView) findViewById(R.id.tv_music_total_time);
		progressSeekBar = (SeekBar) findViewById(R.id.sb_audio);
		progressSeekBar.setOnSeekBarChangeListener(new ProgressSeekListener());
		playImageButton = (ImageView) findViewById(R.id.img_music_play);
		playImageButton.setOnClickListener(this);
		nextImageButton.setOnClickListener(this);
		previousImageButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.ng_music_top_img:
			startActivity(new Intent(this, MallCommonH5Activity.class).putExtra("url", "http://sideline.brochure.example/Brochure?id=20DB45CB501CD00"));
			break;
		// The play button has three states: canPlay starts from the start, canPause toggles pause,
		// and otherwise (the replay state set after a list ends) calls restart through
		// pausePlayback.
		case R.id.img_music_play:
			if (player != null) {
				if (canPlay) {
					startPlayback();
				} else if (canPause) {
					togglePlayPause();
				} else {
					pausePlayback();
				}
			} else {
				// With no player yet, every control falls back to playing the current index of the
				// visible list.
				playCurrentTrack();
			}
			break;
		case R.id.img_music_next:
			if (player != null) {
				skipTrack(true);
			} else {
				playCurrentTrack();
			}
			break;
		case R.id.img_music_previous:
			if (player != null) {
				skipTrack(false);
			} else {
				playCurrentTrack();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 切换上一首或者曲
	 */
	private void skipTrack(boolean isNext) {
		switchTrack(isNext, false);
	}
	
	/**
	 * Uses selectedTab, the visible list, and makes it the active list, so later next, previous
	 * and completion steps move through this list.
	 */
	private void playCurrentTrack() {
		switch (selectedTab) {
		case 0:
			activeMusicTab = 0;
			playMusic("music-sleep",sleepMusics.get(sleepMusicIndex));
			sleepFragment.playMusic(sleepMusicIndex);
			break;
		case 1:
			activeMusicTab = 1;
			playMusic("music-attention",attentionMusics.get(attentionMusicIndex));
			attentionFragment.playMusic(attentionMusicIndex);
			break;
		case 2:
			activeMusicTab = 2;
			playMusic("music-pressure",pressureMusics.get(pressureMusicIndex));
			pressureFragment.playMusic(pressureMusicIndex);
			break;
		}
	}
	
	/**
	 * Steps through the active list, not the visible one; with activeMusicTab at -1 nothing
	 * happens. For example, in a three-track list at index 2, next from completion leaves the
	 * index at 2 and sets the replay state, while next from the button shows a toast. The fragment
	 * is always given the resulting index.
	 */
	private void switchTrack(boolean isNext, boolean isAllPlay) {
		switch (activeMusicTab) {
		case 0:
			if (!isNext) {
				if (sleepMusicIndex - 1 >= 0) {
					sleepMusicIndex--;
					playMusic("music-sleep",sleepMusics.get(sleepMusicIndex));
				} else {
					AppUtils.showToast(getApplicationContext(), "当前已经是第一首歌曲了");
				}
			} else {
				if (sleepMusicIndex + 1 < sleepMusics.size()) {
					sleepMusicIndex++;
					playMusic("music-sleep",sleepMusics.get(sleepMusicIndex));
				} else {
					if (isAllPlay) {
						setButtonStates(false, false, true);
						playImageButton.setImageResource(R.drawable.music_start);
					} else {
						AppUtils.showToast(getApplicationContext(), "当前已经是最后一首歌曲了");
					}
				}
			}
			sleepFragment.playMusic(sleepMusicIndex);
			break;
		case 1:
			if (!isNext) {
				if (attentionMusicIndex - 1 >= 0) {
					attentionMusicIndex--;
					playMusic("music-attention",attentionMusics.get(attentionMusicIndex));
				} else {
					AppUtils.showToast(getApplicationContext(), "当前已经是第一首歌曲了");
				}
			} else {
				if (attentionMusicIndex + 1 < attentionMusics.size()) {
					attentionMusicIndex++;
					playMusic("music-attention",attentionMusics.get(attentionMusicIndex));
				} else {
					if (isAllPlay) {
						setButtonStates(false, false, true);
						playImageButton.setImageResource(R.drawable.music_start);
					} else {
						AppUtils.showToast(getApplicationContext(), "当前已经是最后一首歌曲了");
					}
				}
			}
			attentionFragment.playMusic(attentionMusicIndex);
			break;
		case 2:
			if (!isNext) {
				if (pressureMusicIndex - 1 >= 0) {
					pressureMusicIndex--;
					playMusic("music-pressure",pressureMusics.get(pressureMusicIndex));
				} else {
					AppUtils.showToast(getApplicationContext(), "当前已经是第一首歌曲了");
				}
			} else {
				if (pressureMusicIndex + 1 < pressureMusics.size()) {
					pressureMusicIndex++;
					playMusic("music-pressure",pressureMusics.get(pressureMusicIndex));
				} else {
					if (isAllPlay) {
						setButtonStates(false, false, true);
						playImageButton.setImageResource(R.drawable.music_start);
					} else {
						AppUtils.showToast(getApplicationContext(), "当前已经是最后一首歌曲了");
					}
				}
			}
			pressureFragment.playMusic(pressureMusicIndex);
			break;
		}
	}

	/**
	 * Stores the index for the chosen list, gives the other two fragments -1 and the chosen one
	 * the index, then plays that track. The three cases differ only in the order of these steps.
	 */
	private void selectMusic(int tabIndex, int musicIndex) {
		switch (tabIndex) {
		case 0:
			sleepMusicIndex = musicIndex;
			pressureFragment.playMusic(-1);
			attentionFragment.playMusic(-1);
			sleepFragment.playMusic(musicIndex);
			playMusic("music-sleep",sleepMusics.get(sleepMusicIndex));
			break;
		case 1:
			attentionMusicIndex = musicIndex;
			playMusic("music-attention",attentionMusics.get(attentionMusicIndex));
			pressureFragment.playMusic(-1);
			sleepFragment.playMusic(-1);
			attentionFragment.playMusic(musicIndex);
			break;
		case 2:
			pressureMusicIndex = musicIndex;
			playMusic("music-pressure",pressureMusics.get(pressureMusicIndex));
			pressureFragment.playMusic(musicIndex);
			attentionFragment.playMusic(-1);
			sleepFragment.playMusic(-1);
			break;
		}
	}

	private void startPlayback() {
		setButtonStates(false, true, false);
		playImageButton.setImageResource(R.drawable.music_pause);
		player.playFromStart();
	}
	
	/**
	 * The icon follows togglePause's result: true shows the start icon, false shows the pause
	 * icon.
	 */
	private void togglePlayPause() {
		setButtonStates(false, true, false);
		boolean pause = player.togglePause();
		playImageButton.setImageResource(pause ? R.drawable.music_start : R.drawable.music_pause);
	}

	private void pausePlayback() {
		setButtonStates(false, true, false);
		playImageButton.setImageResource(R.drawable.music_pause);
		// Reached only from the replay state, which is set when the last track of a list
		// completes.
		player.restart();
	}

	/**
	 * Exactly one flag is set at a time in this class, and the play-button handler tests them in
	 * the order canPlay, canPause, then the rest.
	 */
	private void setButtonStates(boolean isCanPlay, boolean isCanPause, boolean isCanReplay) {
		this.canPlay = isCanPlay;
		this.canPause = isCanPause;
		this.canReplay = isCanReplay;
	}

	@Override
	public void finish() {
		super.finish();
		// Resets the scroll layout's background alpha and replaces the close animation with a
		// fade-out.
		scrollLayout.resetBackgroundAlpha();
		overridePendingTransition(0, R.anim.abc_fade_out);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the player only if one was ever created, since playUrl creates it lazily.
		if (player != null) {
			player.release();
		}
		unregisterShareReceiver();
	}
	
	/**
	 * Sets the active list before selecting the track, so the next tab switch or next/previous
	 * step uses the list the user just picked from.
	 */
	@Override
	public void onProgress(int tabIndex, int position) {
		activeMusicTab = tabIndex;
		selectMusic(tabIndex, position);
	}

	@Override
	public void onComplete() {
		resetPlayback();
	}

	class ProgressSeekListener implements SeekBar.OnSeekBarChangeListener {

		int seekPosition;

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Skips the update while the total-time label reads "00:00", the value resetPlayback
			// writes, so the label is only recomputed when a duration has been shown.
			if (!totalTimeText.getText().equals("00:00")) {
				int position = player.player.getDuration();
				// Maps the bar position to milliseconds; e.g. progress 50 of max 100 with a 240000
				// ms duration gives 120000, shown in runTimeText.
				seekPosition = (int) (progress * position / seekBar.getMax());
				String runTime = AppUtils.formatDuration(Long.valueOf(seekPosition));
				runTimeText.setText(runTime);
			}
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if (player != null) {
				// The actual seek happens only when the user lets go; onProgressChanged only
				// updates the label while dragging.
				player.player.seekTo(seekPosition);
			}
		}
	}

	/**
	 * The same parameters and timestamp are sent both as sorted JSON and as form pairs, with
	 * ChannelId identifying which list the track belongs to.
	 */
	private void requestPlayUrl(String channelId,String sysNo) {
		String currentTime = String.valueOf(AppUtils.getCurrentTime());
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("time", currentTime);
		hm.put("ResourcePackSysNo", sysNo);
		hm.put("ChannelId", channelId);
		JsonObject jsonObject = RequestHelper.toSortedJson(hm);
		List<NameValuePair> nameValuePairs = RequestHelper.toNameValuePairs(hm);
		ApiClient.postFormToGateway(this, "resource/getbyuserid", nameValuePairs, jsonObject, currentTime, new JsonResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				Logger.json(responseString);
				try {
					JSONObject jsonObject = new JSONObject(responseString);
					// An OK code builds the stream address from the returned ResourcePath and
					// plays it; any other code resets playback and opens the unlock page.
					if (jsonObject.getString("Code").equals("OK")) {
						String resourcePath = jsonObject.getJSONObject("Result").getString("ResourcePath");
						String httpUrl = "http://v.media.example"+ "/" + resourcePath;
						playUrl(httpUrl);
					} else {
						resetPlayback();
					}
				} catch (JSONException e) {
					// A malformed response is only printed, so playback does not start.
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			}
		});

	}
	
	
	/**
	 * Clears both time labels and toggles pause when a player exists; the unlock page is opened
	 * even when no player has been created yet.
	 */
	private void resetPlayback() {
		if (player != null) {
			runTimeText.setText("00:00");
			totalTimeText.setText("00:00");
			togglePlayPause();
		}
		openUnlockPage();
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		// Acts only while the share-success preference is unset and a share flag is set. The flags
		// are cleared before the request, so the next onStart does not send it again.
		if (!FFApp.getInstance().getDqcPrefs().isNGAndLittleReaderShareSuccess()) {
			if (FFApp.getInstance().getDqcPrefs().isShareToFriend() || FFApp.getInstance().getDqcPrefs().isNGShareToMoment()) {
				FFApp.getInstance().getDqcPrefs().setNGShareToMoment(false);
				FFApp.getInstance().getDqcPrefs().setShareToFriend(false);
				requestShareRecharge();
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode 1 matches the request made in openUnlockPage. Share type 1 sets the friend
		// flag and 2 the moment flag before sharing, so the onStart that follows the share sends
		// the recharge request.
		if (resultCode == RESULT_OK && requestCode == 1) {
			int shareType = data.getIntExtra("wei_xin_share_type", 0);
			if (shareType == 1) {
				FFApp.getInstance().getDqcPrefs().setShareToFriend(true);
			} else if (shareType == 2) {
				FFApp.getInstance().getDqcPrefs().setNGShareToMoment(true);
			}
			NGShareHelper.getInstance().share(shareType);
		}
	}
	
	
	/**
	 * Opened for result so the share type chosen there comes back through onActivityResult.
	 */
	private void openUnlockPage() {
		Intent shareIntent = new Intent();
		shareIntent.setClass(this, UnLockActivity.class);
		startActivityForResult(shareIntent, 1);
	}
	
	
	
	private void requestShareRecharge() {
		String currentTime = String.valueOf(AppUtils.getCurrentTime());
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("time", currentTime);
		hm.put("MemberType", String.valueOf(3));
		JsonObject jsonObject = RequestHelper.toSortedJson(hm);
		List<NameValuePair> nameValuePairs = RequestHelper.toNameValuePairs(hm);
		ApiClient.postFormToGateway(this, "MemberShip/WeChatShareRecharge", nameValuePairs, jsonObject, currentTime, new JsonResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				try {
					JSONObject jsonObject = new JSONObject(responseString);
					String code = jsonObject.getString("Code");
					String message = jsonObject.getString("Message");
					// A non-OK code shows the server's message; success shows nothing.
					if (!code.equals("OK")) {
						AppUtils.showToast(NGMusicActivity.this, message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				AppUtils.log("NGMusicActivity", responseString);
			}
		});
	}
	
	/**
	 * The "ng_become_member_action" broadcast triggers the same recharge request that onStart
	 * sends after a share.
	 */
	private void registerShareReceiver() {
		shareReceiver = new ShareRechargeReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ng_become_member_action");
		registerReceiver(shareReceiver, intentFilter);
	}
	
	private void unregisterShareReceiver() {
		if (shareReceiver != null) {
			unregisterReceiver(shareReceiver);
			shareReceiver = null;
		}
	}
	
	class ShareRechargeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			requestShareRecharge();
		}
	}
	
	
	/**
	 * Attaches the stored FID and the tab name to each tracked event.
	 */
	private void trackEvent(String eventId, String tabName){
		Properties prop = new Properties();
		prop.put("FID", FFApp.getInstance().getDqcPrefs().getFid());
		prop.put("TabName", tabName);
		AppUtils.trackEvent(this, eventId, prop);
	}
}
