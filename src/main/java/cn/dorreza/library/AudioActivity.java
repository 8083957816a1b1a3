/*
 * Shows a paged, sortable list of user recordings for one book and lets the user play, like or
 * record them. onCreate reads the book fields from the Intent, builds a RecyclerView whose
 * AudioListAdapter is wrapped in a LoadMoreAdapter, then loads page 1. Sort changes reload page 1
 * and scroll-to-end loads the next page, both through loadAudioList, which fills the shared
 * userAudioList that the adapter displays. Play and like taps reported by the adapter are posted
 * to the server, and a successful like updates its row in place.
 */
package cn.dorreza.library;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.UserAudio;
import cn.dorreza.library.views.adapters.AudioListAdapter;
import cn.dorreza.library.views.adapters.LoadMoreAdapter;

import com.drabeto.borrow.R;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * The book fields come from the launching Intent in onCreate and are passed unchanged to the
     * adapter, the requests and RecordActivity.
     */
    private String bookImgUrl;
    private String bookIsbn;
    private String officialAudioUrl;
    private String bookName;

    /**
     * One-based page number sent as PageIndex. It is reset to 1 for a fresh load and incremented
     * before each load-more request.
     */
    private int pageIndex = 1;
    /**
     * Current sort order, sent as SortType. It changes only through onSortChanged, so load-more
     * keeps paging in the same order.
     */
    private int sortType = 0;
    /**
     * True until the LoadMoreAdapter's first onLoadMore call. That call is swallowed because
     * onCreate already requests page 1.
     */
    private boolean firstLoad = true;

    private RecyclerView recyclerView;
    private AudioListAdapter audioListAdapter;
    private LoadMoreAdapter loadMoreAdapter;

    /**
     * Handed to AudioListAdapter in initRecyclerView and edited in place: cleared, refilled or
     * appended. The adapter must be notified after each change.
     */
    private ArrayList<UserAudio> userAudioList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_audio);

        Intent intent = getIntent();
        bookIsbn = intent.getStringExtra("isbn");
        bookName = intent.getStringExtra("book_name");
        officialAudioUrl = intent.getStringExtra("official_audio_url");
        bookImgUrl = intent.getStringExtra("book_img_url");

        initViews();

        // false selects a fresh load, which means page 1 and a list that is replaced when the
        // reply succeeds.
        loadAudioList(this, sortType, false);
    }

    private void initViews() {
        RelativeLayout rlAudioTitle = (RelativeLayout) findViewById(R.id.rl_audio_title);
        rlAudioTitle.setOnClickListener(this);
        ImageButton backImg = (ImageButton) findViewById(R.id.btn_back);
        backImg.setOnClickListener(this);
        ImageView recordImg = (ImageView) findViewById(R.id.record_img);
        recordImg.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.rv_audio);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Must run before the setListener call below, because this is where audioListAdapter is
        // created.
        initRecyclerView(recyclerView);

        // The adapter reports row actions here. Each one goes to a method of this activity, with
        // AudioActivity.this as the Context for toasts and requests.
        audioListAdapter.setListener(new AudioListAdapter.AudioActionListener() {
            @Override
            public void onRankChanged(int sortType) {
                onSortChanged(sortType);
            }

            @Override
            public void onPlayed(int userAudioNo) {
                requestPlayAudio(AudioActivity.this, userAudioNo);
            }

            @Override
            public void onLike(final UserAudio mAudio, final int position) {
                requestLikeAudio(AudioActivity.this, mAudio, position);
            }
        });
    }

    private void initRecyclerView(RecyclerView recyclerView) {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);

        // The adapter is given userAudioList itself, so edits made in loadAudioList and
        // parseAudioList show up once the adapter is notified.
        audioListAdapter = new AudioListAdapter(this, officialAudioUrl, bookImgUrl, userAudioList,true);
        // The RecyclerView shows this wrapper around audioListAdapter. It calls onLoadMore when
        // more rows are wanted, and onLoadFinished tells it whether another page may follow.
        loadMoreAdapter = new LoadMoreAdapter(this, audioListAdapter, new LoadMoreAdapter.LoadMoreListener() {

            @Override
            public void onLoadMore() {
                // 防止第一次进入时就调用此方法
                if (firstLoad) {
                    // Only the first call is dropped; every later call loads the next page in the
                    // current sort order.
                    firstLoad = false;
                } else {
                    AppUtils.log("AudioActivity","audio onAfterLoadMoreRequested");
                    loadAudioList(AudioActivity.this, sortType, true);
                }
            }

            @Override
            public void onLoadPrevious() {

            }
        });
        recyclerView.setAdapter(loadMoreAdapter);
    }

    /**
     * Stores the new order, then reloads from page 1 so that rows from different orders are not
     * mixed on one list.
     */
    private void onSortChanged(int sortType) {
        this.sortType = sortType;
        loadAudioList(this, sortType, false);
    }

    /**
     * Builds one parameter map and sends it both as a sorted JSON body and as name-value pairs,
     * with the same timestamp also passed to ApiClient. getMore true appends the next page; false
     * resets to page 1 and replaces the list. Example: after two load-more calls pageIndex is 3,
     * and a sort change then sends PageIndex 1 and clears the list once the reply arrives.
     */
    private void loadAudioList(final Context context, int sortType, final boolean getMore) {
        // 网络请求参数
        String timestamp =AppUtils.getCurrentTime()+"";
        HashMap<String, String> params = new HashMap<>();
        params.put("time", timestamp);
        params.put("ISBN", bookIsbn);
        params.put("SortType", String.valueOf(sortType));
        if (getMore) {
            pageIndex++;
        } else {
            pageIndex = 1;
        }
        params.put("PageIndex", String.valueOf(pageIndex));
        // The page size of 10 is the same threshold onSuccess uses to decide whether another page
        // may exist.
        params.put("PageSize", String.valueOf(10));

        JsonObject postBody = RequestHelper.toSortedJson(params);
        List<NameValuePair> queryParams = RequestHelper.toNameValuePairs(params);

        // taleteling/get-list
        ApiClient.sendRequest(context, "taleteling/get-list", queryParams, postBody, timestamp, new JsonResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                AppUtils.log("AudioActivity---getRecordData---", s);
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    String resultCode = jsonObject.getString("Code");
                    String resultMsg = jsonObject.getString("Message");
                    if (resultCode.equals("OK")) {
                        // The list is cleared only when a reply succeeds, so a failed fresh load
                        // leaves the old rows on screen.
                        if (!getMore) {
                            userAudioList.clear();
                        }
                        String result = jsonObject.getString("Result");
                        // getString turns a JSON null Result into the text "null". This check
                        // separates an empty result, which ends paging, from a result object.
                        if (!result.equals("null")) {
                            JSONObject resultObj = jsonObject.getJSONObject("Result");

                            parseAudioList(resultObj);
                            // Notify after parsing so the adapter redraws with the appended or
                            // replaced rows.
                            audioListAdapter.notifyDataSetChanged();

                            JSONArray valuesArray = resultObj.getJSONArray("TValues");
                            // 每页数据不少于10条，可以继续加载更多
                            loadMoreAdapter.onLoadFinished((valuesArray.length() >= 10));
                        } else {
                            loadMoreAdapter.onLoadFinished(false);
                        }
                    } else {
                        // A non-OK Code shows the server's Message to the user and leaves the list
                        // unchanged.
                        AppUtils.showToast(context, resultMsg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                AppUtils.log("AudioActivity", s);
                // A network failure stops further loading and leaves the list as it is.
                loadMoreAdapter.onLoadFinished(false);
            }
        });
    }

    /**
     * Appends one UserAudio to userAudioList for each TValues entry. The opt getters give 0, false
     * or an empty string for missing fields. getJSONArray throws when an entry has no AudioList;
     * the catch then ends the loop, and entries already added stay in the list.
     */
    private void parseAudioList(JSONObject jsonObject) {
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("TValues");
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                UserAudio mAudio = new UserAudio();
                JSONObject json = jsonArray.getJSONObject(i);

                mAudio.setUserAudioNo(json.optInt("SysNo"));
                mAudio.setPlayCount(json.optInt("PlayCount"));
                mAudio.setLikeCount(json.optInt("LikeCount"));
                mAudio.setIsLiked(json.optBoolean("Liked"));
                mAudio.setRank(json.optInt("Ranking"));
                mAudio.setUserNickName(json.optString("UserNickName"));
                mAudio.setISBN(json.optString("BookISBN"));
                mAudio.setBookName(json.optString("BookName"));
                mAudio.setUserHeadPicUrl(json.optString("UserPortrait"));
                mAudio.setIsSelfAudio(json.optBoolean("SelfFlag"));
                mAudio.setBookImgUrl(json.optString("BookFrontCover"));
                mAudio.setAudioTitle(json.optString("Title"));
                mAudio.setAudioDes(json.optString("Description"));
                mAudio.setAudioCreateDate(json.optLong("CreateDate"));
                mAudio.setAudioTime(json.optInt("RecordingDate"));
                mAudio.setAudioTime(json.optInt("RecordingDate"));

                // Each AudioList element becomes one URL string, kept in server order.
                List<String> audioPathList = new ArrayList<>();
                JSONArray audioList = json.getJSONArray("AudioList");
                int audioCount = audioList.length();
                for (int j = 0; j < audioCount; j++) {
                    String audioUrl = audioList.optString(j);
                    audioPathList.add(audioUrl);
                }
                mAudio.setAudioUrlList(audioPathList);
                userAudioList.add(mAudio);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports a play of the recording with this SysNo. The success reply is ignored and failures
     * are only logged, so the list is not refreshed.
     */
    private void requestPlayAudio(final Context context, int recordSysNo) {
        String timestamp = AppUtils.getCurrentTime()+"";
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("time", timestamp);
        paramsMap.put("SysNo", String.valueOf(recordSysNo));

        JsonObject bodyJson = RequestHelper.toSortedJson(paramsMap);
        List<NameValuePair> formParams = RequestHelper.toNameValuePairs(paramsMap);
        // 发送的网络请求 "taleteling/play"
        ApiClient.sendRequest(context, "taleteling/play", formParams, bodyJson, timestamp, new JsonResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, String s) {

            }

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                AppUtils.log("AudioActivity", s);
            }
        });
    }

    /**
     * Sends a like for one recording. Only Code OK with Result "true" changes anything: the model
     * is marked liked, its count goes up by one locally (for example 4 to 5), and only the row at
     * position is redrawn. Any other OK Result does nothing, and a non-OK Code shows the server's
     * Message.
     */
    private void requestLikeAudio(final Context context, final UserAudio userAudio, final int position) {
        // 网络请求参数
        String timestamp =AppUtils.getCurrentTime() + "";
        HashMap<String, String> params = new HashMap<>();
        params.put("time", timestamp);
        params.put("SysNo", String.valueOf(userAudio.getUserAudioNo()));

        JsonObject postBody = RequestHelper.toSortedJson(params);
        List<NameValuePair> queryParams = RequestHelper.toNameValuePairs(params);
        // 发送的网络请求
        ApiClient.sendRequest(context, "taleteling/like", queryParams, postBody, timestamp, new JsonResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    String resultCode = jsonObject.getString("Code");
                    if (resultCode.equals("OK")) {
                        String result = jsonObject.getString("Result");
                        if (result.equals("true")) {
                            AppUtils.showToast(context, "点赞成功");
                            userAudio.setIsLiked(true);
                            int likeCount = userAudio.getLikeCount();
                            userAudio.setLikeCount(likeCount + 1);
                            audioListAdapter.notifyItemChanged(position);
                        }
                    } else {
                        String resultMsg = jsonObject.getString("Message");
                        AppUtils.showToast(context, resultMsg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                AppUtils.log("AudioActivity", s);
            }
        });
    }

    /**
     * Passes the book under the extra keys isbn, name and picurl, which differ from the keys this
     * activity reads in onCreate.
     */
    private void openRecordActivity() {
        Intent intent = new Intent();
        intent.putExtra("isbn", bookIsbn);
        intent.putExtra("name", bookName);
        intent.putExtra("picurl", bookImgUrl);
        intent.setClass(this, RecordActivity.class);
        startActivity(intent);
    }

    /**
     * Tears down the adapter's playback resources. It unregisters the adapter's phone-state
     * listener with LISTEN_NONE when one exists, then releases the adapter's audioPlayer.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 释放音频资源
        if (audioListAdapter.phoneCallListener != null) {
            ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(audioListAdapter.phoneCallListener,
                    PhoneStateListener.LISTEN_NONE);
        }
        audioListAdapter.audioPlayer.release();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            // Tapping the title bar jumps the list back to the top.
            case R.id.rl_audio_title:
                recyclerView.scrollToPosition(0);
                break;
            case R.id.record_img:
                openRecordActivity();
                break;
        }
    }

}
