/*
 * Drives one RecordWorker at a time through start, pause, suspend, resume and stop, recording into
 * outputPath and keeping the current step in state. Pausing schedules stopRunnable for the time
 * left before maxDuration, and stop cancels it. When it runs, the runnable calls the
 * MaxDurationListener only if state is not 4. The Handler is used only to post that runnable.
 */
package cn.dorreza.library.recorder;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.dorreza.library.common.DoneCallback;
import cn.dorreza.library.views.controls.WaveformView;

import java.io.File;

public class RecorderController implements Handler.Callback {
    private Context context;
    private WaveformView waveformView;
    private RecordWorker worker = null;
    private int maxDuration;
    private String outputPath;
    private Handler handler;
    private MaxDurationListener maxDurationListener;
    private DoneCallback recorderListener;
    public RecorderController(Context context, WaveformView waveform){
        this.context = context;
        this.waveformView = waveform;
        handler = new Handler(this);
    }

    public void setMaxDuration(int  mMaxDuration){
        this.maxDuration=mMaxDuration;
    }

    public void setOutputPath(String path){
        outputPath = path;
    }

    public String getOutputPath(){ return outputPath;}

    public void setMaxDurationListener(MaxDurationListener onMaxDurationReachedListener){
        this.maxDurationListener = onMaxDurationReachedListener;
    }

    public void setRecorderListener(DoneCallback onRecorderListener){
        this.recorderListener = onRecorderListener;
    }

    public void start(){
        // outputPath must be set first, because new File(null) throws. A retake first finishes
        // the worker that still writes the same file.
        if (worker != null) {
            worker.stopRecording();
        }
        this.worker = new RecordWorker(context, new File(outputPath), waveformView, this.recorderListener);
        worker.start();
        state = 1;
    }

    public void pause(){
        if (state == 1){
            worker.pauseRecording();
            state = 2;
            handler.removeCallbacks(stopRunnable);
            // The delay is maxDuration times 1000 minus the recorded time; with maxDuration 60 and
            // 45000 already recorded, the runnable fires after 15000 ms. Any run scheduled earlier
            // is removed first, so only one is pending.
            handler.postDelayed(stopRunnable,maxDuration*1000-worker.getRecordedDuration());
        }
    }

    public void suspend(){
        if (worker != null){
            worker.suspendRecording();
            state = 3;
        }
    }

    public void resume(){
        // Needs start to have run, since worker is null before that; afterwards state is 2.
        worker.resumeRecording();
        state = 2;
    }

    public void stop(){
        try{
            worker.stopRecording();
            // If stopRecording throws, state keeps its old value, but the pending max-duration
            // check is still cancelled.
            state = 4;
        }catch (Exception e){
            e.printStackTrace();
        }
        this.handler.removeCallbacks(stopRunnable);
    }

    @Override
    public boolean handleMessage(Message message) {
        // Returning false leaves every message to the Handler's default handling.
        return false;
    }

    public int getState(){
        return state;
    }
    //-1:无状态，1:录音中，2:录音暂停,3:录音已经被告知暂停(合成阶段）,4:录音停止（合成阶段)
    private int state = -1;

    public long getRecordedDuration() {
        return worker == null ? 0 : worker.getRecordedDuration();
    }

    private Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            if (state != 4){
                // maxDurationListener must be set before pause is called, because it is invoked
                // here with no null check.
                maxDurationListener.onMaxDurationReached();
            }
        }
    };


}
