/*
 * Feeds a RecyclerView with an optional header row for the official audio and one row per
 * UserAudio, using view type 0 for the header, 1 for the user's own audio and 2 for other audio.
 * The header holder wires the play image, seek bar and ranking buttons to one shared AudioPlayer,
 * which initPlayer creates once. initPlayer also registers a call-state listener that stops that
 * player while the phone rings and resumes it when the call ends. Play clicks go to startPlayback,
 * togglePlayback or resumePlayback according to the canPlay and canPause flags, which
 * setButtonState and the completion callback keep. Row clicks open AudioPopActivity and report a
 * play, while like clicks pass a login check before reaching the AudioActionListener, which must
 * be set for rank, play and like callbacks to fire.
 */
package cn.dorreza.library.views.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.dorreza.library.AudioPopActivity;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.model.UserAudio;
import cn.dorreza.library.views.controls.AudioPlayer;

import com.facebook.drawee.view.SimpleDraweeView;
import com.drabeto.borrow.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AudioListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Starts true so the first click plays from the start; every setButtonState call passes false
     * here, so after the first play the click handler only chooses between toggling and
     * restarting.
     */
    private boolean canPlay = true;//是否可以播放（播放按钮是否可以点击）
    /**
     * Assigned by the header holder's constructor and kept at adapter level so onAudioItemClick
     * can switch the header icon when it pauses playback from a list row.
     */
    private ImageView playAudioImg;
    /**
     * True after start, toggle or resume and false after playback completes, so a click after
     * completion goes to resumePlayback instead of togglePlayback.
     */
    private boolean canPause;
    /**
     * True for the ranking list and false for the newest list; common rows read it on bind to show
     * or hide their rank number, so a change shows only once those rows are bound again.
     */
    private boolean rankMode = true;
    private AudioActionListener listener;
    private Activity activity;
    /**
     * Replaced in the constructor by the caller's list object itself, so changes the caller makes
     * to that list show here after a notify call.
     */
    private ArrayList<UserAudio> audioList = new ArrayList<>();
    /**
     * Handed to AudioPlayer, and compared with "" on bind to hide the header's play layout, so it
     * must not be null.
     */
    private String officialAudioUrl; //官方播放路径
    /**
     * Base image address; the header and the pop activity each append their own suffix to it.
     */
    private String bookImgUrl;
    /**
     * When true, row 0 is the header and every list row sits one position later than its audioList
     * index.
     */
    private boolean withHeader; //是否需要头部的书籍标题，播放，以及切换按钮等信息
    private LayoutInflater inflater;

    /**
     * Null until the first header holder runs initPlayer; onAudioItemClick, the seek bar and the
     * call listener all dereference it.
     */
    public AudioPlayer audioPlayer;

    /**
     * Created and registered with TelephonyManager on the first initPlayer call; its non-null
     * value stops later calls from registering a second listener.
     */
    public PhoneStateListener phoneCallListener;

    /**
     * Stores the inputs as given and takes the inflater from the activity so every row is inflated
     * with the activity's context.
     */
    public AudioListAdapter(Activity context,
                            String officialAudio,
                            String bookCircularImgUrl,
                            ArrayList<UserAudio> userAudios,
                            boolean mWithHeader) {
        activity = context;
        officialAudioUrl = officialAudio;
        bookImgUrl = bookCircularImgUrl;
        audioList = userAudios;
        withHeader = mWithHeader;
        inflater = LayoutInflater.from(activity);
    }

    /**
     * Without a listener the rank buttons neither report nor change their selection, plays are not
     * counted and likes are not sent.
     */
    public void setListener(AudioActionListener listener) {
        this.listener = listener;
    }

    /**
     * Only meaningful when withHeader is set; getItemViewType checks withHeader first.
     */
    private boolean isHeaderPosition(int position) {
        return position == 0;
    }

    /**
     * Converts an adapter position to an audioList index, e.g. with the header position 1 gives
     * index 0, and without it position 1 gives index 1.
     */
    private int listIndex(int position) {
        return withHeader ? position - 1 : position;
    }

    /**
     * Types 0, 1 and 2 here must match the branches in onCreateViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        // With the header, row n maps to audioList index n-1, e.g. row 3 -> audioList.get(2).
        return withHeader && isHeaderPosition(position) ? 0 : audioList.get(listIndex(position)).isSelfAudio() ? 1 : 2;
    }

    /**
     * Any type other than 0, 1 or 2 leaves the holder null; getItemViewType produces only those
     * three.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == 1) {
            View view = inflater.inflate(R.layout.item_self_audio, parent, false);
            viewHolder = new SelfViewHolder(view);
        } else if (viewType == 2) {
            View view = inflater.inflate(R.layout.item_common_audio, parent, false);
            viewHolder = new CommonViewHolder(view);
        } else if (viewType == 0) {
            viewHolder = new HeaderViewHolder(inflater.inflate(R.layout.item_audio_head, parent, false));
        }
        return viewHolder;
    }


    /**
     * Looks up the own-audio row's views once so each bind only sets their content.
     */
    class SelfViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout contentLayout; //整个评论item
        private SimpleDraweeView userImage; //用户头像
        private TextView nickNameText; //用户呢称
        private TextView titleText; //作品标题
        private TextView rankText; //排名
        private RelativeLayout likeLayout; //点赞布局
        private TextView likeText; //赞数，是否为赞过状态
        private View gapView; //分割线

        public SelfViewHolder(View itemView) {
            super(itemView);
            contentLayout = (RelativeLayout) itemView.findViewById(R.id.rl_self_audio_content);
            userImage = (SimpleDraweeView) itemView.findViewById(R.id.self_audio_user_img);
            nickNameText = (TextView) itemView.findViewById(R.id.tv_self_user_nick_name);
            titleText = (TextView) itemView.findViewById(R.id.tv_self_audio_title);
            rankText = (TextView) itemView.findViewById(R.id.tv_self_audio_rank);
            likeLayout = (RelativeLayout) itemView.findViewById(R.id.rl_self_like_audio);
            likeText = (TextView) itemView.findViewById(R.id.tv_self_like_audio);
            gapView = itemView.findViewById(R.id.gap_view);

        }
    }

    /**
     * Looks up the common row's views once, including the play count and duration fields that
     * own-audio rows do not have.
     */
    class CommonViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout contentLayout;
        private View lineView; //分割线
        private TextView rankText; //排名
        private SimpleDraweeView userImage; //用户头像
        private TextView nickNameText; //用户呢称
        private TextView titleText; //作品标题
        private TextView createDateText; //创建时间
        private TextView timeText; //录制时长
        private TextView playCountText; //播放次数
        private TextView likeText; //赞数，是否为赞过状态
        private RelativeLayout likeLayout; //点赞布局

        public CommonViewHolder(View itemView) {
            super(itemView);
            contentLayout = (RelativeLayout) itemView.findViewById(R.id.rl_audio_content );
            lineView = itemView.findViewById(R.id.line_view);
            rankText = (TextView) itemView.findViewById(R.id.tv_rank);
            userImage = (SimpleDraweeView) itemView.findViewById(R.id.audio_user_img);
            nickNameText = (TextView) itemView.findViewById(R.id.tv_user_nick_name);
            titleText = (TextView) itemView.findViewById(R.id.tv_audio_title);
            createDateText = (TextView) itemView.findViewById(R.id.tv_audio_create_date);
            timeText = (TextView) itemView.findViewById(R.id.tv_audio_time);
            playCountText = (TextView) itemView.findViewById(R.id.tv_audio_play_count);
            likeText = (TextView) itemView.findViewById(R.id.tv_like_audio);
            likeLayout = (RelativeLayout) itemView.findViewById(R.id.rl_like_audio);

        }
    }

    /**
     * Building this holder wires the play image, seek bar and rank buttons, then calls initPlayer,
     * so the shared player exists from the moment the header is created.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView bookImage;
        private RelativeLayout playLayout;
        private SeekBar progressBar;
        private TextView runTimeText;
        private TextView totalTimeText;
        private Button rankButton; // "排名榜单"按钮
        private Button newRankButton; //"最新榜单"按钮

        public HeaderViewHolder(View itemView) {
            super(itemView);
            bookImage = (SimpleDraweeView) itemView.findViewById(R.id.item_audio_book_img);
            playLayout = (RelativeLayout) itemView.findViewById(R.id.rl_audio_play);
            playAudioImg = (ImageView) itemView.findViewById(R.id.item_audio_play_img);
            // The first click starts from the beginning; later clicks toggle pause while canPause
            // holds, and after completion they restart playback.
            playAudioImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (canPlay) {
                        startPlayback(playAudioImg);
                    } else {
                        if (canPause) {
                            togglePlayback(playAudioImg);
                        } else {
                            resumePlayback(playAudioImg);
                        }
                    }


                }
            });
            progressBar = (SeekBar) itemView.findViewById(R.id.sb_audio);
            progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Kept between the progress callbacks and the end of dragging so that releasing
                // the bar seeks to the last computed point; it stays at its earlier value,
                // initially 0, while the total time still reads "00:00".
                int seekPosition;

                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // A total of "00:00" means no duration is shown yet, so no position is
                    // computed from it.
                    if (!totalTimeText.getText().equals("00:00")) {
                        int position = audioPlayer.player.getDuration();
                        // Scales bar progress to milliseconds, e.g. progress 50 of max 100 on a
                        // 200000 ms track gives 100000 ms.
                        seekPosition = progress * position / seekBar.getMax();
                        String runTime = formatTime(Long.valueOf(seekPosition));
                        runTimeText.setText(runTime);
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                // The seek happens only on release, not while dragging, so the player jumps once
                // per drag.
                public void onStopTrackingTouch(SeekBar seekBar) {
                    audioPlayer.player.seekTo(seekPosition);

                }
            });


            runTimeText = (TextView) itemView.findViewById(R.id.tv_audio_run_time);
            totalTimeText = (TextView) itemView.findViewById(R.id.tv_audio_total_time);
            rankButton = (Button) itemView.findViewById(R.id.btn_audio_rank);
            // Code 0 tells the listener to load the ranking list; the selection and rankMode
            // change only when a listener is set.
            rankButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onRankChanged(0);
                        rankButton.setSelected(true);
                        newRankButton.setSelected(false);
                        rankMode = true;
                    }
                }
            });
            // Marks the ranking button as selected at start, matching rankMode's initial true.
            rankButton.setSelected(true);

            newRankButton = (Button) itemView.findViewById(R.id.btn_new_audio_rank);
            // Code 1 tells the listener to load the newest list and turns off rank numbers for
            // common rows bound after this.
            newRankButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onRankChanged(1);
                        rankButton.setSelected(false);
                        newRankButton.setSelected(true);
                        rankMode = false;
                    }
                }
            });

            // Must follow the lookups above, because initPlayer hands these views to the player
            // and to the completion callback.
            initPlayer(totalTimeText, progressBar, runTimeText, playAudioImg);
        }

    }


    /**
     * Formats the value as milliseconds through a Date and keeps only the minute and second
     * fields, so any hour part is not shown.
     */
    private String formatTime(Long time) {
        DateFormat formatter = new SimpleDateFormat("mm:ss");
        return formatter.format(new Date(time));
    }

    /**
     * The player is built only on the first call, but the completion listener is set again each
     * time so it updates the image passed in by the latest header.
     */
    private void initPlayer(TextView tvAudioTotalTime, SeekBar sbProgress, TextView tvAudioRunTime, final ImageView playAudioImg) {
        if (audioPlayer == null)
            audioPlayer = new AudioPlayer(activity, sbProgress, officialAudioUrl, tvAudioRunTime, tvAudioTotalTime);
        audioPlayer.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Clearing canPause makes the next click call resumePlayback, which restarts the
                // track instead of toggling a finished player.
                setButtonState(false, false, true);
                playAudioImg.setImageResource(R.drawable.item_audio_play);
            }
        });

        TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // The call-state listener is registered only once per adapter.
        if (phoneCallListener == null) {
            phoneCallListener = new PhoneCallListener();
            telephonyManager.listen(phoneCallListener, PhoneStateListener.LISTEN_CALL_STATE);
        }


    }

    //来电时停止播放，空闲时恢复播放
    private final class PhoneCallListener extends PhoneStateListener {
        /**
         * Ringing stops playback and saves its position, and the return to idle resumes from that
         * position; off-hook does nothing, so a call that is answered leaves playback stopped
         * until it ends.
         */
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    audioPlayer.stopAndSavePosition();
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    audioPlayer.resumeFromSavedPosition();
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    break;
            }
        }

    }

    /**
     * Clears canPlay so later clicks never come back here, and shows the pause icon before
     * playback starts.
     */
    private void startPlayback(ImageView playAudioImg) {
        setButtonState(false, true, false);
        playAudioImg.setImageResource(R.drawable.item_audio_pause);
        audioPlayer.playFromStart();
    }

    /**
     * The icon follows togglePause's result: a true result shows the play icon and a false one
     * shows the pause icon.
     */
    private void togglePlayback(ImageView playAudioImg) {
        setButtonState(false, true, false);
        boolean pause = audioPlayer.togglePause();

        playAudioImg.setImageResource(pause ? R.drawable.item_audio_play : R.drawable.item_audio_pause);
    }

    /**
     * Reached only after completion, when canPause is false; it restarts the player and shows the
     * pause icon.
     */
    private void resumePlayback(ImageView playAudioImg) {
        setButtonState(false, true, false);
        playAudioImg.setImageResource(R.drawable.item_audio_pause);
        audioPlayer.restart();
    }

    /**
     * Sets the two flags that the header's click handler reads to choose the next playback action.
     */
    private void setButtonState(boolean isCanPlay, boolean isCanPause, boolean isCanReplay) {
        canPlay = isCanPlay;
        canPause = isCanPause;
    }


    /**
     * Chooses the binding by holder class; the click handlers below capture this bind's position
     * and later use it for notifyItemChanged and onLike.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SelfViewHolder) {

            // Minus one when the header occupies row 0.
            final UserAudio userAudio = audioList.get(listIndex(position));
            SelfViewHolder selfViewHolder = (SelfViewHolder) holder;

            selfViewHolder.userImage.setImageURI(Uri.parse(userAudio.getUserHeadPicUrl()));

            selfViewHolder.contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAudioItemClick(userAudio, position);
                }
            });

            selfViewHolder.nickNameText.setText(userAudio.getUserNickName());
            selfViewHolder.titleText.setText(userAudio.getAudioTitle());

            // Shows the rank as "第N名", e.g. rank 3 gives "第3名".
            String rank = "第" + userAudio.getRank() + "名";
            selfViewHolder.rankText.setText(rank);

            selfViewHolder.likeText.setText(String.valueOf(userAudio.getLikeCount()));
            selfViewHolder.likeText.setSelected(userAudio.isLiked());

            selfViewHolder.likeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onLikeClick(userAudio, position);

                }
            });

            // audioList.get(position) is the item in the next row. E.g. if rows 1–2 are own audios
            // and row 3 is not, only row 2 shows the gap; the last row has none after it.
            selfViewHolder.gapView.setVisibility(userAudio.isSelfAudio() && position < audioList.size() && !audioList.get(position).isSelfAudio() ? View.VISIBLE : View.GONE);

        } else if (holder instanceof CommonViewHolder) {

            final UserAudio userAudio = audioList.get(listIndex(position));
            CommonViewHolder commonViewHolder = (CommonViewHolder) holder;

            // Hides the divider on position 1, which is the first list row when the header is
            // present.
            commonViewHolder.lineView.setVisibility(position == 1 ? View.GONE : View.VISIBLE);
            commonViewHolder.rankText.setVisibility(rankMode ? View.VISIBLE : View.GONE);
            commonViewHolder.rankText.setText(String.valueOf(userAudio.getRank()));

            // Both branches set color and size so a recycled holder that showed rank 1 goes back
            // to 15sp black, while rank 1 gets 25sp orange.
            if (userAudio.getRank() == 1) {
                commonViewHolder.rankText.setTextColor(activity.getResources().getColor(R.color.item_audio_orange));
                commonViewHolder.rankText.setTextSize(25f);
            } else {
                commonViewHolder.rankText.setTextColor(activity.getResources().getColor(R.color.item_audio_black));
                commonViewHolder.rankText.setTextSize(15f);
            }

            commonViewHolder.userImage.setImageURI(Uri.parse(userAudio.getUserHeadPicUrl()));

            commonViewHolder.contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAudioItemClick(userAudio, position);
                }
            });

            commonViewHolder.nickNameText.setText(userAudio.getUserNickName());
            commonViewHolder.titleText.setText(userAudio.getAudioTitle());

            // Creation date and length come in seconds and are multiplied by 1000 for millisecond
            // APIs, e.g. 90 seconds becomes 90000 ms.
            commonViewHolder.createDateText.setText(AppUtils.formatDate(new Date(userAudio.getAudioCreateDate() * 1000L)));
            commonViewHolder.timeText.setText(AppUtils.formatDuration(userAudio.getAudioTime() * 1000L));
            commonViewHolder.playCountText.setText(String.valueOf(userAudio.getPlayCount()));

            commonViewHolder.likeText.setText(String.valueOf(userAudio.getLikeCount()));
            commonViewHolder.likeText.setSelected(userAudio.isLiked());
            commonViewHolder.likeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onLikeClick(userAudio, position);

                }
            });

        } else if (holder instanceof HeaderViewHolder) {

            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            // The header image appends a size suffix to bookImgUrl; the pop activity uses a
            // different suffix.
            headerViewHolder.bookImage.setImageURI(Uri.parse(bookImgUrl + "/lwh_w1000"));

            headerViewHolder.playLayout.setVisibility(!officialAudioUrl.equals("") ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Reads audioPlayer.player, which exists only once a header holder has been created; playing
     * header audio is paused through togglePlayback so the icon and flags stay in step.
     */
    private void onAudioItemClick(UserAudio userAudio, int position) {

        if (audioPlayer.player.isPlaying()) {
            togglePlayback(playAudioImg);
        }

        startAudioPopActivity(userAudio);
        recordPlay(userAudio, position);
    }

    /**
     * The audio address is empty when the audio list is empty and otherwise built from its first
     * entry only; the book image uses its own size suffix.
     */
    private void startAudioPopActivity(UserAudio userAudio) {
        Intent intent = new Intent();
        intent.putExtra("audio_no", userAudio.getUserAudioNo());
        intent.putExtra("user_head_url", userAudio.getUserHeadPicUrl());
        intent.putExtra("user_name", userAudio.getUserNickName());
        intent.putExtra("book_audio_url", userAudio.getAudioUrlList().size() == 0 ? "" : "http://media.example/" + userAudio.getAudioUrlList().get(0));
        intent.putExtra("book_img_url", bookImgUrl + "/sscc_h120_w120");
        intent.putExtra("book_name", userAudio.getISBN());
        intent.putExtra("book_isbn", userAudio.getBookName());
        intent.setClass(activity, AudioPopActivity.class);
        activity.startActivity(intent);
    }

    /**
     * With a listener, the play is reported, the count goes up locally (e.g. 7 to 8) and the row
     * is rebound so the new count shows at once.
     */
    private void recordPlay(UserAudio userAudio, int position) {
        if (listener != null) {
            listener.onPlayed(userAudio.getUserAudioNo());
            int playCount = userAudio.getPlayCount();
            userAudio.setPlayCount(playCount + 1);
            notifyItemChanged(position);
        }
    }

    /**
     * Logged-out users are sent to login; an audio that is already liked produces no callback, so
     * updating the like count and state is left to the listener.
     */
    private void onLikeClick(UserAudio userAudio, int position) {
        if (!AppUtils.isLoggedIn()) {
            AppUtils.startLogin(activity);
        } else {
            if (!userAudio.isLiked() && listener != null) {
                listener.onLike(userAudio, position);
            }
        }
    }


    /**
     * A null list counts as empty, but with the header there is still one row.
     */
    @Override
    public int getItemCount() {
        int count = audioList == null ? 0 : audioList.size();
        return withHeader ? count + 1 : count;
    }


    /**
     * onRankChanged gets 0 for the ranking list and 1 for the newest list; onLike gets the adapter
     * position, which includes the header offset.
     */
    public interface AudioActionListener {
        void onPlayed(int audioNo);

        void onLike(UserAudio userAudio, int position);

        void onRankChanged(int rankMode);
    }
}
