/*
 * Keeps one process-wide camera controller: init builds it from the display size, and get hands it
 * to the scan handler and the finder view. openDriver must run before startPreview. Frame and
 * focus requests do nothing unless the camera is open and previewing, so the previewing flag gates
 * every call. Each requested frame goes to a handler as raw bytes. buildLuminanceSource later
 * crops the framing square out of that frame, turning the frame first in portrait and scaling the
 * square from screen pixels to frame pixels.
 */
package cn.dorreza.library.views.zxing.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.List;

/**
 * Owns the back camera for the scan screen: opens it on the preview surface, hands single preview
 * frames and auto-focus results to handlers, and cuts the framing square out of a frame for the
 * decoder.
 */
@SuppressWarnings("deprecation")
public final class CameraManager {

    /**
     * Delay before the handler is told to focus again, whether the last pass succeeded, failed or
     * was refused.
     */
    private static final long AUTO_FOCUS_INTERVAL_MS = 1500L;

    /**
     * Null until init runs, and get returns it as is, so callers such as the finder view check for
     * null.
     */
    private static CameraManager cameraManager;

    /**
     * Read once at construction and never updated. It is both the target for the preview size and
     * the coordinate space of the framing square.
     */
    private final Point screenResolution;
    private final boolean portrait;
    private Camera camera;
    /**
     * The preview size the camera reports after setParameters, which is landscape even in
     * portrait; every frame is sent with these dimensions.
     */
    private Point cameraResolution;
    private Rect framingRect;
    private boolean previewing;

    /**
     * Only the first call builds the instance; later calls, even with another context, are
     * ignored.
     */
    public static void init(Context context) {
        if (cameraManager == null) {
            cameraManager = new CameraManager(context);
        }
    }

    public static CameraManager get() {
        return cameraManager;
    }

    private CameraManager(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenResolution = new Point(metrics.widthPixels, metrics.heightPixels);
        portrait = metrics.heightPixels > metrics.widthPixels;
    }

