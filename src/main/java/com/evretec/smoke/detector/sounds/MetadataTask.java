package com.evretec.smoke.detector.sounds;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track-info lookups, which run off the main thread and report on it. Holds the tag
 * reading shared by the lookups that use MediaMetadataRetriever.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Gives a retriever its data source.
     */
    interface Source {
        void setOn(MediaMetadataRetriever retriever);
    }

    /**
     * Title, artist, album and year of the source, each null when absent; all null when the
     * source cannot be read.
     */
    static String[] readTags(Source source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.setOn(retriever);
            return new String[]{
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
            };
        }
        catch (RuntimeException e) {
            // setDataSource throws when the source cannot be opened or parsed.
            return new String[4];
        }
        finally {
            try {
                retriever.release();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
