/*
 * Builds the home recommendation screen: a pull-to-refresh list of recommended items under a large
 * header. The header holds an ad banner, borrow and reserve counts, a row of borrowed book covers,
 * a quote and category shortcuts. onCreateView inflates the layout, initViews wires the widgets
 * and starts the first load through refreshData, and bindListeners attaches the click and refresh
 * handlers. refreshData loads banner ads, then either the borrow list (logged in) or a random
 * quote, and always page 1 of the home feed. On network failure, the borrow list and the feed fall
 * back to raw JSON strings kept in DataCache under "facadeTop" and "facadeHome".
 */
package cn.dorreza.library.views;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dorreza.library.BeautifulKindergartenActivity;
import cn.dorreza.library.BookInfoActivity;
import cn.dorreza.library.BookShelfActivity;
import cn.dorreza.library.ClassifyActivity;
import cn.dorreza.library.FFApp;
import cn.dorreza.library.GoldTeacherActivity;
import cn.dorreza.library.IMInfoActivity;
import cn.dorreza.library.MipcaActivityCapture;
import cn.dorreza.library.MyQRActivity;
import cn.dorreza.library.NGDiscoveryActivity;
import cn.dorreza.library.NGLoadMoreActivity;
import cn.dorreza.library.OurWorldActivity;
import cn.dorreza.library.PlayVedioActivity;
import cn.dorreza.library.SearchActivity;
import cn.dorreza.library.StoryRadioSetActivity;
import cn.dorreza.library.common.AdManager;
import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.DataCache;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.lib.handmark.pulltorefresh.library.PullToRefreshBase;
import cn.dorreza.library.lib.handmark.pulltorefresh.library.PullToRefreshListView;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.RankDetails;
import cn.dorreza.library.model.Recommend;
import cn.dorreza.library.model.RecommendEntity;
import cn.dorreza.library.views.adapters.RecommendAdapter;
import cn.dorreza.library.views.adapters.RecommendBookAdapter;
import cn.dorreza.library.views.controls.BannerLayout;
import cn.dorreza.library.views.controls.ImgHorizontalScrollView;

import com.drabeto.borrow.R;
import cn.dorreza.library.common.Logger;
import com.google.gson.JsonObject;
import com.tencent.android.tpush.logging.TLog;
import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment itself is the click listener for every header shortcut and toolbar button
 * registered in bindListeners, so each new clickable view needs a case in onClick.
 */
public class FancyRecommendFragment extends Fragment implements View.OnClickListener {
    /**
     * 页码
     */
    private int pageIndex;

    /**
     * Set to Mode.BOTH in initViews, so pulling down reloads everything and pulling up requests
     * the next feed page.
     */
    private PullToRefreshListView pullToRefreshListView;
    /**
     * listView
     */
    private ListView listView;

    /**
     * Horizontal row of borrowed book covers, shown only when a logged-in user's borrow list holds
     * at least one borrowed item.
     */
    private ImgHorizontalScrollView bookCoverScrollView;

    private ImageButton scanCodeButton, searchButton;

    private LayoutInflater inflater;

    /**
     * 推优列表adapter
     */
    private RecommendAdapter recommendAdapter;

    /**
     * Kept across refreshes and rebuilt only when the number of covers changes; see
     * parseBorrowList.
     */
    private RecommendBookAdapter bookCoverAdapter;
    /**
     * 临时缓存
     */
    private ArrayList<RecommendEntity> recommendEntityBuffer = new ArrayList<>();
    /**
     * 推荐列表数据源
     */
    private ArrayList<RecommendEntity> recommendList = new ArrayList<>();

    /**
     * Each entry is "coverId,ISBN,type" as built in parseBorrowList; the cover click handler
     * splits on commas and reads index 1 as the ISBN.
     */
    private ArrayList<String> bookCoverInfos=new ArrayList<>();

    private ImageButton qrCodeButton;

    /**
     * Inflated with no parent and added as a list header, so the banner, counts, covers, quote and
     * shortcuts scroll with the list.
     */
    private View adHeaderView;

    private TextView classifyText, beautifulKindergartenText, storyRadioSetText, goldTeacherText, littleReaderText,
    ourWorldCourseText, ngKidsCourseText;

