package com.evretec.smoke.detector.sounds;

/**
 * Control over the media player an AudioService is currently using.
 */
public interface MediaControl {

    enum Action {
        PLAY, PAUSE, STOP, SEEK_TO
    }

    /**
     * Whether the player can carry out the action now.
     */
    boolean supports(Action action);

    void seekTo(int positionMillis);
}
