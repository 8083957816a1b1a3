/*
 * Sends audio recordings and their metadata to the server, deletes them there or on the device,
 * and reports results through one listener. Each server call builds a parameter map that includes
 * a timestamp. It turns that map into key-sorted JSON, which ApiClient receives together with the
 * form fields or multipart body. A reply counts as success only when Code is OK and Result is
 * true. The listener is a field on the single shared instance, so setListener replaces it for
 * every caller, including replies still in flight.
 */
package cn.dorreza.library.common;

import android.content.Context;

import cn.dorreza.library.database.AudioBookDao;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.lib.http.RequestParams;
import cn.dorreza.library.model.AudioBook;

import com.google.gson.JsonObject;
import cn.dorreza.library.common.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioBookService{

    /**
     * Reassigned by each upload method just before the multipart body is built, so it holds the
     * file of the most recent upload.
     */
    private File uploadFile;

    /**
     * Callbacks run only on success paths. A server rejection shows its Message as a toast
     * instead, and a transport failure is only logged.
     */
    public interface AudioBookListener {
        void onUploadSuccess();
        void onDeleteSuccess(AudioBook audioBook);
    }

    private  AudioBookService(){
    }

    /**
     * Holder idiom: the JVM creates the instance once, lazily, the first time getInstance touches
     * this nested class.
     */
    private static class InstanceHolder {
        static AudioBookService instance = new AudioBookService();
    }

    public static AudioBookService getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * May be null; every callback site checks for null before calling it.
     */
    AudioBookListener listener;

    public void deleteAudioBook(final Context context, final AudioBook audioBook){
        // The same timestamp string goes into the map and is passed to ApiClient, so the signed
        // JSON and the time argument agree.
        final String currentTime = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("time", currentTime);
        paramMap.put("SysNo",String.valueOf(audioBook.getAudioNo()));
        // Order matters here: toSortedJson must run first, because toNameValuePairs removes the
        // time entry from paramMap itself. The JSON keeps time, while the form pairs carry only
        // SysNo.
        final JsonObject requestJson = RequestHelper.toSortedJson(paramMap);
        List<NameValuePair> nameValuePair = RequestHelper.toNameValuePairs(paramMap);

        ApiClient.post(context, "taleteling/delete", nameValuePair, requestJson, currentTime,
                new JsonResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String data) {

                        Logger.log(data);
                        try {
                            JSONObject jsonObj = new JSONObject(data);

                            // getString throws JSONException when Code, Message or Result is
                            // missing, and the catch below only prints it, so neither the listener
                            // nor a toast fires. Example: a reply with Code OK, Message done and
                            // Result true calls onDeleteSuccess with the same AudioBook passed in.
                            String retCode = jsonObj.getString("Code");
                            String message = jsonObj.getString("Message");
                            if (retCode.equals("OK") && jsonObj.getString("Result").equals("true")) {
                                // success
                                if(listener != null) listener.onDeleteSuccess(audioBook);

                            } else {
                                // show the error service message
                                AppUtils.showToast(context, message);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
                        // Failures are only logged, tagged with the context's toString. No loading
                        // dialog is opened for a delete, so none needs dismissing.
                        AppUtils.logError(context.toString(), responseString);
                    }
                });


    }
    //上传用户录音
    public void publishAudioBook(final Context context, final AudioBook audioBook) {
        // The dialog is dismissed on every exit: the early return below, onSuccess and onFailure.
        RequestHelper.showLoading(context, "正在发布录音，请稍后...");

        final String currentTime = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("time", currentTime);
        paramMap.put("BookISBN", audioBook.getAudioBookISBN());
        paramMap.put("Title",audioBook.getAudioTitle());
        paramMap.put("Description",  audioBook.getAudioDes());
        // getAudioTime is sent as its decimal string form.
        paramMap.put("RecordingDate", String.valueOf(audioBook.getAudioTime()));
        final JsonObject requestJson = RequestHelper.toSortedJson(paramMap);

        // Only the first recorded file is sent. With an empty list, nothing is sent.
        if(audioBook.getAudioUrlList().size() > 0)
            uploadFile = new File(audioBook.getAudioUrlList().get(0));
        else {
            RequestHelper.dismissLoading();
            return;
        }

        // buildRequestParams leaves the time key out of the form fields and attaches the file
        // under the field name Files. The time still travels in requestJson and in currentTime,
        // both passed to ApiClient.
        RequestParams params = RequestHelper.buildRequestParams(paramMap, uploadFile, "audio/mp3");

        ApiClient.upload(context, "taleteling/upload", params, requestJson, currentTime,
                new JsonResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String data) {
                        // Dismissing before parsing closes the dialog even when the JSON turns out
                        // to be invalid.
                        RequestHelper.dismissLoading();

                        try {
                            JSONObject jsonObj = new JSONObject(data);

                            String retCode = jsonObj.getString("Code");
                            String message = jsonObj.getString("Message");
                            if (retCode.equals("OK") && jsonObj.getString("Result").equals("true")) {
                                // success
                                if(listener != null) listener.onUploadSuccess();

                            } else {
                                // show the error service message
                                AppUtils.showToast(context, message);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
                        RequestHelper.dismissLoading();

                        AppUtils.logError(context.toString(), responseString);
                    }
                });

    }
    /**
     * Same flow as publishAudioBook, but for a course recording. The file path arrives directly
     * and is not checked for emptiness, and success is reported through onUploadSuccess, just like
     * an audio book upload.
     */
    public void uploadCourseRecording(final Context context, String fileName,String courseId,String facadeId,String duration) {
        RequestHelper.showLoading(context, "正在发布录音，请稍后...");

        final String currentTime = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("time", currentTime);
        paramMap.put("CourseId", courseId);
        paramMap.put("Duration",  duration);
        paramMap.put("FacadeId", facadeId);
        final JsonObject requestJson = RequestHelper.toSortedJson(paramMap);

        // fileName is used as a path as given. A missing file only shows up inside
        // buildRequestParams, which catches the resulting FileNotFoundException.
        uploadFile = new File(fileName);

        RequestParams params = RequestHelper.buildRequestParams(paramMap, uploadFile, "audio/mp3");

        ApiClient.upload(context, "course/recording/upload", params, requestJson, currentTime,
                new JsonResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String data) {
                        RequestHelper.dismissLoading();

                        try {
                            JSONObject jsonObj = new JSONObject(data);

                            String retCode = jsonObj.getString("Code");
                            String message = jsonObj.getString("Message");
                            if (retCode.equals("OK") && jsonObj.getString("Result").equals("true")) {
                                // success
                                if(listener != null) listener.onUploadSuccess();

                            } else {
                                // show the error service message
                                AppUtils.showToast(context, message);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
                        RequestHelper.dismissLoading();

                        AppUtils.logError(context.toString(), responseString);
                    }
                });

    }

    /**
     * Removes the database row and the file for every recorded path. It then calls
     * onDeleteSuccess, the same callback a server delete uses. With an empty list, the array has
     * length zero and the listener is still called.
     */
    public void deleteLocalAudio(final Context context,final AudioBook audioBook) {
        String[] urls = new String[audioBook.getAudioUrlList().size()];
        for(int i=0; i<audioBook.getAudioUrlList().size();i++){
            String url = audioBook.getAudioUrlList().get(i);
            urls[i] = url;
            AudioBookDao.getInstance(context).deleteByUrl(url);
        }
        // All files are deleted in one batch, after every row has been removed.
        AppUtils.deleteFiles(urls);

        if(listener != null) listener.onDeleteSuccess(audioBook);

    }

    /**
     * Replaces any earlier listener; passing null stops callbacks.
     */
    public void setListener(AudioBookListener listener) {
        this.listener = listener;
    }
}
