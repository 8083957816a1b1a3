/*
 * Shares a web page to WeChat using settings read from the app's stored club configuration. share
 * parses that JSON and takes the title, description, picture and URL from its NGShareConfig
 * object, and sendShare wraps them in a WXShare for WeChatShareManager.
 */
package cn.dorreza.library.common;

import cn.dorreza.library.FFApp;
import cn.dorreza.library.model.WXShare;

import org.json.JSONException;
import org.json.JSONObject;

public class NGShareHelper {

    private NGShareHelper(){

    }
    /**
     * The holder class creates the single instance when getInstance first touches it, so no
     * locking is needed.
     */
    private static class InstanceHolder{
        static NGShareHelper INSTANCE = new NGShareHelper();
    }
    public static NGShareHelper getInstance(){
        return InstanceHolder.INSTANCE;
    }

    public void share( int shareType){

        try{
            String config = FFApp.getInstance().getDqcPrefs().getNGClubConfiguration();
            JSONObject jsonObject = new JSONObject(config);
            // NGShareConfig must be present. A missing object throws a JSONException here, which
            // the handler below logs, and nothing is shared.
            JSONObject ngConfig = jsonObject.getJSONObject("NGShareConfig");
            // optString yields an empty string for a missing key, so absent fields are shared as
            // empty values instead of failing.
            String shareTitle = ngConfig.optString("NGShareTitle");
            String shareContent = ngConfig.optString("NGShareDesc");
            String shareIcon = ngConfig.optString("NGSharePic");
            String shareUrl = ngConfig.optString("NGShareURL");

            sendShare(shareTitle,shareContent,shareIcon,shareUrl,shareType);
        }catch (JSONException e){

            e.printStackTrace();
        }

    }

    private void sendShare(String title,String content ,String picture, String shareUrl, int shareType){
        WXShare wxShare  = new WXShare();
        wxShare.title = title;
        wxShare.content = content;
        wxShare.picture = picture;
        wxShare.webpageUrl = shareUrl;


        WeChatShareManager.getInstance().sendWebpage(shareType,wxShare,false);
    }
}
