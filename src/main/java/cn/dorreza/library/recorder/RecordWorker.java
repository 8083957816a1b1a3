/*
 * run opens the microphone, starts the encoder thread, then loops reading frames and enqueues each
 * one only while held is false. stopRecording clears running and joins this thread. On exit, run
 * stops and releases the recorder, sends the encoder its finish message and joins it, and only
 * then posts the done callback or the microphone dialog to the main thread.
 */
package cn.dorreza.library.recorder;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.czt.mp3recorder.util.LameUtil;

import java.io.File;
import java.io.FileNotFoundException;

import cn.dorreza.library.common.DoneCallback;
import cn.dorreza.library.views.controls.PopDialog;
import cn.dorreza.library.views.controls.WaveformView;

/**
 * Reads mono 16-bit PCM from the microphone on its own thread and hands it to an
 * AudioEncodeThread, which writes the MP3 file. It holds the captured audio back until
 * pauseRecording (RecorderController.pause begins a take), drops it while suspended, and counts
 * only the samples passed on as the recorded duration.
 */
public class RecordWorker extends Thread {
    private static final int SAMPLE_RATE = 44100;
    /**
     * Read sizes are rounded up to a multiple of this frame count, which is also the position
     * notification period.
     */
    private static final int FRAME_COUNT = 160;
    private static final int MP3_BIT_RATE = 32;
    private static final int MP3_QUALITY = 7;

    private Context context;
    private File outFile;
    private WaveformView waveformView;
    private DoneCallback doneCallback;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * These flags are volatile because other threads change them while run reads them in its loop.
     */
    private volatile boolean running = true;
    private volatile boolean held = true;
    private volatile long recordedSamples = 0;

    public RecordWorker(Context context, File outFile, WaveformView waveformView, DoneCallback doneCallback) {
        this.context = context;
        this.outFile = outFile;
        this.waveformView = waveformView;
        this.doneCallback = doneCallback;
    }

    @Override
    public void run() {
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // minSize is in bytes and each 16-bit sample takes two, so halving gives frames. For
        // example, minSize 3528 gives 1764, which is rounded up to 1920 (the next multiple of
        // 160), and the recorder buffer becomes 3840 bytes. A negative error code from
        // getMinBufferSize leaves frames at 160.
        int frames = Math.max(minSize / 2, FRAME_COUNT);
        if (frames % FRAME_COUNT != 0) {
            frames += FRAME_COUNT - frames % FRAME_COUNT;
        }
        AudioRecord audioRecord;
        // A constructor exception or an uninitialized state both end the thread with the
        // microphone dialog before the encoder is created.
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, frames * 2);
        } catch (RuntimeException e) {
            reportMicFailure();
            return;
        }
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();
            reportMicFailure();
            return;
        }
        AudioEncodeThread encoder;
        try {
            encoder = new AudioEncodeThread(outFile, frames);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            audioRecord.release();
            reportMicFailure();
            return;
        }
        LameUtil.init(SAMPLE_RATE, 1, SAMPLE_RATE, MP3_BIT_RATE, MP3_QUALITY);
        encoder.start();
        audioRecord.setRecordPositionUpdateListener(encoder, encoder.getHandler());
        audioRecord.setPositionNotificationPeriod(FRAME_COUNT);

        boolean failed = false;
        try {
            audioRecord.startRecording();
        } catch (IllegalStateException e) {
            failed = true;
        }
        // startRecording can return without throwing yet leave the recorder stopped, so the state
        // is checked as well; either failure skips the loop and goes straight to cleanup.
        if (!failed && audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            failed = true;
        }
        short[] buffer = new short[frames];
        while (running && !failed) {
            int read = audioRecord.read(buffer, 0, frames);
            if (read < 0) {
                failed = true;
            } else if (read > 0 && running && !held) {
                encoder.enqueue(buffer, read);
                recordedSamples += read;
                if (waveformView != null) {
                    // The waveform gets its own copy of exactly read samples, because buffer is
                    // overwritten by the next read.
                    short[] samples = new short[read];
                    System.arraycopy(buffer, 0, samples, 0, read);
                    waveformView.setSamples(samples);
                }
            }
        }
        try {
            audioRecord.stop();
        } catch (IllegalStateException e) {
            // never started
        }
        audioRecord.setRecordPositionUpdateListener(null);
        audioRecord.release();
        // 1 tells the encoder to drain the queue, finish the file and quit its looper.
        encoder.getHandler().sendEmptyMessage(1);
        try {
            // Joining the encoder means the file is finished before the callback or the dialog is
            // posted, and before stopRecording returns to its caller.
            encoder.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (failed) {
            reportMicFailure();
        } else if (doneCallback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    doneCallback.onDone();
                }
            });
        }
    }

    private void reportMicFailure() {
        // The dialog is posted to the main handler because this method runs on the worker thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // PopDialog finishes RecordActivity / NgRecordActivity when this text is confirmed.
                new PopDialog(context, "提示", "无法获取麦克风声音，请检查是否已经打开麦克风权限。", "确定").show();
            }
        });
    }

    /** Begins passing captured audio on (RecorderController.pause starts a take with it). */
    public void pauseRecording() {
        held = false;
    }

    public void suspendRecording() {
        held = true;
    }

    public void resumeRecording() {
        held = false;
    }

    /** Stops capturing and waits until the MP3 file is finished. */
    public void stopRecording() {
        running = false;
        // The check keeps this thread from joining itself, which would never return, and skips the
        // wait when run has already ended or never started.
        if (Thread.currentThread() != this && isAlive()) {
            try {
                join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /** Recorded time in ms. */
    public long getRecordedDuration() {
        // Dividing samples by the 44100 rate gives seconds; multiplying by 1000 first keeps
        // milliseconds, so 66150 samples give 66150000 / 44100 = 1500 ms.
        return recordedSamples * 1000 / SAMPLE_RATE;
    }
}
