package com.evretec.smoke.detector.sounds;

/**
 * One entry of the audio cache: whether its file is cached (flagged), the full path of that file,
 * its state and its size.
 */
public class CacheItem {

    public enum State {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public boolean flagged;
    /**
     * Full path of the cached file, "" when none.
     */
    public String fileName = "";
    public State state = State.NONE;
    public int size;

    /**
     * A new empty item, returned where no item exists.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.flagged = flagged;
        item.fileName = fileName;
        item.state = state;
        item.size = size;
        return item;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CacheItem)) {
            return false;
        }
        CacheItem other = (CacheItem) o;
        return flagged == other.flagged && size == other.size && state == other.state
                && fileName.equals(other.fileName);
    }

    @Override
    public int hashCode() {
        return (fileName.hashCode() * 31 + state.hashCode()) * 31 + size + (flagged ? 1 : 0);
    }
}
