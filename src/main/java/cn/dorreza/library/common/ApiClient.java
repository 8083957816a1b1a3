/*
 * Sends network requests through one shared AsyncClient and picks the server base URLs once, from
 * the stored environment code, when the class is first used. Most request methods build a body (a
 * UTF-8 form, a multipart upload or RequestParams) and ask RequestHelper to set headers on the
 * shared client from the caller's JSON, time string and appKey. They then send to one of four
 * bases: api, service, admin or community. Their callback wrappers forward results to the caller's
 * handler and, on failure, also pass the status code to RequestHelper.handleHttpError. The
 * get...Url methods return page addresses on the mall, image and fund bases.
 */
package cn.dorreza.library.common;

import android.app.Activity;
import android.content.Context;

import cn.dorreza.library.FFApp;
import cn.dorreza.library.lib.http.AsyncClient;
import cn.dorreza.library.lib.http.FileResponseHandler;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.lib.http.RequestParams;
import cn.dorreza.library.lib.http.ResponseCallback;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.mime.MultipartEntity;

public class ApiClient {
    /**
     * One client instance is shared by all methods. RequestHelper.addHeaders and
     * addVersionedHeaders receive this client, not a request object, before each send.
     */
    private static final AsyncClient httpClient = new AsyncClient();
    /**
     * These base URLs are set only by the static block below. In every configured case each one
     * ends in a slash, so the paths appended to them should carry no leading slash.
     */
    private static String apiBaseUrl;
    private static String adminBaseUrl;
    private static String serviceBaseUrl;

    /**
     * Handed to the header helpers on every gateway, service, admin and community call. The
     * downloads and fetchWithParamsDirect never use it.
     */
    private static String appKey;
    private static String mallUrl;
    private static String communityUrl;
    private static String imageUrl;
    private static String fundUrl;

    // Server endpoints are chosen by the configured environment code
    static {
        // Runs once, when ApiClient is first touched, so FFApp.getInstance() and its preferences
        // must already be available by then. A later change to the stored environment is not
        // picked up by this class.
        switch (FFApp.getInstance().getDqcPrefs().getEnvironment()) {
            // Code 210 points api, admin and service at the same host on three different ports,
            // and the remaining bases at test hosts.
            case 210:
                apiBaseUrl = "http://192.168.2.10:8082/api/";
                adminBaseUrl = "http://192.168.2.10:8083/api/";
                serviceBaseUrl = "http://192.168.2.10:8081/api/";
                appKey = "YOUR_DEV_APP_KEY";
                // 测试

                mallUrl = "http://daily.mall.service-test.example/";
                communityUrl = "http://sq.service-test.example/api/";
                imageUrl = "http://demo-devtest.oss-cn-hangzhou.aliyuncs.com/";
                fundUrl = "http://fund.service-test.example/";
                // -Ddqc.dev.server=http://127.0.0.1:<port>/ points this environment at a local backend stand-in
                String devServer = System.getProperty("dqc.dev.server");
                // Only under code 210 can the system property replace the bases. Api, admin and
                // service all become the property value plus "api/", and community becomes the
                // value plus "community/api/". The mall, image and fund bases stay as set above.
                // For a value "base/", buildApiUrl("x") yields "base/api/x"; a value without a
                // trailing slash gives "baseapi/x".
                if (devServer != null) {
                    apiBaseUrl = adminBaseUrl = serviceBaseUrl = devServer + "api/";
                    communityUrl = devServer + "community/api/";
                }
                break;

            // Code 249 uses one host with separate ports for api, service and admin, shares the
            // test hosts of code 210 for the other bases, and has no property override.
            case 249:
                apiBaseUrl = "http://203.0.113.157:8082/api/";
                serviceBaseUrl = "http://203.0.113.157:8081/api/";
                appKey = "YOUR_APP_KEY";
                adminBaseUrl = "http://203.0.113.157:8083/api/";
                // 测试

                mallUrl = "http://daily.mall.service-test.example/";
                communityUrl = "http://sq.service-test.example/api/";
                imageUrl = "http://demo-devtest.oss-cn-hangzhou.aliyuncs.com/";
                fundUrl = "http://fund.service-test.example/";
                break;

            // Under code 888, api, service, admin and community share one base, so all four
            // builders give the same result for the same path.
            case 888:
                apiBaseUrl = "https://gwslb.service.example/api/";
                serviceBaseUrl = "https://gwslb.service.example/api/";
                appKey = "YOUR_APP_KEY";
                adminBaseUrl = "https://gwslb.service.example/api/";

                mallUrl = "http://mall.service.example/";
                communityUrl = "https://gwslb.service.example/api/";
                imageUrl = "http://image.service.example/";
                fundUrl = "https://fund.service.example/";
                break;

            // Any other code assigns nothing, so every URL field and appKey stay null, and string
            // concatenation then turns buildApiUrl("x") into "nullx".
            default:
                break;
        }
    }

