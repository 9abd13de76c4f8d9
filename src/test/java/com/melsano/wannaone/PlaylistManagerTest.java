/*
 * Runs the LOAD, EXPAND and CANCEL actions of three playlist manager services by building intents
 * under each manager's action prefix and calling onHandleIntent directly. run collects the
 * broadcasts that follow as a space-joined string such as PLAYLIST_NOT_LOADED:STALE. Results are
 * read back through each manager's static current playlist, which tests also set beforehand, so
 * that state carries from one manager and test to the next. The expand tests fetch remote
 * playlists from the ContentHost started once for the class.
 */
package com.melsano.wannaone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.melsano.wannaone.stubs.ContentHost;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

/** LOAD, EXPAND and SAVE of the three playlist managers, against the stand-in content host. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The managers read and write extras under this shared prefix, whichever action prefix they
     * use.
     */
    private static final String EXTRA = "com.melsano.wannaone.PlaylistManager.extra.";
    /**
     * All three managers use this one file name, so each loop pass overwrites what the previous
     * one saved.
     */
    private static final String FILE = "test_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();

    @BeforeClass
    public static void startHost() throws Exception {
        // start reuses an already running host, so a second call, even from another test class,
        // binds no new port.
        ContentHost.start();
    }

    /** Each manager with its prefix; the test hands it each started intent as Android would. */
    private List<Object[]> managers() {
        // Each call sets up three new service instances; an entry holds the action prefix, a
        // handler that calls onHandleIntent with the second argument ignored, and the service
        // itself for direct onStartCommand calls.
        List<Object[]> list = new ArrayList<>();
        Audio377215_PlaylistManager m15 = Robolectric.setupService(Audio377215_PlaylistManager.class);
        Audio377216_PlaylistManager m16 = Robolectric.setupService(Audio377216_PlaylistManager.class);
        Audio391447_PlaylistManager m47 = Robolectric.setupService(Audio391447_PlaylistManager.class);
        list.add(new Object[] {Audio377215_PlaylistManager.getActionPrefix(), (BiConsumer<Intent, Void>) (i, v) -> m15.onHandleIntent(i), m15});
        list.add(new Object[] {Audio377216_PlaylistManager.getActionPrefix(), (BiConsumer<Intent, Void>) (i, v) -> m16.onHandleIntent(i), m16});
        list.add(new Object[] {Audio391447_PlaylistManager.getActionPrefix(), (BiConsumer<Intent, Void>) (i, v) -> m47.onHandleIntent(i), m47});
        return list;
    }

    /**
     * The receiver is registered only for this one call, so the returned string holds just the
     * broadcasts that this action caused.
     */
    @SuppressWarnings("unchecked")
    private String run(Object[] manager, String action, Intent extras) {
        String prefix = (String) manager[0];
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Strips the prefix plus the 10 characters of broadcast., so prefix +
                // broadcast.PLAYLIST_SAVED is stored as PLAYLIST_SAVED, with any STATUS added
                // after a colon.
                events.add(intent.getAction().substring(prefix.length() + 10) + (status != null ? ":" + status : ""));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        events.clear();
        ((BiConsumer<Intent, Void>) manager[1]).accept(new Intent(prefix + "action." + action).putExtras(extras), null);
        // Local broadcasts sent asynchronously are delivered on the main looper, so they must run
        // here while the receiver is still registered.
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        return String.join(" ", events);
    }

    /**
     * Builds the Audio377216 tracks with a known owner, a folder of prefix/folder and ALL_TRACKS
     * repeat, so a loaded copy can be compared field by field.
     */
    private Playlist fromResources(String owner, String prefix) {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.ownerName = owner;
        builder.basePath = prefix + "/folder";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        return builder.addTracks(app, R.array.Audio377216_track_files, R.array.Audio377216_track_titles,
                R.array.Audio377216_track_descriptions, R.array.Audio377216_track_types).build();
    }

    /**
     * The same file is tried four ways for each manager: fresh loads, aged 25 hours is refused as
     * STALE unless MAX_AGE is given, cut short fails as ERROR_LOADING, and deleted reports
     * NOT_FOUND.
     */
    @Test
    public void loadTellsFreshStaleAndMissingFiles() throws Exception {
        Intent load = new Intent().putExtra(EXTRA + "FILENAME", FILE);
        for (Object[] manager : managers()) {
            Playlist saved = fromResources("owner." + manager[0], "Audio1");
            saved.setCurrentIndex(2);
            new Playlist.PlaylistStore(saved).write(app, FILE);
            assertEquals("PLAYLIST_LOADED", run(manager, "LOAD", load));
            Playlist loaded = current((String) manager[0]);
            // The loaded playlist's id is expected to equal the saved playlist's owner name.
            assertTrue(loaded.hasSameOrder(saved) && loaded.id.equals(saved.ownerName));
            assertEquals(2, loaded.getCurrentIndex());
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
            assertEquals("Audio1/folder", loaded.folder);

            File file = app.getFileStreamPath(FILE);
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            // Moves the saved time back 90,000,000 ms, which is 25 hours, so the default age limit
            // must be under 25 hours.
            json.put("saved", System.currentTimeMillis() - 25 * 3600 * 1000L);
            Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
            assertEquals("PLAYLIST_NOT_LOADED:STALE", run(manager, "LOAD", load));
            // createLoadIntent asks for any age
            assertEquals("PLAYLIST_LOADED", run(manager, "LOAD", new Intent().putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L)
                    .putExtra(EXTRA + "FILENAME", FILE)));

            // The file still exists but holds an unfinished JSON object that cannot be parsed.
            Files.write(file.toPath(), "{\"saved\":".getBytes(StandardCharsets.UTF_8));
            assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING", run(manager, "LOAD", load));
            assertTrue(file.delete());
            assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND", run(manager, "LOAD", load));
        }
    }

    /**
     * Picks the manager class by the number in the prefix; anything matching neither of the first
     * two falls to Audio391447.
     */
    private static Playlist current(String prefix) {
        return prefix.contains("377215") ? Audio377215_PlaylistManager.getCurrentPlaylist()
                : prefix.contains("377216") ? Audio377216_PlaylistManager.getCurrentPlaylist()
                : Audio391447_PlaylistManager.getCurrentPlaylist();
    }

    /**
     * For each manager, an empty base playlist becomes four remote tracks that keep the base id
     * and folder; SAVE_AFTER_EXPANDING then lets a LOAD of the same file give back the same order.
     */
    @Test
    public void expandFetchesTheRemotePlaylistThenSaves() throws Exception {
        Intent expand = new Intent().putExtra(EXTRA + "FILES_RES_ID", R.array.Audio391447_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio391447_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio391447_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio391447_track_types)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // Checked once before the loop, so a failure here points at the resource arrays rather
        // than a manager.
        assertTrue(Playlist.isExpandable(app, R.array.Audio391447_track_types, R.array.Audio391447_track_files));
        for (Object[] manager : managers()) {
            String prefix = (String) manager[0];
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
            builder.ownerName = "owner." + prefix;
            builder.basePath = "Audio391447/folder";
            Playlist base = builder.build();
            // Each manager keeps its own static current playlist, so the base goes to the manager
            // about to run.
            if (prefix.contains("377215")) Audio377215_PlaylistManager.setCurrentPlaylist(base);
            else if (prefix.contains("377216")) Audio377216_PlaylistManager.setCurrentPlaylist(base);
            else Audio391447_PlaylistManager.setCurrentPlaylist(base);

            assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", run(manager, "EXPAND", expand));
            Playlist expanded = current(prefix);
            assertEquals(base.id, expanded.id);
            assertEquals("Audio391447/folder", expanded.folder);
            assertEquals(4, expanded.getTrackCount());
            assertEquals("Never", expanded.getTrack(0).title);
            assertEquals("http://media.wannaone.test:8089/music/i_promise_you.wav", expanded.getTrackUrl(1));
            assertEquals("Spring Breeze", expanded.getTrack(2).title);

            assertEquals("PLAYLIST_LOADED", run(manager, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", FILE)));
            assertTrue(current(prefix).hasSameOrder(expanded));
        }
        // nothing to expand, and nothing to save to
        Audio391447_PlaylistManager.setCurrentPlaylist(null);
        // Index 2 is the Audio391447 manager, whose current playlist was just cleared.
        assertEquals("ERROR:ERROR_EXPANDING", run(managers().get(2), "EXPAND", expand));
    }

    /**
     * After CANCEL, both LOAD and EXPAND report a cancelled error and leave the current playlist
     * as the very same object; the base is set on all three managers so that whichever one runs
     * starts from it.
     */
    @Test
    public void cancelledManagerLoadsAndExpandsNothing() {
        Intent expand = new Intent().putExtra(EXTRA + "FILES_RES_ID", R.array.Audio391447_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio391447_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio391447_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio391447_track_types);
        for (Object[] manager : managers()) {
            String prefix = (String) manager[0];
            Playlist base = fromResources("owner." + prefix, "Audio1");
            Audio377215_PlaylistManager.setCurrentPlaylist(base);
            Audio377216_PlaylistManager.setCurrentPlaylist(base);
            Audio391447_PlaylistManager.setCurrentPlaylist(base);
            ((IntentService) manager[2]).onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
            assertEquals("ERROR:CANCELLED_LOADING", run(manager, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", FILE)));
            assertEquals("ERROR:CANCELLED_EXPANDING", run(manager, "EXPAND", expand));
            assertTrue(current(prefix) == base);
        }
    }

    /**
     * Expanding one pls entry gives two tracks: a live stream that takes its title from the pls
     * file, then a URL track that keeps the entry's description; version reads 2, where the
     * expander was given 1.
     */
    @Test
    public void expanderReadsPlsStreamsAndFailsOnAMissingFile() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("radio", 1);
        Playlist radio = expander.expand(new String[] {"http://media.wannaone.test:8089/playlists/radio.pls"},
                new String[] {"Radio"}, new String[] {"The station"}, new String[] {"url"}).getResult();
        assertEquals(2, radio.getTrackCount());
        assertTrue(radio.getTrack(0).trackType.isLiveStream());
        assertEquals("Wanna One Live Radio", radio.getTrack(0).title);
        assertEquals(AudioItem.TrackType.URL, radio.getTrack(1).trackType);
        assertEquals("The station", radio.getTrack(1).description);
        assertEquals(2, radio.version);

        // The m3u file is not on the host, and the expander yields a null result rather than an
        // empty playlist.
        assertNull(new Playlist.PlaylistExpander("radio", 1).expand(
                new String[] {"http://media.wannaone.test:8089/playlists/gone.m3u"},
                new String[] {"Gone"}, new String[] {""}, new String[] {"url"}).getResult());
    }
}
