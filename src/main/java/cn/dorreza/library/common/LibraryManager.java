/*
 * Keeps a list of libraries in step with the server and with local preferences. loadLibraries
 * fetches the full list and loadLibraryInfo fetches by SysNo. Both pass the Result array through
 * parseLibraries into libraryList and then call syncLibraries, which stores the full list and a
 * one-entry default list as JSON. getLocalLibraries and getDefaultLibraries read only those stored
 * strings. Only loadLibraries gives UI feedback or notifies the listener.
 */
package cn.dorreza.library.common;

import android.content.Context;

import cn.dorreza.library.FFApp;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.Library;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LibraryManager {

    /**
     * Holds the latest server reply; both load methods overwrite it.
     */
    private ArrayList<Library> libraryList = new ArrayList<>();

    private LibraryChangeListener listener;

    private LibraryManager() {

    }

    /**
     * The instance is created when getInstance first touches LibraryHolder, and class
     * initialization guards that creation.
     */
    private static class LibraryHolder {
        static LibraryManager instance = new LibraryManager();
    }

    public static LibraryManager getInstance() {
        return LibraryHolder.instance;
    }

    /**
     * 获取图书馆信息
     */
    public void loadLibraries(final Context context, final boolean canGetLibraryAgain) {


        // The same timestamp goes into the parameters and is also passed separately to
        // postRequest.
        String currentTime = String.valueOf(AppUtils.getCurrentTime());

        //设置好的参数用hash保存
        HashMap<String, String> libraryHashMap = new HashMap<>();
        libraryHashMap.put("time", currentTime);

        //把参数放入json里面
        com.google.gson.JsonObject requestJson = RequestHelper.toJson(libraryHashMap);
        //把参数放入NameValuePair保存
        List<NameValuePair> nameValuePairs = RequestHelper.toNameValuePairs(libraryHashMap);

        try {
            ApiClient.postRequest(context, "library/get", nameValuePairs, requestJson, currentTime, new JsonResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {

                    try {
                        JSONObject response = new JSONObject(responseString);
                        // Code and Message must both be present; otherwise getString throws and
                        // the reply is dropped with only a stack trace.
                        String responseCode = response.getString("Code");
                        String message = response.getString("Message");
                        if (responseCode.equals("OK")) {
                            JSONArray array = response.getJSONArray("Result");

                            parseLibraries(array);

                            String local = FFApp.getInstance().getDqcPrefs().getLocalLibraryJson();
                            // Sync runs before the emptiness check, so an empty Result always
                            // leads to the tip dialog when canGetLibraryAgain is set.
                            syncLibraries(libraryList, local);

                            if (canGetLibraryAgain) {
                                ArrayList<Library> localLibraries = getLocalLibraries();

                                if (localLibraries != null && localLibraries.size() == 0) {
                                    // Shown when the stored list is empty after the sync.
                                    AppUtils.showTipDialog(context, "预借提示", "您暂未缴纳借阅押金，无法预借，请到我的钱包选择借阅押金充值", "我的钱包");
                                } else {
                                    // With a null listener, a successful reload passes silently.
                                    if (listener != null)
                                        listener.onLibraryChanged();
                                }

                            }
                        } else {
                            AppUtils.showToast(context, message);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                    AppUtils.log("LibraryManager", responseString);

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Fetches the library for one SysNo and syncs it like loadLibraries, so the stored list is
     * replaced by this reply. Errors are only logged: no dialog, toast or listener call follows.
     */
    public void loadLibraryInfo(Context contex, String libraryNo) {
        String currentTime = String.valueOf(AppUtils.getCurrentTime());

        //设置好的参数用hash保存
        final HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("time", currentTime);
        hashMap.put("SysNo", libraryNo);

        //把参数放入json里面
        com.google.gson.JsonObject requestJson = RequestHelper.toJson(hashMap);
        //把参数放入NameValuePair保存
        List<NameValuePair> nameValuePairs = RequestHelper.toNameValuePairs(hashMap);
        // Unlike loadLibraries, this call is not wrapped in a try block, so an exception from
        // postRequest reaches the caller.
        ApiClient.postRequest(contex, "library/getlibraryinfo/sysnolist", nameValuePairs, requestJson, currentTime, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {

                try {
                    JSONObject response = new JSONObject(responseString);
                    String responseCode = response.getString("Code");
                    String message = response.getString("Message");
                    if (responseCode.equals("OK")) {
                        JSONArray array = response.getJSONArray("Result");

                        parseLibraries(array);

                        String local = FFApp.getInstance().getDqcPrefs().getLocalLibraryJson();
                        syncLibraries(libraryList, local);

                    } else {
                        AppUtils.log("LibraryManager", message);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                AppUtils.log("LibraryManager", responseString);
            }
        });
    }

    public void setListener(LibraryChangeListener listener) {
        this.listener = listener;
    }

    public interface LibraryChangeListener {
        void onLibraryChanged();
    }

    /**
     * Reads SysNo from the server reply, while the stored format uses LibraryNo. optInt gives 0
     * and optString gives an empty string for missing fields.
     */
    private void parseLibraries(JSONArray responseJsonArray) {
        try {
            libraryList.clear();
            Library library;
            for (int i = 0; i < responseJsonArray.length(); i++) {
                library = new Library();

                JSONObject libraryJson = responseJsonArray.getJSONObject(i);

                library.setLibraryNo(libraryJson.optInt("SysNo"));

                library.setLibraryName(libraryJson.optString("LibraryName"));

                library.setAttention(libraryJson.optString("Introduction"));

                libraryList.add(library);

            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same cases as the baby sync. An empty reply clears stored data, and a first reply makes the
     * first library the default. A later reply keeps the default if responseList contains it by
     * Library.equals, and resets it otherwise. This method expects a stored default whenever a
     * list is stored; saveDefaultLibrary writes the two together and clearLocalLibraries clears
     * them together.
     */
    private void syncLibraries(ArrayList<Library> responseList, String local) {


        if (responseList.size() == 0 && !local.equals("")) {
            clearLocalLibraries();
        }

        if (responseList.size() > 0) {
            if (local.equals("")) {
                saveDefaultLibrary(responseList);
            } else {
                if (!local.equals("")) {
                    String defaultLibrary = FFApp.getInstance().getDqcPrefs().getDefaultLibraryJson();
                    ArrayList<Library> defalutLibrary = parseLocalLibraries(defaultLibrary);

                    // Example: reply [L1,L2] with stored default L2 rewrites only the list; with
                    // stored default L3, the default becomes L1.
                    if (responseList.contains(defalutLibrary.get(0))) {
                        FFApp.getInstance().getDqcPrefs().setLocalLibraryJson(serializeLibraries(responseList));
                    } else {
                        saveDefaultLibrary(responseList);
                    }
                }
            }
        }
    }


    /**
     * responseList must be non-empty. The default is stored as a one-entry list in the
     * LocalLibrary format.
     */
    private void saveDefaultLibrary(ArrayList<Library> responseList) {
        ArrayList<Library> defaultList = new ArrayList<Library>();
        defaultList.clear();
        defaultList.add(responseList.get(0));
        FFApp.getInstance().getDqcPrefs().setDefaultLibraryJson(serializeLibraries(defaultList));
        FFApp.getInstance().getDqcPrefs().setLocalLibraryJson(serializeLibraries(responseList));


    }

    /**
     * Returns the one stored default, or an empty list after clearLocalLibraries or before any
     * sync.
     */
    public ArrayList<Library> getDefaultLibraries() {
        String defaultLibrary = FFApp.getInstance().getDqcPrefs().getDefaultLibraryJson();

        return parseLocalLibraries(defaultLibrary);
    }

    public ArrayList<Library> getLocalLibraries() {
        String localLibrary = FFApp.getInstance().getDqcPrefs().getLocalLibraryJson();
        ArrayList<Library> list = parseLocalLibraries(localLibrary);

        return list;
    }


    /**
     * Empty strings mark nothing stored for syncLibraries and parseLocalLibraries.
     */
    public void clearLocalLibraries() {
        FFApp.getInstance().getDqcPrefs().setLocalLibraryJson("");

        FFApp.getInstance().getDqcPrefs().setDefaultLibraryJson("");
    }

    /**
     * Reads only the LocalLibrary format written by serializeLibraries. Null or empty input gives
     * an empty list, and a parse error keeps the entries read so far.
     */
    private ArrayList<Library> parseLocalLibraries(String Json) {
        ArrayList<Library> list = new ArrayList<>();

        if (Json != null && !Json.equals("")) {
            try {
                JSONObject jsonObject = new JSONObject(Json);
                JSONArray jsonArray = jsonObject.getJSONArray("LocalLibrary");

                for (int i = 0; i < jsonArray.length(); i++) {
                    Library library = new Library();
                    JSONObject jObject = jsonArray.getJSONObject(i);
                    library.setLibraryNo(jObject.optInt("LibraryNo"));
                    library.setLibraryName(jObject.optString("LibraryName"));
                    library.setAttention(jObject.optString("Introduction"));

                    list.add(library);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        return list;


    }

    /**
     * Writes {"LocalLibrary":[...]} using the LibraryNo, LibraryName and Introduction keys; the
     * Introduction key carries the attention value.
     */
    public String serializeLibraries(ArrayList<Library> list) {
        JSONObject jResult = new JSONObject();
        JSONArray jArray = new JSONArray();
        try {
            for (int i = 0; i < list.size(); i++) {
                JSONObject jGroup = new JSONObject();
                jGroup.put("LibraryNo", list.get(i).getLibraryNo());
                jGroup.put("LibraryName", list.get(i).getLibraryName());
                jGroup.put("Introduction", list.get(i).getAttention());

                jArray.put(jGroup);
            }

            jResult.put("LocalLibrary", jArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jResult.toString();
    }

}
