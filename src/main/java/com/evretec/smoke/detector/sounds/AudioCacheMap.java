package com.evretec.smoke.detector.sounds;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's entries, keyed by id (the item's URL); an entry is created the first time
 * anything is set on it. It is written to and read from a stream by AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater.
 */
public class AudioCacheMap {

    interface DeleteListener {
        void onDelete(String id, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(AudioCacheService.getBufferSize(), null);

    /**
     * Start of every written map, so that a file holding something else is refused.
     */
    private static final int MAGIC = 0x41434d31;

    /**
     * Concurrent, because CacheSyncTask and the saver read and change it off the main thread.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    private final int bufferSize;
    public AudioCacheApi.StatusListener statusListener;
    public DeleteListener deleteListener;

    AudioCacheMap(int bufferSize, DeleteListener deleteListener) {
        this.bufferSize = bufferSize;
        this.deleteListener = deleteListener;
    }

    /**
     * The item for the id, or null; a null id has none (ConcurrentHashMap refuses null keys).
     */
    private CacheItem find(String id) {
        return id != null ? items.get(id) : null;
    }

    private CacheItem obtain(String id) {
        CacheItem item = find(id);
        if (item == null) {
            item = new CacheItem();
            items.put(id, item);
        }
        return item;
    }

    void setSize(String id, int size) {
        obtain(id).size = size;
    }

    void setState(String id, int size, CacheItem.State state) {
        setSize(id, size);
        setStatus(id, state);
    }

    /**
     * Only a change of state is reported to statusListener.
     */
    void setStatus(String id, CacheItem.State state) {
        CacheItem item = obtain(id);
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(id, state);
            }
        }
    }

    void setCached(String id, boolean flag) {
        obtain(id).flagged = flag;
    }

    void setFilePath(String id, String path) {
        obtain(id).fileName = path;
    }

    /**
     * Adds copies of the other map's items that this map lacks. For an id in both, this map's
     * item is kept unless the other's is flagged (cached) and this one's is not.
     */
    void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            CacheItem theirs = entry.getValue();
            if (mine == null || (theirs.flagged && !mine.flagged)) {
                items.put(entry.getKey(), theirs.copy());
            }
        }
    }

    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.evretec.smoke.detector.sounds/cache/audio").getPath();
    }

    boolean isFileCached(String id) {
        CacheItem item = find(id);
        return item != null && item.flagged && item.fileName.length() > 0;
    }

    String getFilePath(String id) {
        CacheItem item = find(id);
        return item != null ? item.fileName : "";
    }

    String getTempPath(String id) {
        String path = getFilePath(id);
        return path.length() > 0 ? path + ".tmp" : "";
    }

    /**
     * A path in getDirectory() named by the MD5 of the id, with the URL's file extension if it has
     * one; the same id always gives the same path.
     */
    String createFilePath(String id) {
        String name;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(id.getBytes(StandardCharsets.UTF_8));
            name = String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(id);
        if (extension != null && extension.length() > 0) {
            name += "." + extension;
        }
        return new File(getDirectory(), name).getPath();
    }

    /**
     * Never null: CacheItem.empty() when there is no item for the id.
     */
    CacheItem getItem(String id) {
        CacheItem item = find(id);
        return item != null ? item : CacheItem.empty();
    }

    boolean hasItem(String id) {
        return find(id) != null;
    }

    CacheItem.State getState(String id) {
        CacheItem item = find(id);
        return item != null ? item.state : CacheItem.State.NONE;
    }

    /**
     * Writes every item (id, flagged, fileName, state name, size) after a marker and the count.
     * The stream is flushed, not closed.
     */
    void writeTo(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out, bufferSize));
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        data.writeInt(MAGIC);
        data.writeInt(snapshot.size());
        for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeBoolean(item.flagged);
            data.writeUTF(item.fileName);
            data.writeUTF(item.state.name());
            data.writeInt(item.size);
        }
        data.flush();
    }

    /**
     * Reads a map written by writeTo into a new map without listeners; anything else gives an
     * IOException.
     */
    static AudioCacheMap readFrom(InputStream in, int bufferSize) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(in, bufferSize));
        if (data.readInt() != MAGIC) {
            throw new IOException("Not an audio cache file");
        }
        AudioCacheMap map = new AudioCacheMap(bufferSize, null);
        int count = data.readInt();
        for (int i = 0; i < count; i++) {
            String id = data.readUTF();
            CacheItem item = new CacheItem();
            item.flagged = data.readBoolean();
            item.fileName = data.readUTF();
            try {
                item.state = CacheItem.State.valueOf(data.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown cache item state", e);
            }
            item.size = data.readInt();
            map.items.put(id, item);
        }
        return map;
    }

    /**
     * Maps are equal when they hold equal items under the same ids; listeners do not count.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof AudioCacheMap && items.equals(((AudioCacheMap) o).items);
    }

    @Override
    public int hashCode() {
        return items.hashCode();
    }
}
