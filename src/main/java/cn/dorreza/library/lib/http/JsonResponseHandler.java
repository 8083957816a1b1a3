/*
 * Decodes the raw body as UTF-8 and forwards both callbacks to String overloads. Those overloads
 * are empty by default, so a subclass overrides only the ones it needs.
 */
package cn.dorreza.library.lib.http;

import java.nio.charset.Charset;

import org.apache.http.Header;

/**
 * Hands the response body to the caller as UTF-8 text (the JSON the server sends); the caller
 * parses it. A missing body is passed as null.
 */
public abstract class JsonResponseHandler extends ResponseCallback {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        onSuccess(statusCode, headers, toText(responseBody));
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        onFailure(statusCode, headers, toText(responseBody), error);
    }

    public void onSuccess(int statusCode, Header[] headers, String responseString) {
    }

    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
    }

    private static String toText(byte[] responseBody) {
        // new String with a Charset replaces malformed byte sequences instead of throwing.
        return responseBody == null ? null : new String(responseBody, UTF_8);
    }
}
