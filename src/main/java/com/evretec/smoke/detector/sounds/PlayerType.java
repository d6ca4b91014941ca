package com.evretec.smoke.detector.sounds;

/**
 * How remote sounds are played: streamed while they play, or downloaded first.
 */
public enum PlayerType {
    STREAM, DOWNLOAD
}
