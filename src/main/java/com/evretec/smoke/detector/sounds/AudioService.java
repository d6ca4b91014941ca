package com.evretec.smoke.detector.sounds;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Base of the playback services: plays the sounds of a Playlist with one MediaPlayer (bundled
 * assets or remote URLs), keeps the service in the foreground while a sound is loaded, and reports
 * its state, position and errors as local broadcasts.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    public enum PlaybackState {
        Stopped, Preparing, Buffering, Playing, Paused
    }

    public enum FocusState {
        HELD, RELEASED
    }

    static final String BROADCAST_PREFIX = "com.evretec.smoke.detector.sounds.broadcast.";
    static final String EXTRA_PREFIX = "com.evretec.smoke.detector.sounds.extra.";
    static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    static final String EXTRA_URL = EXTRA_PREFIX + "URL";
    static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    private static final String NOTIFICATION_CHANNEL = "audio_player";

    /**
     * The running service, so the playlist manager can hand it a fresh copy of its list.
     */
    private static volatile AudioService instance;

    PlaybackState state = PlaybackState.Stopped;
    FocusState focusState = FocusState.RELEASED;
    final AudioFocusListener audioFocusListener = new AudioFocusListener();
    /**
     * Control over the current MediaPlayer; null while there is none.
     */
    MediaControl mediaControl;
    public int playerType;

    private Playlist playlist;
    private boolean playOnLoad;
    private MediaPlayer player;
    private AudioItem loadedItem;
    private AudioManager audioManager;
    private LocalBroadcastManager broadcastManager;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Broadcasts the position every second while playing.
     */
    private final Runnable positionTick = new Runnable() {
        @Override
        public void run() {
            broadcastPosition();
            if (state == PlaybackState.Playing) {
                handler.postDelayed(this, 1000L);
            }
        }
    };

    public abstract String getPlayAction();
    public abstract String getPauseAction();
    public abstract String getStopAction();
    public abstract String getSkipAction();
    public abstract String getRewindAction();

    protected abstract void onStatusUpdate(String status, long bytesRead);
    protected abstract void onPlaybackStarted();
    protected abstract void onPlaybackPaused();
    protected abstract void onPlaybackStopped();
    protected abstract void onPlaybackCompleted();
    protected abstract void onUrlChanged(String url);

    abstract int getKind();
    abstract int getServiceType();
    abstract void requestFocus();
    abstract AudioFocusRequest getAudioFocusRequest();
    abstract void releaseFocus();

    @Override
    public void onCreate() {
        super.onCreate();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(positionTick);
        if (player != null) {
            player.release();
            player = null;
            mediaControl = null;
        }
        releaseFocus();
        instance = null;
        super.onDestroy();
    }

    /**
     * Hands a freshly loaded list to the running service when it plays a matching one.
     */
    public static void readPlaylist(Playlist p) {
        handOver(p);
    }

    /**
     * Hands a freshly expanded list to the running service when it plays a matching one.
     */
    public static void onPlaylistExpanded(Playlist p) {
        handOver(p);
    }

    private static void handOver(final Playlist p) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && service.playlist != null && service.playlist.matches(p)) {
                    service.takePlaylist(p);
                }
            }
        };
        // The playlist manager calls from its worker thread; the service's list is used on the
        // main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }

    /**
     * Takes a new copy of the current list, keeping the current track where the copy holds it.
     */
    private void takePlaylist(Playlist p) {
        AudioItem current = getCurrentItem();
        int index = playlist.getCurrentIndex();
        if (current != null && !AudioItem.isSameTrack(p.getItem(index), current)) {
            index = 0;
            while (index < p.size() && !AudioItem.isSameTrack(p.getItem(index), current)) {
                index++;
            }
        }
        p.setCurrentIndex(index);
        playlist = p;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * With play-on-load set, the list's current item starts playing at once.
     */
    public void setPlaylist(Playlist p) {
        playlist = p;
        if (playOnLoad && p != null && p.getCurrentItem() != null) {
            play(new Intent(getPlayAction()));
        }
    }

    public void setPlayOnLoad(boolean playOnLoad) {
        this.playOnLoad = playOnLoad;
    }

    /**
     * Plays the item at the TRACK_INDEX extra (default: the list's current item), or resumes it
     * when it is the paused sound.
     */
    void play(Intent intent) {
        if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        if (!playlist.isValidIndex(index)) {
            broadcastError(getString(R.string.audio_error_no_sound));
            return;
        }
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (state == PlaybackState.Paused && index == playlist.getCurrentIndex()
                && AudioItem.isSameTrack(loadedItem, playlist.getItem(index))) {
            // The paused player is still prepared: resume it the way a fresh one starts.
            onPrepared(player);
            return;
        }
        playlist.setCurrentIndex(index);
        prepare(playlist.getCurrentItem());
    }

    /**
     * Loads the item into the player and prepares it; onPrepared starts it.
     */
    private void prepare(AudioItem item) {
        handler.removeCallbacks(positionTick);
        if (player == null) {
            player = new MediaPlayer();
            mediaControl = new PlayerControl();
        } else {
            player.reset();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            player.setAudioAttributes(getAudioAttributes());
        } else {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                completed();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                broadcastError(getString(R.string.audio_error_cannot_play, getTitle()));
                stop();
                return true;
            }
        });
        loadedItem = item;
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                String path = (folder == null || folder.isEmpty()) ? item.url : folder + "/" + item.url;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.url);
            }
        } catch (IOException | IllegalArgumentException | SecurityException e) {
            broadcastError(getString(R.string.audio_error_cannot_play, item.title));
            stop();
            return;
        }
        player.prepareAsync();
        setState(item.isAsset() ? PlaybackState.Preparing : PlaybackState.Buffering);
        sendTrackChanged();
        onUrlChanged(item.url);
    }

    /**
     * End of a sound: OFF stops, ONE_TRACK plays it again, ALL_TRACKS goes on and wraps.
     */
    private void completed() {
        handler.removeCallbacks(positionTick);
        onPlaybackCompleted();
        if (getRepeatMode() != Playlist.RepeatMode.OFF && playlist.advance(Playlist.AdvanceMode.AUTO)) {
            prepare(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    /**
     * Requests audio focus, then starts the prepared player and reports its position.
     */
    void startPlayer() {
        requestFocus();
        player.start();
        handler.removeCallbacks(positionTick);
        positionTick.run();
    }

    /**
     * Pauses a playing sound; releaseFocus also gives up audio focus.
     */
    void pause(boolean releaseFocus) {
        if (state != PlaybackState.Playing) {
            return;
        }
        player.pause();
        handler.removeCallbacks(positionTick);
        broadcastPosition();
        if (releaseFocus) {
            releaseFocus();
        }
        setNotification(getTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
        setState(PlaybackState.Paused);
    }

    void pauseIfPlaying() {
        pause(false);
    }

    void playIfPaused(Intent intent) {
        if (state == PlaybackState.Paused) {
            play(intent);
        }
    }

    /**
     * Stops and releases the player, leaves the foreground and gives up audio focus.
     */
    void stop() {
        handler.removeCallbacks(positionTick);
        if (player != null) {
            // release() also stops it, and is valid in every state, including after an error.
            player.release();
            player = null;
            mediaControl = null;
        }
        loadedItem = null;
        stopForeground(true);
        releaseFocus();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    void skip() {
        if (playlist != null && playlist.advance(Playlist.AdvanceMode.MANUAL)) {
            changeTrack();
        }
    }

    void rewind() {
        if (playlist != null && playlist.previous()) {
            changeTrack();
        }
    }

    /**
     * After the current index moved: a loaded sound gives way to the new one, which plays when
     * a sound was playing or about to.
     */
    private void changeTrack() {
        if (state == PlaybackState.Paused) {
            stop();
        } else if (state == PlaybackState.Stopped) {
            // Screens redraw their rows on a state change, so a move while stopped reports one too.
            setState(PlaybackState.Stopped);
        }
        if (state == PlaybackState.Stopped) {
            sendTrackChanged();
        } else {
            prepare(playlist.getCurrentItem());
        }
    }

    /**
     * Plays the URL extra as a one-item remote list.
     */
    void handleUrl(Intent intent) {
        String url = intent.getStringExtra(EXTRA_URL);
        if (url == null) {
            broadcastError(getString(R.string.audio_error_no_url));
            return;
        }
        String title = intent.getStringExtra(EXTRA_TITLE);
        playlist = new Playlist.Expander(url, 1)
                .processData(new String[]{url}, new String[]{title != null ? title : url},
                        new String[]{""}, new String[]{"remote"})
                .build();
        Intent playIntent = new Intent(getPlayAction());
        playIntent.putExtra(EXTRA_TRACK_INDEX, 0);
        play(playIntent);
    }

    /**
     * Drops the current remote stream, so the next play opens it afresh.
     */
    public void resetStream() {
        if (isStreamingTrack() && state != PlaybackState.Stopped) {
            stop();
        }
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /**
     * Records the state, broadcasts it and calls the matching playback hook.
     */
    void setState(PlaybackState newState) {
        state = newState;
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
        if (newState == PlaybackState.Playing) {
            onPlaybackStarted();
        } else if (newState == PlaybackState.Paused) {
            onPlaybackPaused();
        } else if (newState == PlaybackState.Stopped) {
            onPlaybackStopped();
        }
    }

    /**
     * Puts the service in the foreground with a notification showing the text.
     */
    void setNotification(String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .setShowWhen(false);
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (open != null) {
            open.putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, 0));
        }
        startForeground(R.id.audio_player_notification, builder.build());
    }

    String getTitle() {
        return getCurrentTitle();
    }

    public String getCurrentTitle() {
        AudioItem item = getCurrentItem();
        return (item != null) ? item.title : getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return (playlist != null) ? playlist.getCurrentItem() : null;
    }

    public int getCurrentIndex() {
        return (playlist != null) ? playlist.getCurrentIndex() : -1;
    }

    public boolean hasTrack() {
        return getCurrentItem() != null;
    }

    /**
     * The position in milliseconds of the loaded sound, -1 when none is playing or paused.
     */
    public int getCurrentPosition() {
        return (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused))
                ? player.getCurrentPosition() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isBuffering() {
        return state == PlaybackState.Preparing || state == PlaybackState.Buffering;
    }

    public boolean isStreamingTrack() {
        AudioItem item = getCurrentItem();
        return item != null && item.isRemote();
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    private Intent newBroadcast(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void broadcastPosition() {
        Intent intent = newBroadcast("POSITION_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", Math.max(getCurrentPosition(), 0));
        broadcastManager.sendBroadcast(intent);
    }

    private void sendTrackChanged() {
        Intent track = newBroadcast("TRACK_CHANGED");
        track.putExtra(EXTRA_TRACK_INDEX, getCurrentIndex());
        broadcastManager.sendBroadcast(track);
        Intent text = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(EXTRA_TITLE, getCurrentTitle());
        broadcastManager.sendBroadcast(text);
    }

    private void broadcastError(String message) {
        Intent intent = newBroadcast("ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The current MediaPlayer as a MediaControl: it can act once prepared.
     */
    private final class PlayerControl implements MediaControl {
        @Override
        public boolean supports(Action action) {
            return state == PlaybackState.Playing || state == PlaybackState.Paused;
        }

        @Override
        public void seekTo(int positionMillis) {
            player.seekTo(positionMillis);
        }
    }

    /**
     * Requests and abandons audio focus for this service; losing focus pauses playback.
     */
    final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(int streamType) {
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // Every loss (permanent, transient, or duck, which this player does not do) is negative.
            if (focusChange < 0) {
                pause(true);
            }
        }
    }
}
