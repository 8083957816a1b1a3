/*
 * Collects text and file parameters in insertion order and turns them into the body that
 * AsyncClient.sendRequest posts. Text values go through getParamsList for both the form entity and
 * getParamString. Adding any file switches getEntity to multipart, where the text values become
 * plain-text parts placed ahead of the file parts.
 */
package cn.dorreza.library.lib.http;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.message.BasicNameValuePair;

/**
 * Request parameters: sent as a UTF-8 form, or as multipart/form-data once a file is added.
 */
public class RequestParams {
    /**
     * Keys are unique: putting the same key twice keeps the later value in the key's original
     * position.
     */
    private final Map<String, String> urlParams = new LinkedHashMap<String, String>();
    private final Map<String, FileBody> fileParams = new LinkedHashMap<String, FileBody>();

    public void put(String key, String value) {
        // A null key or value is dropped without any error rather than stored.
        if (key != null && value != null) {
            urlParams.put(key, value);
        }
    }

    /**
     * Adds a file part under key, sent with the given content type (binary when null).
     *
     * @throws FileNotFoundException if file is null or does not exist
     */
    public void putFile(String key, File file, String contentType) throws FileNotFoundException {
        if (file == null || !file.exists()) {
            throw new FileNotFoundException(String.valueOf(file));
        }
        // The part's filename is the file's own name, not the key; a second file under the same
        // key replaces the first.
        ContentType type = contentType != null ? ContentType.create(contentType) : ContentType.DEFAULT_BINARY;
        fileParams.put(key, new FileBody(file, type, file.getName()));
    }

    /**
     * The text parameters URL-encoded as a query string, without the leading "?".
     */
    public String getParamString() {
        return URLEncodedUtils.format(getParamsList(), Consts.UTF_8);
    }

    HttpEntity getEntity() {
        // Example: {a=1, b=x y} with no files gives the body a=1&b=x+y, typed
        // application/x-www-form-urlencoded with a UTF-8 charset.
        if (fileParams.isEmpty()) {
            return new UrlEncodedFormEntity(getParamsList(), Consts.UTF_8);
        }
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        // Each text part is labelled UTF-8 so non-ASCII values keep their encoding inside the
        // multipart body.
        ContentType textType = ContentType.create("text/plain", Consts.UTF_8);
        for (Map.Entry<String, String> entry : urlParams.entrySet()) {
            builder.addTextBody(entry.getKey(), entry.getValue(), textType);
        }
        for (Map.Entry<String, FileBody> entry : fileParams.entrySet()) {
            builder.addPart(entry.getKey(), entry.getValue());
        }
        // The built entity's content type carries the part boundary, and writeBody copies it to
        // the Content-Type header.
        return builder.build();
    }

    private List<NameValuePair> getParamsList() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        for (Map.Entry<String, String> entry : urlParams.entrySet()) {
            params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }
        return params;
    }
}
