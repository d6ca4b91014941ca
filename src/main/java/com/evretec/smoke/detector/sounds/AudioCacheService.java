/*
 * Keeps an in-memory map of cached audio downloads for one named cache file, starts downloads,
 * saves and loads through helper services, and reports every outcome as a local broadcast. Callers
 * reach it by binding or by start intents; results from the downloader, saver, loader and updater
 * come back as local broadcasts handled by four inner receivers registered in onCreate. Those
 * receivers update item states, the pending id set and a foreground counter, and when the counter
 * reaches zero they save if anything changed and leave the foreground. A static registry shares
 * maps by filename, and before starting the saver the map is placed there, since the saver
 * receives only the filename. Saves and loads are tracked by filename so a repeated request for a
 * running one is ignored, and lastChangeTime against lastSaveTime decides whether a save is
 * needed.
 */
package com.evretec.smoke.detector.sounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Process-wide registry of maps keyed by cache filename, shared by every instance of this
     * service; null until the first putCacheMap creates it as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Set in onCreate; every broadcast method sends through it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Ids of downloads in flight; created on the first add and set back to null whenever it
     * empties, so null means nothing is pending.
     */
    private Set<String> pendingUrls;
    /**
     * Name of the cache file whose save is running, "" when none; saveCache ignores a second
     * request for the same name while it is set.
     */
    private String savingFilename;
    /**
     * Name of the cache file whose load is running, "" when none; loadCache ignores a repeat
     * request for the same name while it is set.
     */
    private String loadingFilename;
    /**
     * A cache file waiting to be loaded once the running save ends; the saver receiver loads it,
     * and loadCache clears it when it loads that same name.
     */
    private String queuedFilename = "";
    /**
     * Number of started downloads that still hold the foreground; decremented by the receivers and
     * clamped at zero, and reaching zero triggers saveIfChanged and stopForeground.
     */
    private int foregroundCount;
    /**
     * Name under which the current map is saved; download stamps it on every request so receivers
     * can tell whether a result belongs to the current cache.
     */
    String currentCacheName = "";
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Stamped by every status change and by each applied load; compared against lastSaveTime by
     * isChangedSinceSave.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver confirms a save, and then to the time that save started rather than
     * the time it finished.
     */
    private long lastSaveTime;
    // When the running save started; a change stamped after it is not known to be in the file.
    private long savingTime;

    /**
     * Buffer size handed to every AudioCacheMap this service creates.
     */
    static int getBufferSize() {
        return 1024;
    }

    /**
     * Given to every map made current here; turns the map's delete results into a DELETED
     * broadcast or an ERROR broadcast with a localized message naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = (id, path, success) -> {
        if (success) {
            broadcastDeleted(id, path);
        } else {
            broadcastErrorMessage(id, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Created by the field initializer, before onCreate, without a status listener; onCreate or
     * switchCache attaches statusListener later.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getBufferSize(), deleteListener);

    /**
     * Optional extra listener, called after the broadcast; while it is null, status changes are
     * only broadcast.
     */
    private AudioCacheApi.StatusListener listener;
    /**
     * Stamping lastChangeTime here is what makes any status change count as unsaved for
     * isChangedSinceSave and so for saveIfChanged.
     */
    private AudioCacheApi.StatusListener statusListener = (id, status) -> {
        lastChangeTime = System.currentTimeMillis();
        broadcastStatusChange(id, status);
        if (listener != null) {
            listener.onStatusChanged(id, status);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service instance.
        return new ServiceBinder<>(this);
    }

    /**
     * Built once and reused, so each build carries whatever text and progress earlier calls left
     * on the builder unless a caller sets them again; the "audio_cache" channel id matches the
     * channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // Every running download holds the service in the foreground; the count tracks them.
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        // Uses the same notification id as the progress updates, so progress notify calls replace
        // this notification instead of adding another.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null or empty names are ignored; a null map removes the entry for that name instead of
     * storing null.
     */
    public static void putCacheMap(String file, AudioCacheMap map) {
        if (file != null && file.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(file, map);
                } else {
                    cacheMaps.remove(file);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, for a name with no entry, or before any map has been
     * registered.
     */
    public static AudioCacheMap getCacheMap(String file) {
        return (file != null && file.length() > 0
                && cacheMaps != null) ? cacheMaps.get(file) : null;
    }

    /**
     * Persists the flag under "notfound_" plus the filename in private preferences named after
     * this class; apply writes in the background, and a null or empty name does nothing.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs =
                    context.getSharedPreferences(AudioCacheService.class.getSimpleName(),
                            Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag written by markNotFound, defaulting to false; filename must not be null, and
     * an empty name returns false without reading preferences.
     */
    static boolean wasNotFound(Context context, String filename) {
        boolean wasNotFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs =
                    context.getSharedPreferences(AudioCacheService.class.getSimpleName(),
                            Context.MODE_PRIVATE);
            if (prefs != null) {
                wasNotFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return wasNotFound;
    }

    /**
     * Registers the map before starting the saver, which is given only the filename, and records
     * savingTime at the start so changes made while the save runs still count as unsaved
     * afterwards. A request for a different filename while a save runs replaces savingFilename, so
     * only the latest save is matched by the saver receiver.
     */
    private void saveCache(String filename, AudioCacheMap map) {
        if (filename != null
                && filename.length() > 0
                && map != null) {
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                putCacheMap(filename, map);
                intent.putExtra("com.evretec.smoke.detector.sounds.extra.FILENAME", filename);
                savingFilename = filename;
                savingTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Saves the current map under whatever name is given; an empty or null name is dropped by
     * saveCache.
     */
    final void saveCacheFile(String filename) {
        saveCache(filename, cacheMap);
    }

    /**
     * Saves under currentCacheName, so nothing is written while no cache has been made current.
     */
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            saveCache(currentCacheName, cacheMap);
        }
    }

    /**
     * This and the next three setters forward to the current map and do nothing once onDestroy has
     * cleared it.
     */
    public final void setItemSize(String id, int size) {
        if (cacheMap != null) {
            cacheMap.setSize(id, size);
        }
    }

    public final void setItemState(String id, int size, CacheItem.State status) {
        if (cacheMap != null) {
            cacheMap.setState(id, size, status);
        }
    }

    public final void setItemStatus(String id, CacheItem.State status) {
        if (cacheMap != null) {
            cacheMap.setStatus(id, status);
        }
    }

    public final void setItemFlag(String id, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setCached(id, cached);
        }
    }

    final void broadcastDownloaded(String id, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.evretec.smoke.detector.sounds.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.smoke.detector.sounds.extra.FROM_URI", id);
        intent.putExtra("com.evretec.smoke.detector.sounds.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the enum name as a string, so listeners compare against CacheItem.State names; status
     * must not be null.
     */
    final void broadcastStatusChange(String id, CacheItem.State status) {
        final Intent intent = new Intent();
        intent.setAction("com.evretec.smoke.detector.sounds.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.smoke.detector.sounds.extra.STATUS", status.name());
        intent.putExtra("com.evretec.smoke.detector.sounds.extra.FILE", id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String id, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.evretec.smoke.detector.sounds.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.smoke.detector.sounds.extra.FROM_URI", id);
        intent.putExtra("com.evretec.smoke.detector.sounds.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.evretec.smoke.detector.sounds.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.smoke.detector.sounds.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Strictly greater, so a change stamped in the same millisecond as the last confirmed save
     * started counts as saved.
     */
    private boolean isChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    // Makes the named cache current, creating and loading it when it is not in memory yet.
    final void switchCache(String filename, boolean copy) {
        // A name not in the registry gets a fresh empty map, registered first, while the loader
        // fills the file in the background; loadCache skips the start if that file is already
        // loading.
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(getBufferSize(), deleteListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(filename, cacheMap);
            loadCache(filename);
        } else {
            // Listeners are rebound because onDestroy clears them on every registered map, and
            // those maps outlive the service in the static registry.
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            // With copy set, the old current map is merged into the found map before it takes
            // over; the same map is never merged into itself.
            if (copy) {
                if (cacheMap != null
                        && map != cacheMap) {
                    map.merge(cacheMap);
                }
            }
            cacheMap = map;
        }
        // The name changes in both branches, so later saves and download stamps use it even while
        // the new map is still loading.
        currentCacheName = filename;
    }

    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            // A repeat request while that file is loading does nothing; otherwise the loader is
            // started as a normal service, unlike the saver, which is started as a foreground
            // service.
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.evretec.smoke.detector.sounds.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                // Loading the queued file now means the saver receiver must not load it a second
                // time.
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * An ArraySet collapses duplicates, so adding the same id twice still needs only one removal.
     */
    private void addPendingUrl(String uri) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(uri);
    }

    /**
     * Returns "" when no map exists, for example after onDestroy.
     */
    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    private void broadcastAlreadyInCache(String id, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.evretec.smoke.detector.sounds.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.smoke.detector.sounds.extra.FROM_URI", id);
        intent.putExtra("com.evretec.smoke.detector.sounds.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Order matters: an id already pending returns true before the foreground count is touched;
     * only a download that is started starts the foreground notification. Returns false for a
     * null or empty id, a missing map, or caching disabled.
     */
    public final boolean download(String id, boolean reload,
                                  boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(id)) {
            return true;
        }
        if (cacheMap != null
                && id != null
                && id.length() > 0) {
            // With reload false and the file still on disk, the item becomes READY and
            // ALREADY_IN_CACHE is sent without touching the foreground; if the file has vanished,
            // the request falls through to a fresh download.
            if (!reload && cacheMap.isFileCached(id)) {
                final String path = cacheMap.getFilePath(id);
                if (new File(path).exists()) {
                    cacheMap.setStatus(id, CacheItem.State.READY);
                    broadcastAlreadyInCache(id, path);
                    return true;
                }
            }
            // With caching disabled the method returns false without changing the item's status.
            if (AutoCacheSettings.isEnabled()) {
                // The counter goes up before the downloader starts; a matching DOWNLOADED,
                // CANCELLED or ERROR result, or an updater result, brings it back down.
                startForegroundNotification(
                        getNotificationBuilder()
                                .setContentText("")
                                .build());
                cacheMap.setStatus(id, CacheItem.State.QUEUED);

                //noinspection ResultOfMethodCallIgnored
                new File(cacheMap.getDirectory()).mkdirs();
                final String temp = cacheMap.createFilePath(id);

                // The path is stored on the item first, so TO_PATH carries exactly what the map
                // now reports for this id.
                cacheMap.setFilePath(id, temp);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.evretec.smoke.detector.sounds.extra.FROM_URI", id);
                intent.putExtra("com.evretec.smoke.detector.sounds.extra.TO_PATH", cacheMap.getFilePath(id));
                intent.putExtra("com.evretec.smoke.detector.sounds.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.evretec.smoke.detector.sounds.extra.AUTOPLAY", autoplay);
                // Stamping the cache name lets the receivers attribute the result to the
                // requesting cache even if another cache becomes current meanwhile.
                intent.putExtra("com.evretec.smoke.detector.sounds.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                intent.putExtra("com.evretec.smoke.detector.sounds.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.evretec.smoke.detector.sounds.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.evretec.smoke.detector.sounds.extra.OVERWRITE", false);
                ArrayList<String> denied = new ArrayList<>();
                denied.add("text/html");
                intent.putStringArrayListExtra(
                        "com.evretec.smoke.detector.sounds.extra.UNACCEPTABLE_MIME_TYPES", denied);
                startService(intent);
                // The id is added after the start call; the downloader's DOWNLOADING broadcast
                // adds it again, which the set ignores.
                addPendingUrl(id);
                return true;
            }
        }
        return false;
    }

    /**
     * A plain download: no reload, no autoplay, no autoplay intent.
     */
    public final boolean queueDownload(String id) {
        return download(id, false, false, null);
    }

    /**
     * Returns true once the preconditions hold, even when the stored path is empty or the later
     * delete fails; only an uncached id, a missing map, an empty id or disabled caching give
     * false.
     */
    public final boolean deleteCache(final String id) {
        if (cacheMap != null
                && id != null
                && id.length() > 0
                && AutoCacheSettings.isEnabled()
                && cacheMap.isFileCached(id)) {
            final String path = cacheMap.getFilePath(id);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // The callback runs later and writes to whatever cacheMap is current at that
                    // moment, if any.
                    FileDeleteTask task = new FileDeleteTask(success -> {
                        if (success) {
                            setItemFlag(id, false);
                            setItemStatus(id, CacheItem.State.READY);
                            broadcastDeleted(id, path);
                        } else {
                            broadcastErrorMessage(id,
                                    getString(R.string.unable_to_delete_file, path));
                        }
                    });
                    task.execute(path);
                } else {
                    // The file is already gone, so the flags are cleared at once and no DELETED
                    // broadcast is sent.
                    cacheMap.setCached(id, false);
                    cacheMap.setStatus(id, CacheItem.State.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final CacheItem getItem(String id) {
        // With no map a fresh empty item comes back instead of null.
        return (cacheMap != null) ? cacheMap.getItem(id) : CacheItem.empty();
    }

    public final boolean hasItem(String id) {
        return cacheMap != null && cacheMap.hasItem(id);
    }

    public final boolean isFileCached(String id) {
        return cacheMap != null && cacheMap.isFileCached(id);
    }

    public final String getFilePath(String id) {
        return (cacheMap != null) ? cacheMap.getFilePath(id) : "";
    }

    public final String getTempPath(String id) {
        return (cacheMap != null) ? cacheMap.getTempPath(id) : "";
    }

    final void broadcastLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.evretec.smoke.detector.sounds.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.smoke.detector.sounds.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.evretec.smoke.detector.sounds.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.smoke.detector.sounds.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String id, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.evretec.smoke.detector.sounds.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.smoke.detector.sounds.extra.FROM_URI", id);
        intent.putExtra("com.evretec.smoke.detector.sounds.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends FILE as "" and no ERROR_MESSAGE extra, unlike broadcastErrorMessage, which carries
     * both.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.evretec.smoke.detector.sounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.smoke.detector.sounds.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String id, String message) {
        final Intent intent = new Intent();
        intent.setAction("com.evretec.smoke.detector.sounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.smoke.detector.sounds.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.evretec.smoke.detector.sounds.extra.FILE", id);
        broadcastManager.sendBroadcast(intent);
    }

    final boolean isPending(String id) {
        // Null-safe: a null id or an empty pending set reports false.
        return pendingUrls != null && id != null && pendingUrls.contains(id);
    }

    /**
     * Decides per broadcast whether the result belongs here: it does when the stamped cache name
     * is current, or else when the current map already has the id. The current map is used without
     * a null check; onDestroy unregisters this receiver before clearing it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String filename = intent.getStringExtra("com.evretec.smoke.detector.sounds.extra.AUDIO_CACHE_FILENAME");
            // Example: a download requested under cache "a" reports back after cache "b" became
            // current; "a" differs from "b", so the item is updated only if b's map also has the
            // id.
            boolean isCurrentCache = filename != null && filename.equals(currentCacheName);
            if ("com.evretec.smoke.detector.sounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String id = intent.getStringExtra("com.evretec.smoke.detector.sounds.extra.FROM_URI");
                if (id != null && id.length() > 0) {
                    if (isCurrentCache || cacheMap.hasItem(id)) {
                        final String path = intent.getStringExtra("com.evretec.smoke.detector.sounds.extra.TO_PATH");
                        cacheMap.setStatus(id, CacheItem.State.DOWNLOADING);
                        // Adding the id here also makes a download first seen through this
                        // broadcast pending, so its later result decrements the counter; the clamp
                        // at zero covers that case.
                        addPendingUrl(id);
                        broadcastDownloading(id, path);
                    }
                }
            }
            if ("com.evretec.smoke.detector.sounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String id = intent.getStringExtra("com.evretec.smoke.detector.sounds.extra.FROM_URI");
                if (id != null && id.length() > 0) {
                    if (isCurrentCache || cacheMap.hasItem(id)) {
                        final String path = intent.getStringExtra("com.evretec.smoke.detector.sounds.extra.TO_PATH");
                        cacheMap.setCached(id, true);
                        cacheMap.setStatus(id, CacheItem.State.DOWNLOADED);

                        // The autoplay intent fires only for a result that belongs here; a
                        // cancelled PendingIntent is ignored.
                        if (intent.getBooleanExtra("com.evretec.smoke.detector.sounds.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent =
                                    intent.getParcelableExtra("com.evretec.smoke.detector.sounds.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }

                        // Read before the id is removed below, since the decrement depends on
                        // whether it was pending.
                        boolean isPending = isPending(id);

                        // Example: two downloads running, counter 2; the first DOWNLOADED brings
                        // it to 1 and nothing else happens, the second brings it to 0, which saves
                        // if changed and removes the foreground notification.
                        boolean decrement = isCurrentCache || isPending;
                        if (pendingUrls != null) {
                            pendingUrls.remove(id);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(id, path);
                        if (decrement) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                // The save is started before leaving the foreground, so a change
                                // from this download is written.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Downloads for a cache that is not current are recorded by the updater.
                    if (!isCurrentCache) {
                        final String path = intent.getStringExtra("com.evretec.smoke.detector.sounds.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty()
                                && id != null && !id.isEmpty()
                                && path != null && !path.isEmpty()) {
                            // All downloader extras are copied, then the cache name, KEY and PATH
                            // are set explicitly; the updater's result comes back to
                            // AudioCacheUpdaterReceiver. When the current map also holds the id,
                            // both the in-memory update above and this updater run.
                            Intent updater = new Intent("com.evretec.smoke.detector.sounds.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updater.putExtras(intent.getExtras());
                            }
                            updater.putExtra("com.evretec.smoke.detector.sounds.extra.AUDIO_CACHE_FILENAME", filename);
                            updater.putExtra("com.evretec.smoke.detector.sounds.extra.KEY", id);
                            updater.putExtra("com.evretec.smoke.detector.sounds.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updater);
                        }
                    }
                }
                return;
            }
            if ("com.evretec.smoke.detector.sounds.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String id = intent.getStringExtra("com.evretec.smoke.detector.sounds.extra.FROM_URI");
                if (id != null && id.length() > 0) {
                    if (isCurrentCache || cacheMap.hasItem(id)) {
                        // Byte counts arrive as longs and are cast to int for the notification
                        // progress bar; missing extras read as 0.
                        final long bytesNow =
                                intent.getLongExtra("com.evretec.smoke.detector.sounds.extra.PROGRESS_BYTES",
                                0),
                                bytesTotal = intent.getLongExtra("com.evretec.smoke.detector.sounds.extra.TOTAL_BYTES",
                                        0);
                        String path = intent.getStringExtra("com.evretec.smoke.detector.sounds.extra.TO_PATH");
                        // Keeps only the file name for the notification text: "/data/a/b.mp3" has
                        // its last slash at index 7, giving "b.mp3"; a backslash is tried when no
                        // slash exists, and a null path shows as "".
                        if (path != null) {
                            int index = path.lastIndexOf('/');
                            if (index < 0) {
                                index = path.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                path = path.substring(index + 1);
                            }
                        } else {
                            path = "";
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(path)
                                .setProgress((int) bytesTotal, (int) bytesNow, false)
                                .build();
                        // Same id as startForeground, so this updates the foreground notification
                        // in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }
            if ("com.evretec.smoke.detector.sounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String id = intent.getStringExtra("com.evretec.smoke.detector.sounds.extra.FROM_URI");
                if (id != null && id.length() > 0) {
                    // Status and counter use different tests: a cancelled download for a
                    // non-current cache still releases its foreground slot when its id is pending.
                    if (isCurrentCache || cacheMap.hasItem(id)) {
                        cacheMap.setStatus(id, CacheItem.State.CANCELLED);
                    }
                    if (isCurrentCache || isPending(id)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(id);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.evretec.smoke.detector.sounds.FileDownloader.broadcast.ERROR".equals(action)) {
                final String id = intent.getStringExtra("com.evretec.smoke.detector.sounds.extra.FROM_URI");
                if (id != null && id.length() > 0) {
                    if (isCurrentCache || cacheMap.hasItem(id)) {
                        cacheMap.setStatus(id, CacheItem.State.ERROR);
                        final String message =
                                intent.getStringExtra("com.evretec.smoke.detector.sounds.extra.ERROR_MESSAGE");
                        // A non-empty message goes out with the id; otherwise a bare ERROR with an
                        // empty FILE is sent.
                        if (message != null && message.length() > 0) {
                            broadcastErrorMessage(id, message);
                        } else {
                            broadcastError();
                        }
                    }
                    // Same release rule as for cancellation: current cache or pending id.
                    if (isCurrentCache || isPending(id)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(id);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles updater results for downloads written into a cache file that is not current; it
     * never touches the current map. Only pending ids release a foreground slot, which is the case
     * when the downloader receiver left the id pending because the current map did not hold it.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.evretec.smoke.detector.sounds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String id = intent.getStringExtra("com.evretec.smoke.detector.sounds.extra.KEY");
                if (id != null && id.length() > 0) {
                    String path = intent.getStringExtra("com.evretec.smoke.detector.sounds.extra.PATH");
                    // Fires the autoplay intent when the updater's result carries the autoplay
                    // flag and intent.
                    if (intent.getBooleanExtra("com.evretec.smoke.detector.sounds.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent =
                                intent.getParcelableExtra("com.evretec.smoke.detector.sounds.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // DOWNLOADED is broadcast in both branches; only a pending id also decrements
                    // the counter.
                    if (isPending(id)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(id);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(id, path);
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(id, path);
                    }
                }
            } else if ("com.evretec.smoke.detector.sounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String id = intent.getStringExtra("com.evretec.smoke.detector.sounds.extra.KEY");
                if (id != null && id.length() > 0) {
                    // Cancellation only releases the foreground slot of a pending id; no broadcast
                    // is sent.
                    if (isPending(id)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(id);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.evretec.smoke.detector.sounds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String id = intent.getStringExtra("com.evretec.smoke.detector.sounds.extra.KEY");
                if (id != null && id.length() > 0) {
                    // An updater error likewise only releases the slot of a pending id, with no
                    // broadcast.
                    if (isPending(id)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(id);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Ignores results for any filename other than savingFilename, so a result for a replaced save
     * is dropped. Every accepted outcome clears savingFilename and then starts the queued load, if
     * any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.evretec.smoke.detector.sounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.evretec.smoke.detector.sounds.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Example: a change at 1000 ms, a save started at 1005, another change at
                    // 1010; on confirmation lastSaveTime is 1005, and 1010 > 1005 keeps the cache
                    // marked as changed.
                    lastSaveTime = savingTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.evretec.smoke.detector.sounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.evretec.smoke.detector.sounds.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Cancel and error leave lastSaveTime untouched, so the cache still counts as
                    // changed and the next saveIfChanged retries.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.evretec.smoke.detector.sounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.evretec.smoke.detector.sounds.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Applies finished loads. A plain load is applied only when it is for the current cache name;
     * a merge-and-delete load folds another cache file into the current one and then removes that
     * file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.evretec.smoke.detector.sounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                boolean cacheSwitched = false;
                String filename = intent.getStringExtra("com.evretec.smoke.detector.sounds.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.evretec.smoke.detector.sounds.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded cache into the current one, then drop its file.
                        if (filename.length() > 0
                                && !filename.equals(currentCacheName)) {
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                cacheSwitched = true;
                                if (map != null) {
                                    map.deleteListener = deleteListener;
                                    map.statusListener = statusListener;
                                    if (map != cacheMap) {
                                        if (cacheMap != null) {
                                            map.merge(cacheMap);
                                        }
                                    }
                                    cacheMap = map;
                                    putCacheMap(currentCacheName, cacheMap);
                                }
                                // The old file is looked up in the app's private files directory
                                // and deleted in the background with the result ignored;
                                // markNotFound then lets wasNotFound report it, and its registry
                                // entry is dropped.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(success -> {
                                    });
                                    task.execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                            }
                        }
                        // Stamping lastChangeTime makes the merged state count as unsaved;
                        // loadingFilename is not cleared on this path.
                        if (cacheSwitched) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A load for a name that is no longer current is not applied and leaves
                        // loadingFilename set.
                        if (filename.equals(currentCacheName)) {
                            cacheSwitched = true;
                            // With copy true the registered map for this name absorbs the current
                            // map, unless it already is the current map.
                            switchCache(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                        }
                        if (cacheSwitched) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.evretec.smoke.detector.sounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.evretec.smoke.detector.sounds.extra.FILENAME");
                // Only a cancellation of the load being tracked is reported and clears
                // loadingFilename.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.evretec.smoke.detector.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.evretec.smoke.detector.sounds.extra.FILENAME");
                // For a merge load the missing file is just recorded, with no broadcast; for a
                // tracked plain load an error is broadcast and loading ends.
                if (intent.getBooleanExtra("com.evretec.smoke.detector.sounds.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.evretec.smoke.detector.sounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.evretec.smoke.detector.sounds.extra.FILENAME");
                // Errors of merge loads are dropped silently; only the tracked plain load reports
                // an error and clears loadingFilename.
                if (!intent.getBooleanExtra("com.evretec.smoke.detector.sounds.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any receiver is registered or broadcast sent below.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is needed from Android O on; low importance, secret on the lock screen, no
        // badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Compared by identity: a missing map or the shared EMPTY instance is replaced by a fresh
        // map before the status listener is attached.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getBufferSize(), deleteListener);
        }
        cacheMap.statusListener = statusListener;
        // Each receiver is registered only if not already present, and the saver and loader names
        // are reset alongside their receivers so no stale save or load blocks new requests.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.smoke.detector.sounds.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.evretec.smoke.detector.sounds.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.evretec.smoke.detector.sounds.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.evretec.smoke.detector.sounds.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.evretec.smoke.detector.sounds.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.smoke.detector.sounds.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.evretec.smoke.detector.sounds.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.evretec.smoke.detector.sounds.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.smoke.detector.sounds.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.evretec.smoke.detector.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.evretec.smoke.detector.sounds.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.evretec.smoke.detector.sounds.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.smoke.detector.sounds.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.evretec.smoke.detector.sounds.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.evretec.smoke.detector.sounds.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind on later binds instead of onBind.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must be non-null; START_NOT_STICKY means the system does not
        // restart the service with a null intent after killing it.
        final String action = intent.getAction();
        // START and SET_ITEM need no handling beyond the service running.
        if (action.equals("com.evretec.smoke.detector.sounds.AudioCache.action.START")) {
        } else if (action.equals("com.evretec.smoke.detector.sounds.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.evretec.smoke.detector.sounds.extra.FILENAME");
            // A missing name falls back to the current cache; if that is empty too, saveCacheFile
            // drops the request.
            if (filename == null || filename.length() == 0) {
                if (currentCacheName != null && currentCacheName.length() > 0) {
                    filename = currentCacheName;
                }
            }
            // Without ONLY_IF_CHANGED the save always runs; with it, only when a change is newer
            // than the last confirmed save.
            if (!intent.getBooleanExtra("com.evretec.smoke.detector.sounds.extra.ONLY_IF_CHANGED", false)
                    || isChangedSinceSave()) {
                saveCacheFile(filename);
            }

        } else if (action.equals("com.evretec.smoke.detector.sounds.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.evretec.smoke.detector.sounds.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentCacheName != null && currentCacheName.length() > 0) {
                    filename = currentCacheName;
                }
            }
            loadCache(filename);

        } else if (action.equals("com.evretec.smoke.detector.sounds.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.evretec.smoke.detector.sounds.AudioCache.action.DOWNLOAD")) {
            String id = intent.getStringExtra("com.evretec.smoke.detector.sounds.extra.FROM_URI");
            // OVERWRITE is passed as download's reload flag, so true skips the already-cached
            // shortcut and downloads again.
            boolean overwrite = intent.getBooleanExtra("com.evretec.smoke.detector.sounds.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.evretec.smoke.detector.sounds.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.evretec.smoke.detector.sounds.extra.AUTOPLAY_INTENT");
            download(id, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("com.evretec.smoke.detector.sounds.AudioCache.action.DELETE")) {
            String id = intent.getStringExtra("com.evretec.smoke.detector.sounds.extra.FROM_URI");
            deleteCache(id);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so no callback can reach the map after it is cleared below.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // savingFilename was reset just above, so this save is not skipped as a duplicate; its
        // result broadcast is no longer received by this instance.
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // Listeners are cleared on every registered map because the static registry outlives this
        // service and would otherwise keep it reachable.
        if (cacheMaps != null) {
            for (AudioCacheMap map : cacheMaps.values()) {
                map.statusListener = null;
                map.deleteListener = null;
            }
        }
        // With the map gone, the setters and getters fall back to their empty results.
        cacheMap = null;
        super.onDestroy();
    }
}
