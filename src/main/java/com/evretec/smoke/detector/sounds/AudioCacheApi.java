package com.evretec.smoke.detector.sounds;

/**
 * What the audio cache offers its users; AudioCacheService implements it. Holds the listener
 * through which cache item state changes are reported.
 */
public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String id, CacheItem.State status);
    }
}
