/*
 * Fetches ad lists for three placements from the gateway, keeps one list per placement, and opens
 * the screen an ad points to when it is tapped. loadAds posts the request. Both the success and
 * failure callbacks go through dispatchResult and storeAndNotify: on success they cache the raw
 * body, on failure they fall back to the cached copy. Either way they run parseAds into the shared
 * scratch list parsedAds, copy that into the placement's list and notify the one listener. openAd
 * and trackAdEvent use the application context stored by loadAds, so loadAds must run first.
 */
package cn.dorreza.library.common;

import android.content.Context;
import android.content.Intent;

import cn.dorreza.library.AnchorCenterActivity;
import cn.dorreza.library.BookInfoActivity;
import cn.dorreza.library.FFApp;
import cn.dorreza.library.IMInfoActivity;
import cn.dorreza.library.MallCommonH5Activity;
import cn.dorreza.library.RecommendDetailsActivity;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.RecommendPackageEntity;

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

public class AdManager {

    /**
     * Scratch list that every parseAds call refills and storeAndNotify copies out; it holds
     * whichever placement was parsed last.
     */
    private List<Map> parsedAds = new ArrayList<>();
    /**
     * Application context saved by loadAds; openAd and trackAdEvent use it, so it is null until
     * loadAds has been called.
     */
    private Context context;
    /**
     * One listener shared by all placements; while it is null, responses are neither cached nor
     * parsed.
     */
    private AdLoadListener listener;

    /**
     * Per-placement results. The same list objects are cleared and refilled on every load, so
     * references taken from the getters see later updates.
     */
    private List<Map> bannerAds = new ArrayList<>();
    private List<Map> bookAds = new ArrayList<>();
    private List<Map> qrAds = new ArrayList<>();

    private AdManager() {
    }

    public static AdManager getInstance() {
        return Holder.instance;
    }

    private static class Holder {
        static AdManager instance = new AdManager();
    }

    public void setListener(AdLoadListener listener) {
        this.listener = listener;
    }

    public List<Map> getBannerAds() {
        return bannerAds;
    }

    public List<Map> getBookAds() {
        return bookAds;
    }

    public List<Map> getQrAds() {
        return qrAds;
    }

