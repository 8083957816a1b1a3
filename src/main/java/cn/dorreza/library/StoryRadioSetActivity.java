/*
 * Shows a story-radio screen whose header tabs each pick a story channel or the user's collected
 * stories, loads that choice page by page from the gateway into one shared list, and plays the
 * stories through a single audio player. Tab clicks and load-more both go through loadStories,
 * which resets or advances pageIndex, replaces or appends to storyList via parseStories, and
 * refreshes the adapter. Playback keeps playIndex as the row being played; playUrl moves on to the
 * next row when a track completes. updatePlayState marks one row as playing and reports each start
 * of playback to the server. Row taps for play, share, collect and navigation arrive through the
 * adapter's listener, and each one is logged as an analytics event before it is acted on.
 */
package cn.dorreza.library;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.DialogUtils;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.common.WeChatShareManager;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.StoryRadioSet;
import cn.dorreza.library.views.adapters.StoryRadioSetAdapter;
import cn.dorreza.library.views.controls.AudioPlayer;
import cn.dorreza.library.views.controls.CustomListView;
import cn.dorreza.library.views.controls.SendFlowerDialog;

import com.drabeto.borrow.R;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 故事电台（分类部分）
 */
public class StoryRadioSetActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Wraps storyList itself, so every change to the list must be followed by notifyDataSetChanged
     * to reach the screen.
     */
    private StoryRadioSetAdapter adapter;

    /**
     * Header row holding the tabs, the tab word image and the play-all controls; it is added to
     * the list as a header, so it scrolls with the stories.
     */
    private View headView;

    private TextView breakfastTab, englishTab, newStoryTab, myCollectTab, sleepStoryTab, playAllText;

    private ImageView wordImg, playAllImg;

    private CustomListView listView;

    private ImageView backImg;

    private AudioPlayer audioPlayer;

    /**
     * Index into storyList of the row last started by playback, starting at 0; it is not reset
     * when the list is reloaded, so readers check it against the list size first.
     */
    private int playIndex;

    /**
     * Channel name attached to every analytics event; onClick sets it for the tapped tab, and its
     * starting value is the one the breakfast tab sets.
     */
    private String channelName = "\u65e9\u9910\u6545\u4e8b";

    /**
     * Channel of the last load, reused by load-more so the next page comes from the same channel.
     */
    private String currentChannelId = "bfstory";

    /**
     * One-based page number of the last request: a fresh load sets it to 1, load-more adds 1, and
     * a failed load-more takes 1 back.
     */
    private int pageIndex = 1;

    /**
     * Whether the last load asked for the collected list; load-more passes it on so paging stays
     * in the same mode.
     */
    private boolean showingMyCollect = false;

    /**
     * Each selectTab call sets exactly one of these flags, marking the selected tab; tapping the
     * selected tab again while the list has rows does nothing. The breakfast flag starts true to
     * match the first load in onCreate.
     */
    private boolean morningNeedsLoad = true, englishNeedsLoad = false, newStoryNeedsLoad = false,
            myCollectNeedsLoad = false, sleepStoryNeedsLoad = false;

    /**
     * Cleared only when a fresh load succeeds or fails, and appended to when a load-more succeeds.
     */
    private ArrayList<StoryRadioSet> storyList = new ArrayList<>();

    /**
     * The loading dialog currently shown, if any; the response callbacks dismiss whichever dialog
     * this field holds at that moment.
     */
    private Dialog loadingDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_story_radio_set);
        // From KitKat on, the status bar is drawn translucent over the layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        // Must run before initListView, which adds headView to listView and both are assigned
        // here.
        initHeadViews();
        initListView();
        // First load is the breakfast channel on page 1, matching the initial tab flags and word
        // image.
        loadStories("bfstory", false, false);
        wordImg.setImageResource(R.drawable.story_radio_set_morning_word);
    }

    private void initHeadViews() {
        headView = LayoutInflater.from(this).inflate(R.layout.head_radio_set, null);
        breakfastTab = (TextView) headView.findViewById(R.id.tv_breakfast_story);
        englishTab = (TextView) headView.findViewById(R.id.tv_english_story);
        newStoryTab = (TextView) headView.findViewById(R.id.tv_new_story);
        myCollectTab = (TextView) headView.findViewById(R.id.tv_my_collect);
        sleepStoryTab = (TextView) headView.findViewById(R.id.tv_sleep_story);
        wordImg = (ImageView) headView.findViewById(R.id.story_radio_set_word_img);
        playAllImg = (ImageView) headView.findViewById(R.id.play_all_img);
        playAllText = (TextView) headView.findViewById(R.id.tv_play_all);

        breakfastTab.setOnClickListener(this);
        englishTab.setOnClickListener(this);
        newStoryTab.setOnClickListener(this);
        myCollectTab.setOnClickListener(this);
        sleepStoryTab.setOnClickListener(this);
        playAllImg.setOnClickListener(this);
        playAllText.setOnClickListener(this);

        // The list and the back button live in the activity layout rather than in the header, so
        // they are looked up on the activity, which needs setContentView to have run.
        listView = (CustomListView) findViewById(R.id.lv_story_radio_set);

        backImg = (ImageView) findViewById(R.id.story_radio_set_back);
        backImg.setOnClickListener(this);
    }

    private void initListView() {
        // Pull-to-refresh is off; new data arrives only through tab taps and automatic load-more
        // at the list end.
        listView.setCanRefresh(false);
        listView.setChangeFootViewBackground(true);
        listView.setAutoLoadMore(true);
        listView.setCanLoadMore(true);
        // Load-more repeats the current channel and mode with isNextPage true, so pageIndex
        // advances and the results are appended.
        listView.setOnLoadListener(new CustomListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadStories(currentChannelId, showingMyCollect, true);
            }
        });
        // The header is added before the adapter is set, so it sits above the first story row.
        listView.addHeaderView(headView);
        adapter = new StoryRadioSetAdapter(this, storyList);
        listView.setAdapter(adapter);

        adapter.setOnStoryRadioRelateListener(new StoryRadioSetAdapter.OnStoryRadioRelateListener() {
            @Override
            public void onPlayClicked(ImageView playImg, StoryRadioSet storyRadioSet, int position, boolean isCanPlay) {
                trackStoryEvent("StoryStation-AudioPlay", storyRadioSet, false);
                // Passing true routes through playFromPosition, so tapping the row that is playing
                // pauses it instead of starting it again.
                playPosition(position, true);
            }

            @Override
            public void onShareClicked(StoryRadioSet storyRadioSet) {
                trackStoryEvent("StoryStation-AudioShare", storyRadioSet, false);
                // Shares the tapped story's narrator, title, cover image and story id.
                WeChatShareManager.getInstance().shareAudioBook(
                        StoryRadioSetActivity.this,
                        storyRadioSet.getTeacherName(),
                        storyRadioSet.getBookName(),
                        storyRadioSet.getBookImgUrl(),
                        storyRadioSet.getStoryRadioNo());
            }

            @Override
            public void onCollectClicked(View collectRelateView, StoryRadioSet storyRadioSet, int position, boolean isCancel) {
                trackStoryEvent(isCancel ? "StoryStation-AudioCancelCollect" : "StoryStation-AudioCollect", storyRadioSet, false);
                // The collect view and counts change only after the server confirms, inside
                // requestCollect.
                requestCollect(collectRelateView, storyRadioSet.getStoryRadioNo(), position, isCancel);
            }

            @Override
            public void onTeacherClicked(StoryRadioSet storyRadioSet) {
                // Only logged; this tap opens no screen.
                trackStoryEvent("StoryStation-PersonIndex", storyRadioSet, true);
            }

            @Override
            public void onSendFlowerClicked(StoryRadioSet storyRadioSet) {
                trackStoryEvent("StoryStation-SendFlower", storyRadioSet, true);
                // A user who is not logged in is sent to the login screen instead of the flower
                // dialog.
                if (AppUtils.isLoggedIn()) {
                    SendFlowerDialog sendFlowerDialog = new SendFlowerDialog(
                            StoryRadioSetActivity.this,
                            storyRadioSet.getTeacherHeadUrl(),
                            storyRadioSet.getTeacherName(),
                            storyRadioSet.getFancyId());
                    sendFlowerDialog.setCanceledOnTouchOutside(true);
                    sendFlowerDialog.show();
                } else {
                    AppUtils.startLogin(StoryRadioSetActivity.this, true);
                }
            }

            @Override
            public void onBookNameClicked(StoryRadioSet storyRadioSet) {
                trackStoryEvent("StoryStation-Book", storyRadioSet, true);
                // Opens the book detail screen for the story's book, passing its ISBN as the
                // "ISBN" extra.
                Intent bookIntent = new Intent();
                bookIntent.putExtra("ISBN", storyRadioSet.getBookISBN());
                bookIntent.setClass(StoryRadioSetActivity.this, BookInfoActivity.class);
                startActivity(bookIntent);
            }
        });
    }

    private void showLoadingDialog() {
        // Dismisses any dialog still open from an earlier load, so quick repeated loads never
        // stack dialogs.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        loadingDialog = DialogUtils.createLoadingDialog(this, "\u6b63\u5728\u52a0\u8f7d...");
        loadingDialog.show();
    }

    private void playPosition(int position, boolean isPlayItem) {
        // Does nothing on an empty list or for a row with no audio URLs; position must still be a
        // valid index into storyList.
        if (storyList.size() > 0 && storyList.get(position).getStoryRadioUrl().size() > 0) {
            // True is the row-tap path with its play/pause toggle; false is the play-all path,
            // which plays the row's first URL directly and relies on the caller having set
            // playIndex.
            if (isPlayItem) {
                playFromPosition(position);
            } else {
                playUrl(storyList.get(position).getStoryRadioUrl().get(0));
            }
        }
    }

    /**
     * 播放音频的Url
     *
     * @param playUrl 音频url
     */
    public void playUrl(String playUrl) {
        // The player is built lazily on first use and gets its completion listener only then;
        // later calls reuse the same player by switching its URL.
        if (audioPlayer == null) {
            audioPlayer = new AudioPlayer(StoryRadioSetActivity.this, playUrl);
            audioPlayer.playFromStart();
            audioPlayer.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // 自动播放下一首，播放状态由playUrl更新
                    if ((playIndex + 1) < storyList.size()) {
                        playIndex++;
                        playUrl(storyList.get(playIndex).getStoryRadioUrl().get(0));
                    } else {
                        // Guards against a list that was reloaded shorter while the last track
                        // played.
                        if (playIndex < storyList.size()) {
                            updatePlayState(playIndex, false, true);
                        }
                        // Releasing and nulling the player makes the next playUrl build a fresh
                        // one, with a new completion listener.
                        audioPlayer.release();
                        audioPlayer = null;
                        AppUtils.showToast(StoryRadioSetActivity.this, "\u8be5\u97f3\u9891\u5df2\u7ecf\u662f\u6700\u540e\u4e00\u9996");
                    }
                }
            });
        } else {
            audioPlayer.playUrl(playUrl);
            audioPlayer.playFromStart();
        }
        // Marks playIndex as playing (volume icon shown, play button set to pause), which also
        // reports the play; callers must set playIndex before calling.
        updatePlayState(playIndex, true, false);
    }

    /**
     * 播放音频
     *
     * @param position 播放的音频item位置
     */
    public void playFromPosition(int position) {
        // isCanPlay works as a toggle: true means the row is idle and starts playing here, false
        // means it is playing and gets paused.
        if (storyList.get(position).isCanPlay()) {
            playIndex = position;
            playUrl(storyList.get(playIndex).getStoryRadioUrl().get(0));
        } else {
            pausePlayback(position);
        }
    }

    /**
     * 暂停音频播放
     *
     * @param position 播放的音频item位置
     */
    private void pausePlayback(int position) {
        // Does nothing if no player exists yet. The player is stopped but kept, so a later playUrl
        // reuses it.
        if (audioPlayer != null) {
            audioPlayer.stop();
            updatePlayState(position, false, true);
        }
    }

    /**
     * 更新音频播放状态
     *
     * @param position     点击音频的位置
     * @param isVolumeView 点击的音量图标是否显示
     * @param isCanPlay    点击的音频按钮是否可点
     */
    private void updatePlayState(int position, boolean isVolumeView, boolean isCanPlay) {

        // Every row is first reset to idle and playable, so at most one row shows the playing
        // state afterwards.
        for (int i = 0, size = storyList.size(); i < size; i++) {
            storyList.get(i).setIsVolumeVisible(false);
            storyList.get(i).setIsCanPlay(true);
        }
        storyList.get(position).setIsVolumeVisible(isVolumeView);
        storyList.get(position).setIsCanPlay(isCanPlay);
        // isCanPlay false means playback has just started: the play is reported and the local
        // count goes up by one, so the count on screen changes without a reload.
        if (!isCanPlay) {
            reportPlay(storyList.get(position).getStoryRadioNo());
            storyList.get(position).setPlayCount(storyList.get(position).getPlayCount() + 1);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * 加载页面的数据
     *
     * @param channelId    频道id
     * @param isMyCollect  是否是我的收藏界面
     * @param isNextPage   是否是下一页
     */
    private void loadStories(String channelId, final boolean isMyCollect, final boolean isNextPage) {
        showLoadingDialog();
        // Mode and channel are stored before the request so that load-more repeats them.
        showingMyCollect = isMyCollect;
        currentChannelId = channelId;
        String currentTime = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("time", currentTime);
        // The collected list is not filtered by channel, so in that mode channelId only updates
        // currentChannelId and is not sent.
        if (!isMyCollect) {
            hashMap.put("ChannelId", channelId);
        }
        // For example, pageIndex 2 with isNextPage true asks for page 3; any fresh load asks for
        // page 1.
        pageIndex = isNextPage ? pageIndex + 1 : 1;
        hashMap.put("PageIndex", String.valueOf(pageIndex));
        hashMap.put("PageSize", String.valueOf(20));
        // The same parameters go out in two forms, a sorted JSON object and form pairs, together
        // with the timestamp that was put in the map.
        JsonObject requestJson = RequestHelper.toSortedJson(hashMap);
        List<NameValuePair> nameValuePairs = RequestHelper.toNameValuePairs(hashMap);
        ApiClient.postFormToGateway(
                this,
                isMyCollect ? "taleteling/get-list-UserCollect" : "taleteling/get-list-Channel",
                nameValuePairs, requestJson, currentTime, new JsonResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        // Dismisses whichever loading dialog is current, even if the server
                        // answered with an error code.
                        loadingDialog.dismiss();
                        try {
                            JSONObject response = new JSONObject(responseString);
                            String responseCode = response.getString("Code");
                            String message = response.getString("Message");
                            if (responseCode.equals("OK")) {
                                // A fresh load clears the list only here, after a successful
                                // answer, so the old rows stay until the new page arrives.
                                if (!isNextPage) {
                                    storyList.clear();
                                }
                                int resultLength = response.getJSONArray("Result").length();
                                // Hides load-more when a page comes back empty, or when a first
                                // page has fewer than 10 items: a first page of 8 hides it, a
                                // first page of 15 keeps it, and a later page of 5 keeps it until
                                // an empty page comes back.
                                if (resultLength == 0 || (!isNextPage && resultLength < 10)) {
                                    listView.setAutoLoadMoreDisappear(true);
                                } else {
                                    listView.setAutoLoadMoreDisappear(false);
                                }
                                // Parsing appends to storyList; on a fresh load it was cleared
                                // just above.
                                parseStories(response.getJSONArray("Result"), isMyCollect);
                                adapter.notifyDataSetChanged();
                            } else {
                                AppUtils.showToast(StoryRadioSetActivity.this, message);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Runs after every success, including error codes and parse failures, so
                        // the list footer always leaves its loading state.
                        listView.finishLoadMore();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        AppUtils.logError("StoryRadioSetActivity", responseString);
                        // A failed first page empties the list; a failed next page keeps the
                        // stories shown and steps the page back.
                        if (!isNextPage) {
                            storyList.clear();
                        } else {
                            // For example, a failed request for page 3 leaves pageIndex at 2, so
                            // the next load-more asks for page 3 again.
                            pageIndex--;
                        }
                        adapter.notifyDataSetChanged();
                        listView.finishLoadMore();
                        loadingDialog.dismiss();
                    }
                });
    }

    /**
     * 解析音频数据的json
     *
     * @param responseJsonArray 请求获取的json
     * @param isMyCollect       是否是我的收藏界面
     */
    private void parseStories(JSONArray responseJsonArray, boolean isMyCollect) {
        // One try block covers the whole loop, so a JSONException on any item stops parsing there
        // and keeps the items already added.
        try {
            int resultLength = responseJsonArray.length();
            for (int i = 0; i < resultLength; i++) {
                JSONObject responseJson = responseJsonArray.getJSONObject(i);
                StoryRadioSet storyRadioSet = new StoryRadioSet();
                // The story id comes from a different field for each endpoint: SysNo in the
                // collected list, TaletelingSysNo in a channel list.
                storyRadioSet.setStoryRadioNo(isMyCollect ? responseJson.optInt("SysNo") : responseJson.optInt("TaletelingSysNo"));
                storyRadioSet.setFancyId(responseJson.optString("FancyId"));
                storyRadioSet.setBookName(responseJson.optString("Title"));
                storyRadioSet.setBookISBN(responseJson.optString("BookISBN"));
                storyRadioSet.setBookImgUrl(responseJson.optString("BookImg"));
                storyRadioSet.setTeacherName(responseJson.optString("NickName"));
                storyRadioSet.setTeacherHeadUrl(responseJson.optString("Portrait"));
                List<String> list = new ArrayList<>();
                // Unlike the opt calls above, getJSONArray throws when the path array is missing,
                // which ends parsing for this item and for all later ones.
                JSONArray jsonArray = responseJson.getJSONArray("TaletelingPath");
                for (int j = 0, length = jsonArray.length(); j < length; j++) {
                    // Each relative path is prefixed with a fixed media base URL; playback uses
                    // only the first entry.
                    list.add("http://media.audio-host.example/" + jsonArray.optString(j));
                }
                storyRadioSet.setStoryRadioUrl(list);
                storyRadioSet.setPlayCount(responseJson.optInt("PlayCount"));
                storyRadioSet.setDuration(responseJson.optLong("RecordingDate"));
                storyRadioSet.setCollectCount(responseJson.optInt("CollectCount"));
                storyRadioSet.setDuration(responseJson.optLong("RecordingDate"));
                // Items from the collected list are always marked collected; channel items take
                // the server's IsCollection flag.
                storyRadioSet.setIsCollected(isMyCollect ? (isMyCollect ? true : responseJson.optBoolean("IsCollected"))
                        : (isMyCollect ? true : responseJson.optBoolean("IsCollection")));
                // New rows start idle: no volume icon and a play button that starts playback.
                storyRadioSet.setIsVolumeVisible(false);
                storyRadioSet.setIsCanPlay(true);
                storyList.add(storyRadioSet);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 请求收藏音频
     *
     * @param storyRadioNo 被点击收藏的音频id
     * @param collectRelateView 被点击的收藏view
     * @param position     点击位置
     * @param isCancel     是否取消收藏（true-取消，false-收藏）
     */
    private void requestCollect(final View collectRelateView, int storyRadioNo, final int position, final boolean isCancel) {
        // Same request shape as reportPlay: a timestamp and the story's SysNo, sent both as sorted
        // JSON and as form pairs.
        String currentTime = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("time", currentTime);
        hashMap.put("SysNo", String.valueOf(storyRadioNo));
        JsonObject requestJson = RequestHelper.toSortedJson(hashMap);
        List<NameValuePair> nameValuePairs = RequestHelper.toNameValuePairs(hashMap);
        // The endpoint is picked by isCancel: one to remove the collect, one to add it.
        ApiClient.postFormToGateway(this, isCancel ? "taleteling/CancelCollect" : "taleteling/collect",
                nameValuePairs, requestJson, currentTime, new JsonResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        try {
                            JSONObject response = new JSONObject(responseString);
                            String responseCode = response.getString("Code");
                            String message = response.getString("Message");
                            String result = response.getString("Result");
                            // Success needs both Code "OK" and the Result string "true"; anything
                            // else shows the server message and leaves the UI unchanged.
                            if (responseCode.equals("OK") && result.equals("true")) {
                                AppUtils.showToast(StoryRadioSetActivity.this, isCancel ? "\u53d6\u6d88\u6210\u529f" : "\u6536\u85cf\u6210\u529f");
                                // The tapped view is updated directly and the model is updated
                                // too, so the next adapter redraw shows the same state.
                                collectRelateView.setSelected(!isCancel);
                                storyList.get(position).setIsCollected(isCancel ? false : true);
                                // The count never drops below zero: cancelling at 0 stays 0,
                                // cancelling at 3 gives 2, and collecting at 3 gives 4.
                                storyList.get(position).setCollectCount(isCancel ?
                                        (storyList.get(position).getCollectCount() == 0 ? 0 : storyList.get(position).getCollectCount() - 1) :
                                        storyList.get(position).getCollectCount() + 1);
                                adapter.notifyDataSetChanged();
                            } else {
                                AppUtils.showToast(StoryRadioSetActivity.this, message);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // A failed request is only logged; the collect view and counts stay as
                        // they were.
                        AppUtils.logError("StoryRadioSetActivity", responseString);
                    }
                });
    }

    /**
     * 上报播放请求
     *
     * @param storyRadioNo 音频id
     */
    private void reportPlay(int storyRadioNo) {
        // Sent without changing the UI; a toast appears only if the server answers with an error
        // code or a Result other than "true".
        String currentTime = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("time", currentTime);
        hashMap.put("SysNo", String.valueOf(storyRadioNo));
        JsonObject requestJson = RequestHelper.toSortedJson(hashMap);
        List<NameValuePair> nameValuePairs = RequestHelper.toNameValuePairs(hashMap);
        ApiClient.postFormToGateway(StoryRadioSetActivity.this,
                "taleteling/play", nameValuePairs, requestJson, currentTime, new JsonResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        try {
                            JSONObject response = new JSONObject(responseString);
                            String responseCode = response.getString("Code");
                            String message = response.getString("Message");
                            String result = response.getString("Result");
                            if (!responseCode.equals("OK") || !result.equals("true")) {
                                AppUtils.showToast(StoryRadioSetActivity.this, message);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // Failures are only logged; the play count was already raised locally in
                        // updatePlayState.
                        AppUtils.logError("StoryRadioSetActivity", responseString);
                    }
                });
    }

    /**
     * 更新tab选中状态，并暂停当前播放
     *
     * @param morningNeedsLoad    早餐故事是否为当前选中
     * @param englishNeedsLoad    英语磨耳朵是否为当前选中
     * @param newStoryNeedsLoad   新故事是否为当前选中
     * @param myCollectNeedsLoad  我的收藏是否为当前选中
     * @param sleepStoryNeedsLoad 哄睡故事是否为当前选中
     */
    private void selectTab(boolean morningNeedsLoad, boolean englishNeedsLoad, boolean newStoryNeedsLoad,
                           boolean myCollectNeedsLoad, boolean sleepStoryNeedsLoad) {
        // Each call from onClick passes exactly one true flag, so only the newly chosen tab counts
        // as selected.
        this.morningNeedsLoad = morningNeedsLoad;
        this.englishNeedsLoad = englishNeedsLoad;
        this.newStoryNeedsLoad = newStoryNeedsLoad;
        this.myCollectNeedsLoad = myCollectNeedsLoad;
        this.sleepStoryNeedsLoad = sleepStoryNeedsLoad;
        // Stops the current track before loadStories replaces the list; the size check covers a
        // playIndex left beyond a shorter list, and pausePlayback does nothing without a player.
        if (playIndex < storyList.size()) {
            pausePlayback(playIndex);
        }
    }

    /**
     * Logs a channel-level event carrying the channel name and the FID from the app preferences.
     */
    private void trackChannelEvent(String eventId, String channelName) {
        Properties prop = new Properties();
        prop.put("ChannelName", channelName);
        prop.put("FID", FFApp.getInstance().getDqcPrefs().getFid());
        AppUtils.trackEvent(StoryRadioSetActivity.this, eventId, prop);
    }

    /**
     * Logs a per-story event carrying the current channel name, story id, title and narrator;
     * isAddFidParam also adds the narrator's FancyId.
     */
    private void trackStoryEvent(String eventId, StoryRadioSet storyRadioSet, boolean isAddFidParam) {
        Properties prop = new Properties();
        prop.put("FID", FFApp.getInstance().getDqcPrefs().getFid());
        prop.put("ChannelName", channelName);
        prop.put("AudioId", storyRadioSet.getStoryRadioNo());
        prop.put("AudioName", storyRadioSet.getBookName());
        prop.put("AudioAuthorNickName", storyRadioSet.getTeacherName());
        if (isAddFidParam) {
            prop.put("AudioAuthorFID", storyRadioSet.getFancyId());
        }
        AppUtils.trackEvent(StoryRadioSetActivity.this, eventId, prop);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the media player when the screen goes away; it may be null if nothing was ever
        // played or if the last track finished.
        if (audioPlayer != null) {
            audioPlayer.release();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.story_radio_set_back:
                finish();
                break;
            case R.id.tv_breakfast_story:
                // channelName is set before the early exit, so analytics name the tapped tab even
                // when no reload follows.
                channelName = "\u65e9\u9910\u6545\u4e8b";
                // Skips the reload when this tab is already selected and the list has rows; an
                // empty list is loaded again.
                if (morningNeedsLoad && storyList.size() != 0) {
                    break;
                }
                selectTab(true, false, false, false, false);
                loadStories("bfstory", false, false);
                wordImg.setImageResource(R.drawable.story_radio_set_morning_word);
                break;
            case R.id.tv_english_story:
                channelName = "\u82f1\u8bed\u78e8\u8033\u6735";
                if (englishNeedsLoad && storyList.size() != 0) {
                    break;
                }
                selectTab(false, true, false, false, false);
                loadStories("engstory", false, false);
                wordImg.setImageResource(R.drawable.story_radio_set_english_word);
                break;
            case R.id.tv_new_story:
                channelName = "\u65b0\u6545\u4e8b";
                if (newStoryNeedsLoad && storyList.size() != 0) {
                    break;
                }
                selectTab(false, false, true, false, false);
                loadStories("newstory", false, false);
                wordImg.setImageResource(R.drawable.story_radio_set_new_word);
                break;
            case R.id.tv_my_collect:
                channelName = "\u6211\u7684\u6536\u85cf";
                // The collected list needs a login; on redirect the tab flags and list stay as
                // they were, though channelName has already changed.
                if (!AppUtils.isLoggedIn()) {
                    AppUtils.startLogin(StoryRadioSetActivity.this);
                    break;
                }
                if (myCollectNeedsLoad && storyList.size() != 0) {
                    break;
                }
                selectTab(false, false, false, true, false);
                // In collect mode the channel id is not sent, so this string only becomes
                // currentChannelId.
                loadStories("sleepstory", true, false);
                wordImg.setImageResource(R.drawable.story_radio_set_collect_word);
                break;
            case R.id.tv_sleep_story:
                channelName = "\u54c4\u7761\u6545\u4e8b";
                if (sleepStoryNeedsLoad && storyList.size() != 0) {
                    break;
                }
                selectTab(false, false, false, false, true);
                loadStories("sleepstory", false, false);
                wordImg.setImageResource(R.drawable.story_radio_set_sleep_word);
                break;
            case R.id.play_all_img:
            case R.id.tv_play_all:
                // Play-all starts at row 0 and plays its first URL directly, skipping the toggle;
                // the completion listener then continues row by row to the end of the list.
                trackChannelEvent("StoryStation-AudioPlayAll", channelName);
                playIndex = 0;
                playPosition(0, false);
                break;
            default:
                break;
        }
    }
}
