/*
 * Streams a 2xx body from the request thread into a file and turns the byte-array callbacks of
 * ResponseCallback into file callbacks. AsyncClient calls readBody on the worker thread. Each
 * chunk written posts an onProgress to the main looper. Afterwards the base class posts onSuccess,
 * which this class forwards with the file.
 */
package cn.dorreza.library.lib.http;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;

/**
 * Writes a successful response's body to the given file, reporting progress as it goes. The file
 * is left untouched when the server answers with an error status.
 */
public abstract class FileResponseHandler extends ResponseCallback {
    private final File file;

    public FileResponseHandler(File file) {
        this.file = file;
    }

    public abstract void onSuccess(int statusCode, Header[] headers, File file);

    public abstract void onFailure(int statusCode, Header[] headers, Throwable throwable, File file);

    /**
     * Bytes written so far out of the body's size (-1 when the server sent no length).
     */
    public void onProgress(int bytesWritten, int totalSize) {
    }

    /**
     * Final so subclasses see only the file form; responseBody is null on this path because
     * readBody returns null.
     */
    @Override
    public final void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        onSuccess(statusCode, headers, file);
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        // The error body bytes are dropped here; only status, headers and error reach the
        // subclass.
        onFailure(statusCode, headers, error, file);
    }

    @Override
    byte[] readBody(InputStream in, int contentLength) throws IOException {
        File parent = file.getParentFile();
        // Missing parent directories are created; the mkdirs result is not checked, so a failure
        // shows up as the FileNotFoundException from the next line.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // Opening without append truncates any existing file before the copy starts.
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int written = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                written += count;
                // One progress post per read. Example: a 10000-byte body read in full 4096-byte
                // chunks reports 4096, 8192 and then 10000, each out of 10000.
                sendProgress(written, contentLength);
            }
        } finally {
            out.close();
        }
        return null;
    }

    private void sendProgress(final int bytesWritten, final int totalSize) {
        post(new Runnable() {
            @Override
            public void run() {
                onProgress(bytesWritten, totalSize);
            }
        });
    }
}
