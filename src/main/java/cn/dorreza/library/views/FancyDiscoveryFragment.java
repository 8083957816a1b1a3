/*
 * Shows a paged, pull-to-refresh feed of discover cards for the user's region, fetched from a
 * server endpoint, and falls back to a cached page when a reload fails. onCreateView builds the
 * views, wires the listeners and loads page 1. Pulling down reloads from page 1 and pulling up
 * appends the next page, both through loadData. loadData's callbacks turn the JSON into cards with
 * parseDiscovers and add them to discoverList, the list the adapter reads. Card taps open an info
 * screen or a web page, taps on the category row come back through onViewPairChanged, and picking
 * a city reloads the feed.
 */
package cn.dorreza.library.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.dorreza.library.FFApp;
import cn.dorreza.library.IMInfoActivity;
import cn.dorreza.library.MallCommonH5Activity;
import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.DataCache;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.common.ViewPairListener;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.lib.handmark.pulltorefresh.library.PullToRefreshBase;
import cn.dorreza.library.lib.handmark.pulltorefresh.library.PullToRefreshListView;
import cn.dorreza.library.model.Discover;
import cn.dorreza.library.model.MallCategory;
import cn.dorreza.library.selectcity.citylist.CityList;
import cn.dorreza.library.views.adapters.DiscoverAdapter;

import com.alibaba.fastjson.TypeReference;
import com.drabeto.borrow.R;
import com.google.gson.JsonObject;
import com.tencent.stat.StatService;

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

public class FancyDiscoveryFragment extends Fragment implements View.OnClickListener,ViewPairListener {

    /**
     * Static flag shared by all instances; within this class it is only ever set to false, in
     * onDestroyView.
     */
    public static boolean loading = false;

    private final String pageName = "Discover";

    /**
     * Relative API path that loadData passes to ApiClient.request for every page.
     */
    private final String discoverPath = "facade/discover";
    /**
     * Key under which onSuccess stores the raw TValues JSON of the last page it received;
     * onFailure reads it back after a failed reload.
     */
    private final String discoverCacheKey = "FacadeDiscover";
    /**
     * Key for a JSON array of the sysNo values of opened cards, maintained by addReadItem.
     */
    private final String readItemCacheKey = "ReadItemDiscover";
    /**
     * Used as an event name for AppUtils.trackEvent, not as a cache key.
     */
    private final String cityCacheKey = "Discover-City";
    private final String cardCacheKey = "Discover-Card";
    private final String categoryCacheKey = "Discover-Category";

    private DiscoverAdapter adapter;
    private PullToRefreshListView refreshList;
    private ListView listView;
    private TextView cityText;
    private ImageView citySelectImage;
    private ImageButton searchButton;
    private LinearLayout cityLayout;
    private DataCache cache;

    /**
     * One-based number of the last page requested; loadData moves it and the response handlers
     * roll it back, and parseDiscovers reads it to decide whether to add the category row.
     */
    private int pageIndex = 1;
    /**
     * The adapter is built on this same list object, so it is changed in place and followed by
     * notifyDataSetChanged rather than replaced.
     */
    private ArrayList<Discover> discoverList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View DiscoveryView = inflater.inflate(
                R.layout.channel_discovery, container, false);

        // initViews must run first, because initListeners attaches to listView and cityLayout,
        // which it creates.
        initViews(DiscoveryView);
        initListeners();
        // Starts the first load from page 1 as soon as the view exists.
        loadData(false);

