package com.evretec.smoke.detector.sounds;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Foreground service that records a finished download in a cache that is not the current one:
 * for SET_DOWNLOADED it marks KEY as downloaded at PATH in the cache AUDIO_CACHE_FILENAME (the map
 * registered under that name, else the file, else an empty map), writes the file back and
 * broadcasts SAVED, or ERROR, with all of the intent's extras.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.evretec.smoke.detector.sounds.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_SAVED = "com.evretec.smoke.detector.sounds.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.evretec.smoke.detector.sounds.AudioCacheUpdater.broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.evretec.smoke.detector.sounds.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.evretec.smoke.detector.sounds.extra.KEY";
    private static final String EXTRA_PATH = "com.evretec.smoke.detector.sounds.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    // Started with startForegroundService, so every start must reach startForeground.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification,
                AudioCacheSaver.buildNotification(this, R.string.audio_cache_updating));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            String key = intent.getStringExtra(EXTRA_KEY);
            String action = BROADCAST_ERROR;
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    map = readMap(filename);
                }
                map.setFilePath(key, intent.getStringExtra(EXTRA_PATH));
                map.setCached(key, true);
                map.setStatus(key, CacheItem.State.DOWNLOADED);
                try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                    map.writeTo(out);
                }
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
            Intent result = new Intent(action);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtras(intent.getExtras());
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        }
        stopForeground(true);
    }

    /**
     * The map in the app's private file of that name; a missing file gives an empty map.
     */
    private AudioCacheMap readMap(String filename) throws IOException {
        try (InputStream in = openFileInput(filename)) {
            return AudioCacheMap.readFrom(in, AudioCacheService.getBufferSize());
        } catch (FileNotFoundException e) {
            return new AudioCacheMap(AudioCacheService.getBufferSize(), null);
        }
    }
}
