/*
 * Lets the user pick a city from a fixed grid of popular cities, from the current location, from
 * the full alphabetical list read out of the bundled SQLite table _city, or through a separate
 * search screen. The list carries four header views above the city rows, so list positions are
 * offset by the header count. A side letter bar jumps to the first row of each NameSort group and
 * flashes that key in a floating overlay window. Each way of choosing saves the city in the app
 * preferences, then either starts MainActivity on first run or sets result code 1 with a cityName
 * extra, and finishes.
 */
package cn.dorreza.library.selectcity.citylist;

import cn.dorreza.library.common.Logger;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.dorreza.library.FFApp;
import cn.dorreza.library.MainActivity;
import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.selectcity.adapter.HotCityAdapter;
import cn.dorreza.library.selectcity.search.CitySearcher;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.drabeto.borrow.R;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class CityList extends Activity {

    private SQLiteDatabase database;
    private ListView cityListView;
    private MyLetterListView letterListView;
    private TextView searchEditText;
    private ImageButton backButton;
    /**
     * Maps each NameSort key to the index of its first city in cities; rebuilt by CityListAdapter
     * and read by the letter bar.
     */
    private HashMap<String, Integer> letterPositions;
    /**
     * Same length as cities; holds the NameSort key at each group's first index and null
     * everywhere else.
     */
    private String[] sectionTitles;
    private BaseAdapter adapter;
    private TextView overlayText;
    WindowManager windowManager;
    private Handler handler;
    private HideOverlayTask hideOverlayTask;
    private ArrayList<CityModel> cities;

    private View locatingView;
    private TextView locateStateText;
    private ProgressBar locatingProgress;
    private ImageView locateSuccessImage;
    private View locateFailedView;
    /**
     * Parallel to hotCityIds: grid position i picks name i and id i, so both arrays must keep the
     * same order and length.
     */
    String[] hotCityNames;
    String[] hotCityIds;

    private final String addressPath = "Region/GetAddressComponent";

    private LocationClient locationClient = null;
    /**
     * Set by a successful reverse geocode; the locate header ignores taps until both values are
     * set. locatedName is also reused by CityItemClickListener for the picked name.
     */
    private String locatedId;
    private String locatedName;

    /**
     * True when launched with the "first" extra; a choice then starts MainActivity instead of
     * returning a result, and the back button is hidden.
     */
    private boolean firstRun;

    public CityList() {
        hotCityNames = new String[]{"上海市", "北京市", "杭州市", "威海市", "郑州市", "哈尔滨市"};
        hotCityIds = new String[]{"800", "2", "941", "1464", "1530", "656"};
    }

    View allCityView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View city_layout = layoutInflater.inflate(R.layout.public_cityhot, null);
        setContentView(city_layout);
        firstRun = getIntent().getBooleanExtra("first", false);
        searchEditText = (TextView) city_layout.findViewById(R.id.city_search_edittext);
        backButton = (ImageButton) city_layout.findViewById(R.id.title_left_btn);
        cityListView = (ListView) city_layout.findViewById(R.id.public_allcity_list);
        letterListView = (MyLetterListView) city_layout.findViewById(R.id.cityLetterListView);
        if (firstRun) {
            backButton.setVisibility(View.GONE);//首次进入应用时，必须选择城市，不能后退
        }
        //添加一个空白的listview header
        View cityhot_header_blank = layoutInflater.inflate(R.layout.public_cityhot_header_padding_blank, cityListView, false);
        // Headers are added in display order: blank padding, locate row, hot-city title, hot-city
        // grid. The two added with isSelectable false cannot be clicked, and all four count in
        // getHeaderViewsCount(), which is 4 here.
        cityListView.addHeaderView(cityhot_header_blank, null, false);
        //添加当前城市定位view
        cityhot_header_blank = layoutInflater.inflate(R.layout.city_locate_layout, cityListView, false);
        locatingView = cityhot_header_blank.findViewById(R.id.city_locating_state);
        locateStateText = (TextView) cityhot_header_blank.findViewById(R.id.city_locate_state);
        locatingProgress = (ProgressBar) cityhot_header_blank.findViewById(R.id.city_locating_progress);
        locateSuccessImage = (ImageView) cityhot_header_blank.findViewById(R.id.city_locate_success_img);
        //定位失败
        locateFailedView = cityhot_header_blank.findViewById(R.id.city_locate_failed);
        // Added with the one-argument form, so the row is selectable but its item data is null;
        // the list click listener skips it through its null check, and taps are handled by
        // locatingView's own listener.
        cityListView.addHeaderView(cityhot_header_blank);
        // 添加一个listview的header
        View hotheadview = layoutInflater.inflate(R.layout.public_cityhot_header_padding, cityListView, false);
        cityListView.addHeaderView(hotheadview, null, false);
        // 找到热门城市的gridview，并加载adapter
        allCityView = layoutInflater.inflate(R.layout.public_cityhot_allcity, cityListView, false);
        GridView localGridView = (GridView) allCityView.findViewById(R.id.public_hotcity_list);
        cityListView.addHeaderView(allCityView);
        HotCityAdapter adapter = new HotCityAdapter(CityList.this, Arrays.asList(hotCityNames));
        localGridView.setAdapter(adapter);
        localGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The grid position indexes both hot-city arrays; for example position 1 gives id
                // "2" and name "北京市".
                String cityid = hotCityIds[position];
                String cityName = hotCityNames[position];
                FFApp.getInstance().getDqcPrefs().saveCity(cityid, cityName);
                //跳转到首页，不管切换城市还是首次进入
                if (firstRun) {
                    Intent loginIntent = new Intent(CityList.this, MainActivity.class);
                    startActivity(loginIntent);
                } else {
                    Intent intent = new Intent(CityList.this, MainActivity.class);
                    intent.putExtra("cityName", cityName);
                    // Result code 1 with the cityName extra is what every non-first-run choice
                    // returns to the caller.
                    setResult(1, intent);
                }

                finish();
            }
        });
        locatingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values come from reverseGeocode; until it succeeds, taps on the locate row
                // do nothing.
                if (locatedId != null && locatedName != null) {
                    FFApp.getInstance().getDqcPrefs().saveCity(locatedId, locatedName);
                    //跳转到首页，不管切换城市还是首次进入
                    if (firstRun) {
                        Intent loginIntent = new Intent(CityList.this, MainActivity.class);
                        startActivity(loginIntent);
                    } else {
                        Intent intent = new Intent(CityList.this, MainActivity.class);
                        intent.putExtra("cityName", locatedName);
                        CityList.this.setResult(1, intent);
                    }
                    finish();
                }
            }
        });
        startLocation();

        // Opening the helper copies the bundled database file if it is missing, and its handle is
        // closed at once because the file is reopened by path below. Without this step
        // openOrCreateDatabase would create an empty file with no _city table and loadCities would
        // fail.
        CityDbHelper dbManager = new CityDbHelper(this);
        dbManager.open();
        dbManager.close();

        database = SQLiteDatabase.openOrCreateDatabase(CityDbHelper.dbDirectory + "/fflibrary.db", null);
        cities = loadCities();
        // All rows are already copied into cities, so the handle is not needed after this.
        database.close();
        letterListView.setOnTouchingLetterChangedListener(new LetterChangeListener());
        // Replaced again when CityListAdapter is built inside showCities.
        letterPositions = new HashMap<String, Integer>();
        handler = new Handler();
        // The overlay, handler and hide task must all exist before the letter bar is touched,
        // since its listener uses all three.
        hideOverlayTask = new HideOverlayTask();
        showOverlay();
        showCities(cities);
        cityListView.setOnItemClickListener(new CityItemClickListener());
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing was chosen: the city returned is the one still saved.
                Intent intent = new Intent(CityList.this, MainActivity.class);
                intent.putExtra("cityName", FFApp.getInstance().getDqcPrefs().getCityName());
                setResult(1, intent);
                finish();
            }
        });
        searchEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // CitySearcher is prepared before the search screen opens; the pick made there
                // comes back through onActivityResult. Returning false leaves the touch to the
                // view's normal handling.
                CitySearcher.getInstance().init();
                Intent intent = new Intent(CityList.this, searchactivity.class);
                startActivityForResult(intent, 2);
                return false;
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The switch is on the result code, not the request code: only RESULT_OK, sent by the
        // search screen with a "city" extra, is acted on, so a cancelled search changes nothing.
        switch (resultCode) {
            case RESULT_OK:
                CityModel city = (CityModel) data.getSerializableExtra("city");
                FFApp.getInstance().getDqcPrefs().saveCity(city.getCityID(), city.getCityName());
                //跳转到首页，不管切换城市还是首次进入
                if (firstRun) {
                    Intent loginIntent = new Intent(CityList.this, MainActivity.class);
                    startActivity(loginIntent);
                } else {
                    setResultCity(city.getCityName());
                }
                finish();
                break;
        }

    }

    public void startLocation() {
        // Resets the locate header to its locating look on each call, so a retry starts from the
        // same state.
        locateFailedView.setVisibility(View.GONE);
        locateStateText.setVisibility(View.VISIBLE);
        locatingProgress.setVisibility(View.VISIBLE);
        locateSuccessImage.setVisibility(View.GONE);
        locateStateText.setText(getString(R.string.locating));
        // The client and its listener are created once; later calls only restart it.
        if (locationClient == null) {
            locationClient = new LocationClient(this);
            //注册监听函数
            locationClient.registerLocationListener(new LocationReceiver());
            LocationClientOption option = new LocationClientOption();
            option.setAddrType("all");
            option.setOpenGps(true);
            option.setCoorType("bd09ll");	// 设置坐标类型
            // Asks for a fix every 2000 ms while running; LocationReceiver stops the client after
            // the first fix that carries a city.
            option.setScanSpan(2000);
            locationClient.setLocOption(option);
        }
        locationClient.start();
        locationClient.requestLocation();
    }

    private void setResultCity(String cityName) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("cityName", cityName);
        setResult(1, intent);
    }

    /**
     * 百度定位信息接收者
     */
    private class LocationReceiver implements BDLocationListener {
        /**
         * A null location, or one whose city is null or empty, hides the locating view and shows
         * the failed view. Otherwise its longitude and latitude are passed to reverseGeocode.
         */
        @Override
        public void onReceiveLocation(BDLocation location) {
            locatingProgress.setVisibility(View.GONE);
            if (location != null) {
                if (location.getCity() == null || location.getCity().equals("")) {
                    locatingView.setVisibility(View.GONE);
                    locateFailedView.setVisibility(View.VISIBLE);
                } else {
                    // Stopping here ends the repeated 2000 ms scans; a fix with no city leaves the
                    // client running until onDestroy stops it.
                    locationClient.stop();
                    locateFailedView.setVisibility(View.GONE);
                    locateStateText.setVisibility(View.VISIBLE);
                    locatingProgress.setVisibility(View.GONE);
                    locateSuccessImage.setVisibility(View.VISIBLE);
                    reverseGeocode(location.getLongitude(), location.getLatitude());
                }
            } else {
                locatingView.setVisibility(View.GONE);
                locateFailedView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 解析经纬度到省市区
     *
     * @param longitude 经度
     * @param latitude  纬度
     */
    private void reverseGeocode(double longitude, double latitude) {
        // One timestamp is used both as a request field and as the gateway call's time argument,
        // so the two stay equal.
        String currentTime = String.valueOf(AppUtils.getCurrentTime());

        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("time", currentTime);
        hashMap.put("Longitude", String.valueOf(longitude));
        hashMap.put("Latitude", String.valueOf(latitude));
        hashMap.put("FromType", "3");
        //请求接口
        JsonObject jsonObject = RequestHelper.toSortedJson(hashMap);
        List<NameValuePair> nameValuePairs = RequestHelper.toNameValuePairs(hashMap);
        ApiClient.postFormToGateway(this, addressPath, nameValuePairs, jsonObject, currentTime, new JsonResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A failed request swaps the locating row for the failed view.
                locatingView.setVisibility(View.GONE);
                locateFailedView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Logger.json(responseString);
                try {
                    JSONObject response = new JSONObject(responseString);
                    // Only a Code of "OK" stores Result's Id and Name; any other code or a parse
                    // error leaves them unchanged, so the locate row stays untappable.
                    if (response.getString("Code").equals("OK")) {
                        JSONObject json = response.getJSONObject("Result");
                        locatedId = json.getString("Id");
                        locatedName = json.getString("Name");
                        locateStateText.setText(locatedName);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }


    private ArrayList<CityModel> loadCities() {
        ArrayList<CityModel> names = new ArrayList<CityModel>();

        // Ordering by NameSort puts cities with the same key next to each other, which the
        // adapter's grouping relies on.
        Cursor cursor = database.rawQuery("SELECT * from _city ORDER BY NameSort",null);
        while (cursor.moveToNext()) {
            CityModel cityModel = new CityModel();
            cityModel.setCityID(cursor.getString(cursor.getColumnIndex("CityId")));
            cityModel.setCityName(cursor.getString(cursor.getColumnIndex("CityName")));
            cityModel.setNameSort(cursor.getString(cursor.getColumnIndex("NameSort")));
            names.add(cityModel);
        }
        cursor.close();
        return names;
    }

    private void showCities(List<CityModel> list) {
        if (list != null) {
            adapter = new CityListAdapter(this, list);
            cityListView.setAdapter(adapter);
        }
    }

    private void showOverlay() {
        // The overlay is a separate window, not part of the layout; it starts invisible and is
        // shown only while letters are touched.
        overlayText = (TextView) LayoutInflater.from(this).inflate(R.layout.overlay, null);
        overlayText.setVisibility(View.INVISIBLE);
        // LayoutParams.FLAG_NOT_TOUCHABLE:该对话框和其他的触摸等事件无关
        // PixelFormat.TRANSLUCENT:透明的对话框
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // Added straight to the window manager, so it has to be removed in onDestroy or the window
        // outlives the activity.
        windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(overlayText, lp);

    }

    private class LetterChangeListener implements MyLetterListView.OnTouchingLetterChangedListener {

        @Override
        public void onTouchingLetterChanged(String s) {
            // Letters with no city group are ignored.
            if (letterPositions.get(s) != null) {
                int position = letterPositions.get(s);
                // The list position adds the header count; for example, with 4 headers and a group
                // starting at index 2, setSelection(6) shows that group's first row.
                cityListView.setSelection(position + cityListView.getHeaderViewsCount());
                overlayText.setText(sectionTitles[position]);
                overlayText.setVisibility(View.VISIBLE);
                // Removing the pending hide before posting a new one restarts the 1500 ms timer,
                // so the overlay hides 1.5 s after the last letter change.
                handler.removeCallbacks(hideOverlayTask);
                handler.postDelayed(hideOverlayTask, 1500);
            }
        }
    }


    private class HideOverlayTask implements Runnable {
        @Override
        public void run() {

            overlayText.setVisibility(View.GONE);
        }
    }

    /**
     * Besides serving rows, its constructor rebuilds the activity's letterPositions and
     * sectionTitles from the same list it shows.
     */
    private class CityListAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<CityModel> cities;

        public CityListAdapter(Context context, List<CityModel> cities) {
            this.inflater = LayoutInflater.from(context);
            this.cities = cities;
            letterPositions = new HashMap<String, Integer>();
            sectionTitles = new String[cities.size()];
            String previewStr;
            for (int i = 0; i < cities.size(); i++) {
                String currentStr = cities.get(i).getNameSort();
                // The first row is compared with a single space, so it starts a group unless its
                // own key is also a space.
                if (i - 1 >= 0) {
                    previewStr = cities.get(i - 1).getNameSort();
                } else {
                    previewStr = " ";
                }

                // A key that differs from the previous row's marks a group start; for NameSort
                // values A, A, B this yields letterPositions {A:0, B:2} and sectionTitles [A,
                // null, B].
                if (!previewStr.equals(currentStr)) {
                    String name = cities.get(i).getNameSort();
                    letterPositions.put(name, i);
                    sectionTitles[i] = name;
                }
            }
        }

        @Override
        public int getCount() {
            return this.cities.size();
        }

        @Override
        public Object getItem(int position) {
            return this.cities.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CityViewHolder holder;
            // Rows are recycled through the holder stored as the view's tag.
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.public_cityhot_item, null);
                holder = new CityViewHolder();
                holder.letterView = (TextView) convertView.findViewById(R.id.alpha);
                holder.nameView = (TextView) convertView.findViewById(R.id.public_cityhot_item_textview);
                convertView.setTag(holder);
            } else {
                holder = (CityViewHolder) convertView.getTag();
            }
            holder.nameView.setText(this.cities.get(position).getCityName());

            String currentStr = this.cities.get(position).getNameSort();
            String previewStr;
            if (position - 1 >= 0) {
                previewStr = this.cities.get(position - 1).getNameSort();
            } else {
                previewStr = " ";
            }
            // The same previous-row test as the constructor shows the key label only on each
            // group's first row; both branches set visibility, so a recycled row never keeps a
            // stale label.
            if (!previewStr.equals(currentStr)) {
                holder.letterView.setVisibility(View.VISIBLE);
                holder.letterView.setText(currentStr);

            } else {
                holder.letterView.setVisibility(View.GONE);
            }
            return convertView;
        }

        private class CityViewHolder {

            TextView letterView;
            TextView nameView;
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the overlay window added in showOverlay and stops any location client that is
        // still running.
        windowManager.removeView(overlayText);
        if (locationClient != null) {
            locationClient.stop();
        }
        super.onDestroy();
    }

    class CityItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
            // Positions include the header rows, and the header-aware adapter returns null data
            // for headers, so the null check skips them; with 4 headers, position 4 is cities[0].
            CityModel cityModel = (CityModel) cityListView.getAdapter().getItem(pos);
            if (cityModel != null) {
                locatedName = cityModel.getCityName();
                FFApp.getInstance().getDqcPrefs().saveCity(cityModel.getCityID(), locatedName);
                //跳转到首页，不管切换城市还是首次进入
                if (firstRun) {
                    Intent loginIntent = new Intent(CityList.this, MainActivity.class);
                    startActivity(loginIntent);
                } else {
                    setResultCity(locatedName);
                }
                finish();
            }
        }
    }


}
