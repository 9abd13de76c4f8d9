/*
 * Holds a track list, a cursor and an optional shuffled order of play, all guarded by the object's
 * lock so that the main thread and worker threads can read and move them. moveNext and
 * movePrevious step through positions in the order of play and map them back to track indices
 * through positionOf and trackAt, building a new random order whenever the old one no longer fits
 * the list. PlaylistExpander either builds a first version from resource arrays or fetches remote
 * M3U and PLS entries into a next version. PlaylistStore copies a playlist to JSON and reads it
 * back, and the static FOLDERS map carries the asset folder of an id to later expansions.
 */
package com.melsano.wannaone;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The tracks of one screen, with the cursor of the track being played and the repeat and shuffle
 * modes. Built from string-array resources (PlaylistExpander as builder), expanded in the
 * background (PlaylistExpander as expander) and saved to a file (PlaylistStore).
 */
public class Playlist {

    private static final String TAG = "Playlist";

    /** AUTOMATIC: the player goes on to the next track when one ends; MANUAL: it stops. */
    public enum AutoMode { MANUAL, AUTOMATIC }

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the cursor moves on: a user request, or the end of the track being played. */
    public enum AddReason { MANUAL, TRACK_ENDED }

    /**
     * Asset folder of each playlist id, noted when a playlist is built or loaded, so that an
     * expansion (which only knows the id) keeps the folder.
     */
    private static final Map<String, String> FOLDERS = new ConcurrentHashMap<String, String>();

    /** Equals ownerName (build() sets it), so PLAYLIST_ID means the same for every caller. */
    public String id;
    public String ownerName;
    /** 1 when built from the resources, one more after each expansion. */
    public int version;
    /** Folder of the assets, relative to which asset urls are opened. */
    public String folder;

    /**
     * Network settings taken from the expander that made the playlist, kept in the saved JSON.
     */
    public int connectTimeout = 15000;
    public String userAgent;
    public int readTimeout = 15000;
    public int maxRedirects = 5;

    public AutoMode autoMode = AutoMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    /**
     * Set by AudioService; toJson leaves it out, so a read playlist always starts as Stopped.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    /**
     * -1 means there is no cursor.
     */
    private int currentIndex = -1;
    /** Indices of tracks in the order SHUFFLE mode plays them; the rows keep the order of tracks. */
    private List<Integer> playOrder;

    /**
     * Package-private, so code outside the package gets playlists only through PlaylistExpander or
     * PlaylistStore.
     */
    Playlist() {
    }

    /** True when an entry of the resource playlist is a remote playlist to expand. */
    public static boolean isExpandable(final Context context, final int trackTypesArrayId, final int trackFilesArrayId) {
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(trackTypesArrayId);
        final String[] files = resources.getStringArray(trackFilesArrayId);
        // Loops over files; a shorter types array passes a null type for the remaining entries.
        for (int i = 0; i < files.length; i++) {
            if (new AudioItem(files[i], null, null, AudioItem.TrackType.parse(at(types, i))).isRemotePlaylist()) {
                return true;
            }
        }
        return false;
    }

    /** Called before the identity and match checks; playlists need no preparation for them. */
    public static void validate() {
    }

    /** The same playlist: the same id, or when either has none, the same tracks. */
    public boolean matches(final Playlist other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        // When both ids are set they decide alone, so two versions of a playlist still match after
        // an expansion changed the tracks.
        if (id != null && other.id != null) {
            return id.equals(other.id);
        }
        // When either id is missing, the check falls back to comparing tracks and shuffled order.
        return hasSameOrder(other);
    }

    public boolean isIdentical(final Playlist other) {
        // Identity only: two loaded copies of one playlist match but are not identical.
        return this == other;
    }

