/*
 * Lists one user's recorded stories and handles the row actions: opening the book page, playing or
 * stopping audio, sharing, collecting and sending flowers. getView binds each Story, makes this
 * adapter the click listener, and stores the row position in each clickable view's tag so onClick
 * can find the Story again. Playback goes through one AudioPlayer created on the first play.
 * updateStoryState then clears the play flags on all stories, marks the chosen one, reports the
 * play and redraws. Collect requests change the Story only after the server confirms.
 */
package cn.dorreza.library.views.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dorreza.library.BookInfoActivity;
import cn.dorreza.library.FFApp;
import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.common.WeChatShareManager;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.Story;
import cn.dorreza.library.views.controls.AudioPlayer;
import cn.dorreza.library.views.controls.HandyTextView;
import cn.dorreza.library.views.controls.SendFlowerDialog;

import com.facebook.drawee.view.SimpleDraweeView;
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
 * 悦音故事列表Adapter
 */
public class StoryAdapter extends BaseAdapter implements View.OnClickListener {

	private Context context;
	private LayoutInflater inflater;
	private ArrayList<Story> stories;
	/**
	 * Stays null until the first play creates it and is reused for later stories; while it is
	 * null, stopAudio does nothing.
	 */
	public AudioPlayer player;
	private String anchorNickName;
	private String anchorHeadUrl;
	/**
	 * Id of the user whose stories are shown; compared with the signed-in user's fid to decide on
	 * recommendation badges, and passed to the flower dialog and event tracking.
	 */
	private String fid;

	public StoryAdapter(ArrayList<Story> storys, Context mContext, String anchorHeadUrl, String anchorNickName, String fid) {
		this.stories = storys;
		this.context = mContext;
		this.fid = fid;
		this.anchorHeadUrl = anchorHeadUrl;
		this.anchorNickName = anchorNickName;
		inflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return stories.size();
	}

