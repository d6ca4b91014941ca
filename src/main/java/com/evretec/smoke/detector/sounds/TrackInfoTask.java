package com.evretec.smoke.detector.sounds;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads title, artist, album and year of a bundled asset and hands them to the Listener on the
 * main thread. The descriptor is closed when done.
 */
public class TrackInfoTask extends MetadataTask<AssetFileDescriptor, String[]> {

    public interface Listener {
        void onTrackInfo(String title, String artist, String album, String year);
    }

    private final Listener listener;

    public TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files) {
        final AssetFileDescriptor afd = files[0];
        String[] tags = readTags(retriever ->
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()));
        try {
            afd.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return tags;
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
    }
}
