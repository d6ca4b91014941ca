package com.evretec.smoke.detector.sounds;

/**
 * Fixed audio cache settings: the cache is always on, and auto-caching (re-queueing items left
 * QUEUED) is always off; this app has no setting screen for either, so both are constants.
 */
final class AutoCacheSettings {

    private AutoCacheSettings() {
    }

    static boolean isEnabled() {
        return true;
    }

    static boolean isAutoCacheEnabled() {
        return false;
    }
}