    private RelativeLayout famousWordLayout;

    private TextView famousWordText, famousWordAuthorText;

    private TextView borrowNumText, reserveNumText;

    private BannerLayout banner;

    private List<String> bannerUrls = new ArrayList<>();

    /**
     * Recounted from zero on every parseBorrowList call, so repeated refreshes never add onto old
     * totals.
     */
    private int borrowCount, reserveCount;

    /**
     * Created in initViews; stores the last successful raw "TValues" string of the borrow list and
     * of the home feed for use when a request fails.
     */
    private DataCache dataCache;

    private PopupWindow guidePopupWindow;

    private ImageView guideImageFirst, guideImageSecond;


    /**
     * Passes the tapped position to AdManager with its banner ad list; the position matches
     * because updateBannerUrls builds the URLs in the same order as the ad list.
     */
    private BannerLayout.OnBannerItemClickListener bannerItemClickListener=new BannerLayout.OnBannerItemClickListener() {
        @Override
        public void onItemClick(int position) {
            AdManager.getInstance().openAd(AdManager.getInstance().getBannerAds(), position);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Kept so later code can reach the fragment's inflater; the ad header itself is inflated
        // through LayoutInflater.from.
        this.inflater = inflater;
        View recommendView = inflater.inflate(
                R.layout.fragment_recommend, container, false);
        // initViews ends by calling refreshData, so the first requests start before bindListeners
        // runs; their results arrive later through callbacks.
        initViews(recommendView);
        bindListeners();
        return recommendView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with trackEndPage in onPause under the same "Recommend" name, so each visible
        // stretch of the fragment is measured as one page view.
        StatService.trackBeginPage(getActivity(), "Recommend");
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.trackEndPage(getActivity(), "Recommend");
    }
    /**
     * 初始化view
     *
     * @param view
     */
    private void initViews(View view) {
        // Must be created before refreshData runs at the end of this method, because both failure
        // handlers read from it.
        dataCache=new DataCache(getActivity());
        pullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.channel_recommend_pull_refresh_list);
        adHeaderView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_recommend_ad, null);
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        listView = pullToRefreshListView.getRefreshableView();
        // Turns off the platform overscroll glow so it does not compete with the pull-to-refresh
        // gestures.
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        recommendAdapter = new RecommendAdapter(getActivity(), recommendList);
        banner = (BannerLayout) adHeaderView.findViewById(R.id.recommend_ad_gallery);
        borrowNumText = (TextView) adHeaderView.findViewById(R.id.recommend_borrow_num);
        reserveNumText = (TextView) adHeaderView.findViewById(R.id.recommend_reserve_num);
        qrCodeButton = (ImageButton) adHeaderView.findViewById(R.id.recommend_reserve_qrcode);
        bookCoverScrollView = (ImgHorizontalScrollView) adHeaderView.findViewById(R.id.id_horizontalScrollView);

        classifyText = (TextView) adHeaderView.findViewById(R.id.tv_classify);
        beautifulKindergartenText = (TextView) adHeaderView.findViewById(R.id.tv_beautiful_kindergarten);
        storyRadioSetText = (TextView) adHeaderView.findViewById(R.id.tv_story_radio_set);
        goldTeacherText = (TextView) adHeaderView.findViewById(R.id.tv_gold_medal_teacher);
        littleReaderText = (TextView) adHeaderView.findViewById(R.id.tv_little_reader);
        ourWorldCourseText = (TextView) adHeaderView.findViewById(R.id.tv_our_world_course);
        ngKidsCourseText = (TextView) adHeaderView.findViewById(R.id.tv_ng_kids_course);

        scanCodeButton = (ImageButton) view.findViewById(R.id.scan_code_btn);
        searchButton = (ImageButton) view.findViewById(R.id.search_btn);

