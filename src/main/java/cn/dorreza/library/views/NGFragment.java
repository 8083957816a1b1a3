/*
 * Builds a scrolling home screen that shows reading courses by class, English courses by level,
 * three music channels, ads and configurable floors, and keeps it in step with the user's stored
 * choices. onCreateView finds the views, then attaches click handlers, adapters and scroll
 * listeners. After that, loadData reads the stored class, level and club configuration and starts
 * the network requests that fill the lists. Each request posts timestamped form data through
 * ApiClient, reads the Code/Message/Result reply, fills a backing list in place and notifies its
 * adapter; the course and floor requests also end the pull-to-refresh animation. The music
 * channels are fetched one after another through a shared step counter before the music screen
 * opens.
 */
package cn.dorreza.library.views;

import cn.dorreza.library.common.Logger;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import cn.dorreza.library.FFApp;
import cn.dorreza.library.MallCommonH5Activity;
import cn.dorreza.library.NGLoadMoreActivity;
import cn.dorreza.library.NGMusicActivity;
import cn.dorreza.library.NgKidsDetailsActivity;
import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.DataCache;
import cn.dorreza.library.common.PopupHelper;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.lib.handmark.pulltorefresh.library.NGPullToRefreshScrollView;
import cn.dorreza.library.lib.handmark.pulltorefresh.library.PullToRefreshBase;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.NGMusic;
import cn.dorreza.library.model.NGRecycleViewItem;
import cn.dorreza.library.views.adapters.NGRecycleAdapter;
import cn.dorreza.library.views.adapters.NgFloorAdapter;
import cn.dorreza.library.views.adapters.SpaceItemDecoration;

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
 * The fragment is its own click listener. The channel icons, age pictures, class and level
 * headers, the exchange icon and the items inside both popups all reach onClick, which dispatches
 * on the view id. Ads and list rows use their own anonymous listeners instead.
 */
public class NGFragment extends Fragment implements View.OnClickListener {

    /**
     * Kept from onCreateView so that onHiddenChanged can pass it to the guide popup; it is null
     * until the view has been created.
     */
    private LayoutInflater inflater;
    private ImageView topImg;
    private ImageView owLevelImg;
    private ImageView owStatusImg;
    private ImageView sleepImg;
    private ImageView attentionImg;
    private ImageView pressImg;
    private ImageView ngVipImg;
    private ImageView owVipImg;
    private ImageView smallClassAgeImg;
    private ImageView middleClassAgeImg;
    private ImageView bigClassAgeImg;
    private ImageView classNameImg;
    private ImageView optionImg;//展开收起特征
    private ImageView littleReaderImg;
    private ImageView owReaderImg;
    private ImageView musicerImg;
    private ImageView littleReaderVipImg;//小小阅读家头像边框icon
    private ImageView headBackgroundImg;//头像边框icon
    private ImageView exchangeImg;//兑换入口

    private SimpleDraweeView ngHeadImg;
    private SimpleDraweeView ad1Img;
    private SimpleDraweeView ad2Img;
    private SimpleDraweeView ad3Img;
    private SimpleDraweeView ad4Img;
    private SimpleDraweeView ad5Img;
    private SimpleDraweeView ad6Img;


    private RelativeLayout babyAgeLayout;//选择宝贝年龄页面
    private RelativeLayout classLayout;//选择班级页面
    private RelativeLayout levelLayout;//选择等级

    private RelativeLayout extraLayout;//当scrollview滑倒一定程度时，显示此layout
    private RelativeLayout rootLayout;

    private PopupWindow classPopup;
    private PopupWindow levelPopup;
    private RecyclerView littleReadRecycler;
    private RecyclerView owRecycler;
    private RecyclerView floorRecycler;


    private NGRecycleAdapter courseAdapter;
    private NGRecycleAdapter owAdapter;


    private DataCache readRecordStore; //记录已读cache

    /**
     * This list is the backing store of courseAdapter. fetchCourses clears and refills it in
     * place, so the same list object must stay attached to the adapter. The same holds for owItems
     * with owAdapter.
     */
    private ArrayList<NGRecycleViewItem> courseItems;
    private ArrayList<NGRecycleViewItem> owItems;

    /**
     * Holds "", "small", "middle" or "top". It mirrors the value stored in preferences and is also
     * the Category sent with the reading-course request.
     */
    private String selectedClass;
    /**
     * Becomes true the first time the fragment is unhidden. After that, onResume refreshes the VIP
     * icons on every resume.
     */
    private boolean shownOnce;
    /**
     * Tab to open in the music screen: 0 for sleep, 1 for attention, 2 for pressure. It is set by
     * the click that starts the music chain.
     */
    private int musicTabIndex;
    /**
     * Holds the last VIP reply as a raw JSON string. It is overwritten on every successful VIP
     * response, whatever its Code is.
     */
    private String vipJson = "";

    private View rootView;

    private ScrollView scrollView;
    private NGPullToRefreshScrollView pullScrollView;
    private final String owFloorName = "OW英语分级阅读课程";
    private final String owFacadeId = "ourworld";
    private final String littleReaderMemberName = "小小阅读家会员";
    private final String littleReaderProductUrl = "http://mall.readingclub.example/goods/detail.html?goodsId=10000019013";
    private final String adEventChannel = "NGClub-AD";
    /**
     * Makes the first-show work in onHiddenChanged (VIP fetch and guide popup) run only once per
     * fragment instance.
     */
    private boolean firstShow = true;
    /**
     * Gate for loadUserHead. While it is true, the next call with a non-empty portrait loads the
     * picture and clears the flag.
     */
    private boolean headPending = true;
    /**
     * The three music lists are cleared and refilled by fetchMusicChannel. All three are then
     * passed together to the music screen.
     */
    private ArrayList<NGMusic> sleepMusics = new ArrayList<NGMusic>();
    private ArrayList<NGMusic> attentionMusics = new ArrayList<NGMusic>();
    private ArrayList<NGMusic> pressureMusics = new ArrayList<NGMusic>();
    /**
     * Position in the music chain. Values 0 to 2 mean the sleep, attention or pressure channel is
     * next to fetch; 3 means all three are loaded and the screen can open.
     */
    private int musicStep = 0;
    private NgFloorAdapter floorAdapter;
    /**
     * One map per configured floor, in configuration order, shared with floorAdapter. The "List"
     * entry of each map is filled later by the network callbacks. The map's index in this list is
     * also the location passed to fetchFloorResources.
     */
    private List<Map> floors = new ArrayList<Map>();



    public static boolean sDataLoaded;

    public NGFragment() {

    }


