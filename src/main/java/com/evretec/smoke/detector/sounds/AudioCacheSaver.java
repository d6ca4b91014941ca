/*
 * Saves a cache on the IntentService worker thread. onStartCommand first promotes the service to
 * the foreground, then onHandleIntent looks up the named map, serializes it with writeTo into the
 * private file of the same name, and reports the outcome by a local broadcast carrying FILENAME.
 * AudioCacheUpdater also uses buildNotification, so both services post on one shared "audio_cache"
 * channel.
 */
package com.evretec.smoke.detector.sounds;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Foreground service that writes the cache map registered under FILENAME
 * (AudioCacheService.getCacheMap) to the app's private file of that name, then broadcasts SAVED,
 * or ERROR when no map is registered or the write fails.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_SAVED = "com.evretec.smoke.detector.sounds.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.evretec.smoke.detector.sounds.AudioCacheSaver.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.evretec.smoke.detector.sounds.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The small notification the cache's foreground services show, on the "audio_cache" channel
     * (created here on O and later).
     */
    static Notification buildNotification(Context context, int titleId) {
        // Channels exist only from O onward. Creating one again with the same id adds no second
        // channel, so this can run on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    context.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
        // Before O, NotificationCompat ignores the channel id.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(titleId))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    // Started with startForegroundService, so every start must reach startForeground.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This id differs from the updater's resource id, so the two services' notifications do
        // not replace each other.
        startForeground(R.id.audio_cache_saver_notification,
                buildNotification(this, R.string.audio_cache_saving));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // Starts as ERROR, so both a missing map and a failed write end up reporting it. Only a
        // completed writeTo switches the action to SAVED.
        String action = BROADCAST_ERROR;
        if (map != null) {
            // MODE_PRIVATE replaces any earlier contents. The try-with-resources closes the file,
            // because writeTo only flushes it.
            try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                map.writeTo(out);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        // Removes the notification after each intent. The IntentService stops itself once its
        // queue is empty.
        stopForeground(true);
    }
}
