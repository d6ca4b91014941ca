package com.evretec.smoke.detector.sounds;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a Shoutcast/Icecast stream's status from the ICY headers of a GET to the stream URL and
 * hands it to the Listener on the main thread. The stream is online when it answers 200; the
 * station name comes from icy-name and the bitrate from icy-br. ICY headers carry no listener
 * counts, so those stay 0. An unreachable stream, or a server whose status line is not HTTP,
 * reads as offline.
 */
public class StreamResolveTask extends MetadataTask<String, StreamInfo> {

    private static final int TIMEOUT_MS = 15000;

    public interface Listener {
        void onStreamInfo(StreamInfo info);
    }

    private final Listener listener;

    public StreamResolveTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        StreamInfo info = new StreamInfo();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Icy-MetaData", "1");
            try {
                info.online = (connection.getResponseCode() == HttpURLConnection.HTTP_OK) ? 1 : 0;
                info.title = connection.getHeaderField("icy-name");
                info.bitrate = parseBitrate(connection.getHeaderField("icy-br"));
            }
            finally {
                connection.disconnect();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * The leading number of an icy-br value such as "128" or "128,128"; 0 when there is none.
     */
    private static int parseBitrate(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value.split(",")[0].trim());
        }
        catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        listener.onStreamInfo(info);
    }
}