    /** The same tracks in the same order, and the same shuffled order of play. */
    public boolean hasSameOrder(final Playlist other) {
        if (other == null) {
            return false;
        }
        // Each list is copied under its own playlist's lock in turn, so the two locks are never
        // held together.
        final List<AudioItem> theirs = other.copyTracks();
        final List<AudioItem> ours = copyTracks();
        if (ours.size() != theirs.size()) {
            return false;
        }
        for (int i = 0; i < ours.size(); i++) {
            if (!AudioItem.areSame(ours.get(i), theirs.get(i))) {
                return false;
            }
        }
        // An order never built compares as empty, so an unshuffled playlist never equals a
        // shuffled one that has tracks.
        return copyPlayOrder().equals(other.copyPlayOrder());
    }

    synchronized List<AudioItem> copyTracks() {
        return new ArrayList<AudioItem>(tracks);
    }

    private synchronized List<Integer> copyPlayOrder() {
        return playOrder != null ? new ArrayList<Integer>(playOrder) : new ArrayList<Integer>();
    }

    public synchronized int getTrackCount() {
        return tracks.size();
    }

    public synchronized AudioItem getTrack(final int index) {
        // Out-of-range indices, including -1, give null.
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public synchronized AudioItem getCurrentTrack() {
        return getTrack(currentIndex);
    }

    public synchronized String getTrackUrl(final int index) {
        final AudioItem item = getTrack(index);
        return item != null ? item.url : null;
    }

    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    /** An index outside the list clears the cursor (-1). Another track starts the order of play. */
    public synchronized void setCurrentIndex(final int index) {
        final int before = currentIndex;
        // Example: with 3 tracks, 5 and -1 both become -1, while 2 stays 2.
        currentIndex = isValidIndex(index) ? index : -1;
        if (currentIndex != before) {
            // Only a change reorders; -1 is in no order, so clearing the cursor leaves the order
            // as it is.
            playFirst(currentIndex);
        }
    }

    public synchronized boolean isCurrentIndex(final int index) {
        // -1 is never current, even when no cursor is set.
        return index >= 0 && index == currentIndex;
    }

    public synchronized boolean isValidIndex(final int index) {
        return index >= 0 && index < tracks.size();
    }

    /**
     * The first track that areSame accepts wins when a track appears twice.
     */
    public synchronized int indexOf(final AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            if (AudioItem.areSame(tracks.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public synchronized int indexOfUrl(final String url) {
        for (int i = 0; i < tracks.size(); i++) {
            // Tracks without a url are skipped, and a null argument never matches.
            if (tracks.get(i).url != null && tracks.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /** Makes a new random order of play for SHUFFLE mode, starting from the current track. */
    public synchronized void shuffle() {
        playOrder = new ArrayList<Integer>();
        for (int i = 0; i < tracks.size(); i++) {
            playOrder.add(i);
        }
        // Uses the default random source; playFirst then puts the current track first, so moveNext
        // goes on from it.
        Collections.shuffle(playOrder);
        playFirst(currentIndex);
    }

    private void playFirst(final int index) {
        // Removes by value, not by position. Example: order [2,0,1] with index 1 becomes [1,2,0];
        // an index absent from the order, such as -1, changes nothing.
        if (playOrder != null && playOrder.remove(Integer.valueOf(index))) {
            playOrder.add(0, index);
        }
    }

    /** Where a track (or -1) stands in the order of play: the shuffled one in SHUFFLE mode. */
    private int positionOf(final int index) {
        // -1 gives position -1 in either mode, which makes moveNext start at position 0.
        return playlistMode == PlaylistMode.SHUFFLE ? order().indexOf(index) : index;
    }

    private int trackAt(final int position) {
        // The position must lie in 0..size-1; in SHUFFLE mode it is read from the order, which is
        // rebuilt first if it is stale.
        return playlistMode == PlaylistMode.SHUFFLE ? order().get(position) : position;
    }

    private List<Integer> order() {
        // Builds the order the first time it is needed in SHUFFLE mode, and rebuilds it when the
        // track count has changed.
        if (playOrder == null || playOrder.size() != tracks.size()) {
            shuffle();
        }
        return playOrder;
    }

    /**
     * Moves the cursor back in the order of play. Before the first track it goes to the last one
     * when all tracks repeat, and stays on the first otherwise. Without a cursor it goes to the
     * first track.
     */
    public synchronized void movePrevious() {
        if (tracks.isEmpty()) {
            // An empty list always leaves no cursor.
            currentIndex = -1;
        } else if (currentIndex < 0) {
            // Takes the track at the first position of the order of play.
            currentIndex = trackAt(0);
        } else if (positionOf(currentIndex) > 0) {
            // Example: shuffled order [2,0,1] with cursor 0, at position 1, moves to track 2.
            currentIndex = trackAt(positionOf(currentIndex) - 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            // The last position of the order; shuffled [2,0,1] gives track 1.
            currentIndex = trackAt(tracks.size() - 1);
        }
    }

    /**
     * Moves the cursor on in the order of play. When a track ends under ONE_TRACK the cursor stays.
     * After the last track it goes back to the first when all tracks repeat (reshuffled in SHUFFLE
     * mode); a user request otherwise stays on the last track, and an ended track leaves no cursor
     * (-1), so the player stops.
     */
    public synchronized void moveNext(final AddReason reason) {
        if (tracks.isEmpty()) {
            currentIndex = -1;
        } else if (reason == AddReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
            // the same track again
        } else if (positionOf(currentIndex) + 1 < tracks.size()) {
            // Example: SEQUENTIAL with 3 tracks moves cursor 1 to 2; SHUFFLE [2,0,1] moves cursor
            // 2, at position 0, to track 0.
            currentIndex = trackAt(positionOf(currentIndex) + 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            if (playlistMode == PlaylistMode.SHUFFLE) {
                // Clearing the cursor first stops shuffle() from moving the track that just ended
                // to the front, so the new round starts at a random track.
                currentIndex = -1;
                shuffle();
            }
            currentIndex = trackAt(0);
        } else if (reason == AddReason.TRACK_ENDED) {
            currentIndex = -1;
        }
    }

    private static String at(final String[] values, final int index) {
        // A null array, or one too short for the index, gives null instead of throwing.
        return values != null && index < values.length ? values[index] : null;
    }

    private static String optString(final JSONObject object, final String name) {
        // isNull is true for both a missing key and JSON null, and both become Java null.
        return object.isNull(name) ? null : object.optString(name, null);
    }

    /** The playlist as JSON, taken under its lock so the worker thread sees one state. */
    private synchronized JSONObject toJson() throws JSONException {
        final JSONObject object = new JSONObject();
        // Android's JSONObject.put with null removes the key, so null fields are left out of the
        // file and read back as null.
        object.put("id", id);
        object.put("ownerName", ownerName);
        object.put("version", version);
        object.put("folder", folder);
        object.put("connectTimeout", connectTimeout);
        object.put("userAgent", userAgent);
        object.put("readTimeout", readTimeout);
        object.put("maxRedirects", maxRedirects);
        object.put("autoMode", autoMode.name());
        object.put("repeatMode", repeatMode.name());
        object.put("playlistMode", playlistMode.name());
        // The cursor is saved but the shuffled order is not; a read playlist builds a new order
        // when SHUFFLE first needs one.
        object.put("currentIndex", currentIndex);
        final JSONArray array = new JSONArray();
        for (AudioItem item : tracks) {
            final JSONObject track = new JSONObject();
            track.put("url", item.url);
            track.put("title", item.title);
            track.put("description", item.description);
            track.put("artist", item.artist);
            track.put("album", item.album);
            track.put("year", item.year);
            track.put("type", item.trackType.name());
            array.put(track);
        }
        object.put("tracks", array);
        return object;
    }

    private static Playlist fromJson(final JSONObject object) throws JSONException {
        final Playlist playlist = new Playlist();
        playlist.id = optString(object, "id");
        playlist.ownerName = optString(object, "ownerName");
        // getInt and getString throw JSONException for a missing key, which PlaylistStore.read
        // reports as an unusable file.
        playlist.version = object.getInt("version");
        playlist.folder = optString(object, "folder");
        playlist.connectTimeout = object.getInt("connectTimeout");
        playlist.userAgent = optString(object, "userAgent");
        playlist.readTimeout = object.getInt("readTimeout");
        playlist.maxRedirects = object.getInt("maxRedirects");
        try {
            playlist.autoMode = AutoMode.valueOf(object.getString("autoMode"));
            playlist.repeatMode = RepeatMode.valueOf(object.getString("repeatMode"));
            playlist.playlistMode = PlaylistMode.valueOf(object.getString("playlistMode"));
        } catch (IllegalArgumentException e) {
            // Turns an unknown mode name into a JSONException, so it is handled like any other
            // unusable file.
            throw new JSONException("unknown mode: " + e.getMessage());
        }
        final JSONArray array = object.getJSONArray("tracks");
        for (int i = 0; i < array.length(); i++) {
            final JSONObject track = array.getJSONObject(i);
            final AudioItem item = new AudioItem(optString(track, "url"), optString(track, "title"),
                    optString(track, "description"), AudioItem.TrackType.valueOf(track.getString("type")));
            item.artist = optString(track, "artist");
            item.album = optString(track, "album");
            item.year = optString(track, "year");
            playlist.tracks.add(item);
        }
        // Set after the tracks are added, because setCurrentIndex turns an index outside them into
        // -1.
        playlist.setCurrentIndex(object.getInt("currentIndex"));
        return playlist;
    }

    /**
     * Builds a playlist from resources (Context constructor), or expands an existing playlist's
     * remote playlist entries in the background (id and version constructor).
     */
    public static class PlaylistExpander {

        /**
         * A builder starts IDLE and an expander PENDING; after construction only expand() changes
         * the state, to RUNNING and then DONE.
         */
        private static final int IDLE = 0, PENDING = 1, RUNNING = 2, DONE = 3;

        /**
         * Becomes the built playlist's folder and, when there is an id, its FOLDERS entry.
         */
        public String basePath;
        public AutoMode autoMode = AutoMode.AUTOMATIC;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * build() uses it as both id and ownerName.
         */
        public String ownerName;

        public int connectTimeout = 15000;
        public String userAgent;
        public int readTimeout = 15000;
        public int maxRedirects = 5;

        /**
         * Null for a builder; for an expander, the id of the playlist to expand.
         */
        private final String id;
        private final int version;
        /**
         * Filled by addTracks for build(); expand() collects into its own list.
         */
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        private volatile int state = IDLE;
        private volatile boolean cancelled;
        /**
         * The connection of the fetch under way, so that cancel() on another thread can disconnect
         * it.
         */
        private volatile HttpURLConnection connection;
        /**
         * Volatile, so a thread other than the one running expand() sees the finished playlist.
         */
        private volatile Playlist result;

        public PlaylistExpander(final Context context) {
            this.id = null;
            this.version = 1;
            // The package name is the builder's User-Agent; the id constructor leaves it null, and
            // then no User-Agent header is sent.
            this.userAgent = context.getPackageName();
        }

        public PlaylistExpander(final String id, final int version) {
            this.id = id;
            this.version = version;
            this.state = PENDING;
        }

        /** Adds one track per entry of the four string arrays. */
        public PlaylistExpander addTracks(final Context context, final int files, final int titles,
                final int descriptions, final int types) {
            final Resources resources = context.getResources();
            final String[] fileValues = resources.getStringArray(files);
            final String[] titleValues = resources.getStringArray(titles);
            final String[] descriptionValues = resources.getStringArray(descriptions);
            final String[] typeValues = resources.getStringArray(types);
            // Entries follow the files array; shorter title, description or type arrays give null
            // for the remaining tracks.
            for (int i = 0; i < fileValues.length; i++) {
                tracks.add(new AudioItem(fileValues[i], at(titleValues, i), at(descriptionValues, i),
                        AudioItem.TrackType.parse(at(typeValues, i))));
            }
            return this;
        }

        public Playlist build() {
            // A null ownerName gives a playlist with a null id, which matches others only by its
            // tracks and is never put in FOLDERS.
            final Playlist playlist = newPlaylist(ownerName, version, basePath);
            playlist.autoMode = autoMode;
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            // The AudioItem objects are shared, not copied, so two builds hold the same items.
            playlist.tracks.addAll(tracks);
            if (playlist.id != null && basePath != null) {
                FOLDERS.put(playlist.id, basePath);
            }
            return playlist;
        }

        private Playlist newPlaylist(final String owner, final int playlistVersion, final String playlistFolder) {
            final Playlist playlist = new Playlist();
            playlist.id = owner;
            playlist.ownerName = owner;
            playlist.version = playlistVersion;
            playlist.folder = playlistFolder;
            playlist.connectTimeout = connectTimeout;
            playlist.userAgent = userAgent;
            playlist.readTimeout = readTimeout;
            playlist.maxRedirects = maxRedirects;
            return playlist;
        }

        /**
         * Blocking: fetches every remote playlist entry and puts the tracks it lists in its place;
         * the other entries stay. The result is null when a fetch failed or on cancel.
         */
        public PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions,
                final String[] types) {
            // The call blocks until every fetch has ended or failed.
            state = RUNNING;
            final List<AudioItem> expanded = new ArrayList<AudioItem>();
            try {
                // cancelled is checked before each entry, so a cancel stops the loop at the next
                // entry.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    final AudioItem entry = new AudioItem(files[i], at(titles, i), at(descriptions, i),
                            AudioItem.TrackType.parse(at(types, i)));
                    if (entry.isRemotePlaylist()) {
                        expanded.addAll(fetch(entry));
                    } else {
                        expanded.add(entry);
                    }
                }
                if (!cancelled) {
                    // Version goes up by one, and the folder comes from FOLDERS because the
                    // expander knows only the id. The expander's modes are not applied, so the
                    // result has the defaults and no cursor.
                    final Playlist playlist = newPlaylist(id, version + 1, id != null ? FOLDERS.get(id) : null);
                    playlist.tracks.addAll(expanded);
                    result = playlist;
                }
            } catch (IOException e) {
                if (!cancelled) {
                    Log.w(TAG, "expanding " + id + " failed", e);
                }
            } finally {
                // Cleared so that a later cancel() does not disconnect a finished connection.
                connection = null;
                state = DONE;
            }
            return this;
        }

        private List<AudioItem> fetch(final AudioItem entry) throws IOException {
            URL url = new URL(entry.url);
            for (int redirects = 0; ; redirects++) {
                // Each hop opens a new connection and publishes it for cancel().
                final HttpURLConnection http = (HttpURLConnection) url.openConnection();
                connection = http;
                try {
                    http.setConnectTimeout(connectTimeout);
                    http.setReadTimeout(readTimeout);
                    // Redirects are followed by hand, so maxRedirects limits them and a relative
                    // Location resolves against the current url.
                    http.setInstanceFollowRedirects(false);
                    if (userAgent != null) {
                        http.setRequestProperty("User-Agent", userAgent);
                    }
                    final int code = http.getResponseCode();
                    if (code >= 300 && code < 400 && http.getHeaderField("Location") != null) {
                        // Example: with maxRedirects 5, five redirects are followed and a sixth
                        // 3xx response throws.
                        if (redirects >= maxRedirects) {
                            throw new IOException("too many redirects: " + entry.url);
                        }
                        url = new URL(url, http.getHeaderField("Location"));
                        // continue runs the finally block first, so this connection is
                        // disconnected before the next one opens.
                        continue;
                    }
                    if (code != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + code + ": " + url);
                    }
                    final List<String> lines = new ArrayList<String>();
                    final BufferedReader reader = new BufferedReader(
                            new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8));
                    // Lines are trimmed as they are read. A cancel ends reading early, and
                    // expand() then drops the result.
                    for (String line = reader.readLine(); line != null && !cancelled; line = reader.readLine()) {
                        lines.add(line.trim());
                    }
                    reader.close();
                    // A first line of [playlist], in any case, selects PLS; anything else is
                    // parsed as M3U.
                    final boolean pls = !lines.isEmpty() && lines.get(0).equalsIgnoreCase("[playlist]");
                    return pls ? parsePls(url, lines, entry) : parseM3u(url, lines, entry);
                } finally {
                    http.disconnect();
                }
            }
        }

        /** #EXTINF:length,title lines name the next entry; a length of -1 is a live stream. */
        private static List<AudioItem> parseM3u(final URL base, final List<String> lines, final AudioItem entry)
                throws IOException {
            final List<AudioItem> items = new ArrayList<AudioItem>();
            String title = null;
            boolean live = false;
            for (String line : lines) {
                if (line.startsWith("#EXTINF:")) {
                    final int comma = line.indexOf(',');
                    // Example: "#EXTINF:-1,Radio" gives length "-1", so live, and title "Radio";
                    // "#EXTINF:120" gives no title.
                    final String length = line.substring(8, comma >= 0 ? comma : line.length()).trim();
                    live = length.startsWith("-");
                    title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    items.add(track(new URL(base, line).toString(), title, live, entry));
                    title = null;
                    live = false;
                }
            }
            return items;
        }

        /** FileN, TitleN and LengthN keys; a Length of -1 is a live stream. */
        private static List<AudioItem> parsePls(final URL base, final List<String> lines, final AudioItem entry)
                throws IOException {
            // The TreeMap keeps entries in numeric order: File10 comes after File2.
            final Map<Integer, String[]> entries = new TreeMap<Integer, String[]>();
            for (String line : lines) {
                final int equals = line.indexOf('=');
                if (equals < 0) {
                    continue;
                }
                // Example: "File2=a.mp3" sets entry 2's file and "Title2=Song" sets its title,
                // whatever the case of the key.
                final String key = line.substring(0, equals).trim().toLowerCase();
                final String value = line.substring(equals + 1).trim();
                final String[] names = { "file", "title", "length" };
                for (int field = 0; field < names.length; field++) {
                    // Something must follow the name; a key such as "filex" fails the number parse
                    // and is ignored.
                    if (key.startsWith(names[field]) && key.length() > names[field].length()) {
                        try {
                            final int number = Integer.parseInt(key.substring(names[field].length()));
                            if (!entries.containsKey(number)) {
                                entries.put(number, new String[3]);
                            }
                            entries.get(number)[field] = value;
                        } catch (NumberFormatException e) {
                            // not a numbered entry key
                        }
                    }
                }
            }
            final List<AudioItem> items = new ArrayList<AudioItem>();
            for (String[] values : entries.values()) {
                // Entries without a File value, such as a lone Title3, are skipped.
                if (values[0] != null && values[0].length() > 0) {
                    items.add(track(new URL(base, values[0]).toString(), values[1],
                            values[2] != null && values[2].startsWith("-"), entry));
                }
            }
            return items;
        }

        private static AudioItem track(final String url, final String title, final boolean live, final AudioItem entry) {
            // An empty or missing title falls back to the remote entry's title, every track gets
            // the entry's description, and a live length makes a STREAM track rather than a URL
            // track.
            return new AudioItem(url, title != null && title.length() > 0 ? title : entry.title, entry.description,
                    live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.URL);
        }

        /**
         * Null until an expand() that neither failed nor was cancelled has finished.
         */
        public Playlist getResult() {
            return result;
        }

        /** Safe from any thread: a blocked fetch is cut off by closing its connection. */
        public void cancel() {
            cancelled = true;
            final HttpURLConnection http = connection;
            if (http != null) {
                http.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return state == RUNNING;
        }

        public boolean isPending() {
            return state == PENDING;
        }
    }

    /** Saves a playlist with its save time to a JSON file in the app's files dir, and reads it back. */
    public static class PlaylistStore {

        public enum CancelAction { NONE, CANCEL }

        /**
         * There is no IDLE: a store starts PENDING, and read() or write() moves it through RUNNING
         * to DONE.
         */
        private static final int PENDING = 1, RUNNING = 2, DONE = 3;

        /** Written from the main thread; a read stops when it is CANCEL. */
        public volatile CancelAction cancelAction = CancelAction.NONE;
        /**
         * Set by write() to the time of saving, and by read() from the file's saved key.
         */
        public long savedTimeMillis;

        private volatile int state = PENDING;
        /**
         * JSON copy taken by the playlist constructor; it is null for a reading store or when the
         * copy failed.
         */
        private JSONObject snapshot;
        /**
         * Null until read() parses a file.
         */
        private Playlist loaded;
        private boolean cancelled;
        private boolean failed;

        public PlaylistStore() {
        }

        /** Takes a copy of the playlist now, so a later change does not reach the file half-way. */
        public PlaylistStore(final Playlist playlist) {
            try {
                snapshot = playlist.toJson();
            } catch (JSONException e) {
                Log.w(TAG, "cannot copy playlist " + playlist.id, e);
            }
        }

        /** Throws FileNotFoundException when the file is missing; isFailed() for a file it cannot use. */
        public void read(final Context context, final String filename) throws IOException {
            state = RUNNING;
            try {
                // openFileInput throws FileNotFoundException for a missing file; the outer finally
                // still sets DONE.
                final InputStream in = context.openFileInput(filename);
                final StringBuilder text = new StringBuilder();
                try {
                    final BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                    final char[] buffer = new char[4096];
                    for (int count = reader.read(buffer); count >= 0; count = reader.read(buffer)) {
                        // Checked between 4096-char chunks; a cancel returns with nothing loaded,
                        // and both finally blocks still run.
                        if (cancelAction == CancelAction.CANCEL) {
                            cancelled = true;
                            return;
                        }
                        text.append(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                try {
                    final JSONObject object = new JSONObject(text.toString());
                    // A file without the saved key counts as unusable, like any other JSON error.
                    savedTimeMillis = object.getLong("saved");
                    loaded = fromJson(object);
                } catch (JSONException e) {
                    Log.w(TAG, "unusable playlist file " + filename, e);
                    failed = true;
                }
                // A cancel that arrives after the last chunk still marks the read as cancelled,
                // even though loaded is set.
                cancelled = cancelAction == CancelAction.CANCEL;
            } finally {
                state = DONE;
            }
        }

        public void write(final Context context, final String filename) throws IOException {
            state = RUNNING;
            try {
                // A store made with the no-argument constructor, or whose copy failed, cannot
                // write.
                if (snapshot == null) {
                    throw new IOException("no playlist to save");
                }
                savedTimeMillis = System.currentTimeMillis();
                // The save time is stored in the snapshot itself, so a second write replaces it
                // with a newer time.
                snapshot.put("saved", savedTimeMillis);
                // MODE_PRIVATE replaces any earlier file of the same name instead of appending to
                // it.
                final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(snapshot.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                // Wrapped so that write() reports every failure as an IOException.
                throw new IOException(e);
            } finally {
                state = DONE;
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isFailed() {
            return failed;
        }

        public boolean isRunning() {
            return state == RUNNING;
        }

        public boolean isPending() {
            return state == PENDING;
        }

        /** The playlist read from the file, with the same id, owner, modes, folder, cursor and tracks. */
        public Playlist toPlaylist(final Context context) {
            // Registers the file's folder under its id, so a later expansion of that id opens
            // assets from the same folder; the result is null when nothing was read.
            if (loaded != null && loaded.id != null && loaded.folder != null) {
                FOLDERS.put(loaded.id, loaded.folder);
            }
            return loaded;
        }
    }
}