	@Override
	public Object getItem(int i) {
		return stories.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		StoryViewHolder viewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adapter_story_item, null);
			viewHolder = new StoryViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (StoryViewHolder) convertView.getTag();
		}
		// 设置监听
		viewHolder.shareText.setOnClickListener(this);
		viewHolder.sendFlowerText.setOnClickListener(this);
		viewHolder.likeText.setOnClickListener(this);
		viewHolder.playImg.setOnClickListener(this);
		viewHolder.bookName.setOnClickListener(this);
		// 设置tag
		viewHolder.shareText.setTag(position);
		// Positions are rewritten on each bind because recycled rows move to other positions, and
		// onClick relies on them.
		viewHolder.sendFlowerText.setTag(position);
		viewHolder.likeText.setTag(position);
		viewHolder.playImg.setTag(position);
		viewHolder.bookName.setTag(position);

		Story story = stories.get(position);
		// Titles of 14 or more characters keep their first 14 plus an ellipsis, so a 20-character
		// title shows 14 characters and "..."; a title of exactly 14 also gains the ellipsis.
		if (story.getTitle().length() >= 14) {
			String bookName = story.getTitle().substring(0, 14) + "...";
			viewHolder.bookName.setText(bookName);
		} else {
			viewHolder.bookName.setText(story.getTitle());
		}
		// The drawable is set on every bind so the cast below gets the volume animation, which
		// runs only for the story flagged as playing.
		viewHolder.audioPlayImg.setImageResource(R.drawable.animation_volume);
		AnimationDrawable animationDrawable = (AnimationDrawable) viewHolder.audioPlayImg.getDrawable();
		if (story.isVolumeVisible()) {
			viewHolder.audioPlayImg.setVisibility(View.VISIBLE);
			animationDrawable.start();
		} else {
			viewHolder.audioPlayImg.setVisibility(View.GONE);
			animationDrawable.stop();
		}
		// The recommendation badge appears only when the page belongs to the signed-in user and
		// the story is recommended.
		if (fid.equals(FFApp.getInstance().getDqcPrefs().getFid())) // 自己
		{
			if (story.isIsRecommended()) {
				viewHolder.recommendImg.setVisibility(View.VISIBLE);
			} else {
				viewHolder.recommendImg.setVisibility(View.GONE);
			}
		} else {
			viewHolder.recommendImg.setVisibility(View.GONE);
		}
		// canPlay true marks the story now playing, so its button shows the stop image, and every
		// other story shows the play image.
		if (!story.isCanPlay()) {
			viewHolder.playImg.setImageResource(R.drawable.story_radio_set_play);
		} else {
			viewHolder.playImg.setImageResource(R.drawable.story_radio_set_stop);
		}
		viewHolder.coverImage.setImageURI(AppUtils.getImageUri(story.getBookImg() + "/sscc_h350_w280"));
		viewHolder.likeText.setSelected(story.isIsCollect());
		viewHolder.likeText.setText(AppUtils.formatCount(story.getCollectCount()));

		// 转化为毫秒
		String audioTime = AppUtils.formatDuration(Long.valueOf(story.getRecordingDate() * 1000L));
		viewHolder.mediaTime.setText("播放" + AppUtils.formatCount(story.getPlayCount()) + "次     " + "时长" + audioTime);
		return convertView;
	}

	@Override
	public void onClick(View v) {
		// The tag holds the position stored during getView, so the Story is looked up at click
		// time.
		final int position = (int) v.getTag();
		final Story story = stories.get(position);
		switch (v.getId()) {
			case R.id.txt_book_name: // 图书名称
				Intent bookIntent = new Intent();
				bookIntent.putExtra("ISBN", story.getBookISBN());
				bookIntent.setClass(context, BookInfoActivity.class);
				context.startActivity(bookIntent);
				break;
			case R.id.img_media_play: // 播放声音
				// Only the first path is played; a null or empty path list makes the tap do
				// nothing.
				if (story.getTaletelingPath() != null && story.getTaletelingPath().size() > 0) // 有录音文件
				{
					playAudio(position, story.getTaletelingPath().get(0));
				}
				break;
			case R.id.txt_media_share: // 分享
				trackEvent("PersonIndex-AudioShare", story, false);
				WeChatShareManager.getInstance().shareAudioBook((Activity) context, anchorNickName, story.getTitle(), "http://image.media.example/" + story.getBookImg() + "/sscc_h350_w280", story.getSysNo());
				break;
			case R.id.txt_media_like: // 收藏
				// The current collect state picks the request: an already collected story sends a
				// cancel, any other story sends a collect.
				sendCollect(v, story.getSysNo(), position, story.isIsCollect());
				break;
			case R.id.tv_anchor_send_flower: // 赠送鲜花
				trackEvent("PersonIndex-SendFlower", story, true);
				// Guests are sent to login instead of seeing the flower dialog; the tracking event
				// above is sent either way.
				if (AppUtils.isLoggedIn()) {// 用户登录
					SendFlowerDialog sendFlowerDialog = new SendFlowerDialog(context, "http://image.media.example/" + anchorHeadUrl, anchorNickName, fid);
					sendFlowerDialog.setCanceledOnTouchOutside(true);
					sendFlowerDialog.show();
				} else {
					AppUtils.startLogin(context, true);
				}
				break;
		}
	}

	/**
	 * 播放录音
	 */
	public void playAudio(final int position, String playUrl) {
		// canPlay false means this story is not playing, so the tap starts it; a playing story is
		// stopped instead.
		if (!stories.get(position).isCanPlay()) {
			if (player == null) {
				// The first play builds the player with the application context and attaches a
				// completion listener that pauses the player and clears the row state when the
				// audio ends.
				player = new AudioPlayer(context.getApplicationContext(), "http://v.media.example/" + playUrl);
				player.playFromStart();
				player.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						player.togglePause();
						updateStoryState(position, false, false);
					}
				});
			} else {
				// 悦音播放——PersonIndex-AudioPlay
				trackEvent("PersonIndex-AudioPlay", stories.get(position), false);
				// Later plays point the existing player at the new address and restart it; the
				// play event is tracked only on this branch.
				player.playUrl("http://v.media.example/" + playUrl);
				player.playFromStart();
			}
			updateStoryState(position, true, true);
		} else {
			stopAudio(position);
		}
	}

	/**
	 * 停止播放
	 */
	private void stopAudio(int position) {
		if (player != null) {
			player.togglePause();
			updateStoryState(position, false, false);
		}
	}

	/**
	 * 修改故事列表点击状态
	 */
	private void updateStoryState(int position, boolean isVolumeVisible, boolean isCanPlay) {
		int length = stories.size();
		// Every story is cleared first, so at most one row shows the playing state and volume
		// animation.
		for (int i = 0; i < length; i++) {
			stories.get(i).setCanPlay(false);
			stories.get(i).setVolumeVisible(false);
		}
		stories.get(position).setCanPlay(isVolumeVisible);
		stories.get(position).setVolumeVisible(isCanPlay);
		// When a story is marked playing, the play is reported and the local count rises by one at
		// once, without waiting for the reply.
		if (isCanPlay) // 更新播放数据
		{
			reportPlay(stories.get(position).getSysNo());
			stories.get(position).setPlayCount(stories.get(position).getPlayCount() + 1);
		}
		this.notifyDataSetChanged();
	}

	/**
	 * 播放上报接口
	 */
	private void reportPlay(int storyRadioNo) {
		// Sends the current time and story number both as form pairs and as sorted JSON, with the
		// same time also passed to the gateway; both reply handlers are empty.
		String currentTime = String.valueOf(AppUtils.getCurrentTime());
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("time", currentTime);
		param.put("SysNo", String.valueOf(storyRadioNo));
		JsonObject jsonObj = RequestHelper.toSortedJson(param);
		List<NameValuePair> paramList = RequestHelper.toNameValuePairs(param);
		ApiClient.postFormToGateway(context, "taleteling/play", paramList, jsonObj, currentTime, new JsonResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
			}
		});
	}

	/**
	 * 收藏请求
	 *
	 * @param isCancel          是否取消收藏
	 */
	private void sendCollect(final View collectRelateView, int storyRadioNo, final int position, final boolean isCancel) {
		String currentTime = String.valueOf(AppUtils.getCurrentTime());
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("time", currentTime);
		param.put("SysNo", String.valueOf(storyRadioNo));
		JsonObject jsonObj = RequestHelper.toSortedJson(param);
		List<NameValuePair> paramList = RequestHelper.toNameValuePairs(param);
		String apiPath = "taleteling/collect";
		if (isCancel) {
			apiPath = "taleteling/CancelCollect";
		}
		ApiClient.postFormToGateway(context, apiPath, paramList, jsonObj, currentTime, new JsonResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				try {
					JSONObject responseJson = new JSONObject(responseString);
					String code = responseJson.getString("Code");
					String message = responseJson.getString("Message");
					String result = responseJson.getString("Result");
					// Success needs Code OK and Result true. Any other reply shows the server's
					// Message, and a reply missing any of the three keys throws and is only
					// logged.
					if (code.equals("OK") && result.equals("true")) {
						AppUtils.showToast(context, isCancel ? "取消成功" : "收藏成功");
						Story mStory = stories.get(position);
						// 悦音收藏——PersonIndex-AudioCollect
						// 悦音取消收藏——PersonIndex-AudioCancelCollect
						if (isCancel) {
							trackEvent("PersonIndex-AudioCancelCollect", mStory, false);
						} else {
							trackEvent("PersonIndex-AudioCollect", mStory, false);
						}
						// Both the tapped view and the Story are updated, so the change shows at
						// once and survives the refresh below.
						collectRelateView.setSelected(!isCancel);
						stories.get(position).setIsCollect(isCancel ? false : true);
						// Cancelling lowers the count but never below zero (5 becomes 4, 0 stays
						// 0); collecting adds one.
						stories.get(position).setCollectCount(isCancel ?
								(stories.get(position).getCollectCount() == 0 ? 0 : stories.get(position).getCollectCount() - 1) :
								stories.get(position).getCollectCount() + 1);
						StoryAdapter.this.notifyDataSetChanged();
					} else {
						AppUtils.showToast(context, message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 故事事件上报
	 */
	private void trackEvent(String eventId, Story mStory, boolean isSendFlower) {
		// Properties always carry the current user's fid, story number, title and the shown page's
		// fid; the nickname, read from the signed-in user's info, is added only for flower events.
		Properties prop = new Properties();
		prop.put("FID", FFApp.getInstance().getDqcPrefs().getFid());// 当前用户fid
		prop.put("AudioID", mStory.getSysNo());// 悦音ID
		prop.put("AudioName", mStory.getTitle());// 故事名称
		if (isSendFlower) {
			prop.put("AudioAuthorNickName", FFApp.getInstance().getDqcPrefs().getUserInfo().getNickName());// 主播名称
		}
		prop.put("IndexFID", fid);// 主页展示用户
		AppUtils.trackEvent(context, eventId, prop);
	}

	class StoryViewHolder {
		SimpleDraweeView coverImage;
		HandyTextView bookName;
		HandyTextView mediaTime;
		ImageView recommendImg;
		ImageView playImg;
		ImageView audioPlayImg;
		HandyTextView likeText;
		TextView shareText;
		TextView sendFlowerText;

		public StoryViewHolder(View view) {
			coverImage = (SimpleDraweeView) view.findViewById(R.id.img_book_cover);
			bookName = (HandyTextView) view.findViewById(R.id.txt_book_name);
			mediaTime = (HandyTextView) view.findViewById(R.id.txt_media_time);
			likeText = (HandyTextView) view.findViewById(R.id.txt_media_like);
			recommendImg = (ImageView) view.findViewById(R.id.txt_media_recommend);
			playImg = (ImageView) view.findViewById(R.id.img_media_play);
			shareText = (TextView) view.findViewById(R.id.txt_media_share);
			sendFlowerText = (TextView) view.findViewById(R.id.tv_anchor_send_flower);
			audioPlayImg = (ImageView) view.findViewById(R.id.img_audio_play);
		}
	}
}