    /**
     * Opens the camera and shows its preview on the holder's surface.
     */
    public void openDriver(SurfaceHolder holder) throws IOException {
        // A second call while the camera is open does nothing, so the preview stays on the first
        // holder.
        if (camera == null) {
            // Camera.open returns null when the device has no back-facing camera, and the next
            // check turns that into an IOException.
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("No back-facing camera");
            }
            camera.setPreviewDisplay(holder);
            Camera.Parameters parameters = camera.getParameters();
            // A missing or empty size list leaves the camera's default preview size in place.
            Camera.Size best = findPreviewSize(parameters.getSupportedPreviewSizes());
            if (best != null) {
                parameters.setPreviewSize(best.width, best.height);
            }
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Auto focus is chosen only when the camera lists it; otherwise the default mode stays
            // and requestAutoFocus falls back on its catch path.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            camera.setParameters(parameters);
            // The size is read back rather than taken from best, because the value the camera
            // accepted is what its frames will have.
            Camera.Size size = camera.getParameters().getPreviewSize();
            cameraResolution = new Point(size.width, size.height);
            // Turns only the on-screen preview; frames still arrive landscape, which is why
            // buildLuminanceSource rotates them.
            if (portrait) {
                camera.setDisplayOrientation(90);
            }
        }
    }

    /** The supported preview size nearest in area to the screen. */
    private Camera.Size findPreviewSize(List<Camera.Size> sizes) {
        if (sizes == null) {
            return null;
        }
        // Areas are compared as long values. Example: a 1080x1920 screen has area 2,073,600, so
        // 1920x1080 (difference 0) beats 1280x720 (difference 1,152,000); aspect and orientation
        // are never compared.
        long screenArea = (long) screenResolution.x * screenResolution.y;
        Camera.Size best = null;
        long bestDiff = Long.MAX_VALUE;
        for (Camera.Size size : sizes) {
            long diff = Math.abs((long) size.width * size.height - screenArea);
            // The test is strictly less, so among sizes with equal difference the first one listed
            // wins.
            if (diff < bestDiff) {
                bestDiff = diff;
                best = size;
            }
        }
        return best;
    }

    public void closeDriver() {
        if (camera != null) {
            // Stopping first clears any pending frame callback. The field is then nulled so
            // openDriver can open the camera again; the cached framing square and resolution are
            // kept.
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            // Dropping the one-shot callback keeps a frame from reaching the decode handler after
            // the preview has stopped.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    /**
     * The next preview frame goes to the handler as message {@code what} with the frame bytes as
     * obj and the frame width and height as arg1 and arg2.
     */
    public void requestPreviewFrame(final Handler handler, final int what) {
        // When not previewing, nothing is registered and no message follows, which ends the
        // caller's frame loop.
        if (camera != null && previewing) {
            // A one-shot callback delivers at most one frame, so the caller must ask again after
            // each one.
            camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    handler.obtainMessage(what, cameraResolution.x, cameraResolution.y, data).sendToTarget();
                }
            });
        }
    }

    /**
     * Focuses once; the handler gets message {@code what} a little later, to ask again.
     */
    public void requestAutoFocus(final Handler handler, final int what) {
        // Same gate as frame requests: with no preview, no message is scheduled and the focus loop
        // ends.
        if (camera != null && previewing) {
            try {
                camera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        // The success flag is ignored; focusing is simply repeated after the
                        // interval.
                        handler.sendEmptyMessageDelayed(what, AUTO_FOCUS_INTERVAL_MS);
                    }
                });
            } catch (RuntimeException e) {
                // Fixed-focus cameras refuse autoFocus; try again later all the same.
                handler.sendEmptyMessageDelayed(what, AUTO_FOCUS_INTERVAL_MS);
            }
        }
    }

    /**
     * The square, in screen pixels, where the code must be held: five eighths of the shorter
     * screen side, centred.
     */
    public Rect getFramingRect() {
        // Computed on first use and cached. Example: a 1080x1920 screen gives size 1080*5/8 = 675,
        // left (1080-675)/2 = 202 and top (1920-675)/2 = 622, so Rect(202, 622, 877, 1297).
        if (framingRect == null) {
            int size = Math.min(screenResolution.x, screenResolution.y) * 5 / 8;
            int left = (screenResolution.x - size) / 2;
            int top = (screenResolution.y - size) / 2;
            framingRect = new Rect(left, top, left + size, top + size);
        }
        return framingRect;
    }

    /**
     * The luminance of the framing square of a preview frame. In portrait the camera still
     * delivers landscape frames, so the luminance plane is first turned a quarter clockwise.
     */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        if (portrait) {
            // Only the first width*height bytes, the luminance plane, are copied. Source pixel (x,
            // y) lands in row x, column height-1-y of the turned image. With width 4 and height 2,
            // (0,0) goes to index 1 and (0,1) to index 0.
            byte[] rotated = new byte[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    rotated[x * height + height - y - 1] = data[x + y * width];
                }
            }
            data = rotated;
            int swap = width;
            width = height;
            height = swap;
        }
        Rect rect = getFramingRect();
        // The screen square is scaled proportionally into frame pixels, and integer division
        // truncates. Example: a 1280x720 frame turned to 720x1280 on a 1080x1920 screen maps
        // Rect(202, 622, 877, 1297) to left 134, top 414, right 584, bottom 864.
        int left = rect.left * width / screenResolution.x;
        int top = rect.top * height / screenResolution.y;
        int right = Math.min(width, rect.right * width / screenResolution.x);
        int bottom = Math.min(height, rect.bottom * height / screenResolution.y);
        // The last argument asks zxing not to mirror the image horizontally.
        return new PlanarYUVLuminanceSource(data, width, height, left, top, right - left, bottom - top, false);
    }
}
