/*
 * Runs HTTP requests over HttpURLConnection on a shared pool of daemon threads and reports each
 * outcome to a ResponseCallback. The public methods all funnel into submit, which copies the
 * client headers under a lock and queues execute. execute opens the connection, writes a POST body
 * through writeBody and collects response headers through readHeaders. It then lets the callback
 * consume the body before posting success or failure. The header map is the only per-instance
 * state touched from more than one thread, and the executor is static, so every AsyncClient shares
 * the same worker threads.
 */
package cn.dorreza.library.lib.http;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.HttpResponseException;
import org.apache.http.message.BasicHeader;

/**
 * Asynchronous HTTP client. Each request runs on a background thread and reports to its
 * ResponseCallback on the main looper. Headers added to the client are sent with every request
 * made after they are added (a later addHeader with the same name replaces the value).
 */
public class AsyncClient {
    /**
     * Used for both the connect and the read timeout, in milliseconds: 10 * 1000 gives ten seconds
     * for each phase, counted separately.
     */
    private static final int TIMEOUT = 10 * 1000;

    /**
     * A cached pool creates a thread when none is idle and reuses idle ones, so a request never
     * queues behind another; there is no cap on how many run at once.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger();

        @Override
        public Thread newThread(Runnable runnable) {
            // Threads are numbered from 1 in creation order; the atomic counter keeps names
            // distinct when the pool creates threads concurrently.
            Thread thread = new Thread(runnable, "AsyncClient #" + count.incrementAndGet());
            // Daemon threads do not keep the process's JVM alive on their own.
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Every access synchronizes on this map itself. Insertion order is kept, so headers reach the
     * connection in the order their names were first added.
     */
    private final Map<String, String> clientHeaders = new LinkedHashMap<String, String>();

    /**
     * A null value is stored but skipped when the request is built, so putting null for a name
     * stops that header being sent.
     */
    public void addHeader(String header, String value) {
        synchronized (clientHeaders) {
            clientHeaders.put(header, value);
        }
    }

    /**
     * POSTs entity to url. contentType, when not null, replaces the entity's own content type.
     */
    public void postEntity(Context context, String url, HttpEntity entity, String contentType,
                           ResponseCallback responseHandler) {
        submit("POST", url, entity, contentType, responseHandler);
    }

    /**
     * POSTs params to url (a form, or multipart when they hold a file); null params send an
     * empty body.
     */
    public void sendRequest(Context context, String url, RequestParams params, ResponseCallback responseHandler) {
        // contentType is passed as null, so writeBody takes the Content-Type from the entity
        // getEntity built, form or multipart.
        submit("POST", url, params == null ? null : params.getEntity(), null, responseHandler);
    }

    /**
     * GETs url; the FileResponseHandler writes the body to its file.
     */
    public void download(String url, FileResponseHandler responseHandler) {
        // GET never goes through writeBody, so no body is sent; the handler's own readBody decides
        // where the response body goes.
        submit("GET", url, null, null, responseHandler);
    }

