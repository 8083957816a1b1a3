/*
 * Stores and reads strings in the private SharedPreferences file data_cache; every instance works
 * on the same file because it is opened through the application context.
 */
package cn.dorreza.library.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps string values (mostly server replies) by key, so a screen can fall back on the last
 * reply when a request fails.
 */
public class DataCache {

    private static final String CACHE_NAME = "data_cache";

    private final SharedPreferences preferences;

    public DataCache(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(CACHE_NAME, Context.MODE_PRIVATE);
    }

    public void putString(String key, String value) {
        // commit writes synchronously, so the value is on disk when putString returns; its result
        // is ignored.
        preferences.edit().putString(key, value).commit();
    }

    /** The stored value, or "" when nothing is stored under the key. */
    public String getString(String key) {
        return preferences.getString(key, "");
    }
}
