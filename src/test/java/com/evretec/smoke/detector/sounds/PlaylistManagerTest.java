/*
 * Tests the playlist manager service's SAVE, LOAD, EXPAND and CANCEL requests under Robolectric,
 * together with the Audio432815 screen that sends them. Before each test, a local receiver
 * collects every manager broadcast into `got`, and the static current playlist is reset. Helpers
 * build explicit intents to the manager, start it, and wait for a named reply. Tests then check
 * the reply's extras, the current playlist, the file in app storage, and the status that
 * readStatus reads from shared preferences. Some tests call onStartCommand or onHandleIntent
 * directly so that they control the order and thread of each request.
 */
package com.evretec.smoke.detector.sounds;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix for the manager's action names (P + "action.LOAD") and its broadcast names (P +
     * "broadcast.ERROR").
     */
    private static final String P = "com.evretec.smoke.detector.sounds.Audio432815.PlaylistManager.";
    /**
     * Prefix for every extra key sent to or read from the manager, for example X + "FILENAME".
     */
    private static final String X = "com.evretec.smoke.detector.sounds.PlaylistManager.extra.";
    /**
     * The file name the screen loads at launch, so a playlist saved under it is what the screen
     * shows.
     */
    private static final String FILE = "Audio432815_playlist.json";
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), used as the maximum age of a loaded file.
     */
    private static final long DAY = 86400000L;
    /**
     * Broadcasts in arrival order. find returns the first match, so send clears the list first;
     * otherwise an earlier reply of the same name would be taken.
     */
    private final List<Intent> got = new ArrayList<>();
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        IntentFilter filter = new IntentFilter();
        // All five reply names the manager sends, so whatever it answers is captured.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        // Lets broadcasts that carry CATEGORY_DEFAULT match; an intent with a category the filter
        // lacks is not delivered.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
        // The current playlist is static and outlives a test, so each test starts with none.
        Audio432815_PlaylistManager.setCurrentPlaylist(null);
    }

    private Intent intent(String action, String file) {
        Intent intent = new Intent(P + "action." + action, null, host.app, Audio432815_PlaylistManager.class);
        // With a null file no FILENAME extra is added, which is how the missing-name cases are
        // built.
        return (file == null) ? intent : intent.putExtra(X + "FILENAME", file);
    }

    private Intent load(String file, long maxAge) {
        return intent("LOAD", file).putExtra(X + "MAX_AGE_MILLISECS", maxAge);
    }

    /** The expand request as the screen sends it. */
    private Intent expand(boolean save) {
        // The four resource ids name parallel arrays of track files, titles, descriptions and
        // types. With save set, PLAYLIST_SAVED follows the expansion.
        return intent("EXPAND", FILE).putExtra(X + "SAVE_AFTER_EXPANDING", save)
                .putExtra(X + "FILES_RES_ID", R.array.Audio432815_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio432815_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio432815_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio432815_track_types);
    }

    /** Starts the service as the app does and waits for the broadcast of that name. */
    private Intent send(Intent intent, String reply) {
        got.clear();
        host.app.startService(intent);
        return awaitReply(reply);
    }

    private Intent awaitReply(String reply) {
        // Returns once the named reply is in `got`; the lookup is repeated because the wait gives
        // nothing back.
        host.await(() -> find(reply) != null);
        return find(reply);
    }

    private Intent find(String reply) {
        for (Intent intent : got) {
            if (intent.getAction().equals(P + "broadcast." + reply)) {
                return intent;
            }
        }
        return null;
    }

    /** The next intent the app started the manager with (service bindings are skipped). */
    private Intent next() {
        Intent intent;
        do {
            // Each call consumes the queue, skipping intents for other components; null once the
            // queue is empty.
            intent = shadowOf(host.app).getNextStartedService();
        } while ((intent != null) && !intent.getComponent().getClassName().endsWith("PlaylistManager"));
        return intent;
    }

    private PlaylistStatus status() {
        // readStatus takes a Context, so the application is wrapped.
        return Audio432815_PlaylistManager.readStatus(new ContextWrapper(host.app));
    }

    private SharedPreferences prefs(String name) {
        // prefs("Audio432815.PlaylistManager") is the store that holds the manager's STATUS key.
        return host.app.getSharedPreferences("com.evretec.smoke.detector.sounds." + name, Context.MODE_PRIVATE);
    }

    private Playlist sample() {
        // Two items, one "asset" and one "remote", from parallel arrays. The key
        // "Audio432815/playlist_0" is what the tests expect back as PLAYLIST_ID.
        Playlist.Expander expander = new Playlist.Expander(host.app);
        expander.playlistKey = "Audio432815/playlist_0";
        expander.title = "Mine";
        expander.description = "Two sounds";
        return expander.processData(new String[] {"a.wav", "http://127.0.0.1/b.mp3"}, new String[] {"A", "B"},
                new String[] {"first", "second"}, new String[] {"asset", "remote"}).build();
    }

    /** Saves sample() to the file and rewrites the time it was saved at. */
    private void stamp(String file, long savedAt) throws Exception {
        // A load compares savedAt with the clock, so rewriting it lets a test set any age without
        // waiting.
        new Playlist.Loader(sample()).save(host.app, file);
        File path = host.app.getFileStreamPath(file);
        String json = new String(Files.readAllBytes(path.toPath()), UTF_8);
        // Replaces only the first "savedAt" number; for example, now - 2 * DAY makes the file two
        // days old.
        Files.write(path.toPath(), json.replaceFirst("\"savedAt\":\\d+", "\"savedAt\":" + savedAt).getBytes(UTF_8));
    }

    private void assertRows(Audio432815 activity, String... titles) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Checks the row count first, then each row's title in order.
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((PlaylistAdapter) list.getAdapter()).getItem(i).title);
        }
    }

    @Test
    public void saveWritesCurrentPlaylistToItsFile() {
        Audio432815_PlaylistManager.setCurrentPlaylist(sample());
        // The save reply echoes the file name it wrote.
        Intent saved = send(intent("SAVE", "s.json"), "PLAYLIST_SAVED");
        assertEquals("s.json", saved.getStringExtra(X + "FILENAME"));
        assertTrue(host.app.getFileStreamPath("s.json").length() > 0);
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void loadGivesBackTheSavedPlaylist() {
        Playlist saved = sample();
        Audio432815_PlaylistManager.setCurrentPlaylist(saved);
        send(intent("SAVE", "l.json"), "PLAYLIST_SAVED");
        // Cleared so that the playlist checked afterwards can only have come from the file.
        Audio432815_PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = send(load("l.json", DAY), "PLAYLIST_LOADED");
        Playlist back = Audio432815_PlaylistManager.getCurrentPlaylist();
        assertEquals("l.json", loaded.getStringExtra(X + "FILENAME"));
        assertEquals(saved.id, loaded.getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status());
        // A new object is expected, so each field is compared instead of the reference.
        assertTrue(back != saved);
        assertEquals(saved.id, back.id);
        assertEquals(saved.version, back.version);
        assertEquals(saved.title, back.title);
        assertEquals(saved.items, back.items);
    }

    @Test
    public void expandBuildsTheTracksOnTheCurrentPlaylistAndSavesIt() {
        Playlist current = sample();
        // Set so the test can show that expansion keeps created and modified while raising version
        // by one.
        current.created = 1000L;
        current.modified = 2000L;
        Audio432815_PlaylistManager.setCurrentPlaylist(current);
        // Waits for the later reply; by then PLAYLIST_EXPANDED must also be in `got`, since it is
        // read below.
        send(expand(true), "PLAYLIST_SAVED");
        Playlist expanded = Audio432815_PlaylistManager.getCurrentPlaylist();
        assertEquals(current.id, find("PLAYLIST_EXPANDED").getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(current.id, expanded.id);
        assertEquals(current.version + 1, expanded.version);
        assertEquals("Mine", expanded.title);
        assertEquals("Two sounds", expanded.description);
        assertEquals(1000L, expanded.created);
        assertEquals(2000L, expanded.modified);
        String[] files = host.app.getResources().getStringArray(R.array.Audio432815_track_files);
        String[] titles = host.app.getResources().getStringArray(R.array.Audio432815_track_titles);
        // The two sample items are replaced by the resource tracks, each of asset type.
        assertEquals(files.length, expanded.size());
        for (int i = 0; i < files.length; i++) {
            assertEquals(files[i], expanded.getItem(i).url);
            assertEquals(titles[i], expanded.getItem(i).title);
            assertTrue(expanded.getItem(i).isAsset());
        }
        assertTrue(host.app.getFileStreamPath(FILE).exists());
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void cancelReachesTheNextLoadAndExpansion() throws Exception {
        // The file is fresh, so a failed load can only come from the cancel.
        stamp("c.json", System.currentTimeMillis());
        Audio432815_PlaylistManager manager = host.service(Audio432815_PlaylistManager.class);
        // The cancel is handled before any work. The test expects it to fail both the following
        // load and, with no second cancel, the expansion after that.
        manager.onStartCommand(intent("CANCEL", null), 0, 91);
        manager.onStartCommand(load("c.json", 0), 0, 92);
        assertEquals(PlaylistStatus.CANCELLED_LOADING.name(), awaitReply("ERROR").getStringExtra(X + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertNull(Audio432815_PlaylistManager.getCurrentPlaylist());

        Audio432815_PlaylistManager.setCurrentPlaylist(sample());
        got.clear();
        manager.onStartCommand(expand(false), 0, 93);
        Intent error = awaitReply("ERROR");
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), error.getStringExtra(X + "STATUS"));
        // The expansion error carries the id of the current playlist.
        assertEquals("Audio432815/playlist_0", error.getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    @Test
    public void screenShowsTheSavedPlaylistKeepingTheUsersRepeatMode() {
        Playlist saved = sample();
        // The saved list says ALL_TRACKS while the screen's preferences say ONE_TRACK; the test
        // expects the preference to win.
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Audio432815_PlaylistManager.setCurrentPlaylist(saved);
        send(intent("SAVE", FILE), "PLAYLIST_SAVED");
        // commit writes synchronously, so the screen reads the value at launch.
        prefs("SoundBoardActivity").edit().putString("REPEAT_MODE", "ONE_TRACK").commit();
        got.clear();
        // setup runs the screen through create, start and resume; the screen then requests the
        // load itself.
        Audio432815 activity = Robolectric.buildActivity(Audio432815.class).setup().get();
        assertEquals("Audio432815/playlist_0", awaitReply("PLAYLIST_LOADED").getStringExtra(X + "PLAYLIST_ID"));
        awaitReply("PLAYLIST_SAVED"); // the screen stores the list it took
        assertRows(activity, "A", "B");
        assertEquals(Playlist.RepeatMode.ONE_TRACK, Audio432815_PlaylistManager.getCurrentPlaylist().repeatMode);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.refresh) != null);
    }

    @Test
    public void loadRulesAgeMissingFileAndEmptyName() throws Exception {
        long now = System.currentTimeMillis();
        // One file is two days old and one was saved an hour in the future. Under a one-day limit
        // both are STALE, so a save time ahead of the clock is not treated as fresh.
        stamp("old.json", now - 2 * DAY);
        stamp("ahead.json", now + 3600000L);
        for (String file : new String[] {"old.json", "ahead.json"}) {
            assertEquals("STALE", send(load(file, DAY), "PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
            assertEquals(PlaylistStatus.STALE, status());
            assertNull(Audio432815_PlaylistManager.getCurrentPlaylist());
        }
        // A missing file is answered with PLAYLIST_NOT_LOADED, whereas an empty name is answered
        // with an ERROR broadcast.
        assertEquals("NOT_FOUND", send(load("none.json", DAY), "PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        assertEquals("ERROR_LOADING", send(load("", DAY), "ERROR").getStringExtra(X + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        // A maximum age of 0 (createLoadIntent) never expires.
        send(Audio432815_PlaylistManager.createLoadIntent(host.app, "old.json"), "PLAYLIST_LOADED");
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals("Mine", Audio432815_PlaylistManager.getCurrentPlaylist().title);
    }

    @Test
    public void saveAndExpandErrors() {
        String[] names = {"x.json", "", null}; // no current playlist, then an empty and a missing name
        for (int i = 0; i < names.length; i++) {
            // The first case has a valid name but no playlist; the others have a playlist but no
            // usable name.
            Audio432815_PlaylistManager.setCurrentPlaylist((i == 0) ? null : sample());
            Intent error = send(intent("SAVE", names[i]), "ERROR");
            assertEquals("ERROR_SAVING", error.getStringExtra(X + "STATUS"));
            // The error echoes the name as sent, including null.
            assertEquals(names[i], error.getStringExtra(X + "FILENAME"));
            assertEquals(PlaylistStatus.ERROR_SAVING, status());
        }
        // The first case wrote no file.
        assertTrue(!host.app.getFileStreamPath("x.json").exists());
        Audio432815_PlaylistManager.setCurrentPlaylist(null);
        // Expansion needs a current playlist; without one it fails.
        assertEquals("ERROR_EXPANDING", send(expand(true), "ERROR").getStringExtra(X + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
    }

    @Test
    public void statusGoesThroughEachStepInOrder() {
        List<String> steps = new ArrayList<>();
        SharedPreferences prefs = prefs("Audio432815.PlaylistManager");
        // Records each status value as it is committed.
        SharedPreferences.OnSharedPreferenceChangeListener listener = (p, key) -> steps.add(p.getString(key, null));
        prefs.registerOnSharedPreferenceChangeListener(listener);
        // Handled on this (main) thread, so every committed status is seen as it is written.
        Audio432815_PlaylistManager manager = host.service(Audio432815_PlaylistManager.class);
        Audio432815_PlaylistManager.setCurrentPlaylist(sample());
        manager.onHandleIntent(intent("SAVE", "q.json"));
        manager.onHandleIntent(expand(true));
        manager.onHandleIntent(expand(false));
        // Save gives SAVING, SAVED. expand(true) adds EXPANDING, EXPANDED, SAVING, SAVED.
        // expand(false) stops after EXPANDED.
        assertEquals("[SAVING, SAVED, EXPANDING, EXPANDED, SAVING, SAVED, EXPANDING, EXPANDED]", steps.toString());
    }

    @Test
    public void screenExpandsAnUnloadableListWithTheRefreshSpinner() throws Exception {
        // Unparseable content, so the screen's launch load ends as ERROR_LOADING.
        Files.write(host.app.getFileStreamPath(FILE).toPath(), "not json".getBytes(UTF_8));
        Audio432815 activity = Robolectric.buildActivity(Audio432815.class).setup().get();
        // The service is driven by hand, so the screen's requests wait in the started-service
        // queue until the test delivers them.
        Audio432815_PlaylistManager manager = host.service(Audio432815_PlaylistManager.class);
        // The first intent queued by the screen is its load.
        manager.onStartCommand(next(), 0, 91);
        while (find("PLAYLIST_NOT_LOADED") == null) { // main looper only: the screen's answer stays undelivered
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("ERROR_LOADING", find("PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
        // The screen answers a failed load by queueing an expansion.
        Intent expand = next();
        assertEquals(P + "action.EXPAND", expand.getAction());
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // While expanding, the refresh entry shows a ProgressBar as its action view.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        // A failed expansion stops the spinner too.
        Audio432815_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist this expansion fails.
        manager.onStartCommand(expand, 0, 92);
        assertEquals("ERROR_EXPANDING", awaitReply("ERROR").getStringExtra(X + "STATUS"));
        assertNull(refresh.getActionView());
        // The refresh entry expands again, spinning until the list arrives.
        got.clear();
        activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        awaitReply("PLAYLIST_EXPANDED");
        assertNull(refresh.getActionView());
        // After the refresh, the rows are the resource track titles.
        assertRows(activity, activity.getResources().getStringArray(R.array.Audio432815_track_titles));
        awaitReply("PLAYLIST_SAVED");
    }

    @Test
    public void screenRestartFollowsTheStoredStatus() throws Exception {
        // A fresh file under the screen's name, so the first load succeeds.
        stamp(FILE, System.currentTimeMillis());
        ActivityController<Audio432815> screen = Robolectric.buildActivity(Audio432815.class).setup();
        awaitReply("PLAYLIST_LOADED");
        awaitReply("PLAYLIST_SAVED"); // nothing of the manager runs from here on
        // Pairs each stored status with the request a restarted screen should send: SAVED leads to
        // a load, EXPANDED to an expansion, and FRESH to nothing.
        String[] statuses = {"SAVED", "EXPANDED", "FRESH"};
        String[] expected = {"action.LOAD", "action.EXPAND", null};
        for (int i = 0; i < statuses.length; i++) {
            // Stops the screen and drains the queue, so next() after the restart sees only what
            // the restart sent.
            screen.pause().stop();
            while (next() != null) {
            }
            prefs("Audio432815.PlaylistManager").edit().putString("STATUS", statuses[i]).commit();
            screen.restart();
            Intent sent = next();
            // Strips P, leaving for example "action.LOAD".
            assertEquals(expected[i], (sent == null) ? null : sent.getAction().substring(P.length()));
            screen.resume();
            if (i == 0) {
                // The reload after a restart uses a one-day maximum age.
                assertEquals(DAY, sent.getLongExtra(X + "MAX_AGE_MILLISECS", 0));
            }
        }
    }
}
