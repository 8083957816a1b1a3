/*
 * Runs the scan loop across two threads: this handler, on the thread that creates it, and a second
 * handler on its own decode thread. The constructor starts the preview and asks CameraManager for
 * one frame for the decode handler. decode answers this handler with success or failure, and each
 * failure asks for another frame, so at most one frame is in flight. A separate focus loop re-arms
 * itself through AUTO_FOCUS messages. The running flag ends both loops, and CameraManager must
 * already be initialised and opened.
 */
package cn.dorreza.library.views.zxing.decoding;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import cn.dorreza.library.MipcaActivityCapture;
import cn.dorreza.library.views.zxing.camera.CameraManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Runs the scan loop of MipcaActivityCapture: preview frames are decoded with zxing on a
 * background thread, one at a time, until one holds a code; the result goes to
 * {@link MipcaActivityCapture#handleDecode(Result)} on the main thread.
 */
public final class CaptureActivityHandler extends Handler {

    /**
     * Message codes shared by both handlers: DECODE is handled only on the decode thread, the rest
     * only here.
     */
    private static final int AUTO_FOCUS = 1;
    private static final int DECODE = 2;
    private static final int DECODE_SUCCEEDED = 3;
    private static final int DECODE_FAILED = 4;

    private final MipcaActivityCapture activity;
    /**
     * Used only from the decode thread, one frame at a time.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private final HandlerThread decodeThread;
    private final Handler decodeHandler;
    private boolean running;

    /**
     * @param decodeFormats the formats to look for; null means book bar codes and QR codes
     * @param characterSet  the text encoding of the codes, or null to let zxing guess
     */
    public CaptureActivityHandler(MipcaActivityCapture activity, Vector<BarcodeFormat> decodeFormats,
                                  String characterSet) {
        this.activity = activity;
        // An empty list is treated like null and replaced by the default set.
        if (decodeFormats == null || decodeFormats.isEmpty()) {
            decodeFormats = new Vector<BarcodeFormat>();
            decodeFormats.add(BarcodeFormat.EAN_13);
            decodeFormats.add(BarcodeFormat.EAN_8);
            decodeFormats.add(BarcodeFormat.UPC_A);
            decodeFormats.add(BarcodeFormat.UPC_E);
            decodeFormats.add(BarcodeFormat.CODE_128);
            decodeFormats.add(BarcodeFormat.CODE_39);
            decodeFormats.add(BarcodeFormat.QR_CODE);
        }
        Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>();
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        // Hints are set once; decode calls decodeWithState, which keeps them across frames.
        reader.setHints(hints);

        // Decoding runs off the creating thread, so a slow frame does not hold up that thread's
        // messages.
        decodeThread = new HandlerThread("decode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == DECODE) {
                    decode((byte[]) message.obj, message.arg1, message.arg2);
                }
            }
        };

        running = true;
        // The preview must start first, because CameraManager ignores frame and focus requests
        // while not previewing.
        CameraManager.get().startPreview();
        CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
        CameraManager.get().requestAutoFocus(this, AUTO_FOCUS);
        activity.drawViewfinder();
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case AUTO_FOCUS:
                if (running) {
                    CameraManager.get().requestAutoFocus(this, AUTO_FOCUS);
                }
                break;
            case DECODE_SUCCEEDED:
                // Cleared before the result is handed on, so a late focus message does not re-arm
                // and no new frame is requested.
                running = false;
                activity.handleDecode((Result) message.obj);
                break;
            case DECODE_FAILED:
                if (running) {
                    CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
                }
                break;
        }
    }

    /** Runs on the decode thread. */
    private void decode(byte[] data, int width, int height) {
        Result result = null;
        try {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                    CameraManager.get().buildLuminanceSource(data, width, height)));
            result = reader.decodeWithState(bitmap);
        } catch (ReaderException e) {
            // no code in this frame
        } finally {
            // Clears the reader's state in every case, found or not, before the next frame.
            reader.reset();
        }
        // Both outcomes post to this handler, so the reaction runs on the creating thread, never
        // on the decode thread.
        if (result != null) {
            obtainMessage(DECODE_SUCCEEDED, result).sendToTarget();
        } else {
            sendEmptyMessage(DECODE_FAILED);
        }
    }

    /** Stops the preview and the decode thread, and drops pending results. */
    public void quitSynchronously() {
        // Cleared first, so messages that arrive during shutdown do not re-arm either loop.
        running = false;
        CameraManager.get().stopPreview();
        // quit drops the decode thread's queued messages, and join waits at most 500 ms for a
        // decode already running.
        decodeThread.quit();
        try {
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            // continue
        }
        // Removed after the join, because a decode that finished meanwhile may already have posted
        // its outcome here.
        removeMessages(AUTO_FOCUS);
        removeMessages(DECODE_SUCCEEDED);
        removeMessages(DECODE_FAILED);
    }
}
