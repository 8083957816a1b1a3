/*
 * Shows one kindergarten's detail page: a header with its picture, name, label, description and
 * counts, and below it a list that shows either its videos or its teachers. onCreate builds the
 * views, attaches the header and adapter to the list, then reads the kindergarten number from the
 * intent and starts two requests. The detail response fills the header and the first video page
 * fills videoList. Tapping the video, hot-teacher or new-teacher row reloads the list from page 1,
 * and row and tab taps send tracking events tagged with the kindergarten name.
 */
package cn.dorreza.library;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.Kindergarten;
import cn.dorreza.library.model.KindergartenTeacher;
import cn.dorreza.library.model.KindergartenVideo;
import cn.dorreza.library.model.RealKindergartenTeacher;
import cn.dorreza.library.views.adapters.KindergartenAdapter;
import cn.dorreza.library.views.controls.CustomListView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.drabeto.borrow.R;
import com.google.gson.JsonObject;
import com.ms.square.android.expandabletextview.ExpandableTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KindergartenActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * Shared by loadVideos and loadTeachers: a first-page load resets it to 1 and a next-page load
     * increments it before the request is built, so switching sections always restarts paging.
     */
    private int pageIndex = 1;//数据分页索引
    /**
     * Read from the "kindergarten_no" intent extra in loadData, defaulting to 0 when the extra is
     * absent, and reused by every section tap.
     */
    private int kindergartenNo;//幼儿园编号
    /**
     * Filled in place by parseKindergarten. The tracking paths read its name and skip sending
     * events when that name is null.
     */
    private Kindergarten kindergarten = new Kindergarten();//幼儿园
    /**
     * Handed to the adapter in initAdapter, so it is cleared and refilled in place and never
     * reassigned.
     */
    private ArrayList<KindergartenVideo> videoList = new ArrayList<>();//视频列表
    /**
     * Flat list of parsed teachers, in response order; buildRealTeachers turns it into two-per-row
     * entries.
     */
    private ArrayList<KindergartenTeacher> teacherList = new ArrayList<>();//主播列表
    /**
     * Teacher rows shown by the adapter, each holding up to two teachers; filled in place like
     * videoList.
     */
    private ArrayList<RealKindergartenTeacher> realTeacherList = new ArrayList<>();//处理主播列表
    // views
    private CustomListView listView;//视频、主播列表
    /**
     * Inflated with no parent in initViews and attached to the list in initAdapter, so it must
     * exist before initAdapter runs.
     */
    private View headerView;//header view
    private ImageView backButton;//返回按钮
    private SimpleDraweeView kindergartenImage;//幼儿园图片
    private TextView labelText;//标签
    private TextView nameText;//名称
    private TextView teacherCountText;//主播数量
    private TextView listenCountText;//听过数量
    private TextView collectCountText;//收藏数量
    private ExpandableTextView descriptionText;//描述
    private RelativeLayout videoLayout;//视频部份
    private RelativeLayout hotTeacherLayout;//热门主播部份
    private RelativeLayout newTeacherLayout;//新晋主播部份
    private View videoDivider;//视频分割线
    private View hotTeacherDivider;//热门主播分割线
    private View newTeacherDivider;//新晋主播分割线
    /**
     * Overlay shown while a video page loads; it stays visible after a failed video load so the
     * error image inside it can be tapped.
     */
    private LinearLayout loadTotalLayout;//列表加载时的总体布局
    /**
     * Shown only after a failed video request; onClick retries the whole loadData when it is
     * tapped.
     */
    private ImageView loadErrorView;//列表加载失败时的视图
    private RelativeLayout loadingLayout;//列表加载时的视图
    private KindergartenAdapter adapter;//列表适配器

    /**
     * The order matters: initAdapter needs listView and headerView from initViews, and loadData's
     * callbacks write into those views and into the adapter's lists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kindergarten);
        initViews();
        initAdapter();
        loadData();
    }

    /**
     * Finds list and loading views in the activity layout and header widgets in the inflated
     * header. It routes taps on back, the three section rows and the error image to this
     * activity's onClick.
     */
    private void initViews() {
        // main list view
        listView = (CustomListView) findViewById(R.id.lv_kindergarten);
        backButton = (ImageView) findViewById(R.id.kindergarten_back);
        backButton.setOnClickListener(this);
        headerView = LayoutInflater.from(this).inflate(R.layout.layout_kindergarten_head, null);
        kindergartenImage = (SimpleDraweeView) headerView.findViewById(R.id.kindergarten_img);
        labelText = (TextView) headerView.findViewById(R.id.tv_kindergarten_label);
        nameText = (TextView) headerView.findViewById(R.id.tv_kindergarten_name);
        teacherCountText = (TextView) headerView.findViewById(R.id.tv_kindergarten_teacher);
        listenCountText = (TextView) headerView.findViewById(R.id.tv_kindergarten_listen);
        collectCountText = (TextView) headerView.findViewById(R.id.tv_kindergarten_collect);
        descriptionText = (ExpandableTextView) headerView.findViewById(R.id.expand_text_view);
        videoLayout = (RelativeLayout) headerView.findViewById(R.id.rl_kindergarten_video);
        videoLayout.setOnClickListener(this);
        videoDivider = headerView.findViewById(R.id.view_kindergarten_video);
        hotTeacherLayout = (RelativeLayout) headerView.findViewById(R.id.rl_kindergarten_hot_teacher);
        hotTeacherLayout.setOnClickListener(this);
        hotTeacherDivider = headerView.findViewById(R.id.view_kindergarten_hot_teacher);
        newTeacherLayout = (RelativeLayout) headerView.findViewById(R.id.rl_kindergarten_new_teacher);
        newTeacherLayout.setOnClickListener(this);
        newTeacherDivider = headerView.findViewById(R.id.view_kindergarten_new_teacher);
        loadTotalLayout = (LinearLayout) findViewById(R.id.layout_load_total);
        loadErrorView = (ImageView) findViewById(R.id.layout_load_error);
        loadErrorView.setOnClickListener(this);
        loadingLayout = (RelativeLayout) findViewById(R.id.layout_loading);
    }

    /**
     * The two requests are independent: the header depends only on the detail response and the
     * list only on the video response. It is also rerun from the error image, which re-reads the
     * intent extra.
     */
    private void loadData() {
        kindergartenNo = getIntent().getIntExtra("kindergarten_no", 0);
        // 加载幼儿园信息
        loadKindergarten(kindergartenNo);
        // 加载视频信息
        loadVideos(kindergartenNo, false);
    }

    /**
     * Sends the timestamp and SysNo both as name-value pairs and as JSON, together with the same
     * timestamp, to the "edu/Get" endpoint. On Code "OK" it parses Result and refreshes the
     * header; any other code shows Message as a toast. JSON errors are only printed and a failed
     * request is only logged, so the header keeps its previous contents.
     */
    private void loadKindergarten(final int kindergartenNo) {
        String ts = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> params = new HashMap<>();
        params.put("time", ts);
        params.put("SysNo", String.valueOf(kindergartenNo));
        JsonObject json = RequestHelper.toJson(params);
        List<NameValuePair> nvp = RequestHelper.toNameValuePairs(params);
        ApiClient.request(this, "edu/Get", nvp, json, ts, new JsonResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // getString throws when Code or Message is missing, so such a response lands
                    // in the catch and changes nothing.
                    String code = jsonObject.getString("Code");
                    String message = jsonObject.getString("Message");
                    if (code.equals("OK")) {
                        parseKindergarten(jsonObject.optJSONObject("Result"));
                        updateHeader();
                    } else {
                        AppUtils.showToast(KindergartenActivity.this, message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                AppUtils.log("KindergartenActivity", s);
            }
        });
    }

    /**
     * opt getters return 0 or an empty string for missing keys instead of throwing; for example, a
     * Result without "Url" stores an empty image URL.
     */
    private void parseKindergarten(JSONObject jsonObject) {
        kindergarten.setKindergartenNo(jsonObject.optInt("SysNo"));
        kindergarten.setKindergartenName(jsonObject.optString("Name"));
        kindergarten.setKindergartenLabel(jsonObject.optString("ShortDiscription"));
        kindergarten.setKindergartenImgUrl(jsonObject.optString("Url"));
        kindergarten.setKindergartenDescription(jsonObject.optString("Discription"));
        kindergarten.setPersonCount(jsonObject.optInt("UserCount"));
        kindergarten.setPlayCount(jsonObject.optInt("PlayCount"));
        kindergarten.setCollectCount(jsonObject.optInt("CollectCount"));
    }

    /**
     * The label is hidden when it is an empty string. The person count is shown as a plain number,
     * while the play and collect counts go through AppUtils.formatCount.
     */
    private void updateHeader() {
        kindergartenImage.setImageURI(Uri.parse(kindergarten.getKindergartenImgUrl()));
        labelText.setVisibility(kindergarten.getKindergartenLabel().equals("") ? View.GONE : View.VISIBLE);
        labelText.setText(kindergarten.getKindergartenLabel());
        nameText.setText(kindergarten.getKindergartenName());
        descriptionText.setText(kindergarten.getKindergartenDescription());
        teacherCountText.setText(String.valueOf(kindergarten.getPersonCount()));
        listenCountText.setText(AppUtils.formatCount(kindergarten.getPlayCount()));
        collectCountText.setText(AppUtils.formatCount(kindergarten.getCollectCount()));
    }

    /**
     * The adapter gets the live videoList and realTeacherList, so later loads only need to refill
     * them. Video and teacher taps are forwarded to the tracking methods only when the
     * kindergarten name is non-null.
     */
    private void initAdapter() {
        adapter = new KindergartenAdapter(this, videoList, realTeacherList);
        adapter.setOnClickEventListener(new KindergartenAdapter.OnClickEventListener() {
            @Override
            public void onVideoClick(int videoNo) {
                if (kindergarten.getKindergartenName() != null) {
                    trackVideo("EducationIndex-Video", kindergarten.getKindergartenName(), "视频", videoNo);
                }
            }

            @Override
            public void onTeacherClick(String teacherFid, String teacherName) {
                if (kindergarten.getKindergartenName() != null) {
                    trackTeacher("EducationIndex-Teacher", kindergarten.getKindergartenName(), teacherFid, teacherName);
                }
            }
        });
        // The header is added before the adapter is set, so it sits above both the video rows and
        // the teacher rows.
        listView.addHeaderView(headerView);
        listView.setAdapter(adapter);
    }

    /**
     * Shows the loading overlay, requests one page of up to 10 videos from "edu/GetEduMedia" and
     * then rebuilds videoList. A null Result hides the video row and falls back to the hot-teacher
     * list, sorted by play count. Otherwise it shows the video row, selects the video divider and
     * appends the parsed videos.
     */
    private void loadVideos(final int kindergartenNo, final boolean isNextPage) {
        loadTotalLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.VISIBLE);
        loadErrorView.setVisibility(View.GONE);
        String ts = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> params = new HashMap<>();
        params.put("time", ts);
        params.put("EduInstitutionSysNo", String.valueOf(kindergartenNo));
        // Example: a tab tap passes false and sends page 1; a later call with true would send page
        // 2.
        pageIndex = isNextPage ? pageIndex + 1 : 1;
        params.put("PageIndex", String.valueOf(pageIndex));
        final int pageSize = 10;
        params.put("PageSize", String.valueOf(pageSize));
        JsonObject json = RequestHelper.toJson(params);
        List<NameValuePair> nvp = RequestHelper.toNameValuePairs(params);
        ApiClient.request(this, "edu/GetEduMedia", nvp, json, ts, new JsonResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    String code = jsonObject.getString("Code");
                    String message = jsonObject.getString("Message");
                    if (code.equals("OK")) {
                        // A first-page load replaces the list, while a next-page load appends to
                        // what is already shown.
                        if (!isNextPage) {
                            videoList.clear();
                        }
                        JSONObject jsonObject1 = jsonObject.optJSONObject("Result");
                        if (jsonObject1 == null) {
                            videoLayout.setVisibility(View.GONE);
                            showSection(false, true, false);
                            // Passing isNextPage false also resets pageIndex to 1 for the teacher
                            // paging.
                            loadTeachers(kindergartenNo, "PlayCount", false);
                        } else {
                            JSONArray videosArray = jsonObject1.optJSONArray("TValues");
                            int resultLength = videosArray.length();
                            videoLayout.setVisibility(View.VISIBLE);
                            // showSection uses only its first true argument, so (true, true, true)
                            // shows just the video divider.
                            showSection(true, true, true);
                            // The flag is false when results came back and this is either a next
                            // page or a full first page, and true otherwise. Example with pageSize
                            // 10: a first page of 10 gives false, a first page of 7 gives true,
                            // any non-empty next page gives false, and an empty result always
                            // gives true.
                            if (resultLength != 0 && (isNextPage || resultLength >= pageSize)) {
                                listView.setAutoLoadMoreDisappear(false);
                            } else {
                                listView.setAutoLoadMoreDisappear(true);
                            }
                            parseVideos(videosArray);
                            adapter.setContentType(1);
                        }
                    } else {
                        AppUtils.showToast(KindergartenActivity.this, message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after the try on every path through it, including a non-OK code or a caught
                // JSON error, so the load-more state and the loading overlay are always reset once
                // a response is handled.
                listView.finishLoadMore();
                loadTotalLayout.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.GONE);
                loadErrorView.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                AppUtils.log("KindergartenActivity", s);
                // Only the spinner is hidden here; loadTotalLayout stays visible so the error
                // image inside it can be tapped to retry.
                loadingLayout.setVisibility(View.GONE);
                loadErrorView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Appends one KindergartenVideo per array entry. getJSONArray throws when an entry has no
     * "VideoList", which ends the loop: videos parsed before that entry stay in the list and the
     * rest are dropped.
     */
    private void parseVideos(JSONArray videosArray) {
        try {
            int length = videosArray.length();
            for (int i = 0; i < length; i++) {
                KindergartenVideo kindergartenVideo = new KindergartenVideo();
                JSONObject kindergartenVideoJsonObject = videosArray.optJSONObject(i);
                kindergartenVideo.setVideoNo(kindergartenVideoJsonObject.optInt("SysNo"));
                kindergartenVideo.setVideoTitle(kindergartenVideoJsonObject.optString("Title"));
                kindergartenVideo.setVideoDuration(kindergartenVideoJsonObject.optLong("Duration"));
                kindergartenVideo.setVideoCreateDate(kindergartenVideoJsonObject.optLong("CreateDate"));
                kindergartenVideo.setVideoUrl(kindergartenVideoJsonObject.optString("PicPath"));
                ArrayList<String> videos = new ArrayList<>();
                JSONArray jsonArray = kindergartenVideoJsonObject.getJSONArray("VideoList");
                int jsonArrayLength = jsonArray.length();
                for (int j = 0; j < jsonArrayLength; j++) {
                    videos.add(jsonArray.optString(j));
                }
                kindergartenVideo.setVideoList(videos);
                videoList.add(kindergartenVideo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests one page of up to 10 teachers for this kindergarten. onClick passes "PlayCount" for
     * hot teachers and "StartDate" for new ones. Unlike loadVideos it does not touch the loading
     * overlay or the error image, and a failed request is only logged.
     */
    private void loadTeachers(final int kindergartenNo, final String orderBy, final boolean isNextPage) {
        String ts = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> params = new HashMap<>();
        params.put("time", ts);
        params.put("EduSysNo", String.valueOf(kindergartenNo));
        params.put("OrderBy", orderBy);
        pageIndex = isNextPage ? pageIndex + 1 : 1;
        params.put("PageIndex", String.valueOf(pageIndex));
        final int pageSize = 10;
        params.put("PageSize", String.valueOf(pageSize));
        JsonObject json = RequestHelper.toJson(params);
        List<NameValuePair> nvp = RequestHelper.toNameValuePairs(params);
        ApiClient.request(this, "taleteling/get-list-Recommended-Edu", nvp, json, ts, new JsonResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    String code = jsonObject.getString("Code");
                    String message = jsonObject.getString("Message");
                    if (code.equals("OK")) {
                        // Both lists are cleared on a first page, because realTeacherList is
                        // rebuilt from teacherList.
                        if (!isNextPage) {
                            realTeacherList.clear();
                            teacherList.clear();
                        }
                        // getJSONArray throws when Result is missing. On a first page the lists
                        // have already been cleared by then, so nothing is parsed into them.
                        JSONArray teacherJsonArray = jsonObject.getJSONArray("Result");
                        int resultLength = teacherJsonArray.length();
                        if (resultLength != 0 && (isNextPage || resultLength >= pageSize)) {
                            listView.setAutoLoadMoreDisappear(false);
                        } else {
                            listView.setAutoLoadMoreDisappear(true);
                        }
                        parseTeachers(jsonObject.getJSONArray("Result"));
                        // Rows are built only after the whole page is parsed, so pairing sees the
                        // complete teacherList.
                        buildRealTeachers();
                        adapter.setContentType(2);
                    } else {
                        AppUtils.showToast(KindergartenActivity.this, message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                listView.finishLoadMore();
            }

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                AppUtils.log("KindergartenActivity", s);
            }
        });
    }

    /**
     * Appends one KindergartenTeacher per entry. A missing "MemberType" array or a non-object
     * entry throws and ends the loop: teachers parsed before it stay and the rest are dropped.
     */
    private void parseTeachers(JSONArray teacherJsonArray) {
        try {
            int jsonArrayLength = teacherJsonArray.length();
            for (int i = 0; i < jsonArrayLength; i++) {
                JSONObject kindergartenJsonObject = teacherJsonArray.getJSONObject(i);
                KindergartenTeacher kindergartenTeacher = new KindergartenTeacher();
                kindergartenTeacher.setTeacherNo(kindergartenJsonObject.optInt("SysNo"));
                kindergartenTeacher.setFancyId(kindergartenJsonObject.optString("FancyId"));
                kindergartenTeacher.setTeacherName(kindergartenJsonObject.optString("NickName"));
                kindergartenTeacher.setTeacherHeadUrl(kindergartenJsonObject.optString("UserPath"));
                kindergartenTeacher.setTeacherIntroduction(kindergartenJsonObject.optString("Introduction"));
                ArrayList<Integer> memberTypes = new ArrayList<>();
                JSONArray jsonArray = kindergartenJsonObject.getJSONArray("MemberType");
                int typeJsonArrayLength = jsonArray.length();
                for (int j = 0; j < typeJsonArrayLength; j++) {
                    memberTypes.add(jsonArray.optInt(j));
                }
                kindergartenTeacher.setMemberTypes(memberTypes);
                kindergartenTeacher.setPlayCount(kindergartenJsonObject.optInt("PlayCount"));
                kindergartenTeacher.setLikeCount(kindergartenJsonObject.optInt("LikeCount"));
                kindergartenTeacher.setCollectCount(kindergartenJsonObject.optInt("CollectCount"));
                kindergartenTeacher.setStartDate(kindergartenJsonObject.optLong("StartDate"));
                teacherList.add(kindergartenTeacher);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pairs teachers into rows: an even index starts a new row in the primary fields, and the
     * following odd index fills the "One" fields and appends the row. Example: 5 teachers give
     * rows (0,1), (2,3) and (4), where the lone last row is appended by the i + 1 == size check; 4
     * teachers give (0,1), (2,3). An odd index always follows the even one that created the row,
     * so the row is never null there.
     */
    private void buildRealTeachers() {
        int teacherListSize = teacherList.size();
        KindergartenTeacher kindergartenTeacher;
        RealKindergartenTeacher realKindergartenTeacher = null;
        for (int i = 0; i < teacherListSize; i++) {
            kindergartenTeacher = teacherList.get(i);
            //下标为偶数的主播作为一行中的第一个
            if (i % 2 == 0) {
                realKindergartenTeacher = new RealKindergartenTeacher();
                realKindergartenTeacher.setTeacherNo(kindergartenTeacher.getTeacherNo());
                realKindergartenTeacher.setFancyId(kindergartenTeacher.getFancyId());
                realKindergartenTeacher.setTeacherName(kindergartenTeacher.getTeacherName());
                realKindergartenTeacher.setTeacherHeadUrl(kindergartenTeacher.getTeacherHeadUrl());
                realKindergartenTeacher.setTeacherIntroduction(kindergartenTeacher.getTeacherIntroduction());
                realKindergartenTeacher.setMemberTypes(kindergartenTeacher.getMemberTypes());
                realKindergartenTeacher.setPlayCount(kindergartenTeacher.getPlayCount());
                realKindergartenTeacher.setLikeCount(kindergartenTeacher.getLikeCount());
                realKindergartenTeacher.setCollectCount(kindergartenTeacher.getCollectCount());
                realKindergartenTeacher.setStartDate(kindergartenTeacher.getStartDate());
                //判断是否该位置是最后一个位置
                if (i + 1 == teacherListSize) {
                    realTeacherList.add(realKindergartenTeacher);
                }
            }
            //下标为奇数的主播作为一行中的第二个
            if (i % 2 == 1) {
                realKindergartenTeacher.setOneTeacherNo(kindergartenTeacher.getTeacherNo());
                realKindergartenTeacher.setOneFancyId(kindergartenTeacher.getFancyId());
                realKindergartenTeacher.setOneTeacherName(kindergartenTeacher.getTeacherName());
                realKindergartenTeacher.setOneTeacherHeadUrl(kindergartenTeacher.getTeacherHeadUrl());
                realKindergartenTeacher.setOneTeacherIntroduction(kindergartenTeacher.getTeacherIntroduction());
                realKindergartenTeacher.setOneMemberTypes(kindergartenTeacher.getMemberTypes());
                realKindergartenTeacher.setOnePlayCount(kindergartenTeacher.getPlayCount());
                realKindergartenTeacher.setOneLikeCount(kindergartenTeacher.getLikeCount());
                realKindergartenTeacher.setOneCollectCount(kindergartenTeacher.getCollectCount());
                realKindergartenTeacher.setOneStartDate(kindergartenTeacher.getStartDate());
                realTeacherList.add(realKindergartenTeacher);
            }
        }
    }

    /**
     * 根据选择的部份显示分割线
     */
    private void showSection(boolean showVideoView, boolean showHotTeacherView, boolean showNewTeacherView) {
        if (showVideoView) {
            videoDivider.setVisibility(View.VISIBLE);
            hotTeacherDivider.setVisibility(View.GONE);
            newTeacherDivider.setVisibility(View.GONE);
        } else if (showHotTeacherView) {
            videoDivider.setVisibility(View.GONE);
            hotTeacherDivider.setVisibility(View.VISIBLE);
            newTeacherDivider.setVisibility(View.GONE);
        } else if (showNewTeacherView) {
            videoDivider.setVisibility(View.GONE);
            hotTeacherDivider.setVisibility(View.GONE);
            newTeacherDivider.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 统计点击事件
     */
    private void trackTab(String type, String kindergartenName, String tabName) {
        if (kindergartenName != null) {
            Properties prop = new Properties();
            prop.put("FID", FFApp.getInstance().getDqcPrefs().getFid());
            prop.put("EduName", kindergartenName);
            prop.put("TabName", tabName);
            AppUtils.trackEvent(this, type, prop);
        }
    }

    /**
     * Like trackTab, and also adds the video number as an Integer under "VideoSysno".
     */
    private void trackVideo(String type, String kindergartenName, String tabName, int videoNo) {
        if (kindergartenName != null) {
            Properties prop = new Properties();
            prop.put("FID", FFApp.getInstance().getDqcPrefs().getFid());
            prop.put("EduName", kindergartenName);
            prop.put("TabName", tabName);
            prop.put("VideoSysno", videoNo);
            AppUtils.trackEvent(this, type, prop);
        }
    }

    /**
     * Records the tapped teacher's FID and nickname instead of a tab name; nothing is sent when
     * the kindergarten name is null.
     */
    private void trackTeacher(String type, String kindergartenName, String teacherFId, String teacherName) {
        if (kindergartenName != null) {
            Properties prop = new Properties();
            prop.put("FID", FFApp.getInstance().getDqcPrefs().getFid());
            prop.put("EduName", kindergartenName);
            prop.put("TeacherFID", teacherFId);
            prop.put("TeacherNickname", teacherName);
            AppUtils.trackEvent(this, type, prop);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.kindergarten_back:
                finish();
                break;
            case R.id.rl_kindergarten_video:
                trackTab("EducationIndex-Tab", kindergarten.getKindergartenName(), "视频");
                showSection(true, false, false);
                loadVideos(kindergartenNo, false);
                break;
            case R.id.rl_kindergarten_hot_teacher:
                trackTab("EducationIndex-Tab", kindergarten.getKindergartenName(), "热门主播");
                showSection(false, true, false);
                loadTeachers(kindergartenNo, "PlayCount", false);
                break;
            case R.id.rl_kindergarten_new_teacher:
                trackTab("EducationIndex-Tab", kindergarten.getKindergartenName(), "新晋主播");
                showSection(false, false, true);
                loadTeachers(kindergartenNo, "StartDate", false);
                break;
            case R.id.layout_load_error:
                // Retrying reloads the header as well as the video list, because loadData issues
                // both requests.
                loadData();
                break;
        }
    }
}