        famousWordLayout = (RelativeLayout) adHeaderView.findViewById(R.id.rl_famous_word);
        famousWordText = (TextView) adHeaderView.findViewById(R.id.tv_famous_word);
        famousWordAuthorText = (TextView) adHeaderView.findViewById(R.id.tv_famous_word_author);
        listView.setAdapter(recommendAdapter);
        listView.addHeaderView(adHeaderView);
        // Starts the initial load of ads, header data and feed page 1.
        refreshData();
    }

    /**
     * Rebuilds bannerUrls from each ad's "PictureUrl" value. setViewUrls is called inside the
     * loop, so with three ads the banner gets lists of size 1, 2 and 3; with no ads it is never
     * called and keeps its previous images.
     */
    private void updateBannerUrls(List<Map> advData) {
        bannerUrls.clear();
        for (int i = 0; i < advData.size(); i++) {
            bannerUrls.add(advData.get(i).get("PictureUrl").toString());
            if (bannerUrls.size() > 0) {
                banner.setViewUrls(bannerUrls);
            }
        }
    }


    /**
     * 初始化事件
     */
    private void bindListeners() {
        classifyText.setOnClickListener(this);
        beautifulKindergartenText.setOnClickListener(this);
        storyRadioSetText.setOnClickListener(this);
        goldTeacherText.setOnClickListener(this);
        littleReaderText.setOnClickListener(this);
        ourWorldCourseText.setOnClickListener(this);
        ngKidsCourseText.setOnClickListener(this);

        searchButton.setOnClickListener(this);
        scanCodeButton.setOnClickListener(this);
        borrowNumText.setOnClickListener(this);
        reserveNumText.setOnClickListener(this);
        qrCodeButton.setOnClickListener(this);

        // Pull-down calls refreshData, which reloads ads, the header and page 1; pull-up only
        // fetches the next feed page.
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                refreshData();
            }

            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                loadHomeList(true);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView,
                                    View view, int pos, long id) {
                // The list position counts header rows, so position 2 maps to recommendList entry
                // 0.
                try {
                    // the first two rows are list headers
                    RecommendEntity recommendEntity = recommendList.get(pos - 2);

                    Properties prop = new Properties();
                    prop.put("ResourceType", recommendEntity.resourceType + "");
                    // The entity's resource field is a JSON string parsed into a Recommend; when
                    // that gives null, nothing opens and no event is sent.
                    Recommend recommend = com.alibaba.fastjson.JSON.parseObject(recommendEntity.resource, Recommend.class);
                    if (recommend != null) {
                        // Type 0 opens book details with the id sent as the "ISBN" extra, type 1
                        // opens an info page, and type 6 plays a video. Only types 0 and 1 add
                        // "Sysno" to the event; any other type opens nothing but is still tracked.
                        switch (recommendEntity.resourceType) {
                            case 0:
                                Intent recommendBookIntent = new Intent(
                                        getActivity(), BookInfoActivity.class);
                                recommendBookIntent.putExtra("ISBN",
                                        String.valueOf(recommend.getId()));
                                prop.put("Sysno", recommend.getId());
                                startActivity(recommendBookIntent);
                                break;
                            case 1:

                                Intent intent = new Intent(getActivity(),
                                        IMInfoActivity.class);
                                intent.putExtra("infoSysNo", String.valueOf(recommend.getId()));
                                prop.put("Sysno", recommend.getId());
                                startActivity(intent);
                                break;
                            case 6: {
                                startActivity(new Intent(getActivity(),
                                        PlayVedioActivity.class).putExtra("Sysno",
                                        recommend.getId()));

                            }
                            break;
                        }
                        // Runs for every resourceType once recommend is non-null, so each tap on a
                        // parsed row records one "Recommend-Home" event tagged with the user's
                        // FID.
                        prop.put("FID", FFApp.getInstance().getDqcPrefs().getFid());
                        AppUtils.trackEvent(getActivity(), "Recommend-Home", prop);
                    }
                } catch (ArrayIndexOutOfBoundsException ex) {
                    // header rows have no entity
                }
            }
        });
        bookCoverScrollView.setOnItemClickListener(new ImgHorizontalScrollView.OnItemClickListener() {
            @Override
            public void onClick(View view,int position) {
                // For an entry like "12,isbnA,audio", index 1 gives "isbnA", which is both the
                // tracked ISBN and the extra passed to the detail screen.
                String[] mBookInfo=bookCoverInfos.get(position).split(",");
                Properties prop=new Properties();
                prop.put("ISBN", mBookInfo[1]);
                AppUtils.trackEvent(getActivity(), "Recommend-BookCover",prop);
                Intent recommendBookIntent = new Intent(
                        getActivity(), BookInfoActivity.class);
                recommendBookIntent.putExtra("ISBN",
                        String.valueOf(mBookInfo[1]));
                startActivity(recommendBookIntent);
            }
        });
        banner.setOnBannerItemClickListener(bannerItemClickListener);
    }

    private void refreshData(){

        // AdManager is reached through getInstance, and the loaded ads come back through the
        // listener set next, which hands them to updateBannerUrls.
        AdManager.getInstance().loadAds(getActivity(), "RecommendBanner");
        AdManager.getInstance().setListener(new AdManager.AdLoadListener() {
            @Override
            public void onAdsLoaded(List<Map> advData) {
                updateBannerUrls(advData);
            }
        });

        // Logged in: the quote is hidden and the borrow list decides whether covers or the quote
        // show. Logged out: covers are hidden and a quote is fetched.
        if(AppUtils.isLoggedIn()){
            famousWordLayout.setVisibility(View.GONE);
            loadBorrowList();

        } else{
            bookCoverScrollView.setVisibility(View.GONE);
            famousWordLayout.setVisibility(View.VISIBLE);
            loadShareWord();
        }
        // The feed always restarts at page 1, whatever the login state.
        loadHomeList(false);
    }

