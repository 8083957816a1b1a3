/*
 * Shows a two-level category browser: a column of top-level category entries on the left, and a
 * vertical pager with one TypeFragment page per top-level category. onCreate binds the search
 * header, then posts a timestamped request to the gateway. An "OK" reply is cached, parsed into
 * firstClassifyModels, and turned into the menu and pager by setupMenuAndPager; on a network
 * failure the cached reply, if there is one, is used instead. Menu clicks move the pager and page
 * changes re-highlight the menu, so the menu arrays and the fragment list must stay index-aligned
 * with firstClassifyModels.
 */
package cn.dorreza.library;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.DataCache;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.FirstClassifyModel;
import cn.dorreza.library.model.SecondClassifyModel;
import cn.dorreza.library.views.TypeFragment;
import cn.dorreza.library.views.VerticalViewPager.VerticalViewPager;
import cn.dorreza.library.views.adapters.ReviewPagerAdapter2;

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

public class FancyClassifyActivity extends FragmentActivity implements View.OnClickListener {

    private ScrollView toolsScrollView;
    private VerticalViewPager goodsPager;
    private EditText searchEdit;
    private TextView searchButton;
    private ImageView searchBackImg;
    private LayoutInflater inflater;
    /**
     * Index of the last selected page, so onPageSelected can skip repainting the menu when the
     * selection has not changed.
     */
    private int currentPosition = 0;
    private DataCache cacheManager;
    private ReviewPagerAdapter2 pagerAdapter;

    /**
     * These three lists share indexes: entry i of the names, the models and the fragments all
     * describe the same top-level category.
     */
    private ArrayList<String> firstClassifyNames = new ArrayList<String>();
    private ArrayList<FirstClassifyModel> firstClassifyModels = new ArrayList<FirstClassifyModel>();
    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();


    /**
     * These arrays are sized to the category count in setupLeftMenu and stay null until a reply
     * has been parsed, so highlightMenu cannot run before then.
     */
    private View[] menuViews;
    private TextView[] menuTexts;
    private ImageView[] menuImages;

