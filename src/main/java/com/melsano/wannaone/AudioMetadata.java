/*
 * Holds four tags read once from a MediaMetadataRetriever when the object is built; the values
 * never change afterwards and the getters return them exactly as they were read.
 */
package com.melsano.wannaone;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file: title, artist, album and year. Any of them may be null.
 */
public class AudioMetadata {
    private final String title;
    private final String artist;
    private final String album;
    private final String year;

    /**
     * The retriever must already have its data source set. Each tag is read from it here exactly
     * once, and the retriever itself is not kept.
     */
    AudioMetadata(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    public String getTitle() { return title; }
    public String getArtist() { return artist; }
    public String getAlbum() { return album; }
    public String getYear() { return year; }
}
