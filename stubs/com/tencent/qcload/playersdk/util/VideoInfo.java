// Stand-in for the Tencent qcloud player SDK class com.tencent.qcload.playersdk.util.VideoInfo
// (not served): one source of a video (label, stream type, URL).
package com.tencent.qcload.playersdk.util;

public class VideoInfo {
    public String description;
    public VideoType type;
    public String url;

    public enum VideoType {
        MP4, HLS
    }
}
