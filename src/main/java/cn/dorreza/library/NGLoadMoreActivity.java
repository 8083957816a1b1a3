/*
 * Shows one content floor as a pull-to-refresh, paged list of courses or resources grouped into
 * date sections. It also handles a class or level picker, ad banners and a share-then-recharge
 * flow. Intent extras from onCreate fix the floor type, id and display mode, and these choose
 * which gateway endpoint the shared paging state (pageIndex, pageSize) talks to. Results are
 * parsed into NGRecycleViewItem objects and bucketed by addItemToFloor into floorList, which the
 * NgContentAdapter renders. Sharing runs from a child activity's result through
 * requestShareParameter and shareCourse. When the user comes back from sharing, onStart reads
 * stored prefs flags and calls requestShareRecharge.
 */
package cn.dorreza.library;

import cn.dorreza.library.common.Logger;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.BabyManager;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.common.WeChatShareManager;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.Baby;
import cn.dorreza.library.model.NGRecycleViewItem;
import cn.dorreza.library.model.WXShare;
import cn.dorreza.library.views.adapters.NgContentAdapter;
import cn.dorreza.library.views.controls.CustomFootView;
import cn.dorreza.library.views.controls.CustomHeaderView;

import com.andview.refreshview.XRefreshView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.drabeto.borrow.R;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NGLoadMoreActivity extends Activity implements View.OnClickListener{

    /**
     * Inflated layout that loadAdConfig later gives a floor-specific background.
     */
    private View rootView;
    private RelativeLayout selectClassLayout;

    /**
     * Event channel used by trackClassClick; classChannelAlt holds the same literal and is used
     * for the level picker.
     */
    private final String classChannel = "XXYDJAndOWChannel-Class";
    private final String classChannelAlt = "XXYDJAndOWChannel-Class";
    private final String adChannel = "XXYDJAndOWChannel-AD";

    private ImageButton backButton;
    private TextView topBarView;
    /**
     * Floor type from the intent; "Course", "Video" and "Web" are the only values that trigger a
     * load.
     */
    private String floorType = "";
    private String floorDateShow = "";
    private String floorName = "";
    /**
     * The field default is replaced in onCreate by the "FloorID" extra, which may be null if the
     * extra is absent.
     */
    private String floorId = "nwmms";
    private String memberName = "";
    private String memberProductUrl = "";
    /**
     * True when floorDateShow is "Month"; it makes formatTimeLabel build year-month labels instead
     * of year-month-week labels.
     */
    private boolean monthMode = false;
    private RecyclerView recyclerView;
    /**
     * Each entry is a section map whose "Mark" key holds its label and whose "List" key holds its
     * items; the adapter renders this list directly.
     */
    private List<Map> floorList = new ArrayList<Map>();
    private ImageView classNameImg;
    private ImageView optionImg;
    /**
     * A single popup, created lazily and reused by both the class picker and the level picker.
     */
    private PopupWindow popupWindow;
    private boolean showSelectClass = false;
    private boolean showTitle = false;
    /**
     * Reused buffer for getLocationOnScreen, allocated on first use.
     */
    private int[] location;
    /**
     * Page size sent with every list request; a page shorter than this marks the end of paging.
     */
    private int pageSize = 10;
    /**
     * Current category sent as "Category" to course/facade; it is empty when no class filter
     * applies.
     */
    private String selectClass = "";
    /**
     * 1-based page counter shared by loadCourseList and loadResourceList; a refresh resets it and
     * a load-more advances it.
     */
    private int pageIndex = 1;
    private View headerView;
    private XRefreshView refreshView;
    private NgContentAdapter adapter;
    private ShareReceiver shareReceiver;
    /**
     * courseId, facadeId, courseName and picUrl capture the last clicked course so a later share
     * result can build the share request.
     */
    private String courseId;
    private String facadeId;
    private String courseName;
    private String picUrl;
    /**
     * Set when a share result arrives in onActivityResult and cleared in onPause; while it is
     * true, onStart skips the recharge request.
     */
    private boolean shareReturned = false;
    /**
     * Filled by requestShareParameter just before shareCourse reads it.
     */
    private String shareUrl;
    private SimpleDraweeView topImg;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated without a parent so the same root view can be kept and restyled by
        // loadAdConfig.
        rootView = LayoutInflater.from(this).inflate(
                R.layout.activity_ng_loadmore, null);
        setContentView(rootView);
        // All extras are read before initViews, because initViews uses showSelectClass, showTitle
        // and floorName right away.
        floorType = getIntent().getStringExtra("FloorType");
        floorId = getIntent().getStringExtra("FloorID");
        floorName = getIntent().getStringExtra("FloorName");
        floorDateShow = getIntent().getStringExtra("FloorDateShow");
        // Only replaces the empty default when the extra exists, so the switch in initFloorData
        // and the isEmpty check in loadCourseList always get a non-null value.
        if(getIntent().getStringExtra("SelectClass") != null){
            selectClass = getIntent().getStringExtra("SelectClass");
        }
        memberName = getIntent().getStringExtra("MemberName");
        memberProductUrl = getIntent().getStringExtra("MemberProductURL");
        showSelectClass = getIntent().getBooleanExtra("IsShowSelectClass",false);
        showTitle = getIntent().getBooleanExtra("IsShowTitle",false);

        // The order matters: the views must exist before listeners attach, setupRecyclerView
        // creates the adapter that initFloorData and addHeader use, and loadAdConfig needs the
        // header views and floorId.
        initViews();
        initListeners();
        initFloorData();
        addHeader(recyclerView);
        loadAdConfig();

        //清空状态
        FFApp.getInstance().getDqcPrefs().setLittleReaderShareToMoment(false);
        FFApp.getInstance().getDqcPrefs().setShareToFriend(false);

        // Paired with unregisterShareReceiver in onDestroy.
        registerShareReceiver();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterShareReceiver();
    }

    /**
     * Ad image views in the list header; they stay in their layout's default state until
     * loadAdConfig finds matching config entries.
     */
    private SimpleDraweeView ad1View;
    private SimpleDraweeView ad2View;


    private void initViews() {
        // The header is inflated separately and added to the adapter by addHeader; its child views
        // are looked up from it, not from the activity layout.
        headerView = LayoutInflater.from(this).inflate(R.layout.include_ng_more_header, null);
        recyclerView = (RecyclerView) findViewById(R.id.mRecyclerView);
        classNameImg = (ImageView) headerView.findViewById(R.id.class_name_img);
        optionImg = (ImageView) headerView.findViewById(R.id.option_img);
        selectClassLayout = (RelativeLayout) headerView.findViewById(R.id.rl_select_class);
        topImg  = (SimpleDraweeView)  headerView.findViewById(R.id.ng_more_top_img);

        ad1View = (SimpleDraweeView) headerView.findViewById(R.id.ad1);
        ad2View = (SimpleDraweeView) headerView.findViewById(R.id.ad2);

        refreshView = (XRefreshView) findViewById(R.id.xRefreshView);
        backButton = (ImageButton) findViewById(R.id.btn_back);
        topBarView = (TextView) findViewById(R.id.top_bar_view);

        // The picker row and the title bar show only when the caller asked for them through the
        // extras.
        selectClassLayout.setVisibility(showSelectClass ? View.VISIBLE : View.GONE);
        topBarView.setVisibility(showTitle ? View.VISIBLE : View.GONE);
        topBarView.setText(floorName);
    }

    private void initListeners() {
        selectClassLayout.setOnClickListener(this);
        backButton.setOnClickListener(this);
        setupRecyclerView(recyclerView);
        setupRefreshView();
    }

    /**
     * Reads the stored club config JSON. Entries in "TopPNG" whose "PNGID" equals floorId show the
     * top image. floorId also picks the page background and two ad ids, and entries in "AD" with
     * those ids fill the two banners. A click listener is attached only when the entry's "ADUrl"
     * is non-empty.
     */
    private void loadAdConfig() {
        if (!AppUtils.isEmpty(FFApp
                .getInstance().getDqcPrefs().getNgClubConfig())) {
            Logger.log("NGClubConfig" + FFApp
                    .getInstance().getDqcPrefs().getNgClubConfig());

            // Any parse error or missing key is caught here, so views set before the failure keep
            // their state and the later steps are skipped.
            try {
                JSONObject ngOBj = new JSONObject(FFApp
                        .getInstance().getDqcPrefs().getNgClubConfig());

                JSONArray AD = ngOBj.getJSONArray("TopPNG");
                // Every matching entry is applied in turn, so if several entries share an id, the
                // last one's image wins.
                for (int i = 0; i < AD.length(); i++) {
                    JSONObject temp = (JSONObject) AD.get(i);
                    if (temp.getString("PNGID").equals(floorId)) {
                        topImg.setVisibility(View.VISIBLE);
                        topImg.setImageURI(AppUtils.getImageUri(temp.getString("ADImage")));
                    }
                }

                String adId1 = "";
                String adId2 = "";

                // Only these two floor ids get a background and ad ids.
                if(floorId.equals("xxydj")){
                    rootView.setBackgroundResource(R.drawable.xxydj_bg);
                    adId1 = "ad7";
                    adId2 = "ad8";
                }else if(floorId.equals("ourworld")){
                    rootView.setBackgroundResource(R.drawable.ow_bg);
                    adId1 = "ad9";
                    adId2 = "ad10";
                }

                JSONArray AD1 = ngOBj.getJSONArray("AD");
                for (int i = 0; i < AD1.length(); i++) {
                    JSONObject temp1 = (JSONObject) AD1.get(i);
                    if (temp1.getString("ADID").equals(adId1)) {
                        ad1View.setVisibility(View.VISIBLE);
                        ad1View.setImageURI(AppUtils.getImageUri(temp1.getString("ADImage")));
                        if (!AppUtils.isEmpty(temp1.getString("ADUrl"))) {
                            // Captured into finals so each click listener keeps its own URL and ad
                            // id for tracking before it opens the URL.
                            final String ADUrl = temp1.getString("ADUrl");
                            final String s = adId1;
                            ad1View.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    trackAdClick(adChannel,s);
                                    AppUtils.openUrl(NGLoadMoreActivity.this,ADUrl);
                                }
                            });
                        }
                    }else if (temp1.getString("ADID").equals(adId2)) {
                        ad2View.setVisibility(View.VISIBLE);
                        ad2View.setImageURI(AppUtils.getImageUri(temp1.getString("ADImage")));
                        if (!AppUtils.isEmpty(temp1.getString("ADUrl"))) {
                            final String ADUrl = temp1.getString("ADUrl");
                            final String s = adId2;
                            ad2View.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    trackAdClick(adChannel,s);
                                    AppUtils.openUrl(NGLoadMoreActivity.this,ADUrl);
                                }
                            });
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a vertical list whose adapter shares the floorList instance. Because loaders change
     * floorList in place and call notifyDataSetChanged, the list must never be replaced with a new
     * object.
     */
    private void setupRecyclerView(RecyclerView recyclerView) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // Fixed size tells RecyclerView that item changes do not resize the RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        adapter = new NgContentAdapter(this, floorList, memberName, memberProductUrl);
        recyclerView.setAdapter(adapter);

        adapter.setKidsDetailListener(new NgContentAdapter.KidsDetailListener() {
            @Override
            public void onCourseClick(String facadeId, NGRecycleViewItem viewItem, String MemberName, String MemberProductURL) {
                courseId = String.valueOf(viewItem.getNo());
                NGLoadMoreActivity.this.facadeId = facadeId;
                courseName = viewItem.getTitle();

                // The picture URL comes from the first path plus a fixed size suffix. With no
                // pictures, picUrl keeps whatever an earlier click left in it.
                if (viewItem.getPicUrlList().size() > 0) {
                    picUrl = "http://image.readingapp.example/" + viewItem.getPicUrlList().get(0) + "/sscc_h120_w120";
                }

                Intent intent = new Intent();
                intent.putExtra("FacadeId", facadeId);
                intent.putExtra("CourseId", String.valueOf(viewItem.getNo()));
                intent.putExtra("MemberName", MemberName);
                intent.putExtra("MemberProductURL", MemberProductURL);
                intent.setClass(NGLoadMoreActivity.this, NgKidsDetailsActivity.class);
                startActivityForResult(intent, 1);
            }
        });


        adapter.setContentClickListener(new NgContentAdapter.ContentClickListener() {
            @Override
            public void onContentClick() {
                Intent shareIntent = new Intent();
                shareIntent.setClass(NGLoadMoreActivity.this, UnLockActivity.class);
                startActivityForResult(shareIntent, 2);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!FFApp.getInstance().getDqcPrefs().isNGAndLittleReaderShareSuccess()) {
            if ((FFApp.getInstance().getDqcPrefs().isLittleReaderShareToMoment() || FFApp.getInstance().getDqcPrefs().isShareToFriend())
                    && !shareReturned) {
                FFApp.getInstance().getDqcPrefs().setLittleReaderShareToMoment(false);
                FFApp.getInstance().getDqcPrefs().setShareToFriend(false);
                requestShareRecharge();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        shareReturned = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == 1 || requestCode == 2) {
            if (data != null) {
                int shareType = data.getIntExtra("wei_xin_share_type", 0);
                // A type other than 1 or 2 sets no flag but still starts the share-parameter
                // request.
                if (shareType != 0) {
                    if (shareType == 1) {
                        FFApp.getInstance().getDqcPrefs().setShareToFriend(true);
                    } else if (shareType == 2) {
                        FFApp.getInstance().getDqcPrefs().setLittleReaderShareToMoment(true);
                    }
                    shareReturned = true;
                    requestShareParameter(shareType);


                }
            }
        }
    }

    /**
     * Picks the share title by local baby count: exactly one baby puts that baby's name in the
     * text, while zero or more than one uses the generic form. shareUrl and picUrl must already be
     * set by requestShareParameter and the course click.
     */
    private void shareCourse(int shareType) {
        String wxTitle = "";
        if (BabyManager.getInstance().getLocalBabies().size() == 0
                || BabyManager.getInstance().getLocalBabies().size() > 1) {
            wxTitle = "恭喜！您和宝宝完成了《" +
                    courseName + "》的课程";
        } else if (BabyManager.getInstance().getLocalBabies().size() == 1) {
            wxTitle = "恭喜！您和" +
                    ((Baby) BabyManager.getInstance().getLocalBabies().get(0))
                            .babyName + "完成了《" +
                    courseName + "》的课程";
        }
        String wxContentText = "来小小阅读家和宝宝一起亲子阅读吧！";
        String wxWebpageUrl = shareUrl;
        sendWeChatShare(wxTitle, wxContentText, picUrl,
                wxWebpageUrl, shareType);
    }

    /**
     * Wraps the fields into a WXShare and passes weChatFriend, which is the share type from the
     * result (1 or 2), straight to the share manager.
     */
    private void sendWeChatShare(String title, String content, String picture, String webpageUrl, int weChatFriend) {
        WXShare mWXShare = new WXShare();
        mWXShare.title = title;
        mWXShare.content = content;
        mWXShare.picture = picture;
        mWXShare.webpageUrl = webpageUrl;
        WeChatShareManager.getInstance().sendWebpage(weChatFriend, mWXShare, false);
    }


    /**
     * Posts the last clicked CourseId and FacadeId with a timestamp. The same params map feeds
     * both the sorted JSON and the form pairs, and the same timeStamp string goes to the gateway
     * call. On "OK", the returned "Result" is appended to a fixed address to form shareUrl, and
     * then the share is sent.
     */
    private void requestShareParameter(final int shareType) {
        String timeStamp = String.valueOf(AppUtils
                .getCurrentTime());
        HashMap<String, String> params = new HashMap<>();
        params.put("time", timeStamp);
        params.put("CourseId", courseId);
        params.put("FacadeId", facadeId);

        JsonObject json = RequestHelper
                .toSortedJson(params);
        List<NameValuePair> nameValuePairs = RequestHelper
                .toNameValuePairs(params);
        ApiClient.postFormToGateway(this,
                "course/share/parameter", nameValuePairs, json,
                timeStamp, new JsonResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode,
                                  Header[] headers, String responseString) {
                        Logger.json(responseString);
                        try {
                            JSONObject jsonObject = new JSONObject(
                                    responseString);
                            String code = jsonObject
                                    .getString("Code");
                            String message = jsonObject
                                    .getString("Message");
                            // A non-OK code shows the server message and does not share.
                            if (code.equals("OK")) {
                                shareUrl = "http://m.readingapp.example/CoursePack/Entire?Parameters=" + jsonObject.optString("Result");
                                shareCourse(shareType);
                            } else {
                                AppUtils.showToast(NGLoadMoreActivity.this, message);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            AppUtils.showNetworkError(NGLoadMoreActivity.this);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode,
                                  Header[] headers, String responseString,
                                  Throwable throwable) {
                    }
                });

    }

    /**
     * Must run after setupRecyclerView, because adapter is null until then.
     */
    private void addHeader(RecyclerView recyclerView) {
        adapter.setHeaderView(headerView, recyclerView);
    }

    /**
     * Pull-down refresh and pull-up load-more both use the same floor-type choice as
     * initFloorData: refresh asks for page 1 and load-more asks for the next page. The babbling
     * flag applies only to the "Web" floor whose name equals the fixed title.
     */
    private void setupRefreshView() {
        refreshView.setCustomHeaderView(new CustomHeaderView(this));
        // Load-more starts enabled; the loaders turn it off with setLoadComplete(true) when a
        // short or empty page arrives.
        refreshView.setPullLoadEnable(true);
        refreshView.setMoveForHorizontal(true);
        refreshView.setXRefreshViewListener(new XRefreshView.XRefreshViewListener() {
            @Override
            public void onRefresh() {
                if (floorType.equals("Course")) {
                    loadCourseList(adapter, true);
                } else if (floorType.equals("Video")) {
                    loadResourceList(adapter, false, true);
                } else if (floorType.equals("Web")) {
                    if (floorName.equals("咿咿呀呀")) {
                        loadResourceList(adapter, true, true);
                    } else {
                        loadResourceList(adapter, false, true);
                    }
                }
            }

            @Override
            public void onLoadMore(boolean isSlience) {
                if (floorType.equals("Course")) {
                    loadCourseList(adapter, false);
                } else if (floorType.equals("Video")) {
                    loadResourceList(adapter, false, false);
                } else if (floorType.equals(
                        "Web")) {
                    if (floorName.equals("咿咿呀呀")) {
                        loadResourceList(adapter, true, false);
                    } else {
                        loadResourceList(adapter, false, false);
                    }
                }
            }

            @Override
            public void onHeaderMove(
                    double v,
                    int i) {
            }
        });
        // The footer is given to the adapter rather than the refresh view.
        adapter.setCustomLoadMoreView(new CustomFootView(this));
    }

    /**
     * Sets the date grouping mode, shows the icon for the class passed in, and starts the first
     * page load. Values of floorDateShow other than "Month" and "Week" leave monthMode at its
     * default false.
     */
    private void initFloorData() {
        if (floorDateShow.equals("Month")) {
            monthMode = true;
        } else if (floorDateShow.equals("Week")) {
            monthMode = false;
        }
        // The level values also switch the dropdown arrow to its level style; an unknown value
        // changes nothing.
        switch (selectClass) {
            case "small":
                classNameImg.setImageDrawable(getResources().getDrawable(R.drawable.small_class));
                break;
            case "middle":
                classNameImg.setImageDrawable(getResources().getDrawable(R.drawable.middle_class));
                break;
            case "top":
                classNameImg.setImageDrawable(getResources().getDrawable(R.drawable.big_class));
                break;
            case "level1":
                classNameImg.setImageDrawable(getResources().getDrawable(R.drawable.ow_level1));
                optionImg.setImageResource(R.drawable.ow_down);
                break;
            case "level2":
                classNameImg.setImageDrawable(getResources().getDrawable(R.drawable.ow_level2));
                optionImg.setImageResource(R.drawable.ow_down);
                break;
            case "":
                break;
        }

        // Same choice as the refresh listener, always with refresh=true, which starts paging at 1.
        if (floorType.equals("Course")) {
            loadCourseList(adapter, true);
        } else if (floorType.equals("Video")) {
            loadResourceList(adapter, false, true);
        } else if (floorType.equals("Web")) {
            if (floorName.equals("咿咿呀呀")) {
                loadResourceList(adapter, true, true);
            } else {
                loadResourceList(adapter, false, true);
            }
        }
    }

    /**
     * Turns a "yyyy-MM-dd" string into a section label. Month mode joins the year and the month
     * number; week mode also adds the week of the month, computed as (day-1)/7+1. For example,
     * month "03" parses to 3, and day 15 gives (15-1)/7+1 = 3, the third week. Days 29 to 31 give
     * week 5.
     */
    private String formatTimeLabel(String originStr) {
        StringBuffer sb = new StringBuffer();
        //月
        if (monthMode) {
            for (int j = 0; j < originStr.split("-").length;
                 j++) {

                if (j == 0) {
                    sb = sb.append(originStr.split("-")[j] + "年");
                } else if (j == 1) {
                    // parseInt drops the leading zero, so "03" and "3" produce the same label.
                    sb = sb.append(Integer
                            .parseInt(originStr.split("-")[j]) + "月");
                }
            }
        } else {
            for (int j = 0; j < originStr.split("-").length;
                 j++) {

                if (j == 0) {
                    sb = sb.append(originStr.split("-")[j] + "年");
                } else if (j == 1) {
                    sb = sb.append(Integer
                            .parseInt(originStr.split("-")[j]) + "月");
                } else if (j == 2) {
                    sb = sb.append("第" + ((
                            Integer.parseInt(originStr.split("-")[j]) - 1) / 7
                            + 1) + "周");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Appends an item to the section whose "Mark" equals its label, or starts a new section at the
     * end. New sections therefore appear in the order their labels first show up in the responses.
     */
    @SuppressWarnings("unchecked")
    private void addItemToFloor(String originStr,
                                NGRecycleViewItem littleReader) {
        String label = formatTimeLabel(originStr);
        for (int i = 0; i < floorList.size(); i++) {
            Map tempMap = floorList.get(i);
            // For a floor id containing "yyyy", or a member name containing the fixed marker,
            // every item goes into the first section, whatever its label. This check runs inside
            // the loop, so it applies only once a first section exists; the very first item still
            // creates a section with its own label.
            if (floorId.contains("yyyy") || memberName.contains("Our World")) {
                ArrayList<NGRecycleViewItem> itemList = (ArrayList<NGRecycleViewItem>) tempMap.get("List");
                itemList.add(littleReader);
                return;
            }
            if (tempMap.get("Mark").equals(label)) {
                ArrayList<NGRecycleViewItem> itemList = (ArrayList<NGRecycleViewItem>) tempMap.get("List");
                itemList.add(littleReader);
                return;
            }
        }
        // New section map; "PageIndex" starts at "1" and "LoadMore" at true, and the remaining
        // keys copy the floor's identity.
        Map rvItem = new HashMap();
        rvItem.put("FloorImage",
                "123");
        rvItem.put("LoadMore",
                true);
        rvItem.put("Loading",
                false);
        rvItem.put("FloorType",
                floorType);
        rvItem.put("PageIndex",
                "1");
        rvItem.put("FloorID",
                floorId);
        rvItem.put("MemberName",
                memberName);
        rvItem.put("Mark",
                label);
        ArrayList<NGRecycleViewItem> itemList = new ArrayList<NGRecycleViewItem>();
        itemList.add(littleReader);
        rvItem.put("List",
                itemList);
        floorList.add(rvItem);
    }

    /**
     * 加载资源列表
     * isBabbling = true 按频道列表查询
     * refresh = true 从第一页重新加载, false 加载下一页
     */
    private void loadResourceList(final RecyclerView.Adapter itemAdapter, final boolean isBabbling, final boolean refresh) {
        // A refresh resets paging and re-enables load-more. A load-more advances pageIndex before
        // the request, and onFailure steps it back so the same page is asked for again.
        if (refresh) {
            pageIndex = 1;
            refreshView.setLoadComplete(false);
        } else {
            pageIndex = pageIndex + 1;
        }


        String timeStamp = String.valueOf(AppUtils
                .getCurrentTime());
        String url = "";
        String channelIdList = "['yyyy-dialogue','yyyy-story','yyyy-animation']";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("time",
                timeStamp);
        // Babbling mode queries the fixed list of three channel ids with QueryOrder 1; otherwise
        // the floor id is sent as the single channel.
        if (isBabbling) {
            params.put("ChannelIdList",
                    channelIdList);
            params.put("QueryOrder",
                    "1");

            url = "resource/getbychannelIdList";
        } else {
            params.put("ChannelId", floorId);
            url = "resource/getbychannelId";
        }

        params.put("ResourceType",
                "1");
        params.put("PageIndex",
                "" + pageIndex);
        params.put("PageSize",
                "" + pageSize);
        JsonObject json = RequestHelper
                .toSortedJson(params);
        List<NameValuePair> nameValuePairs = RequestHelper
                .toNameValuePairs(params);


        ApiClient.postFormToGateway(NGLoadMoreActivity.this,
                url, nameValuePairs, json,
                timeStamp, new JsonResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode,
                                  Header[] headers, String responseString) {
                        Logger.json(responseString);
                        try {
                            JSONObject jsonObject = new JSONObject(
                                    responseString);
                            String code = jsonObject
                                    .getString("Code");
                            String message = jsonObject
                                    .getString("Message");
                            if (code.equals("OK")) {
                                // Result serialized as the text "null" means no data: load-more is
                                // disabled and the refresh spinner stops, and the old list stays
                                // on screen even for a refresh.
                                if (jsonObject.getString("Result").equals("null")) {
                                    refreshView.setLoadComplete(true);
                                    refreshView.stopRefresh();
                                    return;
                                }
                                JSONObject resultJson = jsonObject.getJSONObject("Result");
                                JSONArray tempArray = resultJson.getJSONArray("TValues");
                                // The list is cleared only after a successful refresh response, so
                                // a failed refresh keeps the old sections visible.
                                if (refresh) {
                                    floorList.clear();
                                }
                                for (int n = 0; n < tempArray.length(); n++) {
                                    NGRecycleViewItem littleReader = new NGRecycleViewItem();
                                    JSONObject tempObj = tempArray.getJSONObject(n);
                                    littleReader.setNo(tempObj.optInt("SysNo"));
                                    littleReader.setTitle(tempObj.optString("PackTitle"));
                                    littleReader.setDescripte(tempObj.optString("PackDescription"));
                                    // ShowDate is treated as seconds, so it is multiplied by 1000
                                    // for Date. An item with a time of 0 or less is parsed but
                                    // never added to any section.
                                    littleReader.setTime(tempObj.optLong("ShowDate"));
                                    littleReader.setCreatTime(tempObj.optLong("ShowDate"));
                                    List<String> picList = new ArrayList<>();
                                    JSONArray pathArray = tempObj.getJSONArray("PackPicPath");
                                    int length = pathArray.length();
                                    for (int k = 0; k < length; k++) {
                                        picList.add(pathArray.optString(k));
                                    }
                                    littleReader.setPicUrlList(picList);
                                    if (littleReader.getTime() > 0) {
                                        String dataStr = AppUtils
                                                .formatDate(new Date(littleReader
                                                        .getTime() * 1000), "yyyy-MM-dd");
                                        addItemToFloor(dataStr + "",
                                                littleReader);
                                    }
                                }
                                // A full page (10 or more with pageSize 10) keeps load-more
                                // available; for example, 7 items disables it.
                                if (tempArray.length() >= pageSize) {
                                    refreshView.stopLoadMore();//可以加载更多
                                } else {
                                    refreshView.setLoadComplete(true);//禁止加载更多
                                }
                                //通知刷新
                                itemAdapter.notifyDataSetChanged();
                            } else {
                                AppUtils.showToast(NGLoadMoreActivity.this, message);
                                refreshView.setLoadComplete(true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            refreshView.setLoadComplete(true);
                        }
                        // Also ends a refresh after the non-OK branch; the early "null" return
                        // stops it itself.
                        refreshView.stopRefresh();
                    }


                    @Override
                    public void onFailure(int statusCode,
                                  Header[] headers, String responseString,
                                  Throwable throwable) {
                        // Only load-more steps pageIndex back; a failed refresh is already at 1.
                        if (!refresh) {
                            pageIndex = pageIndex - 1;
                        }
                        refreshView.stopRefresh();
                        refreshView.stopLoadMore();
                    }
                });

    }

    /**
     * 加载课程
     */
    private void loadCourseList(final RecyclerView.Adapter itemAdapter, final boolean refresh) {
        if (refresh) {
            pageIndex = 1;
            refreshView.setLoadComplete(false);
        } else {
            pageIndex = pageIndex + 1;
        }


        String timeStamp = String.valueOf(AppUtils
                .getCurrentTime());
        HashMap<String, String> params = new HashMap<>();
        params.put("time",
                timeStamp);
        params.put("FacadeId", floorId);
        // An empty category is sent as an empty string and requests every class.
        if (AppUtils.isEmpty(selectClass))//全部
            params.put("Category", "");
        else
            params.put("Category", selectClass);
        params.put("PageIndex", pageIndex + "");
        params.put("PageSize", String.valueOf(pageSize));
        JsonObject json = RequestHelper
                .toSortedJson(params);
        List<NameValuePair> nameValuePairs = RequestHelper
                .toNameValuePairs(params);
        ApiClient.postFormToGateway(NGLoadMoreActivity.this,
                "course/facade", nameValuePairs, json,
                timeStamp, new JsonResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode,
                                  Header[] headers, String responseString) {
                        Logger.json(responseString);
                        try {
                            JSONObject jsonObject = new JSONObject(
                                    responseString);
                            String code = jsonObject
                                    .getString("Code");
                            String message = jsonObject
                                    .getString("Message");
                            if (code.equals("OK")) {
                                if (jsonObject.getString("Result").equals("null")) {
                                    refreshView.setLoadComplete(true);
                                    refreshView.stopRefresh();
                                    return;
                                }
                                JSONObject resultJson = jsonObject.getJSONObject("Result");
                                JSONArray tempArray = resultJson.getJSONArray("TValues");
                                int length = tempArray.length();
                                if (refresh) {
                                    floorList.clear();
                                }
                                // Courses without a positive PublishDate are skipped in the same
                                // way as resources without a date.
                                for (int n = 0; n < length; n++) {
                                    NGRecycleViewItem littleReader = new NGRecycleViewItem();
                                    JSONObject tempObj = tempArray.getJSONObject(n);
                                    littleReader.setNo(tempObj.optInt("SysNo"));
                                    littleReader.setTitle(tempObj.optString("Title"));
                                    littleReader.setTime(tempObj.optLong("PublishDate"));
                                    littleReader.setCreatTime(tempObj.optLong("PublishDate"));
                                    littleReader.setDescripte(tempObj.optString("Description"));
                                    List<String> pic = new ArrayList<>();
                                    pic.add(tempObj.optString("FacadePicture"));
                                    littleReader.setPicUrlList(pic);
                                    if (littleReader.getTime() > 0) {
                                        String dataStr = AppUtils
                                                .formatDate(new Date(littleReader
                                                        .getTime() * 1000), "yyyy-MM-dd");
                                        addItemToFloor(dataStr + "",
                                                littleReader);
                                    }
                                }
                                // A page with fewer than pageSize courses ends paging until the
                                // next refresh.
                                if (tempArray.length() >= pageSize) {
                                    refreshView.stopLoadMore();//可以加载更多
                                } else {
                                    refreshView.setLoadComplete(true);//禁止加载更多
                                }
                                //通知刷新
                                itemAdapter.notifyDataSetChanged();
                            } else {
                                AppUtils.showToast(NGLoadMoreActivity.this, message);
                                refreshView.setLoadComplete(true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            refreshView.setLoadComplete(true);
                        }
                        refreshView.stopRefresh();

                    }

                    @Override
                    public void onFailure(int statusCode,
                                  Header[] headers, String responseString,
                                  Throwable throwable) {
                        if (!refresh) {
                            // Undoes the increment made for this load-more, so the next pull asks
                            // for the same page again.
                            pageIndex = pageIndex - 1;
                        }
                        refreshView.stopRefresh();
                        refreshView.stopLoadMore();
                    }
                });
    }

    /**
     * 请求分享充值
     */
    private void requestShareRecharge() {
        String timeStamp = String.valueOf(AppUtils
                .getCurrentTime());
        HashMap<String, String> params = new HashMap<>();
        params.put("time", timeStamp);
        params.put("MemberType", String.valueOf(1));
        JsonObject json = RequestHelper
                .toSortedJson(params);
        List<NameValuePair> nameValuePairs = RequestHelper
                .toNameValuePairs(params);
        ApiClient.postFormToGateway(
                this, "MemberShip/WeChatShareRecharge", nameValuePairs,
                json, timeStamp, new JsonResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode,
                                  Header[] headers, String responseString) {
                        try {
                            JSONObject jsonObject = new JSONObject(
                                    responseString);
                            String code = jsonObject
                                    .getString("Code");
                            String message = jsonObject
                                    .getString("Message");
                            if (!code.equals("OK")) {
                                AppUtils.showToast(NGLoadMoreActivity.this, message);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode,
                                  Header[] headers, String responseString,
                                  Throwable throwable) {
                        AppUtils.logError("NGLoadMoreActivity",
                                responseString);
                    }
                });
    }


    /**
     * 选择分类
     */
    public void showSelectClassWindow(View parent) {
        // The arrow shows the collapse icon while the popup is open, and the dismiss listener
        // restores the open icon.
        optionImg.setImageDrawable(getResources().getDrawable(R.drawable.collapse_class));
        if (popupWindow == null) {
            View popView = LayoutInflater.from(this).inflate(R.layout.layout_select_class, null);
            ImageView smallImg = (ImageView) popView.findViewById(R.id.small_class_name_img);
            smallImg.setOnClickListener(this);
            ImageView middleImg = (ImageView) popView.findViewById(R.id.middle_class_name_img);
            middleImg.setOnClickListener(this);
            ImageView bigImg = (ImageView) popView.findViewById(R.id.big_class_name_img);
            bigImg.setOnClickListener(this);

            smallImg.setImageResource(R.drawable.small_class);
            middleImg.setImageResource(R.drawable.middle_class);
            bigImg.setImageResource(R.drawable.big_class);
            popupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // Giving the popup a background lets outside touches dismiss it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        if (location == null) {
            location = new int[2];
        }
        parent.getLocationOnScreen(location);
        popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, AppUtils.dip2px(this, 270), location[1] + AppUtils.dip2px(this, 30));
        popupWindow.update();
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                optionImg.setImageDrawable(getResources().getDrawable(R.drawable.open_class));
            }
        });
    }


    /**
     * 选择级别
     */
    public void showSelectLevelWindow(View parent) {
        optionImg.setImageDrawable(getResources().getDrawable(R.drawable.ow_up));
        if (popupWindow == null) {
            View popView = LayoutInflater.from(this).inflate(R.layout.layout_select_ow_level, null);
            ImageView smallImg = (ImageView) popView.findViewById(R.id.level1_img);
            smallImg.setOnClickListener(this);
            ImageView middleImg = (ImageView) popView.findViewById(R.id.level2_img);
            middleImg.setOnClickListener(this);

            popupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        if (location == null) {
            location = new int[2];
        }
        parent.getLocationOnScreen(location);
        popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, AppUtils.dip2px(this, 270), location[1] + AppUtils.dip2px(this, 30));
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.showAsDropDown(parent);
        popupWindow.update();
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                optionImg.setImageDrawable(getResources().getDrawable(R.drawable.ow_down));
            }
        });
    }

    /**
     * Handles the back button, the picker row and the popup choice views, which all use this
     * activity as their listener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.rl_select_class:

                // The current selection decides which picker opens: a level value opens the level
                // picker and anything else opens the class picker. Each branch also records a
                // tracking event with the current value.
                if (selectClass.equals("level2") || selectClass.equals("level1")) {
                    showSelectLevelWindow(selectClassLayout);
                    trackClassClick(classChannelAlt, selectClass);
                } else {
                    trackClassClick(classChannel, selectClass);
                    showSelectClassWindow(selectClassLayout);
                }
                break;
            case R.id.small_class_name_img:
                selectClass("small", R.drawable.small_class);
                break;
            case R.id.middle_class_name_img:
                selectClass("middle", R.drawable.middle_class);
                break;
            case R.id.big_class_name_img:
                selectClass("top", R.drawable.big_class);
                break;
            case R.id.level1_img:
                selectClass("level1", R.drawable.ow_level1);
                break;
            case R.id.level2_img:
                selectClass("level2", R.drawable.ow_level2);
                break;
        }
    }

    /**
     * Ignores clicks unless the popup is open. Otherwise it dismisses the popup, which fires the
     * dismiss listener that resets the arrow, shows the chosen icon, stores the category, and
     * reloads courses from page 1. It always calls loadCourseList, whatever the floor type.
     */
    private void selectClass(String className, int resId) {
        if (popupWindow == null || !popupWindow.isShowing()) {
            return;
        }
        popupWindow.dismiss();
        classNameImg.setImageDrawable(getResources().getDrawable(resId));
        selectClass = className;
        loadCourseList(adapter, true);
    }

    /**
     * Listens for the become-member action; each broadcast starts a recharge request.
     */
    private void registerShareReceiver() {
        shareReceiver = new ShareReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("little_reader_become_member_action");
        registerReceiver(shareReceiver, filter);
    }

    /**
     * The null check and the reset keep a second call from unregistering twice.
     */
    private void unregisterShareReceiver() {
        if (shareReceiver != null) {
            unregisterReceiver(shareReceiver);
            shareReceiver = null;
        }
    }

    /**
     * Inner, non-static receiver so it can call requestShareRecharge on this activity; it reacts
     * to every matching broadcast, whatever its extras.
     */
    class ShareReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            requestShareRecharge();
        }
    }

    /**
     * 统计-分类
     */
    private void trackClassClick(String channel, String type) {
        Properties prop = new Properties();
        prop.put("FID", FFApp.getInstance().getDqcPrefs().getFid());
        prop.put("ClassName", type);
        AppUtils.trackEvent(this, channel, prop);
    }

    /**
     * 统计-广告点击
     */
    private void trackAdClick(String channel, String type) {
        AppUtils.logInfo("NGmaidian","==eventId===" + channel  +"===adid=====" + type);
        Properties prop = new Properties();
        prop.put("FID", FFApp.getInstance().getDqcPrefs().getFid());
        prop.put("ADID", type);
        AppUtils.trackEvent(this, channel, prop);
    }
}
