/*
 * Binds story radio entries into rows showing the cover, title, teacher, play count, duration and
 * collect count, and forwards taps to an optional OnStoryRadioRelateListener. getView creates new
 * click handlers on every bind, each capturing the current entry and position, so recycled rows
 * act on the entry they show. Apart from opening the teacher page, the adapter does no playback,
 * sharing or collecting itself; the listener does that work.
 */
package cn.dorreza.library.views.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dorreza.library.AnchorCenterActivity;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.model.StoryRadioSet;

import com.facebook.drawee.view.SimpleDraweeView;
import com.drabeto.borrow.R;

import java.util.ArrayList;

/**
 * 故事电台列表适配器
 */
public class StoryRadioSetAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	/**
	 * The empty initial list is replaced by the constructor argument, so the caller's list is the
	 * one shown.
	 */
	private ArrayList<StoryRadioSet> storyRadioSets = new ArrayList<StoryRadioSet>();

	public StoryRadioSetAdapter(Context context, ArrayList<StoryRadioSet> storyRadioSets) {
		this.context = context;
		this.storyRadioSets = storyRadioSets;

		inflater = LayoutInflater.from(context);

	}

	@Override
	public int getCount() {
		return storyRadioSets.size();
	}

	@Override
	public Object getItem(int position) {
		return storyRadioSets.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	/**
	 * 屏幕点击回调接口
	 */
	OnStoryRadioRelateListener listener;

	/**
	 * 屏幕点击回调
	 */
	public interface OnStoryRadioRelateListener {// 自定义接口
		/**
		 * 屏幕点击回调
		 *
		 * @param playImage   播放图标
		 * @param storyRadioSet 悦听
		 * @param position   索引
		 * @param isPlaying   是否正在播放
		 */
		void onPlayClicked(ImageView playImage, StoryRadioSet storyRadioSet, int position, boolean isPlaying);

		/**
		 * 悦听分享
		 *
		 * @param storyRadioSet 悦听(用于分享)
		 */
		void onShareClicked(StoryRadioSet storyRadioSet);

		/**
		 * 点击老师主页
		 *
		 * @param storyRadioSet 悦听(用于查询老师)
		 */
		void onTeacherClicked(StoryRadioSet storyRadioSet);

		/**
		 * Called when a row's flower button is tapped.
		 */
		void onSendFlowerClicked(StoryRadioSet storyRadioSet);

		/**
		 * 点击收藏
		 * @param collectView  收藏ui
		 * @param storyRadioSet 悦听
		 * @param position  索引
		 * @param isCollected  当前状态
		 */
		void onCollectClicked(View collectView, StoryRadioSet storyRadioSet, int position, boolean isCollected);

		/**
		 * Called when a row's book title is tapped.
		 */
		void onBookNameClicked(StoryRadioSet storyRadioSet);
	}

	/**
	 * 设置监听
	 */
	public void setOnStoryRadioRelateListener(OnStoryRadioRelateListener mOnStoryRadioRelateListener) {
		this.listener = mOnStoryRadioRelateListener;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final RadioSetViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new RadioSetViewHolder();
			convertView = inflater.inflate(R.layout.item_story_radio_set, null);
			viewHolder.layout = (RelativeLayout) convertView.findViewById(R.id.rl_book);
			viewHolder.coverImage = (SimpleDraweeView) convertView.findViewById(R.id.story_book_img);
			viewHolder.playImg = (ImageView) convertView.findViewById(R.id.story_radio_set_play_img);
			viewHolder.bookName = (TextView) convertView.findViewById(R.id.tv_book_name);
			viewHolder.volumeImg = (ImageView) convertView.findViewById(R.id.volume_img);
			viewHolder.teacherName = (TextView) convertView.findViewById(R.id.tv_teacher_name);
			viewHolder.kindergartenName = (TextView) convertView.findViewById(R.id.tv_kindergarten_name);
			viewHolder.playCountText = (TextView) convertView.findViewById(R.id.tv_story_radio_play_count);
			viewHolder.timeText = (TextView) convertView.findViewById(R.id.tv_story_radio_time);
			viewHolder.shareText = (TextView) convertView.findViewById(R.id.tv_story_radio_share);
			viewHolder.teacherPageText = (TextView) convertView.findViewById(R.id.tv_teacher_page);
			viewHolder.collectText = (TextView) convertView.findViewById(R.id.tv_story_radio_collect);
			viewHolder.sendFlowerText = (TextView) convertView.findViewById(R.id.tv_send_flower);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (RadioSetViewHolder) convertView.getTag();
		}
		final StoryRadioSet storyRadioSet = storyRadioSets.get(position);

		viewHolder.coverImage.setImageURI(Uri.parse(storyRadioSet.getBookImgUrl()));
		String bookName;
		// Titles of 16 or more characters show their first 16 plus an ellipsis, so a 16-character
		// title also gains "...".
		if (storyRadioSet.getBookName().length() >= 16) {
			bookName = storyRadioSet.getBookName().substring(0, 16) + "...";
		} else {
			bookName = storyRadioSet.getBookName();
		}
		viewHolder.bookName.setText(bookName);

		// Setting the resource on every bind makes sure the cast below gets the volume animation.
		viewHolder.volumeImg.setImageResource(R.drawable.animation_volume);
		AnimationDrawable animationDrawable = (AnimationDrawable) viewHolder.volumeImg.getDrawable();
		if (storyRadioSet.isVolumeVisible()) {
			viewHolder.volumeImg.setVisibility(View.VISIBLE);
			animationDrawable.start();
		} else {
			viewHolder.volumeImg.setVisibility(View.GONE);
			animationDrawable.stop();
		}
		// Here canPlay true shows the play image, and false shows the stop image.
		if (storyRadioSet.isCanPlay()) {
			viewHolder.playImg.setImageResource(R.drawable.story_radio_set_play);
		} else {
			viewHolder.playImg.setImageResource(R.drawable.story_radio_set_stop);
		}
		viewHolder.teacherName.setText(storyRadioSet.getTeacherName());
		String playCount = "播放" + AppUtils.formatCount(storyRadioSet.getPlayCount()) + "次";
		viewHolder.playCountText.setText(playCount);

		// Duration is held in seconds and converted to milliseconds, so 125 becomes 125000.
		String duration = "时长" + AppUtils.formatDuration(storyRadioSet.getDuration() * 1000);
		viewHolder.timeText.setText(duration);

		viewHolder.collectText.setSelected(storyRadioSet.isCollected());
		// The collect count is shown raw, without formatCount.
		viewHolder.collectText.setText(String.valueOf(storyRadioSet.getCollectCount()));

		// A final copy that lets the click handler pass this row's play icon to the listener.
		final RadioSetViewHolder radioHolder = viewHolder;
		// 点击播放
		viewHolder.layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					// An entry with no audio addresses gets a toast instead of a play callback;
					// otherwise its current canPlay value is passed as isPlaying.
					if (storyRadioSet.getStoryRadioUrl().size() > 0) {
						listener.onPlayClicked(radioHolder.playImg, storyRadioSet, position, storyRadioSet.isCanPlay());
					} else {
						AppUtils.showToast(context, "音频不存在");
					}
				}
			}
		});

		viewHolder.shareText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					listener.onShareClicked(storyRadioSet);
				}
			}
		});

		// 点击进入老师主页
		viewHolder.teacherPageText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					listener.onTeacherClicked(storyRadioSet);
				}
				// Opens the teacher page with the entry's fancy id whether or not a listener is
				// set, after telling any listener.
				context.startActivity(new Intent(context, AnchorCenterActivity.class).putExtra("Fid", storyRadioSet.getFancyId()));

			}

		});
		// 悦听的收藏
		viewHolder.collectText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					// The view's selected state, set from isCollected during binding, is passed as
					// the current collect state.
					listener.onCollectClicked(v, storyRadioSet, position, v.isSelected());
				}
			}
		});
		// 图书详情
		viewHolder.bookName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onBookNameClicked(storyRadioSet);
				}
			}
		});

		// 送花按钮
		viewHolder.sendFlowerText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					listener.onSendFlowerClicked(storyRadioSet);
				}
			}
		});

		return convertView;
	}

	/**
	 * 显示故事的View
	 */
	class RadioSetViewHolder {
		private RelativeLayout layout;
		private SimpleDraweeView coverImage;
		private ImageView playImg;
		private TextView bookName;
		private ImageView volumeImg;
		private TextView teacherName;
		private TextView kindergartenName;
		private TextView playCountText;
		private TextView timeText;
		private TextView shareText;
		private TextView teacherPageText;
		private TextView collectText;
		private TextView sendFlowerText;
	}

}
