/*
 * Describes one playlist entry and carries it between components as a Parcelable. The track type
 * decides behaviour. Only URL entries are cacheable, and assets are never shared. PLAYLIST entries
 * and urls ending in .m3u or .pls count as remote playlists. Comparisons look only at url, type
 * and title.
 */
package com.melsano.wannaone;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset, a remote file, a live stream or a remote playlist file that
 * is replaced by its tracks when the playlist is expanded.
 */
public class AudioItem implements Parcelable {

    /** Kind of track, parsed from the *_track_types string arrays. */
    public enum TrackType {
        ASSET, URL, STREAM, PLAYLIST;

        /** Parses a track type string; unknown or missing values count as a remote file. */
        public static TrackType parse(final String value) {
            // Matching trims and ignores case, so " Stream " gives STREAM, while "video" or null
            // falls back to URL.
            if (value != null) {
                for (TrackType type : values()) {
                    if (type.name().equalsIgnoreCase(value.trim())) {
                        return type;
                    }
                }
            }
            return URL;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.URL);

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String url;
    public TrackType trackType;

    public AudioItem(final String url, final String title, final String description, final TrackType trackType) {
        this.url = url;
        this.title = title;
        this.description = description;
        // A null type defaults to URL, so trackType is never null after construction.
        this.trackType = trackType != null ? trackType : TrackType.URL;
    }

    /** Shared "no item" sentinel. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** Only remote files can be downloaded to the cache. */
    public boolean isCacheable() {
        return trackType == TrackType.URL;
    }

    /** An asset's path means nothing outside the app, so only remote urls are shared. */
    public boolean shouldShareUrl() {
        return !isAsset() && url != null && url.length() > 0;
    }

    /** True for an entry of type playlist or one whose url names an m3u or pls file. */
    boolean isRemotePlaylist() {
        if (trackType == TrackType.PLAYLIST) {
            return true;
        }
        // Assets never count unless typed PLAYLIST, and a null url cannot be tested.
        if (isAsset() || url == null) {
            return false;
        }
        // Lowercasing and cutting at the first '?' makes "List.M3U?x=1" match, because the path
        // becomes "list.m3u".
        String path = url.toLowerCase();
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        return path.endsWith(".m3u") || path.endsWith(".pls");
    }

    public boolean isSameAs(final AudioItem other) {
        return areSame(this, other);
    }

    /** Null-safe: the same url, type and title. */
    public static boolean areSame(final AudioItem a, final AudioItem b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        // Description, artist, album and year are ignored, so two entries differing only there are
        // the same.
        return equal(a.url, b.url) && a.trackType == b.trackType && equal(a.title, b.title);
    }

    private static boolean equal(final String a, final String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // The field order must match createFromParcel: url, title, description, type name, then
        // artist, album and year.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        // The type is written by name and restored with valueOf, so both sides must use the same
        // constant names.
        out.writeString(trackType.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            // Java evaluates arguments left to right, so these four reads take url, title,
            // description and type in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
