/*
 * Encodes PCM audio to MP3 with LameUtil on a dedicated Looper thread and appends the result to
 * one output file. Callers enqueue copies of PCM chunks into a synchronized list, and each
 * periodic notification from an AudioRecord encodes the oldest chunk. Sending message 1 to the
 * handler from getHandler drains what remains, flushes the encoder, closes the file and ends the
 * loop. getHandler only returns once run has started.
 */
package cn.dorreza.library.recorder;

import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.czt.mp3recorder.util.LameUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class AudioEncodeThread extends Thread implements AudioRecord.OnRecordPositionUpdateListener {

  private EncodeHandler handler;
  private CountDownLatch readyLatch = new CountDownLatch(1);
  private FileOutputStream output;
  private byte[] mp3Buffer;

  private List<PcmChunk> taskQueue = Collections.synchronizedList(new ArrayList<PcmChunk>());

  public AudioEncodeThread(File out, int pcmSize)
      throws FileNotFoundException {
    this.output = new FileOutputStream(out);
    // The output buffer is sized from the PCM sample count; for pcmSize 1024 it is 7200 +
    // 1024*2*1.25 = 9760 bytes.
    this.mp3Buffer = new byte[(int) (7200 + (pcmSize * 2 * 1.25))];
  }

  @Override
  public void run() {
    Looper.prepare();
    handler = new EncodeHandler(this);
    readyLatch.countDown();
    Looper.loop();
  }

  /**
   * Blocks until run has created the handler; if interrupted, it returns the field as it stands,
   * which may still be null.
   */
  public Handler getHandler() {
    try {
      readyLatch.await();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    return handler;
  }

  @Override
  public void onMarkerReached(AudioRecord recorder) {
    // ignore
  }

  @Override
  public void onPeriodicNotification(AudioRecord recorder) {
    encodeNext();
  }

  private int encodeNext(){
    int readBytes=0;
    if (taskQueue.size() > 0) {
      PcmChunk pcmChunk = taskQueue.remove(0);
      short[] buffer = pcmChunk.getLeftData();
      short[] buffer1 = pcmChunk.getRightData();
      int readSize = pcmChunk.getReadSize();
      // A mono chunk has null right data, so its left samples are passed for both channels.
      short[] readBuffer=pcmChunk.getRightData()!=null && pcmChunk.getRightData().length>0 ? pcmChunk.getRightData():pcmChunk.getLeftData();;
      int encodedSize = LameUtil.encode(buffer, readBuffer, readSize, mp3Buffer);
      if (encodedSize > 0) {
        try {
          output.write(mp3Buffer, 0, encodedSize);
        } catch (IOException e) {

        }
      }
      // Returns the chunk's readSize, or 0 when the queue is empty; the stop handler's drain loop
      // relies on that 0 to end.
      readBytes=readSize;
    }


    return readBytes;

  }

  /**
   * Writes whatever the encoder still holds, then closes the file and LameUtil even if that write
   * fails; it runs once, after the final encodeNext.
   */
  private void flushAndClose() {
    final int flushResult = LameUtil.flush(mp3Buffer);
    try {
      if (flushResult > 0) {
        output.write(mp3Buffer, 0, flushResult);
      }
    } catch (IOException e) {

    } finally {
      if (output != null) {
        try {
          output.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      LameUtil.close();
    }
  }

  public void  enqueue(short[] buffer,int readSize){
    taskQueue.add(new PcmChunk(buffer,readSize));
  }
  public void  enqueue(short[] lbuffer,short[] rbuffer,int readSize){
    taskQueue.add(new PcmChunk(lbuffer,rbuffer,readSize));
  }

  private class PcmChunk {
    private short[] leftData;
    private short[] rightData;
    private int readSize;

    public PcmChunk(short[] data, int readSize) {
      // The samples are cloned so the caller may reuse its read buffer right after enqueueing.
      this.leftData = data.clone();
      this.readSize = readSize;
    }
    public PcmChunk(short[] ldata,short[] rdata, int readSize) {
      this.leftData = ldata.clone();
      this.rightData = rdata.clone();
      this.readSize = readSize;
    }

    public short[] getLeftData() {
      return leftData;
    }
    public short[] getRightData() {
      return rightData;
    }

    public int getReadSize() {
      return readSize;
    }
  }

  static class EncodeHandler extends Handler {

    WeakReference<AudioEncodeThread> encoderRef;

    public EncodeHandler(AudioEncodeThread encodeThread) {
      this.encoderRef = new WeakReference<AudioEncodeThread>(encodeThread);
    }

    @Override
    public void handleMessage(Message msg) {
      // 1: stop request, drain the queue and finish the file
      if (msg.what == 1) {
        AudioEncodeThread threadRef = encoderRef.get();
        while (true) {
          // A chunk whose readSize is 0 or less also ends this loop, so any chunks queued after it
          // are not encoded.
          int readbytes = threadRef.encodeNext();
          if (readbytes <= 0)
            break;
        }
        // Pending messages and callbacks are dropped so that nothing queued runs against the
        // output once it is closed.
        this.removeCallbacksAndMessages(null);
        // process cached data
        threadRef.flushAndClose();
        getLooper().quit();
      }
      super.handleMessage(msg);
    }

  }
}
