/*
 * An AudioService subclass for soundboard playback that maps its own action strings onto the base
 * class's control methods. onStartCommand compares each intent's action against the five
 * getter-supplied actions plus three fixed strings and calls the matching base operation;
 * unmatched actions are ignored. Audio focus goes through audioFocusListener, using a lazily built
 * AudioFocusRequest from API 26 and the music stream below that, while focusState records whether
 * focus is held. onCreate registers a receiver that routes the system's becoming-noisy broadcast
 * into the same pause path, and onDestroy unregisters it.
 */
package com.evretec.smoke.detector.sounds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    @Override
    public final String getPlayAction() { return "com.evretec.smoke.detector.sounds.soundboard.action.PLAY"; }
    @Override
    public final String getPauseAction() { return "com.evretec.smoke.detector.sounds.soundboard.action.PAUSE"; }
    @Override
    public final String getStopAction() { return "com.evretec.smoke.detector.sounds.soundboard.action.STOP"; }
    @Override
    public final String getSkipAction() { return "com.evretec.smoke.detector.sounds.soundboard.action.SKIP"; }
    @Override
    public final String getRewindAction() { return "com.evretec.smoke.detector.sounds.soundboard.action.REWIND"; }

    /**
     * This and the other playback and URL callbacks are empty, so the service adds no reaction to
     * those events.
     */
    @Override
    protected final void onStatusUpdate(String status, long bytesRead) {

    }

    @Override
    protected final void onPlaybackStarted() {

    }

    @Override
    protected final void onPlaybackPaused() {

    }

    @Override
    protected final void onPlaybackStopped() {

    }

    @Override
    protected final void onPlaybackCompleted() {

    }

    @Override
    protected final void onUrlChanged(String url) {

    }

    @Override
    final int getKind() { return 1; }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service instance.
        return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    final int getServiceType() {
        return 2;
    }

    @Override
    final void play(Intent intent) {
        // Restart from the beginning when playback is already running.
        if (state == PlaybackState.Playing && mediaControl != null && mediaControl.supports(MediaControl.Action.SEEK_TO)) {
            // Seeks only while already playing and only if the player supports seeking; otherwise
            // the base play runs unchanged.
            mediaControl.seekTo(0);
        }
        super.play(intent);
    }

    @Override
    final void requestFocus() {
        // AudioFocusRequest exists only from API 26. Older versions request focus by stream type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Requests only when focus is not already HELD, so repeated calls don't re-request;
            // focusState becomes HELD only if the listener reports success.
            if (focusState != FocusState.HELD && audioFocusListener != null &&
                    audioFocusListener.requestFocus(getAudioFocusRequest()))
                focusState = FocusState.HELD;
        } else {
            if (focusState != FocusState.HELD && audioFocusListener != null &&
                    audioFocusListener.requestFocus(AudioManager.STREAM_MUSIC))
                focusState = FocusState.HELD;
        }
    }

    /**
     * Built on first use and then reused, so requestFocus and releaseFocus pass the same object
     * from API 26 on.
     */
    protected AudioFocusRequest audioFocusRequest = null;

    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        if (audioFocusRequest == null) {
            // Transient focus that lets others duck, with delayed gain accepted;
            // willPauseWhenDucked stops the system from lowering volume itself and leaves the duck
            // event to the listener.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusListener)
                    .build();
        }
        return audioFocusRequest;
    }

    @Override
    final void releaseFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Mirrors requestFocus: only held focus is abandoned, and the state becomes RELEASED
            // only on success, so a failed abandon leaves it HELD.
            if (focusState == FocusState.HELD && audioFocusListener != null &&
                    audioFocusListener.abandonFocus(getAudioFocusRequest()))
                focusState = FocusState.RELEASED;
        } else {
            if (focusState == FocusState.HELD && audioFocusListener != null &&
                    audioFocusListener.abandonFocus())
                focusState = FocusState.RELEASED;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered on the application context so onDestroy unregisters from the same context;
        // any exception here is swallowed and the service runs without noisy-output handling.
        try {
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter("android.media.AUDIO_BECOMING_NOISY"));
        } catch (Exception e) { }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // which the empty catch absorbs.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception e) { }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Runs once the MediaPlayer is prepared: state becomes Playing and the notification shows
        // the title followed by the playing string in parentheses, then the player starts.
        setState(PlaybackState.Playing);
        setNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is skipped and no action runs.
        if (intent != null) {
            final String action = intent.getAction();
            // The action is the argument to equals, so a null action fails every comparison
            // instead of throwing.
            if (getPlayAction() .equals(action)) {
                play(intent);
            } else if (getPauseAction() .equals(action)) {
                pause(true);
            } else if (getSkipAction() .equals(action)) {
                skip();
            } else if (getStopAction() .equals(action)) {
                stop();
            } else if (getRewindAction() .equals(action)) {
                rewind();
            } else if ("com.evretec.smoke.detector.sounds.soundboard.action.URL" .equals(action)) {
                handleUrl(intent);
            } else if ("com.evretec.smoke.detector.sounds.soundboard.action.PAUSE_IF_PLAYING" .equals(action)) {
                pauseIfPlaying();
            } else if ("com.evretec.smoke.detector.sounds.soundboard.action.PLAY_IF_PAUSED" .equals(action)) {
                playIfPaused(intent);
            }
        }
        return START_NOT_STICKY; // Don't restart the service if it dies.
    }

    // Pauses playback when the audio output becomes noisy (e.g. headphones unplugged).
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context ctx, Intent intent) {
            if (intent.getAction().equals("android.media.AUDIO_BECOMING_NOISY")) {
                // The intent goes straight into onStartCommand on this instance rather than
                // through startService, so its action alone selects the pause branch and the
                // component class set here is not used for routing.
                Intent service = new Intent(getPauseAction(), null, ctx, AudioService.class);
                service.putExtra("com.evretec.smoke.detector.sounds.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(service, 0, 0);
            }
        }
    };
}
