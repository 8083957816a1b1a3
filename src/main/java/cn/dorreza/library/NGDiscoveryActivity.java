/*
 * Builds a discovery screen whose vertical RecyclerView shows "floors" described by a JSON config
 * held in preferences, fills each floor's item list through paged gateway requests, and opens a
 * music screen after three channel loads made one after another. The shared floors list of maps is
 * the adapter's data and also the target of the async callbacks, which find their floor by index
 * and append to that map's "List". Pull-to-refresh empties floors and rebuilds them, and every
 * load callback ends the refresh indicator. Share flags in preferences are set when UnLockActivity
 * returns a result, checked in onStart to request a share recharge, and a member broadcast
 * triggers the same request.
 */
package cn.dorreza.library;

import cn.dorreza.library.common.Logger;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ScrollView;

import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.NGShareHelper;
import cn.dorreza.library.lib.handmark.pulltorefresh.library.NGPullToRefreshScrollView;
import cn.dorreza.library.lib.handmark.pulltorefresh.library.PullToRefreshBase;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.NGMusic;
import cn.dorreza.library.model.NGRecycleViewItem;
import cn.dorreza.library.views.adapters.NgFloorAdapter;

import com.alibaba.fastjson.JSON;
import com.facebook.drawee.view.SimpleDraweeView;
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

/**
 * Handles its own back button click; every other tap arrives through the adapter's music and
 * unlock listeners.
 */
public class NGDiscoveryActivity extends Activity implements View.OnClickListener {

    public static  boolean sRefreshing=false;

    private View rootView;
    private ImageButton backButton;
    private SimpleDraweeView logoImage;
    private RecyclerView recyclerView;
    private NgFloorAdapter floorAdapter;
    /**
     * Registered in onCreate and released in onDestroy, so a broadcast triggers a recharge request
     * only while the activity exists.
     */
    private MemberReceiver memberReceiver;