    private void submit(final String method, final String url, final HttpEntity entity,
                        final String contentType, final ResponseCallback responseHandler) {
        // The copy is taken on the caller's thread at submit time, so headers added later do not
        // affect this request and the worker never reads the shared map.
        final Map<String, String> headers;
        synchronized (clientHeaders) {
            headers = new LinkedHashMap<String, String>(clientHeaders);
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                execute(method, url, headers, entity, contentType, responseHandler);
            }
        });
    }

    private static void execute(String method, String url, Map<String, String> headers, HttpEntity entity,
                                String contentType, ResponseCallback responseHandler) {
        HttpURLConnection connection = null;
        try {
            // A malformed url or an unsupported scheme throws here and ends in the catch below as
            // a status-0 failure.
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // Stops an installed HTTP response cache from serving or storing these responses.
            connection.setUseCaches(false);
            connection.setRequestMethod(method);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // Entries with a null value are left off the connection entirely.
                if (header.getValue() != null) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // Only POST writes a body; for GET doOutput stays off.
            if ("POST".equals(method)) {
                writeBody(connection, entity, contentType);
            }

            // Sends the request if it has not gone out yet and blocks until the status line
            // arrives or the read timeout fires.
            int statusCode = connection.getResponseCode();
            Header[] responseHeaders = readHeaders(connection);
            // Example: 200 or 204 take this branch and read the body, which may be empty; 301, 404
            // or 500 go to the error branch.
            if (statusCode >= 200 && statusCode < 300) {
                byte[] body;
                InputStream in = connection.getInputStream();
                try {
                    // The callback decides how the body is consumed: the base class buffers it
                    // into a byte array, FileResponseHandler writes it to disk and returns null.
                    // getContentLength is -1 when the server sent no length.
                    body = responseHandler.readBody(in, connection.getContentLength());
                } finally {
                    // Closed in finally so the stream is released even when readBody throws; that
                    // exception then reaches the catch below instead of sendSuccess.
                    in.close();
                }
                // Only posts a message, so onSuccess runs later on the main thread, after this
                // method has already disconnected.
                responseHandler.sendSuccess(statusCode, responseHeaders, body);
            } else {
                byte[] body = null;
                // getErrorStream returns null when the server sent no error body, and body then
                // stays null.
                InputStream in = connection.getErrorStream();
                if (in != null) {
                    try {
                        body = ResponseCallback.readFully(in);
                    } finally {
                        in.close();
                    }
                }
                // Non-2xx outcomes carry the real status and headers; getResponseMessage may be
                // null, and HttpResponseException takes it as given.
                responseHandler.sendFailure(statusCode, responseHeaders, body,
                        new HttpResponseException(statusCode, connection.getResponseMessage()));
            }
        } catch (Exception e) {
            // Any exception above, including one thrown while reading a 2xx body after the status
            // was known, becomes status 0 with null headers and body, so a failed read never also
            // produces onSuccess.
            responseHandler.sendFailure(0, null, null, e);
        } finally {
            if (connection != null) {
                // Runs on every path, after any body stream has been closed.
                connection.disconnect();
            }
        }
    }

    private static void writeBody(HttpURLConnection connection, HttpEntity entity, String contentType)
            throws IOException {
        // Must be set before getOutputStream is called, or the output stream is refused.
        connection.setDoOutput(true);
        // An explicit contentType wins, then the entity's own header; with neither no Content-Type
        // is set. It is set after the client headers, so it replaces any Content-Type added
        // through addHeader.
        if (contentType == null && entity != null && entity.getContentType() != null) {
            contentType = entity.getContentType().getValue();
        }
        if (contentType != null) {
            connection.setRequestProperty("Content-Type", contentType);
        }
        // A null entity counts as length 0. A known length is sent as Content-Length, e.g. 120
        // bytes gives Content-Length: 120. A negative (unknown) length switches to chunked
        // transfer instead.
        long length = entity == null ? 0 : entity.getContentLength();
        if (length >= 0) {
            connection.setFixedLengthStreamingMode(length);
        } else {
            // A chunk length of 0 asks HttpURLConnection for its default chunk size.
            connection.setChunkedStreamingMode(0);
        }
        OutputStream out = connection.getOutputStream();
        try {
            if (entity != null) {
                entity.writeTo(out);
            }
        } finally {
            // The stream is opened and closed even for a null entity, so a zero-length body still
            // goes out.
            out.close();
        }
    }

    private static Header[] readHeaders(HttpURLConnection connection) {
        List<Header> headers = new ArrayList<Header>();
        for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
            // The status line is listed under a null name.
            if (field.getKey() == null) {
                continue;
            }
            for (String value : field.getValue()) {
                // A header the server repeats gives one BasicHeader per value, in the order
                // HttpURLConnection lists them.
                headers.add(new BasicHeader(field.getKey(), value));
            }
        }
        return headers.toArray(new Header[headers.size()]);
    }
}
