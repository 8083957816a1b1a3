/*
 * Drives the city picker under Robolectric against the test backend. Each test opens CityList with
 * a "first" extra and acts on one part of it: the hot-city grid, the full list, the letter bar,
 * the search screen or the located-city row. It then checks what the pick saved to AppPreferences
 * and which screen or result followed. setUp points the app at the backend before the preferences
 * are read, and tearDown resets the location handed to LocationClient after every test.
 */
package cn.dorreza.library;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.drabeto.borrow.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import cn.dorreza.library.common.AppPreferences;
import cn.dorreza.library.selectcity.citylist.CityList;
import cn.dorreza.library.selectcity.citylist.CityModel;
import cn.dorreza.library.selectcity.citylist.searchactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Picking a city: hot cities, the list and its A-Z bar, the search screen, the located city. */
@RunWith(RobolectricTestRunner.class)
public class CityListTest {
    private AppPreferences prefs;

    @Before
    public void setUp() {
        Host.pointAtStandIn();
        prefs = FFApp.getInstance().getDqcPrefs();
    }

    @After
    public void tearDown() {
        LocationClient.setLocation(null, 0, 0);
    }

    /**
     * The "first" extra selects how a pick ends in these tests: true saves the city, starts
     * MainActivity and finishes the picker, while false sets a result for the caller.
     */
    private CityList open(boolean first) {
        return Robolectric.buildActivity(CityList.class, new Intent().putExtra("first", first)).setup().get();
    }

    /**
     * Reads the saved id and name, then takes the next activity started from the application;
     * taking it removes that intent from the queue.
     */
    private void assertSavedAndMainOpened(String id, String name) {
        assertEquals(id, prefs.getLocate());
        assertEquals(name, prefs.getCity());
        assertEquals(MainActivity.class.getName(),
                shadowOf(FFApp.getInstance()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pickHotCity() {
        CityList cityList = open(true);
        GridView hot = (GridView) cityList.findViewById(R.id.public_hotcity_list);
        // Position 2 is the third hot city, which is expected to save id 941 with 杭州市.
        hot.performItemClick(hot.getChildAt(2), 2, 2);
        assertSavedAndMainOpened("941", "杭州市");
        assertTrue(cityList.isFinishing());
    }

    @Test
    public void pickListCityReturnsItsName() {
        CityList cityList = open(false);
        ListView list = (ListView) cityList.findViewById(R.id.public_allcity_list);
        // List positions begin after the header views, so the scan starts there and walks forward
        // row by row until it meets 北京市.
        int position = list.getHeaderViewsCount();
        while (!"北京市".equals(((CityModel) list.getItemAtPosition(position)).getCityName())) {
            position++;
        }
        // A null view is enough here; the position alone selects the row.
        list.performItemClick(null, position, position);
        assertEquals("2", prefs.getLocate());
        // In the non-first mode a pick answers the caller with result code 1 and the name in
        // "cityName" instead of starting MainActivity.
        assertEquals(1, shadowOf(cityList).getResultCode());
        assertEquals("北京市", shadowOf(cityList).getResultIntent().getStringExtra("cityName"));

        // going back after the device is located returns the city still saved
        LocationClient.setLocation("上海市", 31.23, 121.47);
        // The second screen is opened after a location is set, and the wait runs the main looper
        // until the located row shows 上海市.
        CityList again = open(false);
        TextView located = (TextView) again.findViewById(R.id.city_locate_state);
        assertTrue(Host.waitFor(() -> "上海市".equals(located.getText().toString()), 5000));
        // Going back without picking still returns the saved 北京市, not the located 上海市.
        again.findViewById(R.id.title_left_btn).performClick();
        assertEquals("北京市", shadowOf(again).getResultIntent().getStringExtra("cityName"));
    }

    @Test
    public void letterJumpShowsThatLetter() {
        CityList cityList = open(true);
        View letters = cityList.findViewById(R.id.cityLetterListView);
        // The touch lands 18.5/26 down the bar, the middle of the nineteenth of 26 equal letter
        // slots, which is S; a 520 px bar gives y = 370.
        float y = letters.getHeight() * (18.5f / 26);   // "S"
        long now = SystemClock.uptimeMillis();
        letters.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, y, 0));
        ListView list = (ListView) cityList.findViewById(R.id.public_allcity_list);
        // Idling runs the pending main-thread work so the jump is done before the first visible
        // row is read.
        shadowOf(Looper.getMainLooper()).idle();
        CityModel first = (CityModel) list.getItemAtPosition(list.getFirstVisiblePosition());
        assertEquals("S", first.getNameSort());
    }

    /**
     * Kept so the search screen's result can later be delivered against the same request intent.
     */
    private Intent searchIntent;

    private searchactivity search(CityList cityList, String text) {
        cityList.findViewById(R.id.city_search_edittext).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        searchIntent = shadowOf(cityList).getNextStartedActivity();
        // Robolectric only records the start, so the intent is built into a real activity here and
        // the query is typed into its input field.
        searchactivity search = Robolectric.buildActivity(searchactivity.class, searchIntent).setup().get();
        ((EditText) search.findViewById(R.id.input)).setText(text);
        return search;
    }

    @Test
    public void searchFindsCityByPinyinAndPicksIt() {
        CityList cityList = open(true);
        searchactivity search = search(cityList, "hang");
        ListView results = (ListView) search.findViewById(R.id.searchresult);
        // The pinyin "hang" matches exactly one city.
        assertEquals(1, results.getAdapter().getCount());
        results.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        // Robolectric does not pass results between activities, so the search result is handed to
        // CityList here; it then saves and opens MainActivity like a hot-city pick.
        shadowOf(cityList).receiveResult(searchIntent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        assertSavedAndMainOpened("941", "杭州市");
    }

    @Test
    public void searchWithoutMatchShowsNoMatchRow() {
        searchactivity search = search(open(true), "伦敦");
        ListView results = (ListView) search.findViewById(R.id.searchresult);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.getAdapter().getCount());
        // With no match the list still holds one row, whose text is the no-match message.
        assertEquals("没有找到匹配的城市", ((TextView) results.getChildAt(0)).getText().toString());
    }

    @Test
    public void locatedCityCanBePicked() {
        LocationClient.setLocation("上海市", 31.23, 121.47);
        final CityList cityList = open(true);
        final TextView located = (TextView) cityList.findViewById(R.id.city_locate_state);
        // The same wait as above, written as an anonymous Callable, polling until the located name
        // shows or five seconds pass.
        assertTrue(Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "上海市".equals(located.getText().toString());
            }
        }, 5000));
        // Clicking the located row saves id 800 with 上海市 and opens MainActivity.
        cityList.findViewById(R.id.city_locating_state).performClick();
        assertSavedAndMainOpened("800", "上海市");
    }
}
