package com.evretec.smoke.detector.sounds;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A screen's list of sounds with its current position and play modes. Built from the screen's
 * resource arrays by an Expander, stored in and read back from a private JSON file by a Loader.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum PlaylistType {
        MANUAL
    }

    /**
     * MANUAL is the next button; AUTO is the player moving on at the end of a sound.
     */
    public enum AdvanceMode {
        MANUAL,
        AUTO
    }

    public String id;
    public int version;
    public String title;
    public String description;
    public long created;
    public long modified;
    /**
     * Asset folder of the items; "" is the assets root.
     */
    public String folder = "";
    public List<AudioItem> items = new ArrayList<>();
    /**
     * -1 when no item is current.
     */
    public int currentIndex = -1;
    public RepeatMode repeatMode;
    public ShuffleMode shuffleMode;
    public PlaylistType sourceType;
    public String sourceClass;
    public String resourceKey;
    public String filesKey;

    private Playlist() {
    }

    /**
     * A copy of the playlist the loader read.
     */
    public Playlist(Loader loader, Context context) {
        Playlist source = loader.playlist;
        id = source.id;
        version = source.version;
        title = source.title;
        description = source.description;
        created = source.created;
        modified = source.modified;
        folder = source.folder;
        items = new ArrayList<>(source.items);
        currentIndex = source.currentIndex;
        repeatMode = source.repeatMode;
        shuffleMode = source.shuffleMode;
        sourceType = source.sourceType;
        sourceClass = source.sourceClass;
        resourceKey = source.resourceKey;
        filesKey = source.filesKey;
    }

    /**
     * Calling any static member runs the class's static initialization; this one does nothing else.
     */
    static void ensureInitialized() {
    }

    /**
     * Whether the calling screen's playlist file, <SimpleClassName>_playlist.json, exists.
     */
    static boolean isSaved(Context context) {
        return context.getFileStreamPath(context.getClass().getSimpleName() + "_playlist.json").exists();
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int i) {
        return (i >= 0) && (i < items.size());
    }

    /**
     * Null for an invalid index.
     */
    AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An invalid index is ignored.
     */
    void setCurrentIndex(int i) {
        if (isValidIndex(i)) {
            currentIndex = i;
        }
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the item before; from the first it wraps to the last only with ALL_TRACKS.
     * Returns false when the index did not move.
     */
    boolean previous() {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        int index = currentIndex - 1;
        if (index < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            index = count - 1;
        }
        currentIndex = index;
        return true;
    }

    /**
     * Moves to the next item; from the last it wraps to the first only with ALL_TRACKS. With AUTO
     * and ONE_TRACK the current item stays. Returns false when there is nothing to play next.
     */
    boolean advance(AdvanceMode mode) {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        if ((mode == AdvanceMode.AUTO) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
            return true;
        }
        int index = currentIndex + 1;
        if (index >= count) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            index = 0;
        }
        currentIndex = index;
        return true;
    }

    /**
     * True when the index names an item with a url.
     */
    boolean canPlayAt(int i) {
        String url = urlAt(i);
        return (url != null) && (url.length() > 0);
    }

    /**
     * The item's url, or null for an invalid index.
     */
    String urlAt(int i) {
        AudioItem item = getItem(i);
        return (item != null) ? item.url : null;
    }

    /**
     * True when the other is the same list (same id), whatever its version or position.
     */
    boolean matches(Playlist other) {
        return (other != null) && EqualsUtil.areEqual(id, other.id);
    }

    /**
     * Reads a playlist from, or writes one to, an app-private JSON file. The manager may cancel a
     * running load from another thread by setting state to CANCELLED.
     */
    public static class Loader {

        public enum LoaderState {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED,
            FAILED
        }

        /**
         * When the file's playlist was saved (System.currentTimeMillis()).
         */
        public long timestamp;
        public volatile LoaderState state = LoaderState.PENDING;
        private Playlist playlist;

        public Loader() {
        }

        /**
         * A loader that saves this playlist.
         */
        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when the file is absent and IOException when it holds no
         * valid playlist. A cancel stops it before parsing or between items.
         */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            try {
                String text;
                try (InputStream in = context.openFileInput(filename)) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, read);
                    }
                    text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
                }
                if (isCancelled()) {
                    return;
                }
                Playlist result = new Playlist();
                JSONObject json = new JSONObject(text);
                timestamp = json.getLong("savedAt");
                result.id = readString(json, "id");
                result.version = json.getInt("version");
                result.title = readString(json, "title");
                result.description = readString(json, "description");
                result.created = json.getLong("created");
                result.modified = json.getLong("modified");
                result.folder = readString(json, "folder");
                result.currentIndex = json.getInt("currentIndex");
                result.repeatMode = json.isNull("repeatMode") ? null : RepeatMode.valueOf(json.getString("repeatMode"));
                result.shuffleMode = json.isNull("shuffleMode") ? null : ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.sourceType = json.isNull("sourceType") ? null : PlaylistType.valueOf(json.getString("sourceType"));
                result.sourceClass = readString(json, "sourceClass");
                result.resourceKey = readString(json, "resourceKey");
                result.filesKey = readString(json, "filesKey");
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); ++i) {
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject entry = array.getJSONObject(i);
                    AudioItem item = new AudioItem(readString(entry, "title"), readString(entry, "url"),
                                                   readString(entry, "description"),
                                                   AudioItem.Stream.valueOf(entry.getString("stream")));
                    item.artist = readString(entry, "artist");
                    item.album = readString(entry, "album");
                    item.year = readString(entry, "year");
                    result.items.add(item);
                }
                playlist = result;
            }
            catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException("Malformed playlist file " + filename, e);
            }
            catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            if (!isCancelled()) {
                state = LoaderState.DONE;
            }
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            timestamp = System.currentTimeMillis();
            try {
                JSONObject json = new JSONObject();
                json.put("savedAt", timestamp);
                json.put("id", playlist.id);
                json.put("version", playlist.version);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("created", playlist.created);
                json.put("modified", playlist.modified);
                json.put("folder", playlist.folder);
                json.put("currentIndex", playlist.currentIndex);
                json.put("repeatMode", (playlist.repeatMode != null) ? playlist.repeatMode.name() : null);
                json.put("shuffleMode", (playlist.shuffleMode != null) ? playlist.shuffleMode.name() : null);
                json.put("sourceType", (playlist.sourceType != null) ? playlist.sourceType.name() : null);
                json.put("sourceClass", playlist.sourceClass);
                json.put("resourceKey", playlist.resourceKey);
                json.put("filesKey", playlist.filesKey);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject entry = new JSONObject();
                    entry.put("title", item.title);
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("year", item.year);
                    entry.put("url", item.url);
                    entry.put("description", item.description);
                    entry.put("stream", item.stream.name());
                    array.put(entry);
                }
                json.put("items", array);
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Cannot write playlist file " + filename, e);
            }
            catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            state = LoaderState.DONE;
        }

        /**
         * A missing or null value reads as null (put drops a key whose value is null).
         */
        private static String readString(JSONObject json, String name) throws JSONException {
            return json.isNull(name) ? null : json.getString(name);
        }
    }

    /**
     * Builds a playlist from the parallel resource arrays of a screen: either a new list for the
     * screen (id taken from playlistKey) or a new build of an existing list (same id, next
     * version). The manager may cancel it from another thread.
     */
    public static class Expander {

        public enum ExpanderState {
            PENDING,
            READY,
            RUNNING,
            DONE,
            CANCELLED
        }

        public String playlistKey;
        public String title;
        public String description;
        public String sourceClass;
        public long created;
        public long modified;
        public PlaylistType sourceType;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public volatile ExpanderState state = ExpanderState.PENDING;
        private final String id;
        private final int version;
        private final List<AudioItem> items = new ArrayList<>();

        /**
         * A new list for a screen; its sounds sit at the root of assets/.
         */
        public Expander(Context context) {
            id = null;
            version = 1;
            created = System.currentTimeMillis();
            modified = created;
        }

        /**
         * A new build of the list with this id.
         */
        public Expander(String id, int version) {
            this.id = id;
            this.version = version + 1;
            modified = System.currentTimeMillis();
        }

        /**
         * Makes one item per entry of the four parallel arrays, replacing any earlier ones. A
         * cancel stops it between items.
         */
        public Expander processData(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (isCancelled()) {
                return this;
            }
            state = ExpanderState.RUNNING;
            items.clear();
            for (int i = 0; i < files.length; ++i) {
                if (isCancelled()) {
                    return this;
                }
                items.add(new AudioItem(titles[i], files[i], descriptions[i], AudioItem.fromType(types[i])));
            }
            if (!isCancelled()) {
                state = ExpanderState.DONE;
            }
            return this;
        }

        /**
         * The playlist of the items made so far; the first item, if any, is current.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = (id != null) ? id : playlistKey;
            playlist.version = version;
            playlist.title = title;
            playlist.description = description;
            playlist.created = created;
            playlist.modified = modified;
            playlist.items = new ArrayList<>(items);
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.sourceType = sourceType;
            playlist.sourceClass = sourceClass;
            return playlist;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
