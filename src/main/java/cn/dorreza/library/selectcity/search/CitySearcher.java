/*
 * Keeps an in-memory copy of every city name and pinyin from the _city table of fflibrary.db in
 * CityDbHelper's directory, and matches a typed key against it. getInstance hands out one shared
 * searcher. init must run before search can find anything. Each search empties and refills the
 * static results list, which callers read afterwards.
 */
package cn.dorreza.library.selectcity.search;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.dorreza.library.selectcity.citylist.CityDbHelper;
import cn.dorreza.library.selectcity.model.Contacts;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches the city names of the _city table. init() reads them once from the database CityList
 * has copied into place; search() refills the shared results list.
 */
public class CitySearcher {

    /**
     * The list is static and refilled in place, so anyone holding it sees each new search replace
     * the last one.
     */
    public static final List<Contacts> results = new ArrayList<Contacts>();

    private static CitySearcher instance;

    /**
     * Filled once by init. An empty list counts as not loaded, so an empty table is queried again
     * on every init call.
     */
    private final List<Contacts> cities = new ArrayList<Contacts>();

    public static synchronized CitySearcher getInstance() {
        if (instance == null) {
            instance = new CitySearcher();
        }
        return instance;
    }

    /**
     * Loads every city name and pinyin, ordered by NameSort. Later calls keep the loaded list.
     */
    public void init() {
        if (!cities.isEmpty()) {
            return;
        }
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(CityDbHelper.dbDirectory + "/fflibrary.db", null);
        try {
            // Columns come back as index 0 = CityName and index 1 = PinYin, and are read that way
            // below.
            Cursor cursor = database.query("_city", new String[]{"CityName", "PinYin"}, null, null, null, null, "NameSort");
            while (cursor.moveToNext()) {
                Contacts contacts = new Contacts();
                contacts.setName(cursor.getString(0));
                contacts.setPinyin(cursor.getString(1));
                cities.add(contacts);
            }
            cursor.close();
        } finally {
            // The database is closed even if reading fails.
            database.close();
        }
    }

    /**
     * Fills results with the cities whose name contains the key or whose pinyin starts with it
     * (case ignored). A null key clears the results.
     */
    public void search(String key) {
        results.clear();
        if (key == null) {
            return;
        }
        // Only the pinyin test uses the lowercased key; the name test uses the key as typed. For
        // example, for the key "Bei", a pinyin "beijing" matches through the lowercase prefix.
        String lower = key.toLowerCase();
        for (Contacts contacts : cities) {
            String pinyin = contacts.getPinyin();
            if ((contacts.getName() != null && contacts.getName().contains(key))
                    || (pinyin != null && pinyin.startsWith(lower))) {
                results.add(contacts);
            }
        }
    }
}