    /**
     * Filled by loadMusicChannel for index 0, 1 and 2 and handed to NGMusicActivity; each is
     * cleared before refilling, so repeated taps replace the songs rather than add to them.
     */
    private ArrayList<NGMusic> sleepMusics=new ArrayList<>();
    private ArrayList<NGMusic> attentionMusics=new ArrayList<>();
    private ArrayList<NGMusic> pressureMusics=new ArrayList<>();
    private NGPullToRefreshScrollView pullToRefresh;
    private ScrollView scrollView;
    /**
     * Position in the music loading chain: 0 loads sleep, 1 attention, 2 pressure, 3 launches the
     * music screen; it returns to 0 on launch or on an empty result.
     */
    private int loadStep=0;
    /**
     * Tab picked by the tapped image and forwarded as the "tab_music" extra once all three
     * channels have loaded.
     */
    private int tabIndex;
    private final String title="OW英语分级阅读课程";
    /**
     * Each map holds the keys FloorImage, FloorName, FloorDateShow, LoadMore, Loading, FloorType,
     * PageIndex, FloorID, MemberName, MemberProductURL and usually "List", an ArrayList of
     * NGRecycleViewItem; the adapter gets this same list instance, so changes here show after
     * notifyDataSetChanged.
     */
    private List<Map> floors=new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView= LayoutInflater.from(this).inflate(R.layout.activity_ng_discovery,null);
        setContentView(rootView);
        // Views must be bound before setUpUi, and setUpUi must run before loadData, because
        // buildFloors hands floorAdapter to request callbacks that call notifyDataSetChanged on
        // it.
        bindViews(rootView);
        setUpUi();
        loadData();
        showTopAd();
        // Both share flags are cleared on creation so onStart, which runs right after onCreate,
        // does not send a recharge request for a share left over from an earlier visit.
        FFApp.getInstance().getDqcPrefs().setNGShareToMoment(false);
        FFApp.getInstance().getDqcPrefs().setShareToFriend(false);
        registerMemberReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterMemberReceiver();
    }

    private void setUpUi() {
        setupRecycler();
        setupRefresh();
    }

    private void loadData() {
       buildFloors();
    }

    private void bindViews(View rootView) {
        backButton= (ImageButton) rootView.findViewById(R.id.ng_discovery_back);
        logoImage = (SimpleDraweeView) rootView.findViewById(R.id.ng_logo_img);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_ll);
        pullToRefresh = (NGPullToRefreshScrollView) rootView.findViewById(R.id.mPullToRefreshScrollView);
        // The inner ScrollView is kept so showTopAd can scroll it back to the top.
        scrollView=pullToRefresh.getRefreshableView();
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        backButton.setOnClickListener(this);
    }

    private void setupRefresh() {
        pullToRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // Floors are emptied before rebuilding so buildFloors appends fresh maps instead
                // of duplicating them; the adapter is notified only when a load callback succeeds.
                floors.clear();
                 loadData();
            }
        });
    }

    private void setupRecycler(){
        configureLayoutManager(recyclerView, LinearLayoutManager.VERTICAL);
        floorAdapter = new NgFloorAdapter(NGDiscoveryActivity.this,floors);
        recyclerView.setAdapter(floorAdapter);
        floorAdapter.setMusicListener(new NgFloorAdapter.OnMusicClickListener() {
            @Override
            public void onMusicClick(int viewId) {
                // music_img and sleep_img both open tab 0, and only music_img also logs an event;
                // every tap continues the chain from the current loadStep.
                switch (viewId){
                    case R.id.music_img:
                        logEvent("NGClub-FloorName","NGMusic");
                        tabIndex=0;
                        dispatchNextStep();
                        break;
                    case R.id.sleep_img:
                        tabIndex=0;
                        dispatchNextStep();
                        break;
                    case R.id.focus_img:
                        tabIndex=1;
                        dispatchNextStep();
                        break;
                    case R.id.press_img:
                        tabIndex=2;
                        dispatchNextStep();
                        break;
                }
            }
        });
        floorAdapter.setUnlockListener(new NgFloorAdapter.OnUnlockListener() {
            @Override
            public void onNoPermission() {
                // Request code 0 is the one onActivityResult checks to read the chosen share type.
                Intent intent =new Intent();
                intent.setClass(NGDiscoveryActivity.this,UnLockActivity.class);
                startActivityForResult(intent,0);
            }
        });
    }
    private void showTopAd() {
        // Looks through the config's "TopPNG" array for an entry whose PNGID is "xxtsj", shows its
        // ADImage in the logo view and scrolls to the top; scrolling is posted so it runs after
        // layout. Invalid JSON or a missing key is printed and leaves the logo untouched.
        if (!AppUtils.isEmpty(FFApp.getInstance().getDqcPrefs().getNgClubConfig())) {
            Logger.log("NGClubConfig" + FFApp.getInstance().getDqcPrefs().getNgClubConfig());
            try {
                JSONArray AD = new JSONObject(FFApp.getInstance().getDqcPrefs().getNgClubConfig()).getJSONArray("TopPNG");
                for (int i = 0; i < AD.length(); i++) {
                    JSONObject temp = (JSONObject) AD.get(i);
                    if(temp.getString("PNGID").equals("xxtsj")){
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.fullScroll(ScrollView.FOCUS_UP);
                            }
                        });
                        logoImage.setVisibility(View.VISIBLE);
                        logoImage.setImageURI(AppUtils.getImageUri(temp.getString("ADImage")));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Walks the config's NGClubFloor array one step past its end. Entries named "咿咿呀呀" are
     * skipped, the last entry is replaced by an empty "欧洲音乐" placeholder with no request, the
     * others are copied with PageIndex "1", and at index == length a fixed "咿咿呀呀" floor is
     * appended and loaded. Example: entries A (Course), B (Video), C give floors [A, B, 欧洲音乐,
     * 咿咿呀呀], with a course request for A, a channel request for index 1 and a channel-list request
     * for index 3.
     */
    private void buildFloors(){
        try {
            JSONArray NGClubFloor = new JSONObject(FFApp.getInstance().getDqcPrefs()
                    .getNgClubConfig()).getJSONArray("NGClubFloor");
            // With an empty NGClubFloor array, i starts equal to the length, so only the fixed
            // floor is added; a parse failure stops the loop and keeps the floors added so far.
            for (int i = 0; i <= NGClubFloor.length(); i++) {
                if(i==NGClubFloor.length()){
                    Map rvItem=new HashMap();
                    rvItem.put("FloorImage", "3cd087aafe24d5f597a6940d315ccdd7");
                    rvItem.put("FloorName","咿咿呀呀");
                    rvItem.put("FloorDateShow", "Week");
                    rvItem.put("LoadMore",true);
                    rvItem.put("Loading", false);
                    rvItem.put("FloorType", "Web");
                    rvItem.put("PageIndex", "1");
                    rvItem.put("FloorID", "yyyy");
                    rvItem.put("MemberName", "小小探索家会员");
                    rvItem.put("MemberProductURL", "http://mall.store.example/goods/detail.html?goodsId=10000019014");
                    floors.add(rvItem);
                    ArrayList<NGRecycleViewItem> itemDatas = new ArrayList<>();
                    // The item list is put into the map before loadFloorResources, since its
                    // callback reads "List" from this map.
                    rvItem.put("List", itemDatas);
                    // floors.size() - 1 is the index of the map just added; the callback looks the
                    // floor up by this index later, and the return ends the loop because this is
                    // the final step.
                    loadFloorResources(floors.size() - 1, floorAdapter,true);
                    return;
                }
                JSONObject temp = (JSONObject) NGClubFloor.get(i);
                if (temp.getString("FloorName").equals("咿咿呀呀")) {

                } else if(i+1==NGClubFloor.length()){
                    Map rvItem=new HashMap();
                    rvItem.put("FloorImage", "");
                    rvItem.put("FloorName","欧洲音乐");
                    rvItem.put("FloorDateShow", "");
                    rvItem.put("LoadMore",true);
                    rvItem.put("Loading", false);
                    // The placeholder keeps every key the adapter reads but gets no request, so
                    // its List stays empty.
                    rvItem.put("FloorType", "");
                    rvItem.put("PageIndex", "");
                    rvItem.put("FloorID", "");
                    rvItem.put("MemberName", "");
                    rvItem.put("MemberProductURL","");
                    floors.add(rvItem);
                    ArrayList<NGRecycleViewItem> itemDatas = new ArrayList<>();
                    rvItem.put("List", itemDatas);
                } else {
                    Map rvItem=new HashMap();
                    rvItem.put("FloorImage", temp.optString("FloorImage"));
                    rvItem.put("FloorName", temp.optString("FloorName"));
                    rvItem.put("FloorDateShow", temp.optString("FloorDateShow"));
                    rvItem.put("LoadMore",true);
                    rvItem.put("Loading", false);
                    rvItem.put("FloorType", temp.optString("FloorType"));
                    rvItem.put("PageIndex", "1");
                    rvItem.put("FloorID", temp.optString("FloorID"));
                    rvItem.put("MemberName", temp.optString("MemberName"));
                    rvItem.put("MemberProductURL", temp.optString("MemberProductURL"));
                    floors.add(rvItem);
                    // FloorType is compared case-sensitively; a floor with any other type gets no
                    // "List" key and no request.
                    if (temp.getString("FloorType").equals("Course")) {
                        ArrayList<NGRecycleViewItem> itemDatas = new ArrayList<>();
                        rvItem.put("List", itemDatas);
                        // The item list itself is passed with isRefresh true, so a reply replaces
                        // whatever the list already holds.
                        loadCourseFacade(rvItem.get("FloorID").toString(),"",itemDatas,floorAdapter,true);
                    } else if (temp.getString("FloorType").equals("Video")){
                        ArrayList<NGRecycleViewItem> itemDatas = new ArrayList<>();
                        rvItem.put("List", itemDatas);
                        // The floor's index is passed instead of its list, because
                        // loadFloorResources reads FloorID and PageIndex from the map.
                        loadFloorResources(floors.size() - 1, floorAdapter,false);
                    } else if(temp.getString("FloorType").equals("Web")){
                        ArrayList<NGRecycleViewItem> itemDatas = new ArrayList<>();
                        rvItem.put("List", itemDatas);
                        loadFloorResources(floors.size() - 1, floorAdapter,false);
                    }
                }



            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * setHasFixedSize tells the RecyclerView that adapter content changes do not alter its own
     * size, so it can skip relayout of itself on updates.
     */
    private void configureLayoutManager(RecyclerView recyclerView, int orientation) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(orientation);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs again when the user comes back from sharing; if the previous share did not already
        // succeed and either share flag is set, both flags are cleared first so the recharge is
        // requested once per share.
        if(!FFApp.getInstance().getDqcPrefs().isNGAndLittleReaderShareSuccess() && ( FFApp.getInstance().getDqcPrefs().isNGShareToMoment()|| FFApp.getInstance().getDqcPrefs().isShareToFriend())){
            FFApp.getInstance().getDqcPrefs().setNGShareToMoment(false);
            FFApp.getInstance().getDqcPrefs().setShareToFriend(false);
            requestShareRecharge();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results from UnLockActivity (request code 0) are handled; share type 1 sets the
        // friend flag, 2 the moment flag, and any other value sets neither but is still passed to
        // the share helper.
        if(resultCode==RESULT_OK&&requestCode==0){
            int shareType=data.getIntExtra("wei_xin_share_type",0);
            if(shareType==1){
                FFApp.getInstance().getDqcPrefs().setShareToFriend(true);
            }else if(shareType==2){
                FFApp.getInstance().getDqcPrefs().setNGShareToMoment(true);
            }
            NGShareHelper.getInstance().share(shareType);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ng_discovery_back:
                finish();
                break;
        }
    }

    private void requestShareRecharge(){
        // The same params map, time plus MemberType "3", becomes both a sorted JSON object and
        // form pairs, and both are sent with the timestamp.
        String timestamp=String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> params = new HashMap<>();
        params.put("time", timestamp);
        params.put("MemberType",String.valueOf(3));
        final JsonObject sortedJson = RequestHelper.toSortedJson(params);
        final List<NameValuePair> formParams = RequestHelper.toNameValuePairs(params);
        ApiClient.postFormToGateway(NGDiscoveryActivity.this, "MemberShip/WeChatShareRecharge", formParams, sortedJson, timestamp,
                new JsonResponseHandler(){
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        try {
                            JSONObject response = new JSONObject(responseString);
                            String code = response.getString("Code");
                            String msg = response.getString("Message");
                            // A Code of "OK" needs no further action here; any other code shows
                            // the server's Message as a toast, and a body that isn't JSON is only
                            // printed.
                            if (code.equals("OK")) {

                            } else {
                                AppUtils.showToast(NGDiscoveryActivity.this, msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // Failures are only logged, so the share flags already cleared in onStart
                        // are not set again.
                        AppUtils.logError("NGDiscoveryActivity",responseString);
                    }
                });
    }

    //按频道加载楼层资源
    private void loadFloorResources(final int location,final RecyclerView.Adapter itemAdapter, boolean isBabbling) {
        String timestamp = String.valueOf(AppUtils.getCurrentTime());
        String url;
        String longChanelID = "['yyyy-dialogue','yyyy-story','yyyy-animation']";
        HashMap<String, String> params = new HashMap<>();
        params.put("time", timestamp);
        if (isBabbling) {
            params.put("ChannelIdList", longChanelID);
            params.put("QueryOrder","1");
            url = "resource/getbychannelIdList";
        }else {
            params.put("ChannelId", floors.get(location).get("FloorID").toString());
            url = "resource/getbychannelId";
        }
        params.put("ResourceType", "1");
        params.put("PageIndex", floors.get(location).get("PageIndex").toString());
        params.put("PageSize", String.valueOf(6));
        final JsonObject sortedJson = RequestHelper.toSortedJson(params);
        final List<NameValuePair> formParams = RequestHelper.toNameValuePairs(params);
        ApiClient.postFormToGateway(NGDiscoveryActivity.this, url, formParams, sortedJson, timestamp,
                new JsonResponseHandler(){
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        try {
                            JSONObject response = new JSONObject(responseString);
                            String code = response.getString("Code");
                            String msg = response.getString("Message");
                            if (code.equals("OK")) {
                                // A JSON null Result reads back as the string "null" from
                                // getString, so this check skips replies without content.
                                if (!response.getString("Result").equals("null")){
                                    JSONObject jsonObject = response.getJSONObject("Result");
                                    // Items are appended to the floor's existing list without
                                    // clearing, so a page adds to what is shown.
                                    ArrayList<NGRecycleViewItem> momSpeaks = (ArrayList<NGRecycleViewItem>) floors.get(location).get("List");
                                    // The "欧洲音乐" floor is never filled, even when a reply arrives
                                    // for it.
                                    if(!floors.get(location).get("FloorName").equals("欧洲音乐")){
                                        JSONArray jsonArray=jsonObject.getJSONArray("TValues");
                                        for (int i=0;i<jsonArray.length();i++) {
                                            NGRecycleViewItem momSpeak = new NGRecycleViewItem();
                                            JSONObject speakJson = jsonArray.getJSONObject(i);
                                            momSpeak.setNo(speakJson.optInt("SysNo"));
                                            momSpeak.setTitle(speakJson.optString("PackTitle"));
                                            momSpeak.setDescripte(speakJson.optString("PackDescription"));
                                            // ShowDate becomes the item's time and StartTime its
                                            // creation time, both read as longs defaulting to 0.
                                            momSpeak.setTime(speakJson.optLong("ShowDate"));
                                            momSpeak.setCreatTime(speakJson.optLong("StartTime"));
                                            momSpeak.setChannelId(speakJson.optString("ChannelId"));
                                            List<String> picList = new ArrayList<String>();
                                            // PackPicPath is required: if it is missing, the
                                            // JSONException ends parsing for the rest of the page
                                            // and notifyDataSetChanged is skipped.
                                            JSONArray picArray = speakJson.getJSONArray("PackPicPath");
                                            int picLength = picArray.length();
                                            for (int j = 0; j < picLength; j++) {
                                                picList.add(picArray.optString(j));
                                            }
                                            momSpeak.setPicUrlList(picList);
                                            momSpeaks.add(momSpeak);
                                        }
                                        itemAdapter.notifyDataSetChanged();
                                    }
                                }

                            } else {
                                AppUtils.showToast(NGDiscoveryActivity.this, msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                        }
                        // The refresh indicator is ended after every reply, good or bad; with
                        // several floors loading, the first reply to arrive ends it.
                        pullToRefresh.onRefreshComplete();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        pullToRefresh.onRefreshComplete();
                    }
                });
    }

    /**
     * Always asks for page "1" with six items; Category is sent as given, and buildFloors passes
     * an empty one.
     */
    private void loadCourseFacade(String FacadeId,String Category,final ArrayList<NGRecycleViewItem> adapterData,final RecyclerView.Adapter mAdapter,final boolean isRefresh){
        String timestamp = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> params = new HashMap<>();
        params.put("time", timestamp);
        params.put("FacadeId", FacadeId);
        params.put("Category", Category);
        params.put("PageIndex", "1");
        params.put("PageSize", String.valueOf(6));
        final JsonObject sortedJson = RequestHelper.toSortedJson(params);
        final List<NameValuePair> formParams = RequestHelper.toNameValuePairs(params);
        ApiClient.postFormToGateway(NGDiscoveryActivity.this, "course/facade",
                formParams, sortedJson, timestamp,
                new JsonResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        try {
                            JSONObject response = new JSONObject(responseString);
                            String code = response.getString("Code");
                            String msg = response.getString("Message");
                            if (code.equals("OK")) {
                                if (!response.getString("Result").equals("null")){
                                    JSONObject jsonObject = response.getJSONObject("Result");
                                    // The list is cleared only after a valid Result arrives, so
                                    // old items stay visible when the request fails or returns
                                    // nothing.
                                    if (isRefresh) {
                                        adapterData.clear();
                                    }
                                    JSONArray jsonArray = jsonObject.getJSONArray("TValues");
                                    int length = jsonArray.length();
                                    for (int i = 0; i < length; i++) {
                                        NGRecycleViewItem littleReader = new NGRecycleViewItem();
                                        JSONObject littleJson = jsonArray.getJSONObject(i);
                                        littleReader.setNo(littleJson.optInt("SysNo"));
                                        littleReader.setTitle(littleJson.optString("Title"));
                                        littleReader.setTime(littleJson.optLong("PublishDate"));
                                        littleReader.setCreatTime(littleJson.optLong("StartDate"));
                                        littleReader.setDescripte(littleJson.optString("Description"));
                                        List<String> pic = new ArrayList<String>();
                                        // The single FacadePicture is wrapped in a one-element
                                        // list so course items have the same shape as resource
                                        // items.
                                        pic.add(littleJson.optString("FacadePicture"));
                                        littleReader.setPicUrlList(pic);
                                        adapterData.add(littleReader);
                                    }
                                    mAdapter.notifyDataSetChanged();
                                }
                            } else {
                                AppUtils.showToast(NGDiscoveryActivity.this, msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                        }
                        pullToRefresh.onRefreshComplete();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        pullToRefresh.onRefreshComplete();
                    }
                });

    }

    /**
     * Each successful loadMusicChannel advances loadStep and calls back here, so one tap runs
     * three requests in order and then launches. Example: tapping focus_img sets tabIndex 1; step
     * 0 loads sleep, 1 attention, 2 pressure, and at 3 NGMusicActivity opens on tab 1 and loadStep
     * returns to 0.
     */
    private void dispatchNextStep(){
        switch (loadStep){
            case 0:
                loadMusicChannel("music-sleep",0);
                break;
            case 1:
                loadMusicChannel("music-attention",1);
                break;
            case 2:
                loadMusicChannel("music-pressure",2);
                break;
            case 3:

                // Reset before launching so the next tap reloads all three channels from the
                // start.
                loadStep=0;
                Intent ngMusicIntent=new Intent(NGDiscoveryActivity.this,NGMusicActivity.class);
                ngMusicIntent.putExtra("tab_music",tabIndex);
                // The three lists are passed as extras under Sleep, Pressure and Attention with
                // fixed member details, whichever tab was tapped.
                ngMusicIntent.putExtra("Sleep",sleepMusics);
                ngMusicIntent.putExtra("Pressure",pressureMusics);
                ngMusicIntent.putExtra("Attention",attentionMusics);
                ngMusicIntent.putExtra("MemberName","Our World 英语分级阅读课程会员");
                ngMusicIntent.putExtra("MemberProductURL","http://mall.store.example/goods/detail.html?goodsId=10000013512");
                startActivity(ngMusicIntent);
                break;
        }
    }
    /**
     * Requests up to 100 songs from page 1 of a channel and parses the TValues string into NGMusic
     * objects. Unlike the floor loads it does not check Code, and index selects which list is
     * replaced and which step follows.
     */
    private void loadMusicChannel(final String channelID, final int index){
        String timestamp = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> params = new HashMap<>();
        params.put("time", timestamp);
        params.put("ChannelId", channelID);
        params.put("PageIndex", "1");
        params.put("PageSize", "100");

        final JsonObject sortedJson = RequestHelper.toSortedJson(params);
        final List<NameValuePair> formParams = RequestHelper.toNameValuePairs(params);
        ApiClient.postFormToGateway(NGDiscoveryActivity.this, "resource/getbychannelId",
                formParams, sortedJson, timestamp,
                new JsonResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        Logger.json(responseString);
                        try {
                            JSONObject response = new JSONObject(responseString);
                            if (!response.getString("Result").equals("null")){
                                JSONObject result = response.getJSONObject("Result");
                                String tValues = result.getString("TValues");
                                ArrayList<NGMusic> musics = (ArrayList<NGMusic>) JSON.parseArray(tValues, NGMusic.class);
                                // An empty or null song list, like a null Result, resets loadStep
                                // to 0 and shows the "暂无内容" toast, so the next tap starts over.
                                if (musics != null && musics.size()!=0) {
                                    switch (index){
                                        case 0:
                                            sleepMusics.clear();
                                            sleepMusics.addAll(musics);
                                            loadStep=1;
                                            dispatchNextStep();
                                            break;
                                        case 1:
                                            attentionMusics.clear();
                                            attentionMusics.addAll(musics);
                                            loadStep=2;
                                            dispatchNextStep();
                                            break;
                                        case 2:
                                            pressureMusics.clear();
                                            pressureMusics.addAll(musics);
                                            loadStep=3;
                                            dispatchNextStep();
                                            break;
                                    }
                                }else {
                                    loadStep=0;
                                    AppUtils.showToast(NGDiscoveryActivity.this, "暂无内容");
                                }
                            }else {
                                loadStep=0;
                                AppUtils.showToast(NGDiscoveryActivity.this, "暂无内容");
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();

                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                    }
                });
    }

    private void registerMemberReceiver() {
        memberReceiver = new MemberReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // Any "ng_become_member_action" broadcast received while the activity exists sends a share
        // recharge request.
        intentFilter.addAction("ng_become_member_action");
        registerReceiver(memberReceiver, intentFilter);
    }

    private void unregisterMemberReceiver() {
        // The null check and the reset to null keep this from unregistering twice, which Android
        // rejects with an IllegalArgumentException.
        if (memberReceiver != null) {
            unregisterReceiver(memberReceiver);
            memberReceiver = null;
        }
    }

    class MemberReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            requestShareRecharge();
        }
    }

    /**
     * Writes the event to the log, then tracks it with the user's FID and the given channel name
     * as properties.
     */
    private void logEvent(String eventId,String chanel) {
        AppUtils.log("NGmaidian","==eventId==="+eventId+"===chanel====="+chanel);
        Properties prop = new Properties();
        prop.put("FID", FFApp.getInstance().getDqcPrefs().getFid());
        prop.put("ChannelName", chanel);
        AppUtils.trackEvent(this, eventId, prop);
    }
}
