package com.evretec.smoke.detector.sounds;

/**
 * Status of a live stream as StreamResolveTask finds it. empty() is the one shared instance that
 * stands for "no status".
 */
public class StreamInfo {

    private static final StreamInfo EMPTY = new StreamInfo();

    String title;
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    public static StreamInfo empty() {
        return EMPTY;
    }

    /**
     * The station name, "" when unknown.
     */
    public String getTitle() {
        return (title != null) ? title : "";
    }
}