    /**
     * The builders concatenate with no separator and no encoding, so url must be a relative path
     * without a leading slash. For example, buildApiUrl("user/info") is simply apiBaseUrl followed
     * by user/info.
     */
    private static String buildApiUrl(String url) {
        return apiBaseUrl + url;
    }
    private static String buildServiceUrl(String url){
        return serviceBaseUrl + url;
    }
    private static String buildAdminUrl(String url){
        return adminBaseUrl + url;
    }

    private static String buildCommunityUrl(String id) {
        return communityUrl + id;
    }

    /**
     * Appends id verbatim to imageUrl; getFundUrl below works the same way on fundUrl.
     */
    public static String getImageUrl(String id) {
        return imageUrl + id;
    }

    public static String getFundUrl(String id) {
        return fundUrl + id;
    }

    /**
     * The mall page getters return fixed paths, some with fixed query values, on mallUrl; nothing
     * from the caller is appended.
     */
    public static String getLoginUrl() {
        return mallUrl + "app/login.html?keyFrom=fsl";
    }

    public static String getCartUrl() {
        return mallUrl + "cart/shoppingCart.html";
    }

    public static String getMemberHomeUrl() {
        return mallUrl + "ngkc/memberHome.html";
    }

    public static String getMyOrderUrl() {
        return mallUrl+"order/myOrder.html";
    }

    public static String getMyActivityUrl() {
        return mallUrl + "activity/myActivity.html";
    }

    public static String getHotActivityUrl() {
        return mallUrl + "activity/hotActivity.html";
    }

    public static String getActivityTemplateUrl() {
        return mallUrl + "activityOnline/template2.html?tid=2016051201";
    }

    public static String getGoodsDetailUrl() {
        return mallUrl + "goods/detail.html?goodsId=10000018812";
    }

    public static String getMyWalletsUrl() {
        return mallUrl + "customer/myWallets.html";
    }

    public static String getShareCustomerUrl() {
        return mallUrl + "share/addShareCustomer.json";
    }

    /**
     * Returns the bare relative path with no base prefix, unlike the other getters here.
     */
    public static String getPaymentChannelsUrl() {
        return "payment/channels";
    }

    public static String getPaymentFailedUrl() {
        return mallUrl + "payment/failed.html";
    }

    public static String getPaymentSuccessUrl() {
        return mallUrl + "payment/success.html";
    }