/**
 * 加载借书列表推荐
 * */

private void loadBorrowList() {
    // The same time string goes into the signed parameters and is passed to ApiClient.post on its
    // own. The single page of 100 items limits the counts to at most 100 entries.
    String time = String.valueOf(AppUtils.getCurrentTime());
    HashMap<String, String> hashMap = new HashMap<String, String>();
    hashMap.put("time", time);
    hashMap.put("PageIndex", "1");
    hashMap.put("PageSize", "100");
    JsonObject jSon = RequestHelper.toJson(hashMap);
    List<NameValuePair> pair = RequestHelper.toParams(hashMap);
    ApiClient.post(getActivity(), "borrow/getborrowlist", pair, jSon, time,new JsonResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers,
                      String responseString, Throwable throwable) {
            // Falls back to the last stored borrow list. With nothing stored, it shows zero counts
            // and swaps the cover row for a quote.
            String mBorrowListData=dataCache.getString("facadeTop");
            if(!mBorrowListData.equals("")){
                parseBorrowList(mBorrowListData);
            } else{
                borrowNumText.setText("已借 ( 0 )   |");
                reserveNumText.setText("   预借 ( 0 )  ");
                famousWordLayout.setVisibility(View.VISIBLE);
                bookCoverScrollView.setVisibility(View.GONE);
                loadShareWord();
            }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers,
                      String responseString) {
            Logger.log("BORROW_LIST",responseString);
            try {
                JSONObject mObject=new JSONObject(responseString);
                // Only a "Code" of "OK" is used. Its TValues string is stored before parsing, so
                // the cache always holds exactly what parseBorrowList consumes. Any other code
                // shows zeros and a quote.
                if(mObject.getString("Code").equals("OK")){
                    JSONObject mResult=mObject.getJSONObject("Result");
                    String mBorrowList=mResult.optString("TValues");
                    dataCache.putString("facadeTop",mBorrowList);
                    parseBorrowList(mBorrowList);
                } else{
                    borrowNumText.setText("已借 ( 0 )   |");
                    reserveNumText.setText("   预借 ( 0 )  ");
                    famousWordLayout.setVisibility(View.VISIBLE);
                    bookCoverScrollView.setVisibility(View.GONE);
                    loadShareWord();
                }

            } catch (Exception e) {
                // Parse errors, including a missing "Code", are only printed and leave the header
                // as it was.
                e.printStackTrace();
            }
        }
    });
}

    private void parseBorrowList(String mBorrowList) {
        // Parses the JSON array of borrow items; a null or empty result skips to the final else,
        // which hides the covers but leaves the count texts unchanged.
        ArrayList<RankDetails.ResultEntity.BorrowItemsEntity> recommendTopEntities = (ArrayList) com.alibaba.fastjson.JSON.parseArray(mBorrowList, RankDetails.ResultEntity.BorrowItemsEntity.class);
        if (recommendTopEntities != null && !recommendTopEntities.isEmpty()) {
            int tempBookSize;
            if(bookCoverInfos.size()==0){
                tempBookSize=-1;
            } else{
                tempBookSize=bookCoverInfos.size();
            }
            // Cleared in place because the cover adapter holds this same list. When the count does
            // not change, the existing adapter shows the new entries.
            bookCoverInfos.clear();
            reserveCount=0;borrowCount=0;
            for(RankDetails.ResultEntity.BorrowItemsEntity brrowItem: recommendTopEntities){
                // Status 1 counts as reserved, while 512 and 8192 count as borrowed and add a
                // cover; any other status is ignored. For statuses [1, 512, 8192, 4], this gives
                // reserve 1, borrow 2 and two covers, so the label reads "已借 ( 2 )   |".
                switch (brrowItem.getStatus()){
                    case 1:
                        reserveCount++;
                        break;
                    case 512:
                    case 8192:
                        bookCoverInfos.add(brrowItem.getBookCoverId()+","+brrowItem.getBookISBN()+","+getBookType(brrowItem));
                        borrowCount++;
                        break;
                }
            }
            borrowNumText.setText("已借 ( " + borrowCount + " )   |");
            reserveNumText.setText("   预借 ( " + reserveCount + " )  ");
            if(bookCoverInfos.size()>0){
                bookCoverScrollView.setVisibility(View.VISIBLE);
                // The cover adapter is rebuilt only when the number of covers differs from the
                // previous parse. tempBookSize is -1 when the list was empty before, and this
                // branch always has at least one cover, so the first parse always builds an
                // adapter. The row is redrawn each time, as the same number of covers may be
                // other books.
                if(tempBookSize!=bookCoverInfos.size()){
                    bookCoverAdapter = new RecommendBookAdapter(getActivity(), bookCoverInfos);
                }
                bookCoverScrollView.setAdapter(bookCoverAdapter);
            } else{
                // Items exist but none are borrowed, so the quote takes the cover row's place.
                famousWordLayout.setVisibility(View.VISIBLE);
                bookCoverScrollView.setVisibility(View.GONE);
                loadShareWord();
            }
        } else {
            bookCoverScrollView.setVisibility(View.GONE);
        }
    }

    /**
     * Video wins over audio because it is checked last. An item with both gives "video", and one
     * with neither gives "none", which becomes the third field of the cover string.
     */
    private String getBookType(RankDetails.ResultEntity.BorrowItemsEntity brrowItem) {
        String bookType="none";
        if(brrowItem.getAudios()!=null){
            bookType="audio";
        }
        if(brrowItem.getVideos()!=null){
            bookType="video";
        }
        return bookType;
    }

