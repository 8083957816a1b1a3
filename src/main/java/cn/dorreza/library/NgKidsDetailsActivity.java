/*
 * Shows one course as pages in a ViewPager with a circle indicator, a background image and close,
 * share and praise buttons. onCreate binds the views and copies CourseId and FacadeId from the
 * launching intent into static fields. It then sends two independent requests. The course/content
 * reply fills contents and course, applies the SysConfig colours and draws the pager. The
 * course/share/parameter reply builds shareUrl. A NoPermission reply leads to a membership dialog
 * or to an unlock screen opened for a result, and returns from other screens can post
 * shareRunnable, which advances the pager or opens the share dialog.
 */
package cn.dorreza.library;

import cn.dorreza.library.common.Logger;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.Content;
import cn.dorreza.library.model.Course;
import cn.dorreza.library.views.adapters.CourseContentAdapter;
import cn.dorreza.library.views.controls.CourseShareDialog;
import cn.dorreza.library.views.controls.CustomTipDialog;
import cn.dorreza.library.views.controls.ViewPagerCircleIndicator;

import com.facebook.drawee.view.SimpleDraweeView;
import com.drabeto.borrow.R;
import com.google.gson.JsonObject;
import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NgKidsDetailsActivity extends Activity implements View.OnClickListener {
    private ViewPagerCircleIndicator circleIndicator;
    private ViewPager viewPager;
    private SimpleDraweeView backgroundImage;

    private CourseContentAdapter adapter;
    /**
     * Null until the course/content reply is parsed; shareRunnable reads its size, so it relies on
     * that load having succeeded.
     */
    private ArrayList<Content> contents;

    private ImageButton closeButton;
    private ImageButton shareButton;
    private ImageButton praiseButton;
    private TextView praiseText;

    /**
     * Null until the course/content reply succeeds; onClick and praiseCourse check for null before
     * using it.
     */
    private Course course;
    private String memberProductUrl;
    private String memberName;

    /**
     * Static and reassigned in initViews each time this screen is created, so
     * NgMediaEditActivity.loadShareUrl reads the ids of the course opened most recently.
     */
    public static String courseId;
    public static String facadeId;
    private String shareParameters;
    private String shareUrl;
    /**
     * Built with no Looper argument while the activity is constructed on the main thread, so
     * shareRunnable runs on the UI thread where it may touch the pager.
     */
    private final Handler handler = new Handler();

    /**
     * Public static, filled from the SysConfig entry whose Id is ShareType.
     */
    public static String shareType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ngkids_details);
        // initViews must run first because loadCourse and loadShareParameters put courseId and
        // facadeId, which initViews sets, into their request parameters.
        initViews();
        loadCourse();
        loadShareParameters();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A missing RESULT extra defaults to 0, which differs from RESULT_OK (-1), so such an
        // intent does nothing.
        int shareResult = intent.getIntExtra("RESULT", 0);
        if (shareResult == RESULT_OK) {
            // Waits 500 ms, then runs shareRunnable on the UI thread.
            handler.postDelayed(shareRunnable, 500);
        }
    }

    private void initViews() {
        courseId = getIntent().getStringExtra("CourseId");
        facadeId = getIntent().getStringExtra("FacadeId");

        circleIndicator = (ViewPagerCircleIndicator) findViewById(R.id.card_circle_indicator);
        viewPager = (ViewPager) findViewById(R.id.card_view_pager);
        closeButton = (ImageButton) findViewById(R.id.btn_colse);
        shareButton = (ImageButton) findViewById(R.id.btn_share);
        praiseButton = (ImageButton) findViewById(R.id.btn_praise);
        praiseText = (TextView) findViewById(R.id.ng_praise_txt);
        backgroundImage = (SimpleDraweeView) findViewById(R.id.ng_details_bg);

        shareButton.setOnClickListener(this);
        praiseButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
    }

    /**
     * Must run after contents and course are set, because trackEvent, the adapter and the praise
     * state all read them. The praise icon is picked from isPraised.
     */
    private void showCourse() {
        trackEvent("Course-Facade");

        backgroundImage.setImageURI(AppUtils.getImageUri(course.getBgPicture()));
        adapter = new CourseContentAdapter(this, contents, course, courseId, facadeId);
        viewPager.setAdapter(adapter);
        circleIndicator.setViewPager(viewPager);

        praiseText.setText(String.valueOf(course.getPraiseCount()));

        if (course.isPraised()) {
            praiseButton.setImageResource(R.drawable.rank_praiseed);
        } else {
            praiseButton.setImageResource(R.drawable.rank_praise);
        }
    }

    private void loadCourse() {
        // Kept for showNoPermission, which uses memberName to choose the dialog or the unlock
        // screen and memberProductUrl as the join-membership page.
        memberProductUrl = getIntent().getStringExtra("MemberProductURL");
        memberName = getIntent().getStringExtra("MemberName");

        // One timestamp is used both in the parameters and as the time argument of the call, so
        // the two carry the same value.
        final String time = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("time", time);
        params.put("CourseId", courseId);
        params.put("FacadeId", facadeId);

        JsonObject json = RequestHelper.toSortedJson(params);
        List<NameValuePair> pairs = RequestHelper.toNameValuePairs(params);

        // Posts the same three parameters twice, once as form pairs and once as sorted JSON, to
        // course/content with version v1.1.
        ApiClient.postFormWithVersion(this,
                "course/content",
                "v1.1",
                pairs,
                json,
                time,
                new JsonResponseHandler() {
                    @Override
                    public void onSuccess(int code, Header[] headers, String response) {
                        Logger.json(response);
                        try {
                            JSONObject jo = new JSONObject(response);
                            // Code and Message must both be present; a reply without Message
                            // throws JSONException and ends in the catch below, which shows the
                            // network error.
                            String resultCode = jo.getString("Code");
                            String message = jo.getString("Message");

                            if (resultCode.equals("OK")) {
                                JSONObject result = jo.getJSONObject("Result");
                                // fastjson parses the Contents and Course fields, which arrive as
                                // strings inside Result.
                                contents = (ArrayList<Content>) com.alibaba.fastjson.JSON.parseArray(result.getString("Contents"), Content.class);
                                course = com.alibaba.fastjson.JSON.parseObject(result.getString("Course"), Course.class);

                                // SysConfig is read with org.json after fastjson has built course,
                                // so its setters change the same object that showCourse then
                                // passes to the adapter; doing it before showCourse puts the
                                // colours in place first.
                                applySysConfig(result.getJSONObject("Course").getJSONArray("SysConfig"));

                                showCourse();
                            } else if (resultCode.equals("NoPermission")) {
                                showNoPermission();
                            } else {
                                AppUtils.showToast(NgKidsDetailsActivity.this, message);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            AppUtils.showNetworkError(NgKidsDetailsActivity.this);
                        }
                    }

                    @Override
                    public void onFailure(int code, Header[] headers, String response, Throwable throwable) {

                    }
                }
        );
    }

    /**
     * Each entry carries an Id and a Name, and entries with other Ids are ignored. Colour names
     * arrive without the hash, so Id TextColour with Name ff0000 becomes #ff0000. IndexAdUrl uses
     * optString, which gives an empty string when Name is absent. An empty array gives white text
     * on #395b96.
     */
    private void applySysConfig(JSONArray config) {
        try {
            if (config.length() == 0) {
                course.setTextColour("#ffffff");
                course.setBackgroundColour("#395b96");
            }

            for (int i = 0; i < config.length(); ++i) {
                JSONObject jo = config.getJSONObject(i);
                if (jo.getString("Id").equals("TextColour")) {
                    course.setTextColour("#" + jo.getString("Name"));
                }

                if (jo.getString("Id").equals("BackgroundColour")) {
                    course.setBackgroundColour("#" + jo.getString("Name"));
                }
                if (jo.getString("Id").equals("IndexAdUrl")) {
                    course.setIndexAdUrl(jo.optString("Name"));
                }
                if (jo.getString("Id").equals("ShareType")) {
                    shareType = jo.getString("Name");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();

            course.setTextColour("#ffffff");
            course.setBackgroundColour("#395b96");
        }
    }

    /**
     * Does nothing until the course has loaded, and sends only CourseId and the time to
     * course/praise.
     */
    private void praiseCourse() {
        if (course != null) {
            final String time = String.valueOf(AppUtils.getCurrentTime());
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("time", time);
            params.put("CourseId", courseId);

            JsonObject json = RequestHelper.toSortedJson(params);
            List<NameValuePair> pairs = RequestHelper.toNameValuePairs(params);

            ApiClient.postFormToGateway(this,
                    "course/praise",
                    pairs,
                    json,
                    time,
                    new JsonResponseHandler() {
                        @Override
                        public void onSuccess(int code, Header[] headers, String response) {
                            try {
                                JSONObject jo = new JSONObject(response);
                                String resultCode = jo.getString("Code");
                                String message = jo.getString("Message");

                                if (resultCode.equals("OK")) {
                                    course.setPraised(true);
                                    praiseButton.setImageResource(R.drawable.rank_praiseed);
                                    // Shows the loaded count plus one without changing the stored
                                    // count: a count of 12 shows 13. onClick refuses further
                                    // praise once isPraised is true, so the label stays at 13.
                                    praiseText.setText(String.valueOf(course.getPraiseCount() + 1));
                                } else {
                                    AppUtils.showToast(NgKidsDetailsActivity.this, message);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                AppUtils.showNetworkError(NgKidsDetailsActivity.this);
                            }
                        }

                        @Override
                        public void onFailure(int code, Header[] headers, String response, Throwable throwable) {

                        }
                    }
            );
        }
    }

    /**
     * Sends the same parameters as loadCourse to course/share/parameter.
     */
    private void loadShareParameters() {
        final String time = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("time", time);
        params.put("CourseId", courseId);
        params.put("FacadeId", facadeId);

        JsonObject json = RequestHelper.toSortedJson(params);
        List<NameValuePair> pairs = RequestHelper.toNameValuePairs(params);

        ApiClient.postFormToGateway(this,
                "course/share/parameter",
                pairs,
                json,
                time,
                new JsonResponseHandler() {
                    @Override
                    public void onSuccess(int code, Header[] headers, String response) {
                        Logger.json(response);
                        try {
                            JSONObject jo = new JSONObject(response);
                            String resultCode = jo.getString("Code");
                            String message = jo.getString("Message");

                            if (resultCode.equals("OK")) {
                                // Result is appended exactly as received: a Result of abc gives
                                // shareUrl ending in Entire?Parameters=abc. shareUrl stays null
                                // until this succeeds, and the share button does nothing while it
                                // is null.
                                shareParameters = "Parameters=" + jo.getString("Result");
                                shareUrl = "http://m.coursehub.example/CoursePack/Entire?" + shareParameters;
                            } else {
                                AppUtils.showToast(NgKidsDetailsActivity.this, message);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            AppUtils.showNetworkError(NgKidsDetailsActivity.this);
                        }
                    }

                    @Override
                    public void onFailure(int code, Header[] headers, String response, Throwable throwable) {

                    }
                }
        );
    }

    private void showNoPermission() {
        // A null memberName, or one containing "Our World", shows the dialog; any other name opens
        // UnLockActivity with request code 0.
        if (memberName == null || memberName.contains("Our World")) {
            CustomTipDialog dlg = new CustomTipDialog(NgKidsDetailsActivity.this,
                    "无法查看该内容",
                    "您不是" + memberName,
                    "取消",
                    "加入会员");
            dlg.setTipListener(new CustomTipDialog.OnTipClickListener() {
                @Override
                public void onResult(Boolean obj) {
                    // True means the join button: it opens memberProductUrl in
                    // MallCommonH5Activity and then closes this screen. The other button only
                    // closes it.
                    if (obj) {
                        startActivity(new Intent(NgKidsDetailsActivity.this, MallCommonH5Activity.class).putExtra("url", memberProductUrl));
                        finish();
                    } else {
                        finish();
                    }
                }
            });
            // With the back key unable to dismiss the dialog, the user can leave only through one
            // of its two buttons.
            dlg.setCancelable(false);
            dlg.show();
        } else {
            Intent intent = new Intent();
            intent.setClass(this, UnLockActivity.class);
            intent.putExtra("is_finish_start_activity", true);
            startActivityForResult(intent, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled. Request 0 with data is the return from UnLockActivity. There,
        // a wei_xin_share_type of 1 or 2 is passed back to the caller, and the screen closes for
        // any type. Other request codes, or request 0 without data, post shareRunnable after 500
        // ms.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0 && data != null) {
                int shareType = data.getIntExtra("wei_xin_share_type", 0);
                if (shareType == 1 || shareType == 2) {
                    setResult(RESULT_OK, data);
                }
                finish();
            } else {
                handler.postDelayed(shareRunnable, 500);
            }
        }
    }

    // Shows the share dialog on the last page, otherwise moves to the next page
    private Runnable shareRunnable = new Runnable() {
        @Override
        public void run() {
            // Opens the dialog when the current item index equals the number of contents: with 5
            // contents, at index 5, one past the last content's index 4. At index 2 it moves to 3.
            if (viewPager.getCurrentItem() == contents.size()) {
                CourseShareDialog ngShare = new CourseShareDialog(NgKidsDetailsActivity.this,
                        course.getAlertPicture(),
                        course.getSummary(),
                        shareUrl,
                        course,
                        course.getSysNo(),
                        course.getTitle());
                ngShare.show();
            } else {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with trackEndPage in onPause; both must use the same page name for the visit to
        // be measured.
        StatService.trackBeginPage(this, "CourseFacade");
    }

    /**
     * Close finishes the screen. Share acts only once shareUrl has loaded and opens it in
     * MallCommonH5Activity after tracking. Praise acts only for a loaded course that is not yet
     * praised.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_colse:
                finish();
                break;
            case R.id.btn_share:
                if (shareUrl != null) {
                    trackEvent("Course-Report");
                    startActivity(new Intent(this, MallCommonH5Activity.class).putExtra("url", shareUrl));
                }
                break;
            case R.id.btn_praise:
                if (course != null && !course.isPraised()) {
                    praiseCourse();
                }
                break;
        }
    }

    /**
     * Needs course loaded, since it reads SysNo and Title. Properties is a Hashtable, so a null
     * SysNo, Title or FID makes put throw NullPointerException.
     */
    private void trackEvent(String event) {
        Properties prop = new Properties();
        prop.put("Sysno", course.getSysNo());
        prop.put("Title", course.getTitle());
        prop.put("FID", FFApp.getInstance().getDqcPrefs().getFid());

        AppUtils.trackEvent(this, event, prop);
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.trackEndPage(this, "CourseFacade");
    }
}
