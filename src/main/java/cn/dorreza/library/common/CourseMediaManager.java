/*
 * Talks to a course media gateway to replace the photos, audio or video of a course attachment and
 * to replace a comment. Each operation builds a string map with a "time" stamp and the ids. It
 * turns that map into sorted JSON plus form pairs, or multipart params for uploads, and posts it
 * through ApiClient; the response's Code field decides the next step. Deletes chain into uploads
 * and comment deletes chain into a new comment post, so callers start with deleteMedia,
 * deleteMediaThenUpload, uploadMediaList or deleteComment. Results reach the caller through the
 * MediaCallback given to setCallback, and uploadedCount is shared by all uploads of one batch.
 */
package cn.dorreza.library.common;

import android.content.Context;
import android.net.Uri;

import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.lib.http.RequestParams;

import cn.dorreza.library.common.Logger;
import com.facebook.binaryresource.FileBinaryResource;
import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseMediaManager {

    public CourseMediaManager() {}
    /**
     * Success handlers use this without a null check, so setCallback must run before any response
     * arrives.
     */
    private MediaCallback callback;
    /**
     * Counts the successful photo uploads of the current batch; uploadMediaList resets it, and
     * uploadMedia's success handler compares it against taskNum.
     */
    private int uploadedCount;
    /**
     * Deletes the media at attachIndex and, once the server answers Code OK, uploads fileName to
     * the same slot through uploadMedia with taskNum 0. A non-OK Code shows the server message and
     * stops there; an unparsable response is only printed.
     */
    public void deleteMedia(final Context context, final int mediaType, final String attachIndex,final String fileName, final String courseId, final String facadeId, final String duration){
        final String currentTime = String.valueOf(AppUtils.getCurrentTime());
        final HashMap<String, String> params = new HashMap<String, String>();
        // The same timestamp string is both a request field and the currentTime argument to the
        // gateway, so the two always match.
        params.put("time", currentTime);
        params.put("CourseId", courseId);
        params.put("AttachIndex",attachIndex);

        // Caller media types map to different server values: 2 (audio) stays "2" but 3 (video)
        // becomes "1". Type 1 and any other value add no MediaType field here.
        switch (mediaType) {
            case 2:
                //audio
                params.put("MediaType", "2");
                break;
            case 3:
                //video
                params.put("MediaType", "1");

                break;

            default:
                break;
        }

        params.put("AttachIndex", attachIndex);

        JsonObject requestJson = RequestHelper.toSortedJson(params);
        List<org.apache.http.NameValuePair> pairs = RequestHelper.toNameValuePairs(params);
        ApiClient.postFormToGateway(context, "course/media/delete", pairs, requestJson, currentTime, new JsonResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                          String response) {

                Logger.json(response);
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    String error = jsonObject.getString("Code");
                    String message = jsonObject.getString("Message");

                    if (error.equals("OK")) {
                        // taskNum is 0 here: for audio or video a success resets uploadedCount to
                        // 0, which equals 0, so onSaved fires after this single upload.
                        uploadMedia(context, mediaType, attachIndex, fileName, courseId, facadeId, duration,0);
                    }else {
                        AppUtils.showToast(context, message);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                          String errorResponse, Throwable e) {
                RequestHelper.dismissLoading();

            }

        });
    }
    /**
     * Uploads one file as multipart params and reports through callback. taskNum is the batch
     * size, and onSaved fires only when uploadedCount reaches it, so a batch needs one call per
     * file, all with the same taskNum.
     */
    public void uploadMedia(final Context context, final int mediaType, final String attachIndex,final String fileName, final String courseId, final String facadeId, final String duration,final int taskNum){

        // Every upload shows the loading dialog, and its response, success or failure, dismisses
        // it.
        RequestHelper.showLoading(context, "正在上传文件，请稍后...");
        final String currentTime = String.valueOf(AppUtils.getCurrentTime());
        final HashMap<String, String> params = new HashMap<String, String>();

        params.put("time", currentTime);
        params.put("CourseId", courseId);
        params.put("FacadeId", facadeId);
        params.put("AttachIndex",attachIndex);

        RequestParams ps = null;
        File file = new File(fileName);
        // Photo 1 becomes server type "0" with image/jpeg; audio 2 and video 3 also send Duration.
        // For any other mediaType ps stays null and is handed to the gateway as it is.
        switch (mediaType) {

            case 1:
                //Photo
                params.put("MediaType", "0");
                ps = RequestHelper.buildRequestParams(params, file, "image/jpeg");
                Logger.log("params"+ ps.toString());
                break;

            case 2:
                //audio
                params.put("Duration", duration);
                params.put("MediaType", "2");
                ps = RequestHelper.buildRequestParams(params, file, "audio/mp3");
                break;
            case 3:
                //video
                params.put("Duration", duration);
                params.put("MediaType", "1");
                ps = RequestHelper.buildRequestParams(params, file, "video/mp4");

                break;

            default:
                break;
        }

        final JsonObject requestJson = RequestHelper.toSortedJson(params);

        ApiClient.sendParamsToGateway(context, "course/media/upload", ps, requestJson, currentTime, new JsonResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                          String response) {
                RequestHelper.dismissLoading();
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    String error = jsonObject.getString("Code");
                    String message = jsonObject.getString("Message");

                    // Success needs both Code OK and Result "true"; any other answer reports the
                    // file path through onError.
                    if (error.equals("OK") && jsonObject.getString("Result").equals("true")) {
                        // Photo successes add up: with three photos and taskNum 3 the count goes
                        // 1, 2, 3, and only the third success shows the toast and calls onSaved.
                        // Other types set the count back to 0, which matches only when taskNum is
                        // 0.
                        if(mediaType ==1){
                            uploadedCount+=1;
                        }else{
                            uploadedCount=0;
                        }

                        if(uploadedCount ==taskNum){
                            AppUtils.showToast(context, "保存成功");
                            callback.onSaved();
                        }
                    } else {
                        callback.onError(fileName);
                        AppUtils.showToast(context, message);

                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                          String errorResponse, Throwable e) {
                RequestHelper.dismissLoading();
                // A network failure is only logged; onError is not called here.
                AppUtils.logError(context.toString(), errorResponse);

            }

        });
    }

    /**
     * Starts one upload per URI, each with taskNum equal to the list size, without waiting for
     * earlier uploads to finish. An empty list starts nothing and never calls onSaved.
     */
    public void uploadMediaList(Context context, ArrayList<Uri> mediaList, int mediaType, String attachIndex, String courseId, String facadeId, String duration){
         // Resetting before the loop keeps the count from an earlier batch from reaching this
         // batch's total early.
         uploadedCount =0;
        for(Uri uri:mediaList){
            String path ="";
            // URIs containing "http" are looked up in Fresco's main disk cache with the URI string
            // as the key, so a remote image that was already downloaded is uploaded from its
            // cached file.
            if(uri.toString().contains("http")){
                FileBinaryResource file=   (FileBinaryResource)Fresco.getImagePipelineFactory().getMainFileCache()
                        .getResource(new SimpleCacheKey(uri.toString()));
                // Fall back to the uri path when the image is not in the disk cache
                if(file != null && file.getFile() != null){
                    path=  file.getFile().getPath();
                }else{
                    path = uri.getPath();
                }
            }else
                path = uri.getPath();

            uploadMedia(context, mediaType, attachIndex, path, courseId, facadeId, duration,mediaList.size());
        }

    }
    /**
     * Clears the slot's photos (server MediaType "0") and then uploads mediaList. With an empty
     * list the delete alone counts as the save and onSaved is called directly, because
     * uploadMediaList would never call it.
     */
    public void deleteMediaThenUpload(final Context context, final ArrayList<Uri> mediaList, final int mediaType, final String attachIndex, final String courseId, final String facadeId, final String duration) {

        final String currentTime = String.valueOf(AppUtils.getCurrentTime());
        final HashMap<String, String> params = new HashMap<String, String>();

        params.put("time", currentTime);
        params.put("CourseId", courseId);
        params.put("AttachIndex", attachIndex);
        params.put("MediaType", "0");
        JsonObject requestJson = RequestHelper.toSortedJson(params);
        List<org.apache.http.NameValuePair> pairs = RequestHelper.toNameValuePairs(params);
        ApiClient.postFormToGateway(context, "course/media/delete", pairs, requestJson, currentTime, new JsonResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                          String response) {

                Logger.json(response);
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    String error = jsonObject.getString("Code");
                    String message = jsonObject.getString("Message");

                    if (error.equals("OK")) {
                        if (mediaList.size() == 0) {
                            AppUtils.showToast(context, "保存成功");
                            callback.onSaved();
                        } else {
                            uploadMediaList(context, mediaList, mediaType, attachIndex, courseId, facadeId, duration);

                        }

                    } else {
                        AppUtils.showToast(context, message);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                          String errorResponse, Throwable e) {
                RequestHelper.dismissLoading();

            }

        });
    }

    /**
     * Replaces a comment: deletes the one with SysNo commentId and, on Code OK, posts content as a
     * new comment at position through postComment.
     */
    public void deleteComment(final Context context,final String position,final String commentId, final String courseId,final String facadeId,final String content){

        final String currentTime = String.valueOf(AppUtils.getCurrentTime());
        final HashMap<String, String> params = new HashMap<String, String>();

        params.put("time", currentTime);
        params.put("SysNo", commentId);
        JsonObject requestJson = RequestHelper.toSortedJson(params);
        List<org.apache.http.NameValuePair> pairs = RequestHelper.toNameValuePairs(params);
        ApiClient.postFormToGateway(context, "course/commentmedia/delete", pairs, requestJson, currentTime, new JsonResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                          String response) {

                RequestHelper.dismissLoading();
                Logger.json(response);
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    String error = jsonObject.getString("Code");
                    String message = jsonObject.getString("Message");

                    if (error.equals("OK")) {
                        postComment(context,position,courseId,facadeId,content);

                    }else {
                        AppUtils.showToast(context, message);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                          String errorResponse, Throwable e) {
                RequestHelper.dismissLoading();

            }

        });

    }

    /**
     * Posts a comment on the attachment at position, sent as AttachIndex, and calls onSaved on
     * Code OK; a failed network call is ignored.
     */
    public  void postComment(final  Context context,final String position, final String courseId,final String facadeId,final  String content){

        final String currentTime = String.valueOf(AppUtils.getCurrentTime());
        final HashMap<String, String> params = new HashMap<String, String>();

        params.put("time", currentTime);
        params.put("CourseId", courseId);
        params.put("FacadeId", facadeId);
        params.put("AttachIndex",position);
        params.put("Content",content);
        final JsonObject requestJson = RequestHelper.toSortedJson(params);
        List<org.apache.http.NameValuePair> pairs = RequestHelper.toNameValuePairs(params);


        ApiClient.postFormToGateway(context, "course/media/comment", pairs, requestJson, currentTime, new JsonResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                          String response) {
                RequestHelper.dismissLoading();
                Logger.json(response);
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    String error = jsonObject.getString("Code");
                    String message = jsonObject.getString("Message");

                    if (error.equals("OK")) {
                        callback.onSaved();
                    } else {
                        AppUtils.showToast(context, message);

                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                          String errorResponse, Throwable e) {


            }

        });
    }

    public void setCallback(MediaCallback listener) {
        this.callback = listener;
    }
    /**
     * onSaved signals that a whole operation finished; onError receives the local path of a file
     * the server refused.
     */
    public interface MediaCallback{
        public void onSaved();
        public void onError(String path);
    }
}