    /**
     * Each menu entry's view id is set to its index in setupLeftMenu, so v.getId() serves both as
     * the pager page and as the position in firstClassifyModels.
     */
    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            goodsPager.setCurrentItem(v.getId());
            Properties prop = new Properties();
            prop.put("ClassAName", firstClassifyModels.get(v.getId()).getFirstClassifyName());
            AppUtils.trackEvent(FancyClassifyActivity.this, "Category-ClassA", prop);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fancy_classify);
        inflater = LayoutInflater.from(this);
        cacheManager = new DataCache(this);
        initViews();
        // The request is asynchronous, so the menu and pager are built later in its callback, not
        // here.
        requestCategories();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Begins the "Category" page statistic; onPause ends it under the same name, so the two
        // names must match.
        StatService.trackBeginPage(this, "Category");
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.trackEndPage(this, "Category");
    }

    /**
     * The back image, the search field and the search button all report to this activity's
     * onClick; the pager gets its adapter only after categories arrive.
     */
    private void initViews() {
        searchBackImg = (ImageView) this.findViewById(R.id.search_head_back_img);
        searchBackImg.setOnClickListener(this);
        searchEdit = (EditText) this.findViewById(R.id.ed_search_content);
        searchEdit.setOnClickListener(this);
        searchButton = (TextView) this.findViewById(R.id.tv_search);
        searchButton.setOnClickListener(this);

        toolsScrollView = (ScrollView) this.findViewById(R.id.tools_scrollView);
        goodsPager = (VerticalViewPager) this.findViewById(R.id.goods);

    }

    private void loadFirstClassifyNames(ArrayList<FirstClassifyModel> lists) {
        // Clearing first means a second load replaces the names instead of appending to them.
        firstClassifyNames.clear();
        for (int i = 0, length = lists.size(); i < length; i++) {
            firstClassifyNames.add(lists.get(i).getFirstClassifyName());
        }
    }


    private void setupMenuAndPager() {
        setupLeftMenu();
        setupPager();

    }

    /**
     * Builds one inflated menu entry per category in the tools layout and keeps its root view,
     * icon and label at the same array index.
     */
    private void setupLeftMenu() {
        loadFirstClassifyNames(firstClassifyModels);
        int length = firstClassifyNames.size();
        menuViews = new View[length];
        menuImages = new ImageView[length];
        menuTexts = new TextView[length];

        LinearLayout toolsLayout = (LinearLayout) this.findViewById(R.id.tools);
        for (int i = 0; i < length; i++) {
            View view = inflater.inflate(R.layout.layout_left_menu, null);
            view.setId(i);
            view.setOnClickListener(menuClickListener);
            ImageView firstImg = (ImageView) view.findViewById(R.id.left_img);
            TextView tvFirst = (TextView) view.findViewById(R.id.tv_left_menu);

            tvFirst.setText(firstClassifyModels.get(i).getFirstClassifyName());
            toolsLayout.addView(view);

            menuViews[i] = view;
            menuImages[i] = firstImg;
            menuTexts[i] = tvFirst;
        }

        // With zero categories the arrays are empty, and highlightMenu(0) would index past their
        // end.
        if (length > 0) {
            highlightMenu(0);
        }

    }

    /**
     * Each fragment gets the category name under "key" and, under "list", a one-element list whose
     * only item is that category's whole second-level list.
     */
    private void setupPager() {
        fragments.clear();
        for (int i = 0; i < firstClassifyModels.size(); i++) {
            TypeFragment fragment = new TypeFragment();
            Bundle data = new Bundle();
            data.putString("key", firstClassifyNames.get(i));
            ArrayList list = new ArrayList();
            list.add(firstClassifyModels.get(i).getSecondClassifyModelArrayList());

            data.putParcelableArrayList("list", list);
            fragment.setArguments(data);
            fragments.add(fragment);
        }
        pagerAdapter = new ReviewPagerAdapter2(getSupportFragmentManager(), fragments);
        goodsPager.setAdapter(pagerAdapter);
        goodsPager.setOnPageChangeListener(pageChangeListener);
        goodsPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Pages more than one page away are hidden. Nearer pages shrink with distance down to
        // 0.75, and their alpha equals the scale factor, because 0.75 + (s - 0.75) / 0.25 * 0.25
        // reduces to s. Example: at position 0.2 the scale is 0.8, vertMargin is 0.1 of the
        // height, horzMargin is 0.1 of the width, and alpha is 0.8. At position 0.5 the scale is
        // already clamped to 0.75.
        goodsPager.setPageTransformer(true, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {

                int pageWidth = page.getWidth();
                int pageHeight = page.getHeight();
                if (position < -1) {
                    page.setAlpha(0);
                } else if (position <= 1) {

                    float scaleFactor = Math.max(0.75f, 1 - Math.abs(position));
                    float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                    float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                    // Pages above the current one move down and pages below it move up, each by
                    // the vertical margin minus half the horizontal margin.
                    if (position < 0) {
                        page.setTranslationY(vertMargin - horzMargin / 2);
                    } else {
                        page.setTranslationY(-vertMargin + horzMargin / 2);
                    }
                    page.setScaleX(scaleFactor);
                    page.setScaleY(scaleFactor);
                    page.setAlpha(0.75f + (scaleFactor - 0.75f) / 0.25f * 0.25f);
                } else {
                    page.setAlpha(0);
                }
            }
        });
    }


    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {

            // Only calls setCurrentItem when the pager differs from the selected position, so the
            // call is not repeated for the position the pager is already on.
            if (goodsPager.getCurrentItem() != position) {
                goodsPager.setCurrentItem(position);
            }
            if (currentPosition != position) {

                highlightMenu(position);
            }
            currentPosition = position;
        }

        @Override
        public void onPageScrolled(int i, float v, int i2) {

        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };

    /**
     * First resets every other entry to the normal colours, then gives entry id the selected
     * colours. The id must lie between 0 and the category count minus one.
     */
    private void highlightMenu(int id) {

        for (int i = 0, lenght = firstClassifyNames.size(); i < lenght; i++) {
            if (id != i) {
                menuTexts[i].setTextColor(getResources().getColor(R.color.first_classify_text_color));
                menuTexts[i].setBackgroundColor(getResources().getColor(R.color.first_classify_background_color));
                menuImages[i].setBackgroundColor(getResources().getColor(R.color.first_classify_background_color));
            }
        }
        menuTexts[id].setBackgroundColor(getResources().getColor(R.color.first_classify_selected_background_color));
        menuTexts[id].setTextColor(getResources().getColor(R.color.first_classify_color));
        menuImages[id].setBackgroundColor(getResources().getColor(R.color.first_classify_color));
    }


    /**
     * 获取分类数据
     */
    private void requestCategories() {

        // One timestamp feeds both the request parameters and the gateway call, so the two carry
        // the same time.
        String currentTime = String.valueOf(AppUtils.getCurrentTime());

        //请求参数
        HashMap<String, String> libraryHashMap = new HashMap<String, String>();
        libraryHashMap.put("time", currentTime);
        // The same parameter map is sent in two forms: as sorted JSON and as form name-value
        // pairs.
        JsonObject requestJson = RequestHelper.toSortedJson(libraryHashMap);
        List<NameValuePair> nameValuePair = RequestHelper.toNameValuePairs(libraryHashMap);
        ApiClient.postFormToGateway(FancyClassifyActivity.this, "category/GetCategories", nameValuePair, requestJson, currentTime, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject response = new JSONObject(responseString);
                    // If Code or Message is missing, getString throws. The catch below only prints
                    // the error, so no menu is built and no toast is shown.
                    String responseCode = response.getString("Code");
                    String message = response.getString("Message");
                    // Only an OK reply is cached, so the offline fallback keeps the last good
                    // categories.
                    if (responseCode.equals("OK")) {
                        cacheManager.putString("classify", responseString);
                        // Parsing must come before setup, because setupMenuAndPager reads
                        // firstClassifyModels.
                        parseCategories(response);
                        setupMenuAndPager();

                    } else {
                        AppUtils.showToast(FancyClassifyActivity.this, message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                AppUtils.log("FancyClassifyActivity", responseString);
                // fall back to the last cached categories
                String data = cacheManager.getString("classify");
                // An empty string is treated as no cached reply, and the screen then stays without
                // categories.
                if (!data.equals("")) {
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        parseCategories(jsonObject);
                        setupMenuAndPager();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }


            }
        });
    }

    /**
     * Each element of "Result" becomes one top-level model: "Key" is its name and the "Value"
     * array gives its second-level entries. The list is cleared first. A malformed element stops
     * the loop, leaving only the categories parsed before it, and the callers still build the
     * screen from that shorter list.
     */
    private void parseCategories(JSONObject response) {
        try {
            firstClassifyModels.clear();
            JSONArray jsonArray = response.getJSONArray("Result");
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                JSONObject classifyJson = jsonArray.getJSONObject(i);
                FirstClassifyModel firstClassifyModel = new FirstClassifyModel();
                firstClassifyModel.setFirstClassifyName(classifyJson.optString("Key"));
                ArrayList<SecondClassifyModel> secondClassifyModelList = new ArrayList<SecondClassifyModel>();

                JSONArray classifyJsonArray = classifyJson.getJSONArray("Value");
                int secondClassifyLength = classifyJsonArray.length();
                for (int j = 0; j < secondClassifyLength; j++) {
                    JSONObject secondClassifyJson = classifyJsonArray.getJSONObject(j);
                    SecondClassifyModel secondClassifyModel = new SecondClassifyModel();

                    // The opt getters fill in defaults for absent fields (0 for the ids and "" for
                    // the title and picture), so those fields do not stop parsing.
                    secondClassifyModel.setFirstMenuId(secondClassifyJson.optInt("ParentId"));
                    secondClassifyModel.setSecondMenuName(secondClassifyJson.optString("Title"));
                    secondClassifyModel.setSecondMenuPic(secondClassifyJson.optString("PicPath"));
                    secondClassifyModel.setSecondMenuId(secondClassifyJson.optInt("SysNo"));
                    secondClassifyModelList.add(secondClassifyModel);

                }
                firstClassifyModel.setSecondClassifyModelArrayList(secondClassifyModelList);
                firstClassifyModels.add(firstClassifyModel);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the search screen with no extras. The transition uses no enter animation and the fade
     * resource for the exit.
     */
    private void openSearch() {
        Intent intent = new Intent();
        intent.setClass(FancyClassifyActivity.this, SearchActivity.class);
        startActivity(intent);
        overridePendingTransition(0, R.anim.abc_fade_in);//在activity中使用过度
    }

    @Override
    public void onClick(View view) {
        // The search field and the search button both open search, and the back image closes this
        // screen.
        switch (view.getId()) {
            case R.id.ed_search_content:
            case R.id.tv_search:
                openSearch();
                break;
            case R.id.search_head_back_img:
                finish();
                break;
            default:
                break;
        }
    }
}
