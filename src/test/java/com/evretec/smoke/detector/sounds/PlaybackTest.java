/*
 * Tests SoundboardService playback and the Audio432815 screen under Robolectric, with Host
 * creating the services, delivering started intents and pumping the main looper. Host's media
 * provider makes every sound 500 ms long. Some tests open the screen and drive it by tapping rows
 * and buttons. Others call onStartCommand on the service directly through send(). Assertions read
 * the service's state, focusState, mediaControl, index and position, its foreground notification,
 * and local broadcasts gathered by listen(). Sound time moves forward mainly through later(),
 * which idles the main looper for a given number of milliseconds, so end-of-sound checks are
 * exact.
 */
package com.evretec.smoke.detector.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.TextView;

import com.evretec.smoke.detector.sounds.AudioService.FocusState;
import com.evretec.smoke.detector.sounds.AudioService.PlaybackState;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Host host;
    private ActivityController<Audio432815> screen;
    private SoundboardService svc;

    /**
     * Host comes first so the screen binds to the service instance Host created; pump() then
     * delivers the start intents the screen sent, and svc is that same instance.
     */
    private void open() {
        host = new Host();
        screen = Robolectric.buildActivity(Audio432815.class).setup();
        host.pump();
        svc = host.service(SoundboardService.class);
    }

    private void tap(int row) {
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        // row is an index among the RecyclerView's current children, which is also what marked()
        // returns.
        list.getChildAt(row).performClick();
        host.pump();
    }

    private void click(int id) {
        screen.get().findViewById(id).performClick();
        host.pump();
    }

    /** The row the list marks as the current sound. */
    private int marked() {
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).isActivated()) {
                return i;
            }
        }
        // -1 when no row is activated.
        return -1;
    }

    private String text(int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    private static void later(long ms) {
        // Advances the main looper's clock, running every task due within that span, such as
        // player completion or a scheduled error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static Intent action(String name) {
        return new Intent("com.evretec.smoke.detector.sounds.soundboard.action." + name);
    }

    private void send(Intent intent) {
        // Skips Host's delivery and calls the service directly, always with startId 1, then pumps
        // so resulting broadcasts and posted work run.
        svc.onStartCommand(intent, 0, 1);
        host.pump();
    }

    /** Collects the extra of every local broadcast of that name. */
    private List<String> listen(String name, String extra) {
        // The returned list fills in as broadcasts arrive; it must be created after new Host(),
        // which discards earlier receivers.
        List<String> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_PREFIX + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent.getStringExtra(AudioService.EXTRA_PREFIX + extra));
            }
        }, filter);
        return seen;
    }

    /** A list of the app's sounds in that order, with extra asset names after them. */
    private Playlist sounds(String id, int[] order, String... more) {
        String[] f = host.app.getResources().getStringArray(R.array.Audio432815_track_files);
        String[] t = host.app.getResources().getStringArray(R.array.Audio432815_track_titles);
        int n = order.length + more.length;
        String[] files = new String[n], titles = new String[n], types = new String[n];
        for (int i = 0; i < n; i++) {
            // For example, sounds("broken", {0}, "Ghost") gives files {f[0], "Ghost.wav"} and
            // titles {t[0], "Ghost"}, and every type is "asset".
            files[i] = i < order.length ? f[order[i]] : more[i - order.length] + ".wav";
            titles[i] = i < order.length ? t[order[i]] : more[i - order.length];
            types[i] = "asset";
        }
        return new Playlist.Expander(id, 1).processData(files, titles, titles, types).build();
    }

    private void assertPlaying(int index) {
        assertEquals(PlaybackState.Playing, svc.state);
        assertEquals(index, svc.getCurrentIndex());
    }

    @Test
    public void tappingASoundPlaysItAndTappingItAgainStartsItOver() {
        open();
        List<String> states = listen("STATE_CHANGED", "STATE");
        tap(1);
        assertPlaying(1);
        // A tap broadcasts Preparing and then Playing, and the notification text is the title plus
        // the state in brackets.
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals(FocusState.HELD, svc.focusState);
        Notification n = shadowOf(svc).getLastForegroundNotification();
        assertEquals("Low Battery Chirp (Playing)", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        later(300);
        assertTrue(svc.getCurrentPosition() >= 300);
        tap(1); // (the clock moves a little with each frame drawn)
        assertPlaying(1);
        // Tapping the current row again starts the sound over, so the position falls back below
        // 100 ms.
        assertTrue(svc.getCurrentPosition() < 100);
    }

    @Test
    public void playerButtonsDriveTheServiceOrTheList() {
        open();
        // Nothing playing yet: next and previous move the marked row, and play plays the marked sound.
        click(R.id.next);
        click(R.id.next);
        // The marked row starts at 0, so two nexts mark row 2 and one prev row 1.
        assertEquals(2, marked());
        click(R.id.prev);
        assertEquals(1, marked());
        click(R.id.play);
        assertPlaying(1);
        click(R.id.next);
        assertPlaying(2);
        click(R.id.prev);
        assertPlaying(1);
        click(R.id.pause);
        assertEquals(PlaybackState.Paused, svc.state);

        Intent position = new Intent(AudioService.BROADCAST_PREFIX + "POSITION_CHANGED");
        position.addCategory(Intent.CATEGORY_DEFAULT);
        position.putExtra(AudioService.EXTRA_PREFIX + "SEEK_POSITION", 65000);
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(position);
        host.pump();
        // 65000 ms is 65 s, shown as 1:05.
        assertEquals("1:05", text(R.id.time_current));

        // A harmless mistake: an index beyond the list is reported in the title and changes nothing.
        screen.get().startService(action("PLAY").setClass(host.app, SoundboardService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 7));
        host.pump();
        assertEquals("Choose a sound to play.", text(R.id.track_title));
        assertEquals(PlaybackState.Paused, svc.state);
        click(R.id.stop);
        assertEquals(PlaybackState.Stopped, svc.state);

        // With another list in the service, next moves the screen's own index: play then plays it.
        send(action("URL").putExtra(AudioService.EXTRA_URL, "http://127.0.0.1/tone.ogg"));
        click(R.id.next);
        assertEquals(0, svc.getCurrentIndex());
        click(R.id.play);
        // The screen's index moved from 1 to 2 while the service held the one-item URL list, so
        // play loads the app's list and plays row 2.
        assertPlaying(2);
        assertEquals("Fire Alarm", svc.getCurrentTitle());

        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        // Each click of the repeat button moves the mode from OFF to ONE_TRACK, ALL_TRACKS and
        // back to OFF, shows a matching toast and saves the mode in the activity's preferences.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(modes[i], svc.getRepeatMode().name());
            assertEquals(host.app.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], host.app.getSharedPreferences(
                    "com.evretec.smoke.detector.sounds.SoundBoardActivity", 0).getString("REPEAT_MODE", null));
        }
    }

    @Test
    public void serviceActions() {
        host = new Host();
        svc = host.service(SoundboardService.class);
        List<String> errors = listen("ERROR", "ERROR_MESSAGE");
        send(null);
        send(new Intent());
        send(action("NONSENSE"));
        send(action("PLAY"));
        send(action("URL"));
        // A null intent, an intent without an action and an unknown action broadcast no error;
        // only PLAY with no list and URL with no address do.
        assertEquals(Arrays.asList("No playlist.", "No address to play."), errors);
        assertEquals(PlaybackState.Stopped, svc.state);
        assertNull(svc.getPlaylist());

        send(action("URL").putExtra(AudioService.EXTRA_URL, "http://127.0.0.1/tone.ogg")
                .putExtra(AudioService.EXTRA_TITLE, "Tone"));
        assertPlaying(0);
        assertEquals("Tone", svc.getCurrentTitle());
        // A URL action builds a one-item list and plays it as a streaming track.
        assertTrue(svc.isStreamingTrack());

        svc.setPlaylist(sounds("sounds", new int[]{0, 1, 2}));
        send(action("PLAY"));
        assertPlaying(0);
        later(200);
        send(action("PAUSE"));
        int at = svc.getCurrentPosition();
        assertTrue(at >= 200);
        assertEquals(PlaybackState.Paused, svc.state);
        // An explicit PAUSE gives up audio focus.
        assertEquals(FocusState.RELEASED, svc.focusState);
        assertEquals("Smoke Alarm (Paused)", shadowOf(svc).getLastForegroundNotification()
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // On an already paused service this is a no-op.
        send(action("PAUSE_IF_PLAYING"));
        assertEquals(PlaybackState.Paused, svc.state);
        send(action("PLAY_IF_PAUSED"));
        assertPlaying(0);
        assertTrue(svc.getCurrentPosition() >= at);
        send(action("PAUSE_IF_PLAYING"));
        assertEquals(PlaybackState.Paused, svc.state);
        // Unlike PAUSE, PAUSE_IF_PLAYING keeps audio focus HELD.
        assertEquals(FocusState.HELD, svc.focusState);

        send(action("SKIP"));
        // SKIP while paused moves to the next index but stops instead of playing.
        assertEquals(PlaybackState.Stopped, svc.state);
        assertEquals(1, svc.getCurrentIndex());
        send(action("PLAY"));
        send(action("SKIP"));
        assertPlaying(2);
        send(action("SKIP"));
        // SKIP on the last item keeps playing that item; it does not wrap around.
        assertPlaying(2);
        send(action("REWIND"));
        assertPlaying(1);

        send(action("STOP"));
        assertEquals(PlaybackState.Stopped, svc.state);
        assertNull(svc.mediaControl);
        // STOP drops the player, so the position reads -1, and PLAY_IF_PAUSED afterwards does
        // nothing.
        assertEquals(-1, svc.getCurrentPosition());
        assertEquals(FocusState.RELEASED, svc.focusState);
        assertTrue(shadowOf(svc).isForegroundStopped());
        send(action("PLAY_IF_PAUSED"));
        assertEquals(PlaybackState.Stopped, svc.state);
    }

    @Test
    public void endOfASoundFollowsTheRepeatMode() {
        open();
        tap(2);
        // 600 ms passes the 500 ms end with repeat OFF, so the sound stops on index 2.
        later(600);
        assertEquals(PlaybackState.Stopped, svc.state);
        assertEquals(2, svc.getCurrentIndex());

        // First click gives ONE_TRACK, so after 600 ms index 2 has restarted and is still playing.
        click(R.id.indicator_repeat);
        tap(2);
        later(600);
        assertPlaying(2);

        // ALL_TRACKS: when index 2 ends the list wraps to 0, and when 0 ends it moves to 1.
        click(R.id.indicator_repeat);
        later(500);
        assertPlaying(0);
        later(500);
        assertPlaying(1);
    }

    @Test
    public void lostFocusAndNoisyOutputPause() {
        open();
        tap(0);
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        // Calls the service's focus listener directly with a transient loss, which pauses and
        // releases focus.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        host.pump();
        assertEquals(PlaybackState.Paused, svc.state);
        assertEquals(FocusState.RELEASED, svc.focusState);

        click(R.id.play);
        assertPlaying(0);
        // Becoming-noisy is sent as a global broadcast, not a local one.
        host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        host.pump();
        assertEquals(PlaybackState.Paused, svc.state);
    }

    @Test
    public void leavingTheScreenStopsButRotatingKeepsPlaying() {
        open();
        tap(0);
        // Pausing the screen stops the sound, and so does userLeaving below.
        screen.pause();
        host.pump();
        assertEquals(PlaybackState.Stopped, svc.state);

        screen.resume();
        tap(0);
        screen.userLeaving();
        host.pump();
        assertEquals(PlaybackState.Stopped, svc.state);

        tap(1);
        WindowManager wm = (WindowManager) host.app.getSystemService(Context.WINDOW_SERVICE);
        shadowOf(wm.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // A recreate with the rotation changed keeps the sound playing.
        screen.recreate();
        host.pump();
        assertPlaying(1);

        // Turned back and closed: onPause sees another rotation, onDestroy stops the sound.
        shadowOf(wm.getDefaultDisplay()).setRotation(Surface.ROTATION_0);
        screen.pause().stop().destroy();
        host.pump();
        assertEquals(PlaybackState.Stopped, svc.state);
    }

    @Test
    public void aSoundThatCannotBeOpenedOrFailsIsReportedAndStops() {
        host = new Host();
        svc = host.service(SoundboardService.class);
        List<String> errors = listen("ERROR", "ERROR_MESSAGE");
        svc.setPlaylist(sounds("broken", new int[]{0}, "Ghost"));
        // The extra "Ghost.wav" entry is reported as unplayable, and the service stops without a
        // player.
        send(action("PLAY").putExtra(AudioService.EXTRA_TRACK_INDEX, 1));
        assertEquals(Arrays.asList("Cannot play Ghost."), errors);
        assertEquals(PlaybackState.Stopped, svc.state);
        assertNull(svc.mediaControl);

        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(500, 0);
            // Each sound now fails at 100 ms, so later(200) runs into the error.
            info.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        send(action("PLAY").putExtra(AudioService.EXTRA_TRACK_INDEX, 0));
        assertPlaying(0);
        later(200);
        assertEquals("Cannot play Smoke Alarm.", errors.get(1));
        assertEquals(PlaybackState.Stopped, svc.state);
        assertEquals(FocusState.RELEASED, svc.focusState);
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void aFreshCopyOfThePlayingListKeepsTheCurrentSound() throws Exception {
        host = new Host();
        svc = host.service(SoundboardService.class);
        svc.setPlaylist(sounds("sounds", new int[]{0, 1, 2}));
        send(action("PLAY").putExtra(AudioService.EXTRA_TRACK_INDEX, 1));
        // A list with a different id does not replace the current one.
        AudioService.readPlaylist(sounds("other", new int[]{1}));
        assertEquals("sounds", svc.getPlaylist().id);

        // The manager hands lists over from its worker thread.
        Playlist copy = sounds("sounds", new int[]{2, 0, 1});
        Thread worker = new Thread(() -> AudioService.onPlaylistExpanded(copy));
        worker.start();
        worker.join();
        host.pump();
        assertTrue(copy == svc.getPlaylist());
        assertPlaying(2);
        assertEquals("Low Battery Chirp", svc.getCurrentTitle());
    }
}