    /**
     * Sends nameValuePairs as a UTF-8 form to the service base and hands the caller the raw
     * response bytes. On failure the caller's onFailure runs first and
     * RequestHelper.handleHttpError second. An exception thrown while building the entity, setting
     * headers or starting the post is printed and swallowed, so the caller's handler is not called
     * for it.
     */
    public static void postFormRaw(final Context context,
                                   String url,
                                   List<NameValuePair> nameValuePairs,
                                   com.google.gson.JsonObject jsonObject,
                                   String currentTime,
                                   final ResponseCallback responseHandler) {
        try {
            // UrlEncodedFormEntity percent-encodes each pair as UTF-8; the pair (a, "x y") becomes
            // the body a=x+y.
            HttpEntity entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
            // Headers go onto the shared client before postEntity starts, because the post call
            // itself is given only the URL, entity and callback.
            RequestHelper.addHeaders(httpClient, jsonObject, currentTime, appKey);
            httpClient.postEntity(context, buildServiceUrl(url), entity, null, new ResponseCallback() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                    responseHandler.onSuccess(statusCode, headers, binaryData);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                    responseHandler.onFailure(statusCode, headers, binaryData, error);
                    RequestHelper.handleHttpError(context, statusCode);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The name the WeChat login and binding calls use for postFormRaw.
     */
    public static void postUserRequest(Context context, String url, List<NameValuePair> nameValuePairs,
                                       com.google.gson.JsonObject jsonObject, String currentTime, ResponseCallback responseHandler) {
        postFormRaw(context, url, nameValuePairs, jsonObject, currentTime, responseHandler);
    }

    /**
     * Performs the same steps as postFormRaw: a UTF-8 form to the service base, raw byte
     * callbacks, and the caller's onFailure before handleHttpError.
     */
    public static void postFormRawAlt(final Context context,
                                   String url,
                                   List<NameValuePair> nameValuePairs,
                                   com.google.gson.JsonObject jsonObject,
                                   String currentTime,
                                   final ResponseCallback responseHandler) {
        try {
            HttpEntity entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
            RequestHelper.addHeaders(httpClient, jsonObject, currentTime, appKey);
            httpClient.postEntity(context, buildServiceUrl(url), entity, null, new ResponseCallback() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                    responseHandler.onSuccess(statusCode, headers, binaryData);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                    responseHandler.onFailure(statusCode, headers, binaryData, error);
                    RequestHelper.handleHttpError(context, statusCode);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts a UTF-8 form to the community base and delivers the response as a string. Here
     * handleHttpError runs before the caller's onFailure, the reverse of postFormRaw. Exceptions
     * raised before the send are printed and swallowed in the same way.
     */
    public static void postFormToApi(final Context context,
                                     String url,
                                     List<NameValuePair> nameValuePairs,
                                     com.google.gson.JsonObject requestJson,
                                     String currentTime,
                                     final JsonResponseHandler responseHandler) {
        try {
            HttpEntity entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
            RequestHelper.addHeaders(httpClient, requestJson, currentTime, appKey);
            httpClient.postEntity(context, buildCommunityUrl(url), entity, null, new JsonResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    responseHandler.onSuccess(statusCode, headers, responseString);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    RequestHelper.handleHttpError(context, statusCode);
                    responseHandler.onFailure(statusCode, headers, responseString, throwable);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Same as postFormToApi except that the URL is built on the api base. The aliases post,
     * request, sendRequest and postRequest all land here.
     */
    public static void postFormToGateway(final Context context,
                                         String url,
                                         List<NameValuePair> nameValuePairs,
                                         com.google.gson.JsonObject requestJson,
                                         String currentTime,
                                         final JsonResponseHandler responseHandler) {
        try {
            HttpEntity entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
            RequestHelper.addHeaders(httpClient, requestJson, currentTime, appKey);
            httpClient.postEntity(context, buildApiUrl(url), entity, null, new JsonResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    responseHandler.onSuccess(statusCode, headers, responseString);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    RequestHelper.handleHttpError(context, statusCode);
                    responseHandler.onFailure(statusCode, headers, responseString, throwable);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * post, request, sendRequest and postRequest are the names other screens use for
     * postFormToGateway.
     */
    public static void post(Context context, String url, List<NameValuePair> nameValuePairs,
                            com.google.gson.JsonObject requestJson, String currentTime, JsonResponseHandler responseHandler) {
        postFormToGateway(context, url, nameValuePairs, requestJson, currentTime, responseHandler);
    }

    public static void request(Context context, String url, List<NameValuePair> nameValuePairs,
                               com.google.gson.JsonObject requestJson, String currentTime, JsonResponseHandler responseHandler) {
        postFormToGateway(context, url, nameValuePairs, requestJson, currentTime, responseHandler);
    }

    public static void sendRequest(Context context, String url, List<NameValuePair> nameValuePairs,
                                   com.google.gson.JsonObject requestJson, String currentTime, JsonResponseHandler responseHandler) {
        postFormToGateway(context, url, nameValuePairs, requestJson, currentTime, responseHandler);
    }

    public static void postRequest(Context context, String url, List<NameValuePair> nameValuePairs,
                                   com.google.gson.JsonObject requestJson, String currentTime, JsonResponseHandler responseHandler) {
        postFormToGateway(context, url, nameValuePairs, requestJson, currentTime, responseHandler);
    }

    /**
     * Differs from postFormToGateway only in calling RequestHelper.addVersionedHeaders, which also
     * receives version, in place of addHeaders.
     */
    public static void postFormWithVersion(final Context context,
                                           String url,
                                           String version,
                                           List<NameValuePair> nameValuePairs,
                                           com.google.gson.JsonObject requestJson,
                                           String currentTime,
                                           final JsonResponseHandler responseHandler) {
        try {
            HttpEntity entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
            RequestHelper.addVersionedHeaders(httpClient, version, requestJson, currentTime, appKey);
            httpClient.postEntity(context, buildApiUrl(url), entity, null, new JsonResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    responseHandler.onSuccess(statusCode, headers, responseString);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    RequestHelper.handleHttpError(context, statusCode);
                    responseHandler.onFailure(statusCode, headers, responseString, throwable);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * No form body is built. requestJson reaches only RequestHelper.addHeaders, and sendRequest is
     * given null in place of parameters.
     */
    public static void postJsonToGateway(final Context context,
                                         String url,
                                         com.google.gson.JsonObject requestJson,
                                         String currentTime,
                                         final JsonResponseHandler responseHandler) {
        try {
            RequestHelper.addHeaders(httpClient, requestJson, currentTime, appKey);
            httpClient.sendRequest(context, buildApiUrl(url), null, new JsonResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    responseHandler.onSuccess(statusCode, headers, responseString);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    RequestHelper.handleHttpError(context, statusCode);
                    responseHandler.onFailure(statusCode, headers, responseString, throwable);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The URL is built on the admin base through buildAdminUrl; the failure order matches
     * postFormToGateway.
     */
    public static void postFormToServiceUrl(final Context context,
                                            String url,
                                            List<NameValuePair> nameValuePairs,
                                            com.google.gson.JsonObject requestJson,
                                            String currentTime,
                                            final JsonResponseHandler responseHandler){
        try {
            HttpEntity entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
            RequestHelper.addHeaders(httpClient, requestJson, currentTime, appKey);
            httpClient.postEntity(context, buildAdminUrl(url), entity, null, new JsonResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    responseHandler.onSuccess(statusCode, headers, responseString);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    RequestHelper.handleHttpError(context, statusCode);
                    responseHandler.onFailure(statusCode, headers, responseString, throwable);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a multipart body and posts it to the community base. The response is logged against
     * the relative url through AppUtils.log before the caller sees it. On failure the caller's
     * handler runs first, then handleHttpError.
     */
    public static void uploadFileToApi(final Context context,
                                       final String url,
                                       File file,
                                       Map<String, String> param,
                                       com.google.gson.JsonObject jsonObject,
                                       String currentTime,
                                       final JsonResponseHandler responseHandler) {
        try {
            MultipartEntity multipartEntity = new MultipartEntity();
            // A null or missing file is skipped without notice, and the request still goes out
            // with only the text parts. The file part name is always headIcon.
            if (file != null && file.exists()) {
                multipartEntity.addPart("headIcon", new org.apache.http.entity.mime.content.FileBody(file));
            }
            // A null or empty map adds no text parts. Otherwise each value becomes a UTF-8 text
            // part under its own key. A null key makes equals throw, the outer catch swallows it,
            // and nothing is sent.
            if (param != null && !param.isEmpty()) {
                for (Map.Entry<String, String> entry : param.entrySet()) {
                    // The body never carries a "time" part; the time given as currentTime goes to
                    // the header helper.
                    if (entry.getKey().equals("time"))
                        continue;
                    multipartEntity.addPart(entry.getKey(), new org.apache.http.entity.mime.content.StringBody(entry.getValue(), java.nio.charset.Charset.forName("UTF-8")));
                }
            }
            RequestHelper.addHeaders(httpClient, jsonObject, currentTime, appKey);
            httpClient.postEntity(context, buildCommunityUrl(url), multipartEntity, null, new JsonResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    AppUtils.log(url, responseString);
                    responseHandler.onSuccess(statusCode, headers, responseString);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                              String responseString, Throwable throwable) {
                    responseHandler.onFailure(statusCode, headers, responseString, throwable);
                    RequestHelper.handleHttpError(context, statusCode);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same multipart construction as uploadFileToApi, sent to the service base, with the same
     * logging and failure order.
     */
    public static void uploadFileToService(final Context context,
                                           final String url,
                                           File file,
                                           Map<String, String> param,
                                           com.google.gson.JsonObject jsonObject,
                                           String currentTime,
                                           final JsonResponseHandler responseHandler) {
        try {
            MultipartEntity multipartEntity = new MultipartEntity();
            if (file != null && file.exists()) {
                multipartEntity.addPart("headIcon", new org.apache.http.entity.mime.content.FileBody(file));
            }
            if (param != null && !param.isEmpty()) {
                for (Map.Entry<String, String> entry : param.entrySet()) {
                    if (entry.getKey().equals("time"))
                        continue;
                    multipartEntity.addPart(entry.getKey(), new org.apache.http.entity.mime.content.StringBody(entry.getValue(), java.nio.charset.Charset.forName("UTF-8")));
                }
            }
            RequestHelper.addHeaders(httpClient, jsonObject, currentTime, appKey);
            httpClient.postEntity(context, buildServiceUrl(url), multipartEntity, null, new JsonResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    AppUtils.log(url, responseString);
                    responseHandler.onSuccess(statusCode, headers, responseString);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                              String responseString, Throwable throwable) {
                    responseHandler.onFailure(statusCode, headers, responseString, throwable);
                    RequestHelper.handleHttpError(context, statusCode);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same multipart construction again, sent to the api base, with each text part also written to
     * Logger as it is added.
     */
    public static void uploadFileToGateway(final Context context,
                                           final String url,
                                           File file,
                                           Map<String, String> param,
                                           com.google.gson.JsonObject jsonObject,
                                           String currentTime,
                                           final JsonResponseHandler responseHandler) {
        try {
            MultipartEntity multipartEntity = new MultipartEntity();
            if (file != null && file.exists()) {
                multipartEntity.addPart("headIcon", new org.apache.http.entity.mime.content.FileBody(file));
            }
            if (param != null && !param.isEmpty()) {

                for (Map.Entry<String, String> entry : param.entrySet()) {
                    if (entry.getKey().equals("time"))
                        continue;
                    // Key and value are joined with no separator, so key name with value Tom logs
                    // KEYnameValueTom.
                    Logger.log("KEY" + entry.getKey() + "Value" + entry.getValue());
                    multipartEntity.addPart(entry.getKey(), new org.apache.http.entity.mime.content.StringBody(entry.getValue(), java.nio.charset.Charset.forName("UTF-8")));
                }
            }
            RequestHelper.addHeaders(httpClient, jsonObject, currentTime, appKey);
            httpClient.postEntity(context, buildApiUrl(url), multipartEntity, null, new JsonResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    AppUtils.log(url, responseString);
                    responseHandler.onSuccess(statusCode, headers, responseString);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                              String responseString, Throwable throwable) {
                    responseHandler.onFailure(statusCode, headers, responseString, throwable);
                    RequestHelper.handleHttpError(context, statusCode);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lets the shared client encode requestParams itself through sendRequest on the api base, and
     * logs the response against the relative url. The upload alias routes here.
     */
    public static void sendParamsToGateway(final Context context,
                                           final String url,
                                           RequestParams requestParams,
                                           com.google.gson.JsonObject jsonObject,
                                           String currentTime,
                                           final JsonResponseHandler responseHandler) {
        try {
            RequestHelper.addHeaders(httpClient, jsonObject, currentTime, appKey);
            httpClient.sendRequest(context, buildApiUrl(url), requestParams, new JsonResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    AppUtils.log(url, responseString);
                    responseHandler.onSuccess(statusCode, headers, responseString);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                              String responseString, Throwable throwable) {
                    responseHandler.onFailure(statusCode, headers, responseString, throwable);
                    RequestHelper.handleHttpError(context, statusCode);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The name the recording uploads use for sendParamsToGateway.
     */
    public static void upload(Context context, String url, RequestParams requestParams,
                              com.google.gson.JsonObject jsonObject, String currentTime, JsonResponseHandler responseHandler) {
        sendParamsToGateway(context, url, requestParams, jsonObject, currentTime, responseHandler);
    }

    /**
     * Fetches imgUrl exactly as given, with no base, no header helper and no handleHttpError,
     * through an inner FileResponseHandler built on saveFile. Only success and failure are
     * forwarded to the caller's handler, so its onProgress is never called by this method.
     */
    public static void downloadImage(String imgUrl, File saveFile, final FileResponseHandler fileAsyncHttpResponseHandler) {
        httpClient.download(imgUrl, new FileResponseHandler(saveFile) {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                fileAsyncHttpResponseHandler.onFailure(statusCode, headers, throwable, file);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File response) {
                fileAsyncHttpResponseHandler.onSuccess(statusCode, headers, response);
            }
        });
    }

    /**
     * Same as downloadImage but also forwards onProgress, passing bytesWritten and totalSize
     * exactly as the shared client reports them.
     */
    public static void downloadImageWithProgress(String imgUrl, File saveFile, final FileResponseHandler fileAsyncHttpResponseHandler) {
        httpClient.download(imgUrl, new FileResponseHandler(saveFile) {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                fileAsyncHttpResponseHandler.onFailure(statusCode, headers, throwable, file);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File response) {
                fileAsyncHttpResponseHandler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                fileAsyncHttpResponseHandler.onProgress(bytesWritten, totalSize);
            }
        });
    }


    /**
     * Sends requestParams to url unchanged, with no base prefix, no header helper call and no
     * handleHttpError, so status handling is left entirely to the caller's handler. The Activity
     * serves as the request context.
     */
    public static void fetchWithParamsDirect(final Activity context, String url, RequestParams requestParams, final JsonResponseHandler responseHandler) {
        try {
            httpClient.sendRequest(context, url, requestParams, new JsonResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    responseHandler.onFailure(statusCode, headers, responseString, throwable);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    responseHandler.onSuccess(statusCode, headers, responseString);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
