/*
 * Shows a grid of courses for one level, topped by a header that holds a banner, two ad slots and
 * a level selector. onCreate reads floor_id and select_level from the launching Intent, builds the
 * header and grid, fills the ads from the cached club config JSON, sets the level image and then
 * posts the level to the course gateway. Picking a level in the popup writes the new value into
 * selectLevel and reloads the courses, so that field is the state shared by the header, the popup
 * and the request. The adapter holds courseList itself, so the list is cleared and refilled in
 * place.
 */
package cn.dorreza.library;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.OurWorldCourse;
import cn.dorreza.library.views.adapters.CourseAdapter;
import cn.dorreza.library.views.controls.HFGridView;

import cn.dorreza.library.common.Logger;
import com.facebook.drawee.view.SimpleDraweeView;
import com.drabeto.borrow.R;
import com.google.gson.Gson;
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
 * One onClick routes the back button, the level selector and the three popup items, all of which
 * register this activity as their listener.
 */
public class OurWorldActivity extends FragmentActivity implements View.OnClickListener{

    private HFGridView gridView;
    private ImageView backImg;

    /**
     * Both fields are overwritten in onCreate by the Intent extras, so these initial values only
     * hold until then.
     */
    private String floorId = "";
    private String selectLevel = "OWLevel1";

