// Stand-in for com.czt.mp3recorder.util.LameUtil (AndroidMp3Recorder's JNI binding of native
// LAME, not served). It hands on to the pure-Java LAME port de.sciss:jump3r (LameEncoder) with
// the same calls: init(in rate, in channels, out rate, kbps, quality), encode 16-bit PCM into MP3
// bytes, flush the last frames, close.
package com.czt.mp3recorder.util;

import de.sciss.jump3r.lowlevel.LameEncoder;

import javax.sound.sampled.AudioFormat;

public class LameUtil {
    private static LameEncoder encoder;
    private static int channels = 1;
    private static byte[] pcm = new byte[0];

    public static synchronized void init(int inSamplerate, int inChannel, int outSamplerate,
                                         int outBitrate, int quality) {
        close();
        channels = inChannel == 2 ? 2 : 1;
        AudioFormat source = new AudioFormat(inSamplerate, 16, channels, true, false);
        AudioFormat target = new AudioFormat(outSamplerate, 16, channels, true, false);
        encoder = new LameEncoder(source, outBitrate,
                channels == 1 ? LameEncoder.CHANNEL_MODE_MONO : LameEncoder.CHANNEL_MODE_JOINT_STEREO,
                quality, false);
        encoder.setFormat(source, target);
    }

    /**
     * Encodes samples frames (left, and right when stereo) into mp3buf. Returns the number of MP3
     * bytes written, -1 when mp3buf is too small, as LAME does.
     */
    public static synchronized int encode(short[] bufferLeft, short[] bufferRight, int samples,
                                          byte[] mp3buf) {
        if (encoder == null || samples <= 0) {
            return 0;
        }
        int size = samples * channels * 2;
        if (pcm.length < size) {
            pcm = new byte[size];
        }
        int p = 0;
        for (int i = 0; i < samples; i++) {
            p = put(bufferLeft[i], p);
            if (channels == 2) {
                p = put(bufferRight[i], p);
            }
        }
        try {
            return encoder.encodeBuffer(pcm, 0, size, mp3buf);
        } catch (ArrayIndexOutOfBoundsException e) {
            return -1;
        }
    }

    public static synchronized int flush(byte[] mp3buf) {
        if (encoder == null) {
            return 0;
        }
        return encoder.encodeFinish(mp3buf);
    }

    public static synchronized void close() {
        if (encoder != null) {
            encoder.close();
            encoder = null;
        }
    }

    private static int put(short sample, int p) {
        pcm[p] = (byte) sample;
        pcm[p + 1] = (byte) (sample >> 8);
        return p + 2;
    }
}
