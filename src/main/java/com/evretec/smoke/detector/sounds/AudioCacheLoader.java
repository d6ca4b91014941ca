/*
 * Reads a saved cache on the IntentService worker thread, one intent at a time. It opens the
 * private file, parses it with AudioCacheMap.readFrom using the shared buffer size, and registers
 * the result under the same name, so that AudioCacheService.getCacheMap can later find it. The
 * broadcast action tells which of three outcomes happened, and the echoed extras let the receiver
 * match the reply to its request.
 */
package com.evretec.smoke.detector.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private cache file named by FILENAME into a new AudioCacheMap, registers it with
 * AudioCacheService.putCacheMap and broadcasts LOADED; FILE_NOT_FOUND when the file is missing,
 * ERROR when it cannot be read. Every broadcast carries FILENAME and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_LOADED = "com.evretec.smoke.detector.sounds.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.evretec.smoke.detector.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR = "com.evretec.smoke.detector.sounds.AudioCacheLoader.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.evretec.smoke.detector.sounds.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.evretec.smoke.detector.sounds.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String action;
        // try-with-resources closes the file on every path, because readFrom wraps the stream but
        // never closes it.
        try (InputStream in = openFileInput(filename)) {
            AudioCacheService.putCacheMap(filename,
                    AudioCacheMap.readFrom(in, AudioCacheService.getBufferSize()));
            action = BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        // Defaults to false when the request did not set it.
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