    /**
     * This is the same list object the adapter reads, so loadCourses changes it in place and then
     * notifies the adapter.
     */
    private ArrayList<OurWorldCourse.ResultBean> courseList = new ArrayList<>();
    private CourseAdapter adapter;
    private View headerView;
    private ImageView classNameImg;
    private ImageView optionImg;
    private RelativeLayout classSelectLayout;
    private PopupWindow levelPopup;
    /**
     * Reused buffer that getLocationOnScreen fills with the anchor's x and y on screen.
     */
    private int[] screenLocation;
    private SimpleDraweeView topImg,ad1Img, ad2Img;
    /**
     * Event name sent with every ad click, together with the clicked ad id.
     */
    private final String adChannel = "XXYDJAndOWChannel-AD";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_our_world);
        // floorId decides which TopPNG banner and which pair of ad ids loadAds shows.
        floorId = getIntent().getStringExtra("floor_id");
        selectLevel = getIntent().getStringExtra("select_level");
        // initViews must run first, because loadAds and updateLevelImage write into header views
        // that it looks up.
        initViews();
        loadAds();
        updateLevelImage();
        loadCourses();
    }

    private void initViews() {
        // The header is inflated without a parent and then handed to the grid as its header view.
        headerView = LayoutInflater.from(this).inflate(R.layout.include_ng_more_header, null);
        classNameImg = (ImageView) headerView.findViewById(R.id.class_name_img);
        optionImg = (ImageView) headerView.findViewById(R.id.option_img);
        classSelectLayout = (RelativeLayout) headerView.findViewById(R.id.rl_select_class);
        topImg = (SimpleDraweeView) headerView.findViewById(R.id.ng_more_top_img);
        ad1Img = (SimpleDraweeView) headerView.findViewById(R.id.ad1);
        ad2Img = (SimpleDraweeView) headerView.findViewById(R.id.ad2);
        backImg = (ImageView) findViewById(R.id.our_world_back);
        gridView = (HFGridView) findViewById(R.id.our_world_grid);

        adapter = new CourseAdapter(this, courseList);
        gridView.addHeaderView(headerView);
        gridView.setAdapter(adapter);
        classSelectLayout.setOnClickListener(this);
        backImg.setOnClickListener(this);
    }

    private void loadAds() {
        // Runs only when a club config is cached. The whole parse sits in one try block, so a
        // missing key or a bad entry stops every step after it.
        if (!AppUtils.isEmpty(FFApp.getInstance().getDqcPrefs().getNgClubConfig())){
            Logger.log("NGClubConfig" + FFApp.getInstance().getDqcPrefs().getNgClubConfig());
            try {
                JSONObject ngOBj = new JSONObject(FFApp.getInstance().getDqcPrefs().getNgClubConfig());
                JSONArray AD = ngOBj.getJSONArray("TopPNG");
                for (int i=0;i<AD.length();i++){
                    JSONObject temp = (JSONObject) AD.get(i);

                    // Every TopPNG entry whose PNGID equals floorId sets the banner, so if several
                    // entries match, the last one's image stays.
                    if (temp.getString("PNGID").equals(floorId)){
                        topImg.setVisibility(View.VISIBLE);
                        topImg.setImageURI(AppUtils.getImageUri(temp.getString("ADImage")));
                    }
                }

                String adId1 = "";
                String adId2 = "";
                // For example, "xxydj" selects ad7 and ad8, and "ourworld" selects ad9 and ad10.
                // Any other floorId leaves both ids empty, so only entries with an empty ADID can
                // match.
                if (floorId.equals("xxydj")){
                    adId1 = "ad7";
                    adId2 = "ad8";
                } else if (floorId.equals("ourworld")){
                    adId1 = "ad9";
                    adId2 = "ad10";
                }

                JSONArray AD1 = ngOBj.getJSONArray("AD");
                for (int i=0;i<AD1.length();i++){
                    JSONObject temp = (JSONObject) AD1.get(i);

                    // Because of the else-if, one entry fills at most one slot, and an entry that
                    // matches adId1 is never checked against adId2.
                    if (temp.getString("ADID").equals(adId1)){
                        ad1Img.setVisibility(View.VISIBLE);
                        ad1Img.setImageURI(AppUtils.getImageUri(temp.getString("ADImage")));
                        // A click handler is attached only when ADUrl is non-empty; otherwise the
                        // image is shown but not clickable.
                        if (!AppUtils.isEmpty(temp.getString("ADUrl"))) {
                            final String ADUrl = temp.getString("ADUrl");
                            // Copied into a final local so the anonymous listener can capture it.
                            final String adId = adId1;
                            ad1Img.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The click is tracked before the URL is opened.
                                    trackAdClick(adChannel,adId);
                                    AppUtils.openUrl(OurWorldActivity.this, ADUrl);
                                }
                            });
                        }
                    } else if (temp.getString("ADID").equals(adId2)){
                        ad2Img.setVisibility(View.VISIBLE);
                        ad2Img.setImageURI(AppUtils.getImageUri(temp.getString("ADImage")));
                        if (!AppUtils.isEmpty(temp.getString("ADUrl"))) {
                            final String ADUrl = temp.getString("ADUrl");
                            final String adId = adId2;
                            ad2Img.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    trackAdClick(adChannel,adId);
                                    AppUtils.openUrl(OurWorldActivity.this, ADUrl);
                                }
                            });
                        }
                    }
                }
            } catch (Exception e) {
                // A failure is only printed, and any entries after it are left unprocessed.
                e.printStackTrace();
            }
        }
    }

    private void updateLevelImage() {
        // Any value other than the three known levels leaves both header images as the layout set
        // them.
        switch (selectLevel) {
            case "OWLevel1":
                classNameImg.setImageDrawable(getResources().getDrawable(R.drawable.ow_level1));
                // The down arrow marks the popup as closed; showSelectLevelWindow switches it to
                // up, and the dismiss listener switches it back.
                optionImg.setImageResource(R.drawable.ow_down);
                break;
            case "OWLevel2":
                classNameImg.setImageDrawable(getResources().getDrawable(R.drawable.ow_level2));
                optionImg.setImageResource(R.drawable.ow_down);
                break;
            case "OWLevel3":
                classNameImg.setImageDrawable(getResources().getDrawable(R.drawable.ow_level3));
                optionImg.setImageResource(R.drawable.ow_down);
                break;
        }
    }

    private void loadCourses() {

        // The same timestamp goes into the request map and the gateway call, so both carry one
        // time value.
        String currentTime = String.valueOf(AppUtils.getCurrentTime());

        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("time", currentTime);
        hashMap.put("GroupName", selectLevel);

        // Both the sorted JSON and the form pairs are built from the same two entries, and the
        // gateway receives both.
        JsonObject requestJson = RequestHelper.toSortedJson(hashMap);
        List<NameValuePair> nameValuePair = RequestHelper.toNameValuePairs(hashMap);

        ApiClient.postFormToGateway(this, "course/get/coursechannel/groupname", nameValuePair, requestJson, currentTime, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Logger.json(responseString);
                try {
                    JSONObject response = new JSONObject(responseString);
                    String responseCode = response.getString("Code");
                    // If Message is missing, getString throws. The catch below handles it, so no
                    // toast appears even when Code is not OK.
                    String message = response.getString("Message");

                    // On "OK", the whole response is parsed with Gson and its Result replaces the
                    // grid contents; any other code shows the server message.
                    if (responseCode.equals("OK")) {
                        OurWorldCourse ourWorldCourse = new Gson().fromJson(responseString, OurWorldCourse.class);
                        courseList.clear();
                        courseList.addAll(ourWorldCourse.getResult());
                        adapter.notifyDataSetChanged();
                    } else {
                        AppUtils.showToast(OurWorldActivity.this, message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A failure is only logged, so the grid keeps whatever courses it showed before.
                AppUtils.logInfo("OurWorldActivity", responseString);
            }
        });
    }

    /**
     * Acts only while the popup is showing. Dismissing it first fires the dismiss listener, which
     * restores the down arrow; then the level image, selectLevel and the course list are updated.
     */
    private void onLevelSelected(String className, int classDrawable) {
        if (levelPopup != null && levelPopup.isShowing()) {
            levelPopup.dismiss();
            classNameImg.setImageDrawable(getResources().getDrawable(classDrawable));
            selectLevel = className;
            loadCourses();
        }
    }

    /**
     * view is the anchor, and its on-screen y decides where the popup appears vertically.
     */
    public void showSelectLevelWindow(View view) {
        optionImg.setImageDrawable(getResources().getDrawable(R.drawable.ow_up));

        // The popup is built once and reused, and its three level images send their clicks to this
        // activity's onClick.
        if (levelPopup == null) {
            View popView = LayoutInflater.from(this).inflate(R.layout.layout_select_ow_level, null);

            ImageView firstImg = (ImageView) popView.findViewById(R.id.level1_img);
            firstImg.setOnClickListener(OurWorldActivity.this);

            ImageView secondImg = (ImageView) popView.findViewById(R.id.level2_img);
            secondImg.setOnClickListener(OurWorldActivity.this);

            ImageView thirdImg = (ImageView) popView.findViewById(R.id.level3_img);
            thirdImg.setOnClickListener(OurWorldActivity.this);

            levelPopup = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        if (screenLocation == null)
            screenLocation = new int[2];

        // Making the popup focusable and outside-touchable, and giving it a non-null background,
        // lets a tap outside it dismiss it.
        levelPopup.setFocusable(true);
        levelPopup.setOutsideTouchable(true);

        levelPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (screenLocation == null)
            screenLocation = new int[2];
        view.getLocationOnScreen(screenLocation);
        // x is fixed at 270dp from the left, and y is the anchor's top plus 30dp. For example, an
        // anchor at y=400px on a 2x density screen gives 400+60=460px.
        levelPopup.showAtLocation(view, Gravity.NO_GRAVITY, AppUtils.dip2px(this, 270), screenLocation[1] + AppUtils.dip2px(this, 30));
        levelPopup.update();

        // The listener is set again on every show, replacing the previous one with the same arrow
        // reset.
        levelPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                optionImg.setImageDrawable(getResources().getDrawable(R.drawable.ow_down));
            }
        });
    }

    /**
     * Sends the user's FID from prefs plus the level name under the given event name; trackAdClick
     * below does the same with ADID.
     */
    private void trackEvent(String eventName, String className) {
        Properties prop = new Properties();
        prop.put("FID", FFApp.getInstance().getDqcPrefs().getFid());
        prop.put("ClassName", className);
        AppUtils.trackEvent(OurWorldActivity.this, eventName, prop);
    }

    private void trackAdClick(String eventName, String adid) {
        Properties prop = new Properties();
        prop.put("FID", FFApp.getInstance().getDqcPrefs().getFid());
        prop.put("ADID", adid);
        AppUtils.trackEvent(OurWorldActivity.this, eventName, prop);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.our_world_back:
                finish();
                break;

            case R.id.rl_select_class:
                // The selector opens only for the three known levels, and the event records the
                // level that was current before any change.
                if (selectLevel.equals("OWLevel1") || selectLevel.equals("OWLevel2") || selectLevel.equals("OWLevel3")) {
                    showSelectLevelWindow(classSelectLayout);
                    trackEvent("XXYDJAndOWChannel-Class", selectLevel);
                }
                break;

            case R.id.level1_img:
                onLevelSelected("OWLevel1", R.drawable.ow_level1);
                break;

            case R.id.level2_img:
                onLevelSelected("OWLevel2", R.drawable.ow_level2);
                break;

            case R.id.level3_img:
                onLevelSelected("OWLevel3", R.drawable.ow_level3);
                break;
        }
    }
}
