package com.evretec.smoke.detector.sounds;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One sound of a playlist: a bundled asset (url relative to the playlist folder), a remote file
 * or a live stream (url is a network address). Parcelable, so it travels in intents and saved
 * state.
 */
public class AudioItem implements Parcelable {

    /**
     * Where the sound comes from, as named by the track types array.
     */
    public enum Stream {
        ASSET,
        REMOTE,
        LIVE;

        boolean isLive() {
            return this == LIVE;
        }
    }

    private static final AudioItem NONE = new AudioItem("", null, "", Stream.ASSET);

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.stream = Stream.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public String title;
    public String artist = "";
    public String album = "";
    public String year = "";
    public String url;
    public String description;
    public Stream stream;

    public AudioItem(String title, String url, String description, Stream stream) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.stream = stream;
    }

    /**
     * "asset", "remote" or "live", in any case; anything else is an asset.
     */
    static Stream fromType(String trackType) {
        if ("remote".equalsIgnoreCase(trackType)) {
            return Stream.REMOTE;
        }
        if ("live".equalsIgnoreCase(trackType)) {
            return Stream.LIVE;
        }
        return Stream.ASSET;
    }

    /**
     * The one shared empty item; its url is null.
     */
    static AudioItem none() {
        return NONE;
    }

    /**
     * True when both items exist and their normalized urls are equal, ignoring case.
     */
    static boolean isSameTrack(AudioItem a, AudioItem b) {
        return (a != null) && (b != null) && normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
    }

    /**
     * Trims the url and drops one trailing '/'; null gives "".
     */
    static String normalizeUrl(String url) {
        if (url == null) {
            return "";
        }
        String result = url.trim();
        if (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    boolean isAsset() {
        return stream == Stream.ASSET;
    }

    /**
     * True for remote files and live streams: the url is a network address.
     */
    boolean isRemote() {
        return (stream == Stream.REMOTE) || (stream == Stream.LIVE);
    }

    /**
     * Only a network url means something outside the app, so only remote items are shared.
     */
    boolean isShareable() {
        return isRemote();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return EqualsUtil.areEqual(title, other.title) && EqualsUtil.areEqual(artist, other.artist)
                && EqualsUtil.areEqual(album, other.album) && EqualsUtil.areEqual(year, other.year)
                && EqualsUtil.areEqual(url, other.url) && EqualsUtil.areEqual(description, other.description)
                && (stream == other.stream);
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, artist, album, year, url, description, stream);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order here is the order CREATOR reads back.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(url);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(stream.name());
    }
}