/*
    * 经典语句
* */
private void loadShareWord() {
    // Asks AppConfig/RandomText for one random text in the "ShareWord" category. A failure hides
    // the quote area, and a non-OK reply shows its Message as a toast.
    String time = String.valueOf(AppUtils.getCurrentTime());
    HashMap<String, String> hashMap = new HashMap<String, String>();
    hashMap.put("time", time);
    hashMap.put("Category", "ShareWord");
    JsonObject jsonObject = RequestHelper.toJson(hashMap);
    List<NameValuePair> pair = RequestHelper.toParams(hashMap);
    ApiClient.post(getActivity(), "AppConfig/RandomText", pair, jsonObject, time,new JsonResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers,
                      String responseString, Throwable throwable) {
            TLog.d("FancyRecommendFragment",responseString);
            famousWordLayout.setVisibility(View.GONE);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers,
                      String responseString) {
            Logger.log(responseString);
            try {
                JSONObject mObject = new JSONObject(responseString);
                String code = mObject.optString("Code");
                String message = mObject.optString("Message");
                if (code.equals("OK")) {
                    JSONObject result = mObject.getJSONObject("Result");
                    showShareWord(result);
                } else {
                    AppUtils.showToast(getActivity(), message);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    });
}

    /**
     * Shows the quote area before parsing, so it stays visible even when the text is malformed.
     * The pipe is escaped because split takes a regex. For "Read more|Someone|x", the three parts
     * set the quote to "Read more" and the author to "—Someone". Fewer than three parts leave both
     * texts as they were.
     */
    private void showShareWord(JSONObject  mData) throws JSONException {
        famousWordLayout.setVisibility(View.VISIBLE);
        String sharedWord = mData.optString("ShareWord");
        String[] mWord=sharedWord.split("\\|");
        if(mWord.length>2){
            famousWordText.setText(mWord[0]);
            famousWordAuthorText.setText("—"+mWord[1]);
        }
    }

    /**
     * 加载首页数据
     *
     * @param isNext 是否加载更多
     */
    private void loadHomeList(final boolean isNext) {
        // For example, after page 3 a pull-up asks for page 4; if that fails, pageIndex returns to
        // 3, so the next pull-up asks for 4 again.
        if (isNext) {
            pageIndex += 1;
        } else {
            pageIndex = 1;
        }
        String time = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("time", time);
        hashMap.put("PageIndex", pageIndex+"");
        hashMap.put("PageSize", "10");
        // The feed is filtered by the region stored in the app preferences and fetched 10 items
        // per page.
        hashMap.put("RegionId", FFApp.getInstance().getDqcPrefs().getRegionId());
        JsonObject jSon = RequestHelper.toJson(hashMap);
        List<NameValuePair> pair = RequestHelper.toParams(hashMap);
        ApiClient.post(getActivity(), "facade/home", pair, jSon, time,new JsonResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                              String responseString, Throwable throwable) {
                // Called first on both paths so the refresh spinner stops whatever the outcome.
                pullToRefreshListView.onRefreshComplete();
                if (isNext) {
                    pageIndex -= 1;
                }
                	// The cache holds the last successful page of any number, not only page 1. A
                	// failed refresh replaces the list with that page, while a failed pull-up
                	// keeps the list and only notifies the adapter.
                	String mData=dataCache.getString("facadeHome");
                    if(!mData.equals("")){
                    	ArrayList<RecommendEntity> recommendEntities = (ArrayList) com.alibaba.fastjson.JSON.parseArray(mData, RecommendEntity.class);
                        if (!isNext) {
                            recommendList.clear();
                            recommendList.addAll(recommendEntities);
                        } 
                        recommendAdapter.notifyDataSetChanged();
                    }
    			   }
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                          String responseString) {
                Logger.log(responseString);
                pullToRefreshListView.onRefreshComplete();
                try {
                    JSONObject mObject=new JSONObject(responseString);
                    if(mObject.getString("Code").equals("OK")){
                        JSONObject mResult=mObject.getJSONObject("Result");
                        String mData=mResult.optString("TValues");
                        // Overwritten on every successful page, including pages after the first,
                        // so the fallback above reflects the latest page loaded.
                        dataCache.putString("facadeHome",mData);
                        ArrayList<RecommendEntity> recommendEntities = (ArrayList) com.alibaba.fastjson.JSON.parseArray(mData, RecommendEntity.class);
                        // A refresh replaces the list and a pull-up appends to it. A non-OK code
                        // changes nothing, and parse errors are only printed.
                        if (!isNext) {
                            recommendList.clear();
                            recommendList.addAll(recommendEntities);
                        } else {
                            recommendList.addAll(recommendEntities);
                        }
                        recommendAdapter.notifyDataSetChanged();
                    } 
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Each case maps a view id to its screen. Most cases record an analytics event before
        // starting the activity.
        switch (v.getId()) {
            case R.id.recommend_borrow_num:
                //已借
                openBookShelf(1);
                break;
            case R.id.recommend_reserve_num:
                //预借
                openBookShelf(0);
                break;
            case R.id.recommend_reserve_qrcode:
                //我的二维码
                if(AppUtils.isLoggedIn()){
                    AppUtils.trackEvent(getActivity(), "Recommend-QR");
                    startActivity(new Intent(getActivity(),
                            MyQRActivity.class));
                } else{
                    AppUtils.startLogin(getActivity());
                }
                break;
            case R.id.scan_code_btn:
                //扫码
                AppUtils.trackEvent(getActivity(), "Recommend-ISBNScan");
                startActivity(new Intent(getActivity(),
                        MipcaActivityCapture.class));
                break;
            case R.id.search_btn:
                //搜索
                AppUtils.trackEvent(getActivity(), "Recommend-Search");
                Intent intent = new Intent();
                intent.setClass(getActivity(), SearchActivity.class);
                startActivity(intent);
                // Applies to the search screen just started: 0 means no enter animation, and the
                // fade resource is used for the exit.
                getActivity().overridePendingTransition(0,
                        R.anim.abc_fade_in);
                break;
            case R.id.tv_classify:
                //分类
                trackClassClick("分类");
                startActivity(new Intent(getActivity(), ClassifyActivity.class));
                break;
            // A two-step guide: the first tap swaps the first image for the second, and a tap
            // while the second is showing dismisses the popup.
            case R.id.rl_guide_layer:
                if (guideImageSecond.getVisibility() == View.VISIBLE) {
                    if (guidePopupWindow != null) {
                        guidePopupWindow.dismiss();
                    }
                } else {
                    guideImageFirst.setVisibility(View.GONE);
                    guideImageSecond.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.tv_beautiful_kindergarten:
                //书香幼儿园
                trackClassClick("书香幼儿园");
                startActivity(new Intent(getActivity(), BeautifulKindergartenActivity.class));
                break;
            case R.id.tv_story_radio_set:
                //故事电台
                trackClassClick("故事电台");
                startActivity(new Intent(getActivity(), StoryRadioSetActivity.class));
                break;
            case R.id.tv_gold_medal_teacher:
                //金牌老师
                trackClassClick("金牌老师");
                startActivity(new Intent(getActivity(), GoldTeacherActivity.class));
                break;
            case R.id.tv_little_reader:
                //小小阅读家中文绘本分龄阅读课程
                trackClassClick("小小阅读家中文绘本分龄阅读课程");
                // Opens the floor list for this course with its id, display name, date grouping,
                // starting class, member label and member product page.
                openFloorList("Course","xxydj","小小阅读家","Month","small","小小阅读家会员",
                        "http://store.example/goods/detail.html?goodsId=10000019013");
                break;
            case R.id.tv_our_world_course:
                //OurWorld英语分级阅读课程
                trackClassClick("Our World 英语分级阅读课程");
                // Opens Our World with its floor id and starts it at level "OWLevel1".
                Intent i = new Intent();
                i.putExtra("floor_id", "ourworld");
                i.putExtra("select_level","OWLevel1");
                i.setClass(getActivity(), OurWorldActivity.class);
                getActivity().startActivity(i);
                break;
            case R.id.tv_ng_kids_course:
                //NG KIDS 探索家
                trackClassClick("NG KIDS 探索家");
                startActivity(new Intent(getActivity(), NGDiscoveryActivity.class));
                break;
        }
    }

    private void openFloorList(String floorType,String floorId,String floorName,String floorDateShow,String selectClass,String memberName,String memberProductUrl) {
        // Copies each argument into a named extra. IsShowSelectClass is always true here, so the
        // opened list always offers class selection.
        Intent intent = new Intent(getActivity(), NGLoadMoreActivity.class);
        intent.putExtra("FloorType",floorType);
        intent.putExtra("FloorID", floorId);
        intent.putExtra("FloorName", floorName);
        intent.putExtra("FloorDateShow", floorDateShow);
        intent.putExtra("SelectClass",selectClass);
        intent.putExtra("MemberName", memberName);
        intent.putExtra("MemberProductURL", memberProductUrl);
        intent.putExtra("IsShowSelectClass",true);
        getActivity().startActivity(intent);
    }

    private void openBookShelf(int index) {
        // Tracking and opening both need a login. The index is passed as "TabIndex" to pick the
        // bookshelf tab, 1 for borrowed and 0 for reserved.
        if(AppUtils.isLoggedIn()){
            AppUtils.trackEvent(getActivity(), "Recommend-BookShelf");
            startActivity(new Intent(getActivity(), BookShelfActivity.class).putExtra("TabIndex",index));
        } else{
            AppUtils.startLogin(getActivity());
        }
    }

    /**
     * Sends the FID and the shortcut's display name as a "Recommend-Class" key-value event. It
     * calls StatService directly, while other events in this class go through AppUtils.trackEvent.
     */
    public void trackClassClick(String className){
        Properties prop=new Properties();
        prop.put("FID",FFApp.getInstance().getDqcPrefs().getFid());
        prop.put("ClassName",className);
        StatService.trackCustomKVEvent(getActivity(), "Recommend-Class",prop);
    }
}
