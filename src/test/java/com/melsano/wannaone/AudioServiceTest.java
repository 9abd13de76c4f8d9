/*
 * Drives AudioService under Robolectric by calling onStartCommand directly and then advancing the
 * main looper's clock, so ShadowMediaPlayer's prepare delay and track ends happen without real
 * waiting. setUp gives every source the same timings, builds a playlist from the Audio377215
 * arrays for a new service, and turns each local broadcast into one string in events. The tests
 * check the playlist index, the player state and the order of those events.
 */
package com.melsano.wannaone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The playback service, with the test holding the media framework's info for every source. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Every source lasts 3000 ms and takes 50 ms to prepare; the tests idle in sums of these to
     * land just after a track has prepared or ended.
     */
    private static final int LENGTH = 3000, PREPARE = 50;

    private final List<String> events = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, PREPARE));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.melsano.wannaone.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the text after the last dot, so a TRACK_CHANGED action under the broadcast
                // prefix is stored as TRACK_CHANGED.
                String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                String state = intent.getStringExtra("com.melsano.wannaone.extra.STATE");
                String error = intent.getStringExtra("com.melsano.wannaone.extra.ERROR_MESSAGE");
                // A STATE extra wins and is stored alone, such as Playing; failing that, an error
                // message gives ERROR:Could not play Energetic; otherwise only the action suffix
                // is kept.
                events.add(state != null ? state : error != null ? action + ":" + error : action);
            }
        }, filter);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.basePath = "Audio377215/playlist_841265_750743_377215";
        builder.ownerName = "com.melsano.wannaone.Audio377215";
        playlist = builder.addTracks(app, R.array.Audio377215_track_files, R.array.Audio377215_track_titles,
                R.array.Audio377215_track_descriptions, R.array.Audio377215_track_types).build();
        service = Robolectric.setupService(AudioService.class);
        service.setPlaylist(playlist);
    }

    /**
     * An index below zero leaves TRACK_INDEX out, so the service keeps its current track; the
     * PREPARE idle afterwards lets a play request finish preparing before the caller asserts.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, service, AudioService.class);
        if (index >= 0) {
            intent.putExtra("com.melsano.wannaone.extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        idle(PREPARE);
    }

    /**
     * Moves the main looper's clock forward by millis and runs every task due in that span, which
     * is how the shadow player's prepare and completion callbacks fire.
     */
    private void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Time from zero: track 0 is playing at 50 ms and ends at 3050 ms, and track 1 has prepared by
     * 3100 ms, where the next asserts run.
     */
    @Test
    public void playsTwoTracksInARowThenPausesAndResumes() {
        send(service.getPlayAction(), 0);
        assertEquals("Energetic", service.getNowPlayingText());
        assertEquals(LENGTH, service.getDuration());
        idle(LENGTH + PREPARE);
        assertEquals("Beautiful", service.getCurrentItem().title);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
        idle(1000);
        send(service.getPauseAction(), -1);
        int position = service.getPosition();
        idle(2000);
        assertEquals(position, service.getPosition());
        // Index 1 is the loaded track, so this resumes: the events gain only Playing, with no
        // TRACK_CHANGED or Preparing.
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals(List.of("TRACK_CHANGED", "Preparing", "Playing", "TRACK_CHANGED", "Preparing", "Playing",
                "Paused", "Playing"), events);
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 3);
        // With OFF, next from index 3, the last track, leaves the index at 3; only the end of that
        // track stops playback and sets the index to -1.
        send(service.getNextAction(), -1);
        assertEquals(3, playlist.getCurrentIndex());
        idle(LENGTH + PREPARE);
        assertTrue(service.isStopped());
        assertEquals(-1, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        // Under ONE_TRACK the end of track 1 plays the same track again, yet an explicit next
        // still advances to 2.
        idle(LENGTH + PREPARE);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        send(service.getNextAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Under ALL_TRACKS next goes from 2 to 3 and then wraps to 0, previous from 0 wraps back
        // to 3, and the natural end of 3 wraps to 0 again.
        send(service.getNextAction(), -1);
        send(service.getNextAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        send(service.getPreviousAction(), -1);
        assertEquals(3, playlist.getCurrentIndex());
        idle(LENGTH + PREPARE);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Energetic", service.getCurrentItem().title);
    }

    /**
     * Both failures should leave the service stopped, with a last broadcast naming the track's
     * title: first a folder with no files, then a source that fails while playing.
     */
    @Test
    public void unreadableSourceEndsInError() {
        playlist.folder = "Audio377215/missing";
        send(service.getPlayAction(), 0);
        assertTrue(service.isStopped());
        assertEquals("ERROR:Could not play Energetic", events.get(events.size() - 1));

        // a source the media framework fails on while playing
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(LENGTH, PREPARE);
            // The error fires 500 ms into playback, with 1 and -1004 passed as the what and extra
            // values; the 1000 ms idle below passes that point.
            info.scheduleErrorAtOffset(500, 1, -1004);
            return info;
        });
        send(service.getPlayAction(), 3);
        idle(1000);
        assertTrue(service.isStopped());
        assertEquals("ERROR:Could not play Wanna One Live Radio", events.get(events.size() - 1));
    }

    /**
     * The play request names a playlist id the service does not hold and carries a PendingIntent
     * for the Audio377216 manager's load intent; once that manager has loaded, the TITLE extra
     * picks the track even though TRACK_INDEX is 0.
     */
    @Test
    public void playRequestForAnotherPlaylistLoadsItThenPlays() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.ownerName = "com.melsano.wannaone.Audio377216";
        Playlist saved = builder.addTracks(app, R.array.Audio377216_track_files, R.array.Audio377216_track_titles,
                R.array.Audio377216_track_descriptions, R.array.Audio377216_track_types).build();
        new Playlist.PlaylistStore(saved).write(app, "Audio377216_playlist.json");
        Intent load = Audio377216_PlaylistManager.createLoadIntent(app, "Audio377216_playlist.json");
        // the saved order has Light second; the title names the track
        service.onStartCommand(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra("com.melsano.wannaone.extra.TRACK_INDEX", 0)
                .putExtra("com.melsano.wannaone.extra.PLAYLIST_ID", saved.id)
                .putExtra("com.melsano.wannaone.extra.TITLE", "Light")
                .putExtra("com.melsano.wannaone.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7, load, 0)), 0, 2);
        // Robolectric records started services instead of running them, so this shows the
        // PendingIntent was sent; the manager's handler then runs by hand on the test thread.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), started.getAction());
        Robolectric.setupService(Audio377216_PlaylistManager.class).onHandleIntent(started);
        idle(PREPARE);
        assertEquals(saved.id, service.getPlaylist().id);
        assertEquals("Light", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://stream.wannaone.test:8089/live", "Live", "On air",
                AudioItem.TrackType.parse("stream"));
        item.artist = "Wanna One";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // Rewinds the parcel; without this, reading would begin after the written data.
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(copy.isSameAs(item));
        assertEquals("On air", copy.description);
        assertEquals("Wanna One", copy.artist);
        assertTrue(copy.trackType.isLiveStream());
    }
}