        return DiscoveryView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with trackEndPage in onPause so the statistics service measures time on this
        // page.
        StatService.trackBeginPage(getActivity(), pageName);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.trackEndPage(getActivity(), pageName);
    }

    private void initViews(View view) {
        cache = new DataCache(getActivity());
        searchButton = (ImageButton)view.findViewById(R.id.home_top_search_btn);
        cityText = (TextView)view.findViewById(R.id.discovery_select_city_txt);
        // The label starts with the city name saved in the app's preferences.
        cityText.setText(FFApp.getInstance().getDqcPrefs().getCityName());
        cityText.setTextColor(getActivity().getResources().getColor(R.color.discover_select_city));
        citySelectImage = (ImageView)view.findViewById(R.id.discovery_select_city_img);
        cityLayout = (LinearLayout)view.findViewById(R.id.discovery_select_city_layout);
        refreshList = (PullToRefreshListView)view.findViewById(R.id.discovery_channel_pull_refresh_list);
        // BOTH enables the pull-down and pull-up gestures, which the listener below sends to
        // loadData with false and true.
        refreshList.setMode(PullToRefreshBase.Mode.BOTH);
        ((ListView) refreshList.getRefreshableView()).setOverScrollMode(View.OVER_SCROLL_NEVER);
        refreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadData(false);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadData(true);
            }
        });
        listView = refreshList.getRefreshableView();
        adapter = new DiscoverAdapter(getActivity(),discoverList,this);
        listView.setAdapter(adapter);
    }

    private void initListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The click position is shifted down by one before indexing discoverList, so
                    // row 1 maps to the first card; the catch below makes a tap with no matching
                    // item do nothing.
                    Discover discover = discoverList.get(position - 1);
                    // Type 1 opens IMInfoActivity and passes the card id as a string extra.
                    if (discover.getResourceType() == 1) {//资讯：
                        Intent intent = new Intent(getActivity(), IMInfoActivity.class);
                        intent.putExtra("infoSysNo", ""+discover.getId());
                        startActivity(intent);
                    } else if (discover.getResourceType() == 6) {
                    } else {
                        // Only type 2, or type 5 with type 1, is recorded as read; for example, a
                        // cached "[12]" and sysNo 30 are written back as "[12,30]".
                        if (discover.getResourceType() == 2 || (discover.getResourceType() == 5 && discover.getType() == 1)) {
                            Log.i(" click new item : ", discover.getResourceType() + " - " + discover.getTitle());
                            cache.putString(readItemCacheKey, addReadItem(Long.valueOf(discover.getSysNo())));
                        }

                        Properties prop = new Properties();
                        prop.put("ResourceType", discover.getResourceType());
                        prop.put("Sysno", discover.getSysNo());
                        prop.put("FID", FFApp.getInstance().getDqcPrefs().getFid());
                        // The event name sent here is the value of cardCacheKey.
                        AppUtils.trackEvent(getActivity(), cardCacheKey);

                        // Every other type except 6 opens its url in MallCommonH5Activity; type 6
                        // is the category row, whose taps arrive through onViewPairChanged
                        // instead.
                        Intent intent = new Intent(getActivity(), MallCommonH5Activity.class);
                        intent.putExtra("url", discover.getUrl());
                        startActivity(intent);
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                }
            }
        });
        cityLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.discovery_select_city_layout:
                Intent child = new Intent(getActivity(), CityList.class);
                // Request code 1; onActivityResult acts on the result code the city screen
                // returns.
                startActivityForResult(child, 1);
                AppUtils.trackEvent(getActivity(), cityCacheKey);
                break;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 1 carries the chosen city name and reloads from page 1, and result code 2
        // only redraws the current list.
        switch (resultCode) {
            case 1:
            {
                String cityName = data.getStringExtra("cityName");
                cityText.setText(cityName);
                loadData(false);
                break;
            }
            case 2:
                adapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * Parses the cached JSON array of ids, adds the item unless it is already present, and returns
     * the array serialized again. With a null item it returns the cached string as it was.
     */
    private String addReadItem(Long item) {
        String json = cache.getString(readItemCacheKey);
        if (item != null) {
            List<Long> list;
            if (AppUtils.isEmpty(json)) {
                list = new ArrayList<>();
            } else {
                list = com.alibaba.fastjson.JSON.parseArray(json, Long.class);
            }
            if (!list.contains(item)) {
                list.add(item);
            }
            json = com.alibaba.fastjson.JSON.toJSONString(list);
        }

        return json;
    }

    @Override
    public void onDestroyView() {
        loading = false;
        super.onDestroyView();
    }

    /**
     * A reload sets pageIndex to 1 and clears discoverList before the request is sent, so the list
     * is empty until a response arrives. Loading more increments pageIndex first, so pageIndex 3
     * requests page 4.
     */
    private void loadData(final boolean isMore) {
        int pageSize =5;
        int pageInd;
        if (isMore) {
            pageInd = ++pageIndex;
        } else {
            pageIndex = 1;
            pageInd = 1;
            discoverList.clear();
        }
        // The same timestamp goes into the parameters and is also passed to ApiClient.request on
        // its own.
        String currentTime = String.valueOf(AppUtils.getCurrentTime());
        final HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("time", currentTime);
        hashMap.put("PageIndex", "" + pageInd);
        hashMap.put("PageSize", "" + pageSize);
        hashMap.put("RegionId", FFApp.getInstance().getDqcPrefs().getRegionId());

        // The same parameter map is sent both as a key-sorted JSON object and as name/value pairs.
        JsonObject jsonObject = RequestHelper.toSortedJson(hashMap);
        List<NameValuePair> nameValuePairs = RequestHelper.toNameValuePairs(hashMap);
        ApiClient.request(getActivity(), discoverPath, nameValuePairs, jsonObject, currentTime, new JsonResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // The refresh indicator is stopped on both the failure path and the success path.
                refreshList.onRefreshComplete();
                if (isMore) {
                    // Undoes the increment, so the next pull-up asks for the same page again.
                    pageIndex--;
                    return;
                }
                // The cache holds only the most recently received page. On a failed reload that
                // page is appended.
                String data = cache.getString(discoverCacheKey);
                if (!AppUtils.isEmpty(data)) {
                    discoverList.addAll(parseDiscovers(data));
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                refreshList.onRefreshComplete();
                try {
                    JSONObject response = new JSONObject(responseString);
                    // Only a Code of "OK" changes the list; the raw data is cached before parsing,
                    // even if it later parses to nothing.
                    if (response.getString("Code").equals("OK")) {
                        String data = response.getJSONObject("Result").optString("TValues");
                        cache.putString(discoverCacheKey, data);

                        List<Discover> newDiscover = parseDiscovers(data);
                        // An empty page rolls back the increment; for example, an empty page 4
                        // leaves pageIndex at 3, so the next pull-up requests page 4 again.
                        if (newDiscover.size() == 0)
                            pageIndex--;
                        discoverList.addAll(newDiscover);
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Expects a JSON array of objects with a Resource string holding a card's JSON and integer
     * ResourceType and ResourceSysNo values; entries with an empty Resource are skipped. Any
     * exception ends parsing and returns the cards collected so far.
     */
    private List<Discover> parseDiscovers(String data) {
        AppUtils.log(pageName,"===== ======"+data);
        List<Discover> result = new ArrayList<>();
        try {

            List<Map<String,Object>> pendingMap = com.alibaba.fastjson.JSON.parseObject(data, new TypeReference<List<Map<String,Object>>>() {});

            for (Map<String,Object> entity : pendingMap) {
                // 解析
                String resourceStr = (String) entity.get("Resource");
                if (!AppUtils.isEmpty(resourceStr)) {
                    int ResourceType = (int) entity.get("ResourceType");
                    int ResourceSysNo = (int) entity.get("ResourceSysNo");
                    Discover discover = com.alibaba.fastjson.JSON.parseObject(resourceStr, Discover.class);
                    discover.setResourceSysNo(ResourceSysNo);
                    discover.setResourceType(ResourceType);
                    result.add(discover);
                }
            }
            // On page 1, a synthetic type-6 card holding the categories is inserted at index 1,
            // but only if exactly three categories parse. If the page produced no cards, add(1,
            // ...) throws and the handler below returns the empty list.
            if (pageIndex == 1) {
                ArrayList<MallCategory> mallCategories = parseMallCategories();
                if (mallCategories.size() == 3) {
                    Discover discover = new Discover();
                    discover.setResourceType(6);
                    discover.setMallCategories(mallCategories);
                    result.add(1, discover);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;

    }

    @Override
    public void onViewPairChanged(View item, View widget, int position, int which) {
        try {
            Discover discover = discoverList.get(position);
            List<MallCategory> mallCategories = discover.getMallCategories();
            if (mallCategories != null && mallCategories.size() == 3) {
                MallCategory mallCategory = null;
                switch (which) {
                    case R.id.discovery_nav_image_view_1:
                        mallCategory = mallCategories.get(0);
                        break;
                    case R.id.discovery_nav_image_view_2:
                        mallCategory = mallCategories.get(1);
                        break;
                    case R.id.discovery_nav_image_view_3:
                        mallCategory = mallCategories.get(2);
                        break;
                }

                Properties prop = new Properties();
                prop.put("URL", mallCategory);
                AppUtils.trackEvent(getActivity(), "Discover-Category", prop);

                Intent intent = new Intent(getActivity(), MallCommonH5Activity.class);
                intent.putExtra("url", mallCategory.getUrl());
                // Request code 2 opens the category page.
                startActivityForResult(intent, 2);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
        }
    }

    /**
     * Builds categories from the JSON array saved in preferences; each element needs Name, Image
     * and Url, and a missing key throws JSONException, which reaches the catch in parseDiscovers.
     */
    private ArrayList<MallCategory> parseMallCategories() throws JSONException {
        ArrayList<MallCategory> mallCategorys = new ArrayList<>();
        JSONArray jsonArray = new JSONArray(FFApp.getInstance().getDqcPrefs().getMallCategoryJson());
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            MallCategory mallCategory = new MallCategory();
            mallCategory.setName(jsonObject.getString("Name"));
            mallCategory.setImage(jsonObject.getString("Image"));
            mallCategory.setUrl(jsonObject.getString("Url"));
            mallCategorys.add(mallCategory);
        }
        return mallCategorys;
    }
}