    /**
     * Posts the placement name, the current time and, when stored, the FancyId and RegionId. The
     * same map is sent both as form pairs and as sorted JSON, with the same time value.
     */
    public void loadAds(Context context, final String classify) {
        // Keeps the application context rather than the caller's, which is why every activity
        // launch in openAd adds FLAG_ACTIVITY_NEW_TASK.
        this.context = context.getApplicationContext();
        final DataCache fileCache = new DataCache(this.context);
        String currentTimes = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> hashMaps = new HashMap<String, String>();
        hashMaps.put("time", currentTimes);
        hashMaps.put("Classify", classify);
        if (!AppUtils.isEmpty(FFApp.getInstance().getPreferences().getFancyId())) {
            hashMaps.put("FancyId", FFApp.getInstance().getPreferences().getFancyId());
        }
        if (!AppUtils.isEmpty(FFApp.getInstance().getPreferences().getRegionId())) {
            hashMaps.put("RegionId", FFApp.getInstance().getPreferences().getRegionId());
        }
        com.google.gson.JsonObject jsonObjects = RequestHelper.toSortedJson(hashMaps);
        List<NameValuePair> nameValuePairss = RequestHelper.toNameValuePairs(hashMaps);
        ApiClient.postFormToGateway(this.context, "advert/get-list",
                nameValuePairss, jsonObjects, currentTimes,
                new JsonResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        //读取网络数据并进行缓存
                        Logger.log("resp:" + responseString);
                        // Passes true so the body is written to the cache before it is parsed.
                        dispatchResult(fileCache, responseString, classify, true);
                    }

                    // On failure the response body is ignored and the last cached body for this
                    // placement is parsed instead.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
                        //读取缓存数据
                        dispatchResult(fileCache, responseString, classify, false);
                    }
                });
    }

    /**
     * Maps the three known placement names to their list and cache name; any other name, or a
     * missing listener, drops the response.
     */
    private void dispatchResult(DataCache fileCache, String responseString, String classify, boolean isSuccess) {
        if (listener != null && classify.equals("RecommendBanner")) {
            storeAndNotify(bannerAds, fileCache, responseString, classify, "recommend_banner_cache", isSuccess);
        } else if (listener != null && classify.equals("Bookdetail")) {
            storeAndNotify(bookAds, fileCache, responseString, classify, "book_ad_cache", isSuccess);
        } else if (listener != null && classify.equals("MyQR")) {
            storeAndNotify(qrAds, fileCache, responseString, classify, "qr_ad_cache", isSuccess);
        }
    }

    /**
     * On success the response replaces the cache entry; on failure the cached entry is read.
     * Either way the listener is notified, even when parsing fails and the list comes out empty.
     */
    private void storeAndNotify(List<Map> adData, DataCache fileCache, String responseString, String classify,
                                String cacheName, boolean isSuccess) {
        String data;
        if (isSuccess) {
            data = responseString;
            fileCache.putString(cacheName, data);
            parseAds(data, classify);
        } else {
            data = fileCache.getString(cacheName);
            parseAds(data, classify);
        }
        // Copying into adData instead of handing out parsedAds keeps each placement's list apart
        // from the next parse.
        adData.clear();
        adData.addAll(parsedAds);
        listener.onAdsLoaded(adData);
    }

    /**
     * Builds one map per ad with Type, Introduction, PictureUrl, Title and SysNo. Only the first
     * ten entries are read: with 14 results length stays 10, with 3 it becomes 3. A JSONException
     * ends parsing and keeps whatever maps were added before it.
     */
    private void parseAds(String responseString, String classify) {
        try {
            int length = 10;
            parsedAds.clear();
            JSONObject jsonObject = new JSONObject(responseString);
            // Requires a non-null Result and Code equal to OK; a JSON null Result reads back as
            // the text null.
            if (!jsonObject.getString("Result").equals("null") && jsonObject.get("Code").toString().equals("OK")) {
                JSONArray Result = jsonObject.getJSONArray("Result");
                if (Result.length() <= 10) {
                    length = Result.length();
                }
                for (int i = 0; i < length; i++) {
                    Map<String, String> map = new HashMap<>();
                    JSONObject temp = (JSONObject) Result.get(i);
                    String Introduction = temp.get("Introduction").toString();
                    // The Introduction's type tag picks the numeric Type that openAd switches on.
                    // For Info, Book, Mall and PersonIndex only the second ampersand-separated
                    // part is kept, so "type=Book&x=1&y=2" stores "x=1".
                    if (Introduction.contains("type=Info")) {
                        map.put("Type", "1");
                        map.put("Introduction", Introduction.split("&")[1]);
                    } else if (Introduction.contains("type=Book")) {
                        map.put("Type", "2");
                        map.put("Introduction", Introduction.split("&")[1]);
                    } else if (Introduction.contains("type=Package")) {
                        map.put("Type", "3");
                        // Drops the 13 characters of "type=Package&" and keeps all remaining
                        // parts, which openAd splits again.
                        map.put("Introduction", Introduction.substring(13));
                    } else if (Introduction.contains("type=Mall")) {
                        map.put("Type", "4");
                        map.put("Introduction", Introduction.split("&")[1]);
                    } else if (Introduction.contains("type=PersonIndex")) {
                        map.put("Type", "5");
                        map.put("Introduction", Introduction.split("&")[1]);
                    }
                    // An Introduction with no known tag leaves Type unset, which makes openAd
                    // ignore the ad.
                    map.put("PictureUrl", temp.get("PictureUrl").toString());
                    map.put("Title", temp.get("Title").toString());
                    map.put("SysNo", temp.get("SysNo").toString());
                    parsedAds.add(map);
                    // Banner ads record an AD-Show event per item; i indexes parsedAds, which at
                    // this point holds exactly i + 1 entries.
                    if (classify.equals("RecommendBanner")) {
                        trackAdEvent(parsedAds, "AD-Show", i);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The position is wrapped by the list size, so with 3 ads position 7 opens index 1. The stored
     * Type picks the target activity. The click is tracked after any launch, including for Type
     * values outside 1 to 5.
     */
    public void openAd(List<Map> advData, int position) {
        Map itemData = advData.get(position % advData.size());
        if (itemData.get("Type") == null) {
            return;
        }
        int location = Integer.parseInt(itemData.get("Type").toString());
        switch (location) {
            case 1:
                Intent intent = new Intent(context, IMInfoActivity.class);
                // Takes the text after the first equals sign, up to any second one, so "id=42"
                // passes "42".
                intent.putExtra("infoSysNo", itemData.get("Introduction").toString().split("=")[1]);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                break;
            case 2:
                Intent intent2 = new Intent(context, BookInfoActivity.class);
                intent2.putExtra("ISBN", itemData.get("Introduction").toString().split("=")[1]);
                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent2);
                break;
            case 3:
                // Splits the package parameters into key=value parts and fills the entity's SysNo,
                // background picture and home picture from the matching parts; other parts are
                // skipped.
                String[] temp = itemData.get("Introduction").toString().split("&");
                RecommendPackageEntity value = new RecommendPackageEntity();
                for (int i = 0; i < temp.length; i++) {
                    if (temp[i].contains("Sysno")) {
                        value.setSysNo(Integer.parseInt(temp[i].split("=")[1]));
                    } else if (temp[i].contains("PackageBackGround")) {
                        List<String> list = new ArrayList<String>();
                        list.add(temp[i].split("=")[1]);
                        value.setBackgroundPictures(list);
                    } else if (temp[i].contains("homePictures")) {
                        List<String> list = new ArrayList<String>();
                        list.add(temp[i].split("=")[1]);
                        value.setHomePictures(list);
                    }
                }
                Intent intent3 = new Intent(context, RecommendDetailsActivity.class);
                intent3.putExtra("package", value);
                intent3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent3);
                break;
            case 4:
                Intent intent4 = new Intent(context, MallCommonH5Activity.class);
                // Drops the first four characters of the stored part and passes the rest as url.
                intent4.putExtra("url", itemData.get("Introduction").toString().substring(4));
                intent4.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent4);
                break;
            case 5:
                Intent intent5 = new Intent(context, AnchorCenterActivity.class);
                // Same four-character prefix removal, passing the rest as Fid.
                intent5.putExtra("Fid", itemData.get("Introduction").toString().substring(4));
                intent5.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent5);
                break;
            default:
                break;
        }
        trackAdEvent(advData, "AD-Click", position);
    }

    /**
     * Records SysNo and Title of the ad at the wrapped position, plus the stored FancyId, under
     * the given event name.
     */
    public void trackAdEvent(List<Map> advData, String clickEvent, int position) {
        Properties prop = new Properties();
        prop.put("Sysno", advData.get(position % advData.size()).get("SysNo"));
        prop.put("Title", advData.get(position % advData.size()).get("Title"));
        prop.put("FID", FFApp.getInstance().getPreferences().getFancyId());
        AppUtils.trackEvent(context, clickEvent, prop);
    }

    public interface AdLoadListener {
        void onAdsLoaded(List<Map> ads);
    }

}
