/*
 * Drives AudioCacheService, taken from the Host, through its intents and direct calls against a
 * local Server, and watches the outcome through Rec broadcast recorders, the notification manager
 * and the cache files on disk. The tests cover a queued and autoplayed download, failed, cancelled
 * and already-cached downloads, deletion, saving only when changed, loading back, downloads that
 * belong to another cache, and merging the screen's cache file when the activity starts. The
 * constructor clears the static map registry first, and tearDown stops the server after each test.
 */
package com.evretec.smoke.detector.sounds;

import static com.evretec.smoke.detector.sounds.CacheItem.State.*;
import static com.evretec.smoke.detector.sounds.FileDownloaderTest.BODY;
import static com.evretec.smoke.detector.sounds.FileDownloaderTest.FD;
import static com.evretec.smoke.detector.sounds.FileDownloaderTest.X;
import static java.util.Arrays.asList;
import static java.util.stream.Collectors.toList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;

import com.evretec.smoke.detector.sounds.FileDownloaderTest.Rec;
import com.evretec.smoke.detector.sounds.FileDownloaderTest.Server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Prefix of the cache's actions and broadcasts; action() builds an explicit intent to
     * AudioCacheService from it.
     */
    private static final String AC = "com.evretec.smoke.detector.sounds.AudioCache.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Server server = new Server();
    private final Host host = new Host();
    private final AudioCacheService cache = host.service(AudioCacheService.class);

    public CacheTest() throws IOException {
        // The static registry of maps outlives a test.
        for (String name : asList("audio_cache.dat", "Audio432815_cache.dat", "c.dat", "other.dat")) {
            // Every cache name a test touches must be listed here, or a map put by an earlier test
            // would still be seen.
            AudioCacheService.putCacheMap(name, null);
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Intent action(String name) {
        return new Intent(AC + "action." + name, null, app, AudioCacheService.class);
    }

    /**
     * Parses a saved cache file from app storage, so a test can compare what reached disk with the
     * in-memory map.
     */
    private AudioCacheMap read(String name) throws IOException {
        try (InputStream in = app.openFileInput(name)) {
            return AudioCacheMap.readFrom(in, 1024);
        }
    }

    /**
     * Marks id as cached at files/name. A name starting with "gone" gets no file: "gone/busy.mp3"
     * leaves the map pointing at a path that does not exist yet, while "tone.mp3" is written with
     * BODY.
     */
    private File cached(AudioCacheMap map, String id, String name) throws IOException {
        File file = new File(app.getFilesDir(), name);
        map.setFilePath(id, file.getPath());
        map.setCached(id, true);
        return name.startsWith("gone") ? file : Files.write(file.toPath(), BODY).toFile();
    }

    @Test
    public void downloadIsQueuedFetchedNotifiedAutoplayedAndSaved() throws IOException {
        Robolectric.buildActivity(Audio432815.class).setup();
        host.pump();
        Rec rec = new Rec(AC, "STATUS_CHANGE", "SAVED");
        // The notification is captured inside the progress receiver, so the assertions see it as
        // it stood while the download ran.
        Notification[] shown = {null};
        // This Rec is never stored; only its onReceive override is used.
        new Rec(FD, "PROGRESS") {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown[0] = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
            }
        };
        Intent[] played = {null};
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                played[0] = intent;
            }
        }, new IntentFilter("test.PLAY"));

        String url = server.url("/a/tone.mp3");
        // The autoplay intent is a broadcast for test.PLAY, so a non-null played[0] shows that
        // autoplay fired.
        app.startService(action("DOWNLOAD").putExtra(X + "FROM_URI", url).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT",
                PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE)));
        host.await(() -> rec.last("SAVED") != null && played[0] != null);

        // Only status broadcasts about this url are kept, and they must arrive in this order.
        assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), rec.got.stream()
                .filter(i -> url.equals(i.getStringExtra(X + "FILE"))).map(i -> i.getStringExtra(X + "STATUS")).collect(toList()));
        File file = new File(cache.getFilePath(url));
        assertTrue(cache.isFileCached(url));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        Bundle progress = shown[0].extras;
        assertEquals(file.getName(), progress.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Progress equal to its maximum shows that the last update reported a finished download.
        assertEquals(20, progress.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(20, progress.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(shadowOf(cache).isForegroundStopped());
        // The save went to the default cache file, and that file on disk lists the url as cached.
        assertEquals("audio_cache.dat", rec.last("SAVED").getStringExtra(X + "FILENAME"));
        assertTrue(read("audio_cache.dat").isFileCached(url));
    }

    @Test
    public void failedDownloadAndCachedFileLeaveNoForegroundBehind() throws IOException {
        Rec rec = new Rec(AC, "ALREADY_IN_CACHE", "ERROR");
        String missing = server.url("/404");
        cache.queueDownload(missing);
        host.await(() -> rec.last("ERROR") != null);
        assertEquals(ERROR, cache.getItem(missing).state);
        assertEquals(missing, rec.last("ERROR").getStringExtra(X + "FILE"));
        assertTrue(rec.last("ERROR").getStringExtra(X + "ERROR_MESSAGE").contains("404"));
        assertFalse(cache.isPending(missing));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Downloads of another cache that fail or are cancelled after a switch give the id back too.
        String failed = server.url("/404?other");
        // This response is held back until server.gate is released, which keeps the download
        // running while it is cancelled.
        String slow = server.url("/slow.mp3");
        cache.switchCache("other.dat", false);
        cache.queueDownload(failed);
        cache.queueDownload(slow);
        cache.switchCache("audio_cache.dat", false);
        Rec progress = new Rec(FD, "PROGRESS");
        // Cancelling only after the first progress broadcast makes sure the slow download is under
        // way.
        host.await(() -> progress.last("PROGRESS") != null);
        app.startService(new Intent(FD + "action.CANCEL", null, app, FileDownloader.class).putExtra(X + "FROM_URI", slow));
        server.gate.release();
        // Both ids must leave the pending set and foreground must stop, even though they were
        // queued for other.dat.
        host.await(() -> !cache.isPending(failed) && !cache.isPending(slow));
        assertTrue(shadowOf(cache).isForegroundStopped());

        String url = server.url("/cached.mp3");
        // A url already cached must be answered with ALREADY_IN_CACHE and its path, must end
        // READY, and must never be requested from the server.
        File file = cached(cache.cacheMap, url, "cached.mp3");
        cache.queueDownload(url);
        host.pump();
        assertEquals(file.getPath(), rec.last("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        assertEquals(READY, cache.getItem(url).state);
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertFalse(server.asked.toString().contains("/cached.mp3"));
    }

    @Test
    public void deleteUncachesItemOrReportsFileItCannotDelete() throws IOException {
        Rec rec = new Rec(AC, "DELETED", "ERROR");
        File tone = cached(cache.cacheMap, "tone", "tone.mp3");
        // busy's path becomes a directory with a child, so deleting it fails and an ERROR is
        // broadcast, while tone is deleted.
        File busy = cached(cache.cacheMap, "busy", "gone/busy.mp3");
        assertTrue(new File(busy, "inside").mkdirs());
        for (String id : asList("tone", "busy")) {
            app.startService(action("DELETE").putExtra(X + "FROM_URI", id));
            // Waiting for one broadcast, then two, makes the deletes run in order, so the last
            // DELETED belongs to tone and the ERROR to busy.
            host.await(() -> rec.got.size() == (id.equals("busy") ? 2 : 1));
        }

        assertEquals(tone.getPath(), rec.last("DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(tone.exists());
        assertFalse(cache.isFileCached("tone"));
        assertEquals(app.getString(R.string.unable_to_delete_file, busy.getPath()), rec.last("ERROR").getStringExtra(X + "ERROR_MESSAGE"));
        assertTrue(cache.isFileCached("busy"));
    }

    @Test
    public void saveOnlyIfChangedAndLoadBack() throws Exception {
        Rec rec = new Rec(AC, "SAVED", "LOADED", "ERROR");
        cache.switchCache("c.dat", false);
        // c.dat does not exist yet, so switching to it broadcasts an ERROR first.
        host.await(() -> rec.last("ERROR") != null);
        AudioCacheMap saved = cache.cacheMap;
        cached(saved, "a", "a.mp3");
        saved.setStatus("a", DOWNLOADED);
        app.startService(action("SAVE_CACHE"));
        host.await(() -> rec.last("SAVED") != null);
        assertEquals(saved, read("c.dat"));

        Intent ifChanged = action("SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true);
        cache.onStartCommand(ifChanged, 0, 0);
        // Nothing changed since the save, so no saver service is started.
        assertNull(shadowOf(app).peekNextStartedService());
        // The sleeps keep each change apart in time from the save before it.
        Thread.sleep(5);
        saved.setStatus("a", PLAYING);
        cache.onStartCommand(ifChanged, 0, 0);
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        Thread.sleep(5);
        saved.setStatus("b", QUEUED); // while that save runs: still unsaved once it is done
        // Three broadcasts by now: the first ERROR, the first SAVED and this SAVED.
        host.await(() -> rec.got.size() == 3);
        // The change to b came while that save ran, so this call must save again and bring the
        // count to four.
        cache.onStartCommand(ifChanged, 0, 0);
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        host.await(() -> rec.got.size() == 4);

        // This change is never saved, so loading c.dat must replace the map with a new instance
        // that holds the saved PLAYING.
        saved.setStatus("a", DOWNLOADED);
        app.startService(action("LOAD_CACHE").putExtra(X + "FILENAME", "c.dat"));
        host.await(() -> rec.last("LOADED") != null);
        assertNotSame(saved, cache.cacheMap);
        assertEquals(PLAYING, cache.cacheMap.getState("a"));
        assertEquals(read("c.dat"), cache.cacheMap);
    }

    @Test
    public void downloadForAnotherCacheGoesToItsFile() throws IOException {
        // Downloads for a cache that is not current are written by AudioCacheUpdater, whose SAVED
        // broadcast carries the key and the file path.
        Rec rec = new Rec("com.evretec.smoke.detector.sounds.AudioCacheUpdater.", "SAVED", "ERROR");
        String url = server.url("/b/tone.mp3");
        cache.switchCache("other.dat", false);
        cache.queueDownload(url);
        // Switching back before the download ends must send the result to other.dat and leave the
        // current map without the url.
        cache.switchCache("audio_cache.dat", false);
        host.await(() -> rec.last("SAVED") != null && shadowOf(cache).isForegroundStopped());

        assertEquals(url, rec.last("SAVED").getStringExtra(X + "KEY"));
        AudioCacheMap other = read("other.dat");
        assertTrue(other.isFileCached(url));
        assertEquals(DOWNLOADED, other.getState(url));
        assertEquals(rec.last("SAVED").getStringExtra(X + "PATH"), other.getFilePath(url));
        assertFalse(cache.hasItem(url));
    }

    @Test
    public void screenBindingMergesScreenCacheAndSyncsFlags() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The screen's cache file holds fire_alarm.wav; the registered current map holds
        // smoke_alarm.wav at a path that was never written.
        AudioCacheMap screen = new AudioCacheMap(1024, null);
        cached(screen, "fire_alarm.wav", "fire.wav");
        try (OutputStream out = app.openFileOutput("Audio432815_cache.dat", Context.MODE_PRIVATE)) {
            screen.writeTo(out);
        }
        AudioCacheMap current = new AudioCacheMap(1024, null);
        cached(current, "smoke_alarm.wav", "gone.wav");
        AudioCacheService.putCacheMap("audio_cache.dat", current);

        Robolectric.buildActivity(Audio432815.class).setup();
        // Starting the activity must delete the screen file, merge its entry into the current
        // cache and leave smoke_alarm.wav unflagged.
        host.await(() -> !app.getFileStreamPath("Audio432815_cache.dat").exists() && cache.hasItem("fire_alarm.wav") && !cache.getItem("smoke_alarm.wav").flagged);

        assertEquals("audio_cache.dat", cache.currentCacheName);
        // Once removed, the screen's cache file is reported as not found.
        assertTrue(AudioCacheService.wasNotFound(app, "Audio432815_cache.dat"));
        assertTrue(cache.isFileCached("fire_alarm.wav"));
        assertTrue(cache.hasItem("smoke_alarm.wav"));
    }
}