    /**
     * The order matters here. initViews must find every view before listeners are bound.
     * bindClickListeners creates courseAdapter, owAdapter and floorAdapter, which loadData's
     * requests notify when their replies arrive.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_ng,null);
        this.inflater = inflater;
        initViews(rootView);
        bindClickListeners();
        loadData();

        return rootView;
    }

    /**
     * Besides click handlers, this builds the three lists and the scroll and refresh listeners. It
     * must finish before loadData, because selectBabyAge and updateOwLevel pass the adapters
     * created here to fetchCourses.
     */
    private void bindClickListeners() {

        sleepImg.setOnClickListener(this);
        attentionImg.setOnClickListener(this);
        pressImg.setOnClickListener(this);


        exchangeImg.setOnClickListener(this);
        classLayout.setOnClickListener(this);
        levelLayout.setOnClickListener(this);
        smallClassAgeImg.setOnClickListener(this);
        middleClassAgeImg.setOnClickListener(this);
        bigClassAgeImg.setOnClickListener(this);
        littleReaderImg.setOnClickListener(this);
        owReaderImg.setOnClickListener(this);
        musicerImg.setOnClickListener(this);


        initCourseList(littleReadRecycler);
        initOwList();
        initFloorList();
        setupRefreshListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.log("NGFragment", "onResume:");

        // The first visible VIP fetch comes from onHiddenChanged. Until shownOnce is set, a resume
        // does nothing here, so the fetch is not done twice on first show.
        if (AppUtils.isLoggedIn() && shownOnce) {
            //此处需要判断是否刷新vip tag
            fetchVipStatus(getActivity());
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        AppUtils.log("NGFragment", "onHiddenChanged hidden:" + hidden);
        // This runs only the first time the fragment becomes visible. It marks it as shown,
        // fetches VIP status and asks PopupHelper to show the guide image over the activity's
        // decor view.
        if (!hidden && firstShow) {
            shownOnce = true;
            firstShow = false;
            fetchVipStatus(getActivity());
            PopupHelper.getInstance().showGuideIfNeeded(getActivity().getWindow().getDecorView(), inflater, getResources().getDrawable(R.drawable.ng_kids_one));
        }

    }

    /**
     * Shared by first creation and pull-to-refresh: it reloads the head picture, the class list,
     * the ads, the floors and the English level list from stored preferences.
     */
    private void loadData() {
        //登陆后刷新头像，刷新年级、等级信息
        loadUserHead();

        selectedClass = FFApp.getInstance().getDqcPrefs().getSelectedClass();

        // With an empty class, the age picker is shown and the class header and course list are
        // hidden, so no course request is made. Any value other than the four cases leaves the
        // views as inflated.
        switch (selectedClass) {
            case "":
                babyAgeLayout.setVisibility(View.VISIBLE);
                classLayout.setVisibility(View.GONE);
                littleReadRecycler.setVisibility(View.GONE);
                break;
            case "small":
                selectBabyAge("small", R.drawable.small_class);
                break;
            case "middle":
                selectBabyAge("middle", R.drawable.middle_class);
                break;
            case "top":
                selectBabyAge("top", R.drawable.big_class);
                break;
        }
        // The ads and floors both parse the same stored club configuration string. The floors fill
        // the floors list, so it must be empty before this point on refresh.
        loadAdvertisements();
        loadFloors();
        // An empty stored level hides the English course list and skips its request; level1 or
        // level2 sets the badge and fetches the courses.
        String owLevel = FFApp.getInstance().getDqcPrefs().getNGSelectedLevel();
        updateOwLevel(owLevel);

    }

    //获取用户的头像
    public void loadUserHead() {
        // The picture loads only when the stored portrait is non-empty and headPending is true.
        // Any other call sets headPending back to true. For example, the first call with a
        // portrait loads it and clears the flag, the second call only resets the flag, and the
        // third call loads it again.
        if (ngHeadImg != null) {
            if (!FFApp.getInstance().getDqcPrefs().getUserInfo().getPortrait().equals("") && headPending) {
                headPending = false;
                // The portrait value is a path that is appended to a fixed image host to form the
                // picture URI.
                String userHeadUrl = "http://image.readingclub.example/" + FFApp.getInstance().getDqcPrefs().getUserInfo().getPortrait();
                ngHeadImg.setImageURI(Uri.parse(userHeadUrl));
            } else {
                headPending = true;
            }
        }


    }


    /**
     * Switches from the age picker to the class header and course list. It then fetches six
     * courses of the chosen class, and the reply replaces the current items.
     */
    private void selectBabyAge(String selectBabyClass, int classDrawable) {
        // An empty class is not written back to preferences. The view switch and fetch still run.
        if (!selectBabyClass.equals("")) {
            FFApp.getInstance().getDqcPrefs().setSelectedClass(selectBabyClass);
        }
        babyAgeLayout.setVisibility(View.GONE);
        classLayout.setVisibility(View.VISIBLE);
        littleReadRecycler.setVisibility(View.VISIBLE);
        selectedClass = selectBabyClass;
        classNameImg.setImageDrawable(getResources().getDrawable(classDrawable));
        fetchCourses("xxydj", selectedClass, courseItems, courseAdapter, true);
    }


    /**
     * Creates the read-record cache and finds every view. No listener or adapter is set here, so
     * bindClickListeners must follow.
     */
    private void initViews(View view) {
        readRecordStore = new DataCache(getActivity());
        topImg = (ImageView) view.findViewById(R.id.top);
        owLevelImg = (ImageView) view.findViewById(R.id.ow_level);
        owStatusImg = (ImageView) view.findViewById(R.id.ow_status);
        sleepImg = (ImageView) view.findViewById(R.id.rv_sleep);
        attentionImg = (ImageView) view.findViewById(R.id.rv_zxl);
        pressImg = (ImageView) view.findViewById(R.id.rv_press);
        littleReaderVipImg = (ImageView) view.findViewById(R.id.little_reader_vip_img);
        headBackgroundImg = (ImageView) view.findViewById(R.id.head_background_img);
        ngVipImg = (ImageView) view.findViewById(R.id.ng_vip_img);
        ngHeadImg = (SimpleDraweeView) view.findViewById(R.id.ng_head_img);
        ad1Img = (SimpleDraweeView) view.findViewById(R.id.ad1);

        ad2Img = (SimpleDraweeView) view.findViewById(R.id.ad2);
        ad3Img = (SimpleDraweeView) view.findViewById(R.id.ad3);
        ad4Img = (SimpleDraweeView) view.findViewById(R.id.ad4);
        ad5Img = (SimpleDraweeView) view.findViewById(R.id.ad5);
        ad6Img = (SimpleDraweeView) view.findViewById(R.id.ad6);

        exchangeImg = (ImageView) view.findViewById(R.id.exchange_img);
        babyAgeLayout = (RelativeLayout) view.findViewById(R.id.rl_select_baby_age);
        classLayout = (RelativeLayout) view.findViewById(R.id.rl_select_class);
        levelLayout = (RelativeLayout) view.findViewById(R.id.rlSelectLevel);
        classNameImg = (ImageView) view.findViewById(R.id.class_name_img);
        optionImg = (ImageView) view.findViewById(R.id.option_img);
        littleReadRecycler = (RecyclerView) view.findViewById(R.id.rv_little_read);
        littleReaderImg = (ImageView) view.findViewById(R.id.little_reader_img);
        owReaderImg = (ImageView) view.findViewById(R.id.ow_reader_img);
        musicerImg = (ImageView) view.findViewById(R.id.musicer_img);
        smallClassAgeImg = (ImageView) view.findViewById(R.id.small_class_age_img);//小班
        middleClassAgeImg = (ImageView) view.findViewById(R.id.middle_class_age_img);
        bigClassAgeImg = (ImageView) view.findViewById(R.id.big_class_age_img);
        // rootView is the same object as view at this point, because onCreateView assigns rootView
        // before calling this method.
        floorRecycler = (RecyclerView) rootView.findViewById(R.id.rv_ll);

        owVipImg = (ImageView) view.findViewById(R.id.ow_vip_img);
        owRecycler = (RecyclerView) view.findViewById(R.id.ow_recycleview);

        pullScrollView = (NGPullToRefreshScrollView) rootView.findViewById(R.id.mPullToRefreshScrollView);
        extraLayout = (RelativeLayout) rootView.findViewById(R.id.extra_img);
        rootLayout = (RelativeLayout) rootView.findViewById(R.id.root_rl);
        // The inner ScrollView of the pull-to-refresh wrapper. Its scroll position drives the
        // header switching in onChange.
        scrollView = pullScrollView.getRefreshableView();
    }

    /**
     * Installs three listeners on the pull-to-refresh view: scroll-Y changes, content scroll
     * changes, and refresh.
     */
    private void setupRefreshListeners() {
        pullScrollView.setOnRefreshScrollYChangedListener(new NGPullToRefreshScrollView.OnScrollYChangedListener() {
            @Override
            public boolean onScrollYChanged(MotionEvent ev) {
                // On any scroll-Y event, the top image is made visible. While the wrapper's own
                // scroll is 0, the image's bottom edge is handed to the wrapper as its top
                // distance. Returning false leaves the event to the wrapper.
                if (topImg.getVisibility() != View.VISIBLE) {
                    topImg.setVisibility(View.VISIBLE);
                }
                if (pullScrollView.getScrollYValue() == 0) {
                    pullScrollView.setTopDistance(topImg.getBottom());
                }
                return false;
            }
        });
        pullScrollView.setOnChangeListen(new NGPullToRefreshScrollView.OnChangeListener() {
            @Override
            public void onChange() {

                // The top image is hidden on every content scroll and shown again only when the
                // inner ScrollView is back at position 0.
                if (topImg.getVisibility() != View.GONE) {
                    topImg.setVisibility(View.GONE);
                }
                if (scrollView.getScrollY() == 0) {
                    topImg.setVisibility(View.VISIBLE);
                }

                // Once the scroll reaches rootLayout's top, the header icons are moved into
                // extraLayout, which is shown, so they stay on screen. Below that threshold they
                // go back into rootLayout and extraLayout is hidden.
                if (scrollView.getScrollY() >= rootLayout.getTop()) {//如果看不见空部局部的View
                    extraLayout.setVisibility(View.VISIBLE);
                    // littleReaderVipImg's parent marks where all six icons currently are, so the
                    // move happens once per crossing rather than on every scroll event.
                    if (littleReaderVipImg.getParent() != extraLayout) {
                        // Each icon must be removed from its old parent first, because addView
                        // throws IllegalStateException for a child that still has a parent.
                        rootLayout.removeView(littleReaderVipImg);
                        rootLayout.removeView(ngHeadImg);
                        rootLayout.removeView(headBackgroundImg);
                        rootLayout.removeView(ngVipImg);
                        rootLayout.removeView(owVipImg);
                        rootLayout.removeView(exchangeImg);

                        // The order of addition sets the drawing order. For example,
                        // headBackgroundImg is added after ngHeadImg, so it is drawn over the head
                        // picture in both layouts.
                        extraLayout.addView(littleReaderVipImg);
                        extraLayout.addView(ngHeadImg);
                        extraLayout.addView(headBackgroundImg);
                        extraLayout.addView(ngVipImg);
                        extraLayout.addView(owVipImg);
                        extraLayout.addView(exchangeImg);
                    }
                } else {
                    extraLayout.setVisibility(View.GONE);
                    if (littleReaderVipImg.getParent() != rootLayout) {
                        extraLayout.removeView(littleReaderVipImg);
                        extraLayout.removeView(ngHeadImg);
                        extraLayout.removeView(headBackgroundImg);
                        extraLayout.removeView(ngVipImg);
                        extraLayout.removeView(owVipImg);
                        extraLayout.removeView(exchangeImg);

                        rootLayout.addView(littleReaderVipImg);
                        rootLayout.addView(ngHeadImg);
                        rootLayout.addView(headBackgroundImg);
                        rootLayout.addView(ngVipImg);
                        rootLayout.addView(owVipImg);
                        rootLayout.addView(exchangeImg);
                    }
                }
            }
        });
        pullScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {


                // loadFloors appends to floors and indexes it by loop position. Clearing first
                // keeps floor i at index i, and stops the old floors from being listed twice.
                floors.clear();
                loadData();
            }
        });
    }




    /**
     * The floors list is vertical, and its adapter reads the shared floors list directly.
     */
    private void initFloorList() {
        configureLinearLayout(floorRecycler, LinearLayoutManager.VERTICAL);
        floorAdapter = new NgFloorAdapter(getActivity(), floors);
        floorRecycler.setAdapter(floorAdapter);
    }

    /**
     * Shows and wires up to six ad images from the stored club configuration. Nothing happens when
     * the configuration is empty.
     */
    private void loadAdvertisements() {
        if (!AppUtils.isEmpty(FFApp.getInstance().getDqcPrefs().getNGClubConfiguration())) {
            try {
                // The configuration is a JSON object whose "AD" array holds entries with ADID,
                // ADImage and ADUrl.
                JSONArray AD = new JSONObject(FFApp.getInstance().getDqcPrefs().getNGClubConfiguration()).getJSONArray("AD");

                for (int i = 0; i < AD.length(); i++) {
                    JSONObject temp = (JSONObject) AD.get(i);

                    // Only the ADIDs ad1 to ad6 are used; any other ADID is ignored. A later entry
                    // with the same ADID sets that image again.
                    if (temp.getString("ADID").equals("ad1")) {
                        ad1Img.setVisibility(View.VISIBLE);
                        ad1Img.setImageURI(AppUtils.getImageUri(temp.getString("ADImage")));

                        // The image is shown even when ADUrl is empty. It becomes clickable only
                        // when a URL is present, and a click logs the ad before opening the URL.
                        if (!AppUtils.isEmpty(temp.getString("ADUrl"))) {
                            // Copied into a final local so that the anonymous click listener can
                            // capture it.
                            final String ADUrl = temp.getString("ADUrl");
                            ad1Img.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    trackAdClick(adEventChannel, "ad1");
                                    AppUtils.openUrl(getActivity(), ADUrl);
                                }
                            });
                        }

                    } else if (temp.getString("ADID").equals("ad2")) {
                        ad2Img.setVisibility(View.VISIBLE);
                        ad2Img.setImageURI(AppUtils.getImageUri(temp.getString("ADImage")));
                        if (!AppUtils.isEmpty(temp.getString("ADUrl"))) {
                            final String ADUrl = temp.getString("ADUrl");
                            ad2Img.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    trackAdClick(adEventChannel, "ad2");
                                    AppUtils.openUrl(getActivity(), ADUrl);
                                }
                            });
                        }

                    } else if (temp.getString("ADID").equals("ad3")) {
                        ad3Img.setVisibility(View.VISIBLE);
                        ad3Img.setImageURI(AppUtils.getImageUri(temp.getString("ADImage")));
                        if (!AppUtils.isEmpty(temp.getString("ADUrl"))) {
                            final String ADUrl = temp.getString("ADUrl");
                            ad3Img.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    trackAdClick(adEventChannel, "ad3");
                                    AppUtils.openUrl(getActivity(), ADUrl);
                                }
                            });
                        }

                    } else if (temp.getString("ADID").equals("ad4")) {
                        ad4Img.setVisibility(View.VISIBLE);
                        ad4Img.setImageURI(AppUtils.getImageUri(temp.getString("ADImage")));
                        if (!AppUtils.isEmpty(temp.getString("ADUrl"))) {
                            final String ADUrl = temp.getString("ADUrl");
                            ad4Img.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    trackAdClick(adEventChannel, "ad4");
                                    AppUtils.openUrl(getActivity(), ADUrl);
                                }
                            });
                        }
                    } else if (temp.getString("ADID").equals("ad5")) {
                        ad5Img.setVisibility(View.VISIBLE);
                        ad5Img.setImageURI(AppUtils.getImageUri(temp.getString("ADImage")));
                        if (!AppUtils.isEmpty(temp.getString("ADUrl"))) {
                            final String ADUrl = temp.getString("ADUrl");
                            ad5Img.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    trackAdClick(adEventChannel, "ad5");
                                    AppUtils.openUrl(getActivity(), ADUrl);
                                }
                            });
                        }
                    } else if (temp.getString("ADID").equals("ad6")) {
                        ad6Img.setVisibility(View.VISIBLE);
                        ad6Img.setImageURI(AppUtils.getImageUri(temp.getString("ADImage")));
                        if (!AppUtils.isEmpty(temp.getString("ADUrl"))) {
                            final String ADUrl = temp.getString("ADUrl");
                            ad6Img.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    trackAdClick(adEventChannel, "ad6");
                                    AppUtils.openUrl(getActivity(), ADUrl);
                                }
                            });
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure, such as a missing key (getString throws) or a configuration that is
                // not JSON, ends the loop here. Ads already handled keep their state.
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns each entry of the "NGClubFloor" array into a map for floorAdapter and starts the
     * request that fills its "List". A missing or invalid configuration is caught below, and
     * floors stays as it was.
     */
    private void loadFloors() {

        try {
            JSONArray NGClubFloor = new JSONObject(FFApp.getInstance().getDqcPrefs().getNGClubConfiguration()).getJSONArray("NGClubFloor");

            for (int i = 0; i < NGClubFloor.length(); i++) {
                JSONObject temp = (JSONObject) NGClubFloor.get(i);
                // The values are copied with optString, so a missing field becomes an empty string
                // rather than failing.
                Map rvItem = new HashMap();
                rvItem.put("FloorImage", temp.optString("FloorImage"));
                rvItem.put("FloorName", temp.optString("FloorName"));
                rvItem.put("FloorDateShow", temp.optString("FloorDateShow"));
                // These are the starting paging values for the floor: it can load more, it is not
                // loading, and it is on page 1. fetchFloorResources reads PageIndex from this map.
                rvItem.put("LoadMore", true);
                rvItem.put("Loading", false);
                rvItem.put("FloorType", temp.optString("FloorType"));
                rvItem.put("PageIndex", "1");
                rvItem.put("FloorID", temp.optString("FloorID"));
                rvItem.put("MemberName", temp.optString("MemberName"));
                rvItem.put("MemberProductURL", temp.optString("MemberProductURL"));
                // The map is added before its request starts. fetchFloorResources looks the floor
                // up by index i, which points at this map only because floors was empty when the
                // loop began.
                floors.add(rvItem);

                // FloorType is read with getString here, so an entry without it throws and stops
                // the loop for the remaining floors. Types other than Course, Video or Web get no
                // "List" entry and no request.
                if (temp.getString("FloorType").equals("Course")) {
                    ArrayList<NGRecycleViewItem> itemDatas = new ArrayList<>();
                    rvItem.put("List", itemDatas);
                    // Course floors use the course endpoint with the FloorID as facade and an
                    // empty category. The reply fills itemDatas, which is this floor's "List".
                    fetchCourses(floors.get(i).get("FloorID").toString(), "", itemDatas, floorAdapter, true);
                } else if (temp.getString("FloorType").equals("Video")) {
                    ArrayList<NGRecycleViewItem> itemDatas = new ArrayList<>();
                    rvItem.put("List", itemDatas);
                    // Video and Web floors both use the channel-resource request. That request
                    // finds this floor's list and page through index i.
                    fetchFloorResources(i, floorAdapter);
                } else if (temp.getString("FloorType").equals("Web")) {
                    ArrayList<NGRecycleViewItem> itemDatas = new ArrayList<>();
                    rvItem.put("List", itemDatas);
                    fetchFloorResources(i, floorAdapter);
                }

            }


        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Gives the list a linear layout in the given orientation. Fixed size is declared, so item
     * changes are not expected to resize the RecyclerView itself.
     */
    private void configureLinearLayout(RecyclerView recyclerView, int orientation) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(orientation);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
    }

    /**
     * Horizontal list of reading courses. courseItems and courseAdapter are created here and later
     * refilled by selectBabyAge and applyClassSelection.
     */
    private void initCourseList(RecyclerView recyclerView) {
        configureLinearLayout(recyclerView, LinearLayoutManager.HORIZONTAL);
        courseItems = new ArrayList<NGRecycleViewItem>();

        courseAdapter = new NGRecycleAdapter(getActivity(), courseItems, true);

        courseAdapter.setOnItemClickListener(new NGRecycleAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(View view, NGRecycleViewItem viewItem) {
                // A null item opens the full course list for the currently stored class. A real
                // item opens that course's detail screen.
                if (viewItem == null) {
                    trackChannelClick("NGClub-More", "xxydj");
                    Intent intent = new Intent(getActivity(), NGLoadMoreActivity.class);
                    intent.putExtra("FloorType", "Course");
                    intent.putExtra("FloorID", "xxydj");
                    intent.putExtra("FloorName", "小小阅读家");
                    intent.putExtra("FloorDateShow", "Month");
                    intent.putExtra("MemberName", "小小阅读家会员");
                    intent.putExtra("MemberProductURL", "http://mall.readingclub.example/goods/detail.html?goodsId=10000019013");
                    intent.putExtra("SelectClass", FFApp.getInstance().getDqcPrefs().getSelectedClass());
                    getActivity().startActivity(intent);
                } else {
                    // The row's new-item icon is hidden at once. The course number is then added
                    // to the stored read list, which holds every course opened from either list.
                    ImageView t = (ImageView) view.findViewById(R.id.new_icon);
                    t.setVisibility(View.INVISIBLE);
                    readRecordStore.putString("ReadItemNG", recordReadItem(viewItem.getNo()));
                    trackContentClick("NGClub-Content", "xxydj", viewItem.getNo(), viewItem.getTitle());
                    Intent intent = new Intent();
                    intent.putExtra("FacadeId", "xxydj");
                    intent.putExtra("CourseId", viewItem.getNo() + "");
                    intent.putExtra("MemberName", "小小阅读家会员");
                    intent.putExtra("MemberProductURL", "http://mall.readingclub.example/goods/detail.html?goodsId=10000019013");
                    intent.setClass(getActivity(), NgKidsDetailsActivity.class);
                    getActivity().startActivity(intent);
                }
            }
        });

        recyclerView.setAdapter(courseAdapter);
        // Adds the spacing decoration with a value of 20. It is added once, because initCourseList
        // runs only from bindClickListeners.
        recyclerView.addItemDecoration(new SpaceItemDecoration(getActivity(), 20));
    }

    /**
     * Turns the arrow icon to its collapse state and shows the class popup below the header. The
     * popup is inflated once and reused, and its three items report to onClick. Dismissing it
     * turns the arrow back.
     */
    public void showClassPopup(Context context, View parent) {
        optionImg.setImageDrawable(getResources().getDrawable(R.drawable.collapse_class));
        if (classPopup == null) {
            View popView = LayoutInflater.from(context).inflate(R.layout.layout_select_class, null);
            ImageView smallImg = (ImageView) popView.findViewById(R.id.small_class_name_img);
            smallImg.setImageResource(R.drawable.small_class);
            smallImg.setOnClickListener(this);
            ImageView middleImg = (ImageView) popView.findViewById(R.id.middle_class_name_img);
            middleImg.setOnClickListener(this);
            middleImg.setImageResource(R.drawable.middle_class);
            ImageView bigImg = (ImageView) popView.findViewById(R.id.big_class_name_img);
            bigImg.setOnClickListener(this);
            bigImg.setImageResource(R.drawable.big_class);
            classPopup = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        classPopup.setFocusable(true);
        classPopup.setOutsideTouchable(true);
        // The transparent background drawable, together with focus and outside touch, lets a tap
        // outside close the popup.
        classPopup.setBackgroundDrawable(new ColorDrawable(0x00000000));
        classPopup.showAsDropDown(parent);
        classPopup.update();
        classPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                optionImg.setImageDrawable(getResources().getDrawable(R.drawable.open_class));
            }
        });
    }

    /**
     * Same pattern as showClassPopup for the two English levels: the arrow is flipped, the popup
     * is created lazily and reused, and the arrow is restored on dismiss.
     */
    public void showLevelPopup(View parent) {
        owStatusImg.setImageDrawable(getResources().getDrawable(R.drawable.ow_up));
        if (levelPopup == null) {
            View popView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_select_ow_level, null);
            ImageView smallImg = (ImageView) popView.findViewById(R.id.level1_img);
            smallImg.setOnClickListener(this);
            ImageView middleImg = (ImageView) popView.findViewById(R.id.level2_img);
            middleImg.setOnClickListener(this);
            levelPopup = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        levelPopup.setFocusable(true);
        levelPopup.setOutsideTouchable(true);
        levelPopup.setBackgroundDrawable(new ColorDrawable(0x00000000));
        levelPopup.showAsDropDown(parent);
        levelPopup.update();
        levelPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                owStatusImg.setImageDrawable(getResources().getDrawable(R.drawable.ow_down));
            }
        });
    }

    /**
     * Dispatches on the clicked view's id. Popup items share this handler with the page views, so
     * apply*Selection checks that the matching popup is open.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.little_reader_img:
                trackChannelClick("NGClub-FloorName", "xxydj");
                Intent intent = new Intent(getActivity(), NGLoadMoreActivity.class);
                intent.putExtra("FloorType", "Course");
                intent.putExtra("FloorID", "xxydj");
                intent.putExtra("FloorName", "小小阅读家");
                intent.putExtra("FloorDateShow", "Month");
                intent.putExtra("MemberName", littleReaderMemberName);
                intent.putExtra("MemberProductURL", littleReaderProductUrl);
                intent.putExtra("SelectClass", FFApp.getInstance().getDqcPrefs().getSelectedClass());
                getActivity().startActivity(intent);
                break;
            case R.id.rl_select_class:
                trackEvent("NGClub-Class");
                showClassPopup(getActivity(), classLayout);
                break;
            // The three age pictures on the picker switch straight to the class list and store the
            // choice.
            case R.id.middle_class_age_img:
                selectBabyAge("middle", R.drawable.middle_class);
                break;
            case R.id.small_class_age_img:
                selectBabyAge("small", R.drawable.small_class);
                break;
            case R.id.big_class_age_img:
                selectBabyAge("top", R.drawable.big_class);
                break;
            // This header always opens the full English list at level1 with weekly dates. It does
            // not use the stored level.
            case R.id.ow_reader_img:
                trackChannelClick("NGClub-FloorName", "ourworld");
                Intent owIntent = new Intent(getActivity(), NGLoadMoreActivity.class);
                owIntent.putExtra("FloorType", "Course");
                owIntent.putExtra("FloorID", "ourworld");
                owIntent.putExtra("FloorName", owFloorName);
                owIntent.putExtra("FloorDateShow", "Week");
                owIntent.putExtra("SelectClass", "level1");
                owIntent.putExtra("MemberName", "Our World 英语分级阅读课程会员");
                owIntent.putExtra("MemberProductURL", "http://mall.readingclub.example/goods/detail.html?goodsId=10000013512");
                getActivity().startActivity(owIntent);
                break;
            case R.id.rlSelectLevel:
                trackEvent("NGClub-Level");
                showLevelPopup(levelLayout);
                break;
            // Every music entry point sets the tab and calls navigateMusicSteps. If an earlier
            // chain stopped part-way, this resumes from the stored step instead of starting again
            // at the sleep channel.
            case R.id.musicer_img:
                trackChannelClick("NGClub-FloorName", "NGMusic");
                musicTabIndex = 0;
                navigateMusicSteps();
                break;
            case R.id.rv_sleep:
                musicTabIndex = 0;
                navigateMusicSteps();
                break;
            case R.id.rv_zxl:
                musicTabIndex = 1;
                navigateMusicSteps();
                break;
            case R.id.rv_press:
                musicTabIndex = 2;
                navigateMusicSteps();
                break;
            // These ids belong to views in the class and level popups.
            case R.id.small_class_name_img:
                applyClassSelection("small", R.drawable.small_class);
                break;
            case R.id.middle_class_name_img:
                applyClassSelection("middle", R.drawable.middle_class);
                break;
            case R.id.big_class_name_img:
                applyClassSelection("top", R.drawable.big_class);
                break;
            case R.id.level1_img:
                applyLevelSelection("level1", R.drawable.ow_level1);
                break;
            case R.id.level2_img:
                applyLevelSelection("level2", R.drawable.ow_level2);
                break;
            // Opens the member home page from ApiClient in the in-app web screen.
            case R.id.exchange_img: {
                trackEvent("NGClub-Exchange");
                Intent mallIntent = new Intent(getActivity(), MallCommonH5Activity.class);
                mallIntent.putExtra("url", ApiClient.getMemberHomeUrl());

                getActivity().startActivity(mallIntent);
                break;
            }
        }
    }

    //**网络请求**

    private void fetchVipStatus(final Context context) {

        // Every request carries the current time, both as a sorted JSON object and as name-value
        // pairs; postFormToGateway receives both along with the same time string.
        String currentTime = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> m = new HashMap<String, String>();
        m.put("time", currentTime);
        final JsonObject param = RequestHelper.toSortedJson(m);
        List<NameValuePair> nameValuePairs = RequestHelper.toNameValuePairs(m);
        ApiClient.postFormToGateway(context, "MemberShip/GetEffectiveRecordingByFancyId", nameValuePairs, param, currentTime, new JsonResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                AppUtils.log("NGFragment---getVipData---", responseString);
                try {
                    JSONObject response = new JSONObject(responseString);
                    vipJson = response.toString();
                    String responseCode = response.getString("Code");
                    String message = response.getString("Message");
                    if (responseCode.equals("OK")) {
                        JSONArray jsonArray = response.getJSONArray("Result");
                        for (int i = 0; i < jsonArray.length(); i++) {

                            JSONObject temp = (JSONObject) jsonArray.get(i);

                            // MemberType 1, 2 and 3 switch the little-reader, English and club
                            // icons to their member images. Other types change nothing, and
                            // nothing here resets an icon.
                            if (temp.optInt("MemberType") == 1) {
                                littleReaderVipImg.setImageResource(R.drawable.ng_colorful_bird);

                            } else if (temp.optInt("MemberType") == 2) {
                                owVipImg.setImageResource(R.drawable.ow_colorful);

                            } else if (temp.optInt("MemberType") == 3) {
                                ngVipImg.setImageResource(R.drawable.ng_colorful_ball);
                            }

                        }

                    } else {
                        // A non-OK Code shows the server's Message. A reply that is not JSON, or
                        // has no Code or Message, is only printed.
                        AppUtils.showToast(context, message);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                AppUtils.log("NGFragment", responseString);
            }

        });
    }

    /**
     * Fetches the first page (page size 6) of resources for the floor at location and appends them
     * to that floor's "List". It then notifies itemAdapter and ends the refresh animation on both
     * success and failure.
     */
    private void fetchFloorResources(final int location, final RecyclerView.Adapter itemAdapter) {
        String currentTime = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> m = new HashMap<String, String>();
        m.put("time", currentTime);
        // The channel and page come from the floor's map, so location must still index the same
        // floor when this runs.
        m.put("ChannelId", floors.get(location).get("FloorID").toString());
        m.put("ResourceType", "1");
        m.put("PageIndex", floors.get(location).get("PageIndex").toString());
        m.put("PageSize", String.valueOf(6));
        final JsonObject param = RequestHelper.toSortedJson(m);
        List<NameValuePair> nameValuePairs = RequestHelper.toNameValuePairs(m);

        ApiClient.postFormToGateway(getActivity(), "resource/getbychannelId", nameValuePairs, param, currentTime, new JsonResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {


                Logger.json(responseString);
                try {

                    JSONObject response = new JSONObject(responseString);
                    String responseCode = response.getString("Code");
                    String message = response.getString("Message");
                    if (responseCode.equals("OK")) {


                        // A JSON null Result comes back from getString as the text "null". That
                        // case is skipped, so the list is left unchanged.
                        if (!response.getString("Result").equals("null")) {

                            JSONObject jsonObject = response.getJSONObject("Result");

                            // Items are appended, not cleared. Stale entries do not pile up only
                            // because a refresh replaces the whole map along with its list.
                            ArrayList<NGRecycleViewItem> momSpeaks = (ArrayList<NGRecycleViewItem>) floors.get(location).get("List");

                            JSONArray jsonArray = jsonObject.getJSONArray("TValues");

                            for (int i = 0; i < jsonArray.length(); i++) {

                                NGRecycleViewItem momSpeak = new NGRecycleViewItem();
                                JSONObject speakJson = jsonArray.getJSONObject(i);

                                momSpeak.setNo(speakJson.optInt("SysNo"));
                                momSpeak.setTitle(speakJson.optString("PackTitle"));
                                momSpeak.setDescripte(speakJson.optString("PackDescription"));
                                momSpeak.setTime(speakJson.optLong("ShowDate"));
                                momSpeak.setCreatTime(speakJson.optLong("StartTime"));
                                momSpeak.setChannelId(speakJson.optString("ChannelId"));

                                List<String> picList = new ArrayList<String>();
                                // getJSONArray throws when PackPicPath is missing. The items
                                // parsed before that stay in the list, but the adapter is not
                                // notified.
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

                    } else {
                        AppUtils.showToast(getActivity(), message);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after every handled reply, so the first floor or course reply to arrive
                // ends the refresh animation.
                pullScrollView.onRefreshComplete();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                pullScrollView.onRefreshComplete();
            }

        });
    }


    /**
     * Fetches the first six courses of a facade and category into adapterData, then notifies
     * mAdapter. With isRefresh, the old items are cleared only once a non-null Result has arrived,
     * so a failed request keeps what was shown.
     */
    private void fetchCourses(String FacadeId, String Category, final ArrayList<NGRecycleViewItem> adapterData, final RecyclerView.Adapter mAdapter, final boolean isRefresh) {
        String currentTime = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> m = new HashMap<String, String>();
        m.put("time", currentTime);
        m.put("FacadeId", FacadeId);
        m.put("Category", Category);
        m.put("PageIndex", "1");
        m.put("PageSize", String.valueOf(6));
        final JsonObject param = RequestHelper.toSortedJson(m);
        List<NameValuePair> nameValuePairs = RequestHelper.toNameValuePairs(m);
        ApiClient.postFormToGateway(getActivity(), "course/facade", nameValuePairs, param, currentTime, new JsonResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {


                try {

                    JSONObject response = new JSONObject(responseString);
                    String responseCode = response.getString("Code");
                    String message = response.getString("Message");
                    if (responseCode.equals("OK")) {

                        if (!response.getString("Result").equals("null")) {

                            JSONObject jsonObject = response.getJSONObject("Result");

                            // The clear happens after Result is confirmed non-null and before
                            // parsing. If parsing fails after this point, the list can be left
                            // short or empty and the adapter is not notified.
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
                                // Each course has a single picture, FacadePicture, wrapped in a
                                // one-element list to match the shape of floor items.
                                pic.add(littleJson.optString("FacadePicture"));
                                littleReader.setPicUrlList(pic);
                                adapterData.add(littleReader);
                            }
                            mAdapter.notifyDataSetChanged();

                        }

                    } else {
                        AppUtils.showToast(getActivity(), message);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                pullScrollView.onRefreshComplete();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                pullScrollView.onRefreshComplete();

            }

        });


    }




    /**
     * Acts only while the class popup is showing, which ties the click to the popup. It closes the
     * popup, updates the label, stores the class and refetches the reading courses.
     */
    private void applyClassSelection(String selectedClassName, int classDrawable) {
        if (classPopup != null && classPopup.isShowing()) {
            classPopup.dismiss();
            classNameImg.setImageDrawable(getResources().getDrawable(classDrawable));
            selectedClass = selectedClassName;
            FFApp.getInstance().getDqcPrefs().setSelectedClass(selectedClassName);
            fetchCourses("xxydj", selectedClassName, courseItems, courseAdapter, true);

        }
    }

    /**
     * Like applyClassSelection, but for the English level. It also makes the English list visible,
     * since that list stays hidden while no level has been stored.
     */
    private void applyLevelSelection(String strLevel, int classDrawable) {
        if (levelPopup != null && levelPopup.isShowing()) {
            levelPopup.dismiss();
            owLevelImg.setImageDrawable(getResources().getDrawable(classDrawable));
            FFApp.getInstance().getDqcPrefs().setNGSelectedLevel(strLevel);
            owRecycler.setVisibility(View.VISIBLE);
            fetchCourses("ourworld", strLevel, owItems, owAdapter, true);
        }
    }

    /**
     * Horizontal English course list. Its null item opens the full list at level1; a real item
     * opens the course details and marks it read.
     */
    private void initOwList() {
        owItems = new ArrayList<NGRecycleViewItem>();
        owAdapter = new NGRecycleAdapter(getActivity(), owItems, true);
        configureLinearLayout(owRecycler, LinearLayoutManager.HORIZONTAL);
        owRecycler.setAdapter(owAdapter);
        owAdapter.setOnItemClickListener(new NGRecycleAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, NGRecycleViewItem viewItem) {
                if (viewItem == null) {
                    trackChannelClick("NGClub-More", owFacadeId);
                    Intent intent = new Intent(getActivity(), NGLoadMoreActivity.class);
                    intent.putExtra("FloorType", "Course");
                    intent.putExtra("FloorID", owFacadeId);
                    intent.putExtra("FloorName", owFloorName);
                    intent.putExtra("FloorDateShow", "Month");
                    intent.putExtra("SelectClass", "level1");
                    intent.putExtra("MemberName", "Our World 英语分级阅读课程会员");
                    intent.putExtra("MemberProductURL", "http://mall.readingclub.example/goods/detail.html?goodsId=10000013512");
                    getActivity().startActivity(intent);
                } else {
                    ImageView t = (ImageView) view.findViewById(R.id.new_icon);
                    t.setVisibility(View.INVISIBLE);
                    readRecordStore.putString("ReadItemNG", recordReadItem(viewItem.getNo()));
                    trackContentClick("NGClub-Content", owFacadeId, viewItem.getNo(), viewItem.getTitle());
                    Intent intent = new Intent();
                    intent.putExtra("FacadeId", owFacadeId);
                    intent.putExtra("CourseId", viewItem.getNo() + "");
                    intent.putExtra("MemberName", "Our World 英语分级阅读课程会员");
                    intent.putExtra("MemberProductURL", "http://mall.readingclub.example/goods/detail.html?goodsId=10000013512");
                    intent.setClass(getActivity(), NgKidsDetailsActivity.class);
                    getActivity().startActivity(intent);
                }

            }
        });
        owRecycler.addItemDecoration(new SpaceItemDecoration(getActivity(), 20));

    }

    /**
     * Sets the level badge for level1 or level2 and fetches that level's courses. Any other
     * non-empty value still fetches, but leaves the badge as it was.
     */
    private void updateOwLevel(String strLevel) {
        if (AppUtils.isEmpty(strLevel)) {
            owRecycler.setVisibility(View.GONE);
        } else {
            owRecycler.setVisibility(View.VISIBLE);
            switch (strLevel) {
                case "level1":
                    owLevelImg.setImageResource(R.drawable.ow_level1);
                    break;
                case "level2":
                    owLevelImg.setImageResource(R.drawable.ow_level2);
                    break;
            }
            fetchCourses(owFacadeId, strLevel, owItems, owAdapter, true);
        }
    }


    // Loads the sleep, attention and pressure channels one after another, then opens the music screen
    private void navigateMusicSteps() {
        // Each fetchMusicChannel success raises musicStep and calls this again. A click therefore
        // runs steps 0, 1 and 2 as three requests in a row, and step 3 opens the music screen.
        switch (musicStep) {
            case 0:
                fetchMusicChannel("music-sleep", 0);
                break;
            case 1:
                fetchMusicChannel("music-attention", 1);
                break;
            case 2:
                fetchMusicChannel("music-pressure", 2);
                break;
            case 3:
                // The step is reset before the screen opens, so the next click fetches all three
                // channels again.
                musicStep = 0;
                Intent ngMusicIntent = new Intent(getActivity(), NGMusicActivity.class);
                ngMusicIntent.putExtra("tab_music", musicTabIndex);
                ngMusicIntent.putExtra("Sleep", sleepMusics);
                ngMusicIntent.putExtra("Pressure", pressureMusics);
                ngMusicIntent.putExtra("Attention", attentionMusics);
                ngMusicIntent.putExtra("MemberName", "Our World 英语分级阅读课程会员");
                ngMusicIntent.putExtra("MemberProductURL", "http://mall.readingclub.example/goods/detail.html?goodsId=10000013512");
                startActivity(ngMusicIntent);
                break;
        }
    }

    /**
     * Loads up to 100 items of one music channel, parsed with fastjson into NGMusic, into the list
     * chosen by index, then advances the chain. An empty channel or null Result resets the chain
     * and shows a toast. A failed request or a parse error leaves musicStep unchanged.
     */
    private void fetchMusicChannel(String channelId, final int index) {
        String currentTime = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> m = new HashMap<String, String>();
        m.put("time", currentTime);
        m.put("ChannelId", channelId);
        m.put("PageIndex", "1");
        m.put("PageSize", "100");
        final JsonObject param = RequestHelper.toSortedJson(m);
        List<NameValuePair> nameValuePairs = RequestHelper.toNameValuePairs(m);


        ApiClient.postFormToGateway(getActivity(), "resource/getbychannelId", nameValuePairs, param, currentTime, new JsonResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {


                Logger.json(responseString);
                try {

                    JSONObject response = new JSONObject(responseString);
                    if (!response.getString("Result").equals("null")) {


                        // TValues is taken as raw JSON text so that fastjson can map the whole
                        // array to NGMusic in one call.
                        String data = response.getJSONObject("Result").getString("TValues");
                        ArrayList<NGMusic> musics = (ArrayList<NGMusic>) JSON.parseArray(data, NGMusic.class);

                        // Only a non-empty list advances the step. For example, if the attention
                        // channel returns no items, musicStep goes back to 0 and the sleep list
                        // already fetched stays in memory.
                        if (musics != null && musics.size() != 0) {
                            switch (index) {
                                case 0:
                                    sleepMusics.clear();
                                    sleepMusics.addAll(musics);
                                    musicStep = 1;
                                    navigateMusicSteps();
                                    break;
                                case 1:
                                    attentionMusics.clear();
                                    attentionMusics.addAll(musics);
                                    musicStep = 2;
                                    navigateMusicSteps();
                                    break;
                                case 2:
                                    pressureMusics.clear();
                                    pressureMusics.addAll(musics);
                                    musicStep = 3;
                                    navigateMusicSteps();
                                    break;
                            }

                        } else {
                            musicStep = 0;
                            AppUtils.showToast(getActivity(), "暂无内容");
                        }


                    } else {
                        musicStep = 0;
                        AppUtils.showToast(getActivity(), "暂无内容");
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

    /**
     * Adds item to the stored JSON array of read numbers unless it is already there, and returns
     * the new JSON text for the caller to store. For example, a stored [3,7] with item 9 gives
     * [3,7,9], and with item 7 it stays [3,7]. An empty store starts a new list.
     */
    private String recordReadItem(int item) {
        String json = readRecordStore.getString("ReadItemNG");
        List<Integer> list;
        if (AppUtils.isEmpty(json)) {
            list = new ArrayList<Integer>();
        } else {
            list = JSON.parseArray(json, Integer.class);
        }
        if (!list.contains(item))
            list.add(item);
        return JSON.toJSONString(list);
    }

    /**
     * Logs and reports a content click with the user's FID, channel, number and title. Properties
     * is a Hashtable, so a null FID or title makes put throw NullPointerException.
     */
    private void trackContentClick(String eventId, String chanel, int contentNo, String contentTitle) {
        AppUtils.logInfo("NGmaidian", "==eventId===" + eventId + "===chanel=====" + chanel
                + "===contentNo====" + contentNo + "===contentTitle==" + contentTitle);
        Properties prop = new Properties();
        prop.put("FID", FFApp.getInstance().getDqcPrefs().getFid());
        prop.put("Chanel", chanel);
        prop.put("Sysno", contentNo);
        prop.put("Title", contentTitle);
        AppUtils.trackEvent(getActivity(), eventId, prop);
    }

    /**
     * Reports a channel-level click, such as a floor name or a more entry, with the FID and
     * channel.
     */
    private void trackChannelClick(String eventId, String chanel) {
        AppUtils.logInfo("NGmaidian", "==eventId===" + eventId + "===chanel=====" + chanel);
        Properties prop = new Properties();
        prop.put("FID", FFApp.getInstance().getDqcPrefs().getFid());
        prop.put("Chanel", chanel);
        AppUtils.trackEvent(getActivity(), eventId, prop);

    }

    /**
     * Reports an ad click with the FID and the ADID (ad1 to ad6).
     */
    private void trackAdClick(String eventId, String adid) {
        AppUtils.logInfo("NGmaidian", "==eventId===" + eventId + "===adid=====" + adid);
        Properties prop = new Properties();
        prop.put("FID", FFApp.getInstance().getDqcPrefs().getFid());
        prop.put("ADID", adid);
        AppUtils.trackEvent(getActivity(), eventId, prop);
    }

    /**
     * Reports an event that carries only the user's FID, as used for the class, level and exchange
     * clicks.
     */
    private void trackEvent(String eventId) {
        Properties prop = new Properties();
        prop.put("FID", FFApp.getInstance().getDqcPrefs().getFid());
        AppUtils.trackEvent(getActivity(), eventId, prop);
    }
}
