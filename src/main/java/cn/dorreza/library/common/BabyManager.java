/*
 * Keeps a list of babies in step with the server and with local preferences. loadBabies posts a
 * request, and parseBabies fills the in-memory babies list from the Result array. syncBabies then
 * writes that list to preferences as the full local list plus a one-entry default list.
 * getLocalBabies and getBabyById read only the stored JSON, never the in-memory list, so they see
 * new data only after a successful sync. The private constructor and getInstance give one shared
 * instance, created on first use.
 */
package cn.dorreza.library.common;

import android.content.Context;

import cn.dorreza.library.FFApp;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.Baby;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BabyManager {

    /**
     * Holds the latest server reply; each parseBabies call replaces its contents.
     */
    private ArrayList<Baby> babies = new ArrayList<>();
    private static BabyManager instance;

    /**
     * Notified after a successful reload when canGetBabyAgain is set and the stored list is
     * non-empty.
     */
    BabyChangeListener listener;

    private BabyManager(){

    }

    public static BabyManager getInstance(){
        if (instance == null){
            instance = new BabyManager();
        }
        return instance;
    }

    /**
     * 获取宝宝信息
     */
    public void loadBabies(final Context context, final boolean canGetBabyAgain) {
        // The same timestamp goes into the parameter map and is also passed separately to
        // postRequest.
        String currentTime = String.valueOf(AppUtils.getCurrentTime());

        //设置好的参数用hash保存
        HashMap<String, String> BabyHashMap = new HashMap<>();
        BabyHashMap.put("time", currentTime);

        //把参数放入json里面
        com.google.gson.JsonObject requestJson = RequestHelper.toJson(BabyHashMap);
        //把参数放入NameValuePair保存
        List<NameValuePair> nameValuePairs = RequestHelper.toNameValuePairs(BabyHashMap);

        try {
            // The handler below parses, syncs and gives UI feedback when the reply arrives;
            // exceptions thrown while sending are only printed.
            ApiClient.postRequest(context, "Family/GetKiddies", nameValuePairs, requestJson, currentTime, new JsonResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    Logger.json(responseString);
                    try {
                        JSONObject response = new JSONObject(responseString);
                        // Both Code and Message are required; if either is missing, getString
                        // throws and the catch below drops the reply with no feedback.
                        String responseCode = response.getString("Code");
                        String message = response.getString("Message");
                        if (responseCode.equals("OK")) {
                            JSONArray array = response.getJSONArray("Result");

                            parseBabies(array);

                            String local =  FFApp.getInstance().getDqcPrefs().getLocalBabyJson();
                            // Sync runs before the check below so the check sees this reply's
                            // result: an empty Result leaves the stored list empty or clears it.
                            syncBabies(babies, local);

                            if(canGetBabyAgain){
                                ArrayList<Baby> localBabies = getLocalBabies();

                                // Example: the server returns an empty array, the stored list is
                                // then empty, and the tip dialog appears; the server returns two
                                // babies, and the listener fires instead.
                                if(localBabies != null && localBabies.size() == 0){
                                    AppUtils.showTipDialog(context,"提示","暂无宝宝信息，无法参加启明均衡阅读体系，请先添加宝宝信息","添加宝宝信息");
                                }else{
                                    if(listener != null)
                                        listener.onBabyChanged();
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
                    AppUtils.log("BabyManager", responseString);

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setListener(BabyChangeListener listener) {
        this.listener = listener;
    }

    public interface BabyChangeListener{
        void onBabyChanged();
    }

    /**
     * Clears the list first so each reply replaces it. Missing fields become empty strings through
     * optString, and a malformed element stops the loop but keeps the entries read before it.
     */
    private void parseBabies(JSONArray responseJsonArray) {
        try {
            babies.clear();
            Baby baby;
            for (int i = 0; i < responseJsonArray.length(); i++) {
                baby = new Baby();

                JSONObject babyJson = responseJsonArray.getJSONObject(i);

                baby.babyId = babyJson.optString("SysNo");

                baby.babyName = babyJson.optString("RealName");

                baby.headUrl = babyJson.optString("PortraitId");


                babies.add(baby);

            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Four cases. An empty reply with stored data clears both preferences. An empty reply with
     * nothing stored does nothing. A non-empty reply with nothing stored is saved, and its first
     * baby becomes the default. A later non-empty reply keeps the default if it is still present.
     * Example: reply [A,B] with stored default B rewrites only the list; with stored default C,
     * the default becomes A.
     */
    public void syncBabies(ArrayList<Baby> responseList, String local) {


        if (responseList.size() == 0 && !local.equals("")) {
            clearLocalBabies();
        }

        if (responseList.size() > 0) {
            if (local.equals("")) {
                saveDefaultBaby(responseList);
            } else {
                if (!local.equals("")) {
                    String defaultBaby = FFApp.getInstance().getDqcPrefs().getDefaultBabyJson();
                    ArrayList<Baby> defalutBaby = parseLocalBabies(defaultBaby);

                    // Membership uses Baby.equals. An empty default picks a new one.
                    if (!defalutBaby.isEmpty() && responseList.contains(defalutBaby.get(0))) {
                        FFApp.getInstance().getDqcPrefs().setLocalBabyJson(serializeBabies(responseList));
                    } else {
                        saveDefaultBaby(responseList);
                    }
                }
            }
        }
    }



    /**
     * Precondition: responseList is non-empty. The default is stored as a one-entry list in the
     * same LocalBaby format, so parseLocalBabies reads both strings.
     */
    private void saveDefaultBaby(ArrayList<Baby> responseList) {
        ArrayList<Baby> defaultList = new ArrayList<Baby>();
        defaultList.clear();
        defaultList.add(responseList.get(0));
        FFApp.getInstance().getDqcPrefs().setDefaultBabyJson(serializeBabies(defaultList));
        FFApp.getInstance().getDqcPrefs().setLocalBabyJson(serializeBabies(responseList));

    }


    public ArrayList<Baby> getLocalBabies() {
        String localBaby = FFApp.getInstance().getDqcPrefs().getLocalBabyJson();
        ArrayList<Baby> list = parseLocalBabies(localBaby);

        return list;
    }

    /**
     * Searches the stored list, not the in-memory one. The last matching id wins, no match returns
     * null, and a null babyId throws NullPointerException.
     */
    public Baby getBabyById(String babyId){
        Baby mbaby = null;

        String localBaby = FFApp.getInstance().getDqcPrefs().getLocalBabyJson();
        Logger.log(localBaby);
        ArrayList<Baby> list = parseLocalBabies(localBaby);
        for (Baby baby : list) {
            if (babyId.equals(baby.babyId)) {
                mbaby = baby;
            }
        }

        return mbaby;
    }

    /**
     * Empty strings are what syncBabies and parseLocalBabies treat as nothing stored.
     */
    public void clearLocalBabies(){
        FFApp.getInstance().getDqcPrefs().setLocalBabyJson("");

        FFApp.getInstance().getDqcPrefs().setDefaultBabyJson("");
    }

    /**
     * Reads the format written by serializeBabies. Null or empty input yields an empty list, and a
     * parse error returns whatever entries were read before it.
     */
    private ArrayList<Baby> parseLocalBabies(String Json) {
        ArrayList<Baby> list = new ArrayList<Baby>();

        if (Json != null && !Json.equals("")) {
            try {
                JSONObject jsonObject = new JSONObject(Json);
                JSONArray jsonArray = jsonObject.getJSONArray("LocalBaby");

                for (int i = 0; i < jsonArray.length(); i++) {
                    Baby baby = new Baby();
                    JSONObject jObject = jsonArray.getJSONObject(i);
                    Logger.json(jObject.toString());
                    baby.babyName = jObject.optString("RealName");
                    baby.babyId = jObject.optString("SysNo");
                    baby.headUrl = jObject.optString("PortraitId");
                    list.add(baby);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Writes {"LocalBaby":[...]} using the SysNo, RealName and PortraitId keys, the same keys the
     * server reply uses. An empty list still produces a non-empty string.
     */
    public String serializeBabies(ArrayList<Baby> list) {
        JSONObject jResult = new JSONObject();
        JSONArray jArray = new JSONArray();
        try {
            for (int i = 0; i < list.size(); i++) {
                JSONObject jGroup = new JSONObject();
                jGroup.put("SysNo", list.get(i).babyId);
                jGroup.put("RealName", list.get(i).babyName);
                jGroup.put("PortraitId", list.get(i).headUrl);

                jArray.put(jGroup);
            }

            jResult.put("LocalBaby", jArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jResult.toString();
    }

}
