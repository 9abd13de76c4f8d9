/*
 * Holds the counts and song title that a stream server's status page reports, parsed from the
 * page's comma-separated body. A freshly built instance, such as the shared empty one, has every
 * count 0 (so streamStatus reads as offline) and an empty title.
 */
package com.melsano.wannaone;

/**
 * A live stream's status as its server's status page (7.html) reports it.
 */
public class ShoutcastStatus {
    private static final ShoutcastStatus EMPTY = new ShoutcastStatus();

    int currentListeners;
    /** 0 means the stream is offline. */
    int streamStatus;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String songTitle = "";

    /** The shared "no status" value. */
    public static ShoutcastStatus empty() {
        return EMPTY;
    }

    /**
     * Reads the body of a status page: CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
     * UNIQUELISTENERS,BITRATE,SONGTITLE. The song title may itself hold commas.
     */
    static ShoutcastStatus parse(String body) {
        // Tags are stripped first, across line breaks because of (?s), so a body wrapped in html
        // and body tags leaves only the comma-separated values.
        String text = body.replaceAll("(?s)<[^>]*>", "").trim();
        // The limit of 7 stops splitting after the sixth comma, so "2,1,9,100,2,128,Song, Live"
        // keeps "Song, Live" whole in fields[6]; a body with exactly six values gets an empty
        // title.
        String[] fields = text.split(",", 7);
        if (fields.length < 6) {
            throw new IllegalArgumentException("Not a stream status page");
        }
        ShoutcastStatus status = new ShoutcastStatus();
        // A non-numeric value makes parseInt throw NumberFormatException, which is also an
        // IllegalArgumentException, so callers see the same exception type as for too few fields.
        status.currentListeners = Integer.parseInt(fields[0].trim());
        status.streamStatus = Integer.parseInt(fields[1].trim());
        status.peakListeners = Integer.parseInt(fields[2].trim());
        status.maxListeners = Integer.parseInt(fields[3].trim());
        status.uniqueListeners = Integer.parseInt(fields[4].trim());
        status.bitrate = Integer.parseInt(fields[5].trim());
        status.songTitle = fields.length > 6 ? fields[6].trim() : "";
        return status;
    }

    /** Never null; empty when the stream names no song. */
    public String getSongTitle() {
        return songTitle;
    }
}
