package com.evretec.smoke.detector.sounds;

import java.util.HashMap;

/**
 * Reads title, artist, album and year of a remote sound from its URL and hands them to the
 * TrackInfoTask.Listener on the main thread.
 */
public class DownloadTask extends MetadataTask<String, String[]> {

    private final TrackInfoTask.Listener listener;

    public DownloadTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... urls) {
        final String url = urls[0];
        return readTags(retriever -> retriever.setDataSource(url, new HashMap<String, String>()));
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
    }
}
