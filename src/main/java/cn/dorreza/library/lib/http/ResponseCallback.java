/*
 * Holds the per-request callback contract and the plumbing AsyncClient uses. readBody consumes a
 * 2xx body on the worker thread, and sendSuccess, sendFailure and post hand results to the main
 * looper through one Handler per callback instance. Subclasses change how the body is consumed by
 * overriding readBody.
 */
package cn.dorreza.library.lib.http;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;

/**
 * Receives the outcome of one AsyncClient request. The request runs on a background thread; its
 * callbacks are posted to the main looper, so they run on the UI thread.
 * <p>
 * Success means a 2xx status. Any other status gives onFailure with that status, the error body
 * and an HttpResponseException; a request that gets no response gives onFailure with status 0
 * and null headers and body.
 */
public abstract class ResponseCallback {
    /**
     * Chunk size for readFully and for FileResponseHandler's copy loop.
     */
    static final int BUFFER_SIZE = 4096;

    /**
     * Bound to the main looper when the callback is constructed, so it can be created on any
     * thread and still delivers on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public abstract void onSuccess(int statusCode, Header[] headers, byte[] responseBody);

    public abstract void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error);

    /**
     * Reads a successful response's body on the request thread. contentLength is -1 when the
     * server did not send one.
     */
    byte[] readBody(InputStream in, int contentLength) throws IOException {
        // The default ignores contentLength and keeps the whole body in memory.
        return readFully(in);
    }

    /**
     * Reads until end of stream; an empty body gives a zero-length array, never null.
     */
    static byte[] readFully(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[BUFFER_SIZE];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /**
     * Final so subclasses cannot skip the posting; the arguments are captured and delivered in a
     * later message.
     */
    final void sendSuccess(final int statusCode, final Header[] headers, final byte[] responseBody) {
        post(new Runnable() {
            @Override
            public void run() {
                onSuccess(statusCode, headers, responseBody);
            }
        });
    }

    final void sendFailure(final int statusCode, final Header[] headers, final byte[] responseBody, final Throwable error) {
        post(new Runnable() {
            @Override
            public void run() {
                onFailure(statusCode, headers, responseBody, error);
            }
        });
    }

    /**
     * One Handler posts in order, so progress posted during readBody runs before the success
     * posted after it.
     */
    final void post(Runnable runnable) {
        handler.post(runnable);
    }
}
