/*
 * Exercises Audio391447, whose playlist is either expanded fresh or reloaded from a saved JSON
 * file, under Robolectric on a 360x640 dp screen. setUp registers a local-broadcast receiver that
 * records the playlist manager's announcements in order, with their shared prefix stripped. The
 * activity is not built in setUp: each test calls open, with or without a launching intent, and
 * waits until the list holds four rows. Track info is reached by building a row's context menu,
 * selecting the items of group 6, and reading the dialog through the screen's showingTrackInfo
 * flag. closeScreen restores the status host, unregisters the receiver and destroys whatever
 * activity the controller holds.
 */
package com.melsano.wannaone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.melsano.wannaone.stubs.ContentHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** Audio391447 on its expandable playlist, as the program joins it (AndroidPart runs the services). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = Audio377215Test.FrameworkDialogs.class)
public class Audio391447Test {
    /**
     * Prefix of the playlist manager's broadcast actions. The receiver strips it, so told holds
     * short names such as PLAYLIST_LOADED.
     */
    private static final String MANAGER = "com.melsano.wannaone.Audio391447.PlaylistManager.broadcast.";
    /**
     * URL of the row at index 2. The retriever tags and the thrown exception in the tests are
     * keyed by it.
     */
    private static final String BREEZE = "http://media.wannaone.test:8089/music/spring_breeze.wav";

    private AndroidPart android;
    private ContentHost host;
    private ActivityController<Audio391447> controller;
    private Audio391447 screen;
    /** What the playlist manager told the screen: loaded, not loaded, expanded. */
    private final List<String> told = new ArrayList<>();
    private final BroadcastReceiver manager = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Arrival order is kept, so the assertions on told check the sequence as well as the
            // content.
            told.add(intent.getAction().substring(MANAGER.length()));
        }
    };

    @Before
    public void setUp() throws Exception {
        android = new AndroidPart();
        host = ContentHost.start();
        IntentFilter filter = new IntentFilter(MANAGER + "PLAYLIST_LOADED");
        filter.addAction(MANAGER + "PLAYLIST_NOT_LOADED");
        filter.addAction(MANAGER + "PLAYLIST_EXPANDED");
        // Broadcasts that carry CATEGORY_DEFAULT match only because the filter lists it. An intent
        // whose categories are not all in the filter is rejected.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered on the application before any activity is built, so the first announcements
        // made during open are caught.
        LocalBroadcastManager.getInstance(android.app).registerReceiver(manager, filter);
    }

    @After
    public void closeScreen() {
        host.statusDown = false;
        // the screen's receivers would otherwise outlive the test
        LocalBroadcastManager.getInstance(android.app).unregisterReceiver(manager);
        // Destroys the activity from the last open; a recreated screen is reached through the same
        // controller.
        controller.pause().stop().destroy();
    }

    /** Opens the screen and waits until it shows its playlist. */
    private void open(Intent intent) {
        // A null intent carries no AutoPlayTrack extra.
        controller = Robolectric.buildActivity(Audio391447.class, intent).setup();
        screen = controller.get();
        // Four rows means the playlist was loaded or expanded. The null check covers the time
        // before the adapter is set.
        android.await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 4);
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    private View row(int index) {
        // Scrolling and then running pending work lays the row out, since
        // findViewHolderForAdapterPosition only finds rows that are laid out.
        list().scrollToPosition(index);
        android.run();
        return list().findViewHolderForAdapterPosition(index).itemView;
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A row's context menu as a long press builds it, then its "Track info" entry. */
    private void trackInfoOf(int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // The "Track info" entry is found by its menu group, 6, not by its title.
            if (menu.getItem(i).getGroupId() == 6) {
                screen.onContextItemSelected(menu.getItem(i));
            }
        }
    }

    private View trackInfo() {
        return android.trackInfoDialog(() -> screen.showingTrackInfo);
    }

    @Test
    public void opensWithTheExpandedPlaylistSavesItAndReloadsTheSavedFile() {
        // On the first open no saved file exists, so the manager reports NOT_LOADED, then
        // EXPANDED, and writes Audio391447_playlist.json to the app's files directory.
        open(null);
        android.await(() -> android.app.getFileStreamPath("Audio391447_playlist.json").isFile());
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED]", told.toString());
        assertEquals("Wanna One Radio", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        // its parent screen is reachable, so the toolbar offers Up
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals("Never", text(row(0), R.id.title));
        assertEquals("Spring Breeze", text(row(2), R.id.title));
        assertEquals("No track", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_current));

        // Opening again after destroying the screen finds the file written above, so this open
        // announces only PLAYLIST_LOADED.
        controller.pause().stop().destroy();
        told.clear();
        open(null);
        assertEquals("[PLAYLIST_LOADED]", told.toString());
        assertEquals("I Promise You", text(row(1), R.id.title));
    }

    @Test
    public void refreshReExpandsWithTheIndicator() {
        open(null);
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // Waits for any indicator left by the opening expansion to clear, so the checks below see
        // only the refresh's own indicator.
        android.await(() -> refresh.getActionView() == null);
        told.clear();
        screen.onOptionsItemSelected(refresh);
        // The action view is set as soon as the refresh is chosen, and it is cleared once the new
        // expansion is done.
        assertNotNull(refresh.getActionView());
        android.await(() -> refresh.getActionView() == null);
        // Exactly one expansion, with the same four rows as before.
        assertEquals("[PLAYLIST_EXPANDED]", told.toString());
        assertEquals(4, list().getAdapter().getItemCount());
    }

    @Test
    public void aRowPlaysThenPausesAndNextPlaysTheFollowingTrack() {
        open(null);
        View root = screen.getWindow().getDecorView();
        row(0).performClick();
        android.await(() -> android.audio.isPlaying());
        assertEquals("Never", text(root, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        android.await(() -> android.audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // Next moves from row 0 to row 1.
        screen.findViewById(R.id.next).performClick();
        android.await(() -> android.audio.isPlaying() && "I Promise You".equals(text(root, R.id.track_title)));
    }

    @Test
    public void aUrlFileShowsItsTags() {
        ShadowMediaMetadataRetriever.addMetadata(BREEZE, MediaMetadataRetriever.METADATA_KEY_TITLE, "Spring Breeze (Remix)");
        ShadowMediaMetadataRetriever.addMetadata(BREEZE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Wanna One");
        ShadowMediaMetadataRetriever.addMetadata(BREEZE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "1¹¹=1");
        ShadowMediaMetadataRetriever.addMetadata(BREEZE, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
        open(null);
        trackInfoOf(2);
        View info = trackInfo();

        // the row's own title, not the tag's
        assertEquals("Spring Breeze", text(info, R.id.title_text));
        assertEquals("Wanna One", text(info, R.id.artist_text));
        assertEquals("1¹¹=1", text(info, R.id.album_text));
        assertEquals("2018", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // The description is the row's own text, not built from the album tag; the unreadable-tags
        // test shows the same line.
        assertEquals("From the album 1¹¹=1", text(info, R.id.description_text));
    }

    @Test
    public void unreadableTagsStillShowTheTracksOwnInfo() {
        // Every read of BREEZE throws, so no tags are available at all.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(BREEZE), new IllegalArgumentException("unreadable"));
        open(null);
        trackInfoOf(2);
        View info = trackInfo();

        assertEquals("Spring Breeze", text(info, R.id.title_text));
        // With no tags the artist line is hidden, while the title and description still come from
        // the row.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals("From the album 1¹¹=1", text(info, R.id.description_text));
        // The task reference is cleared after the failed read.
        assertNull(screen.trackInfoTask);
    }

    @Test
    public void theLiveStreamShowsItsStatusFigures() throws Exception {
        // a listener on the stream, so the status page counts one
        try (InputStream in = new URL("http://stream.wannaone.test:8089/live").openStream()) {
            in.read();
        }
        open(null);
        trackInfoOf(3);
        View info = trackInfo();

        assertEquals("Wanna One Live Radio\n\nEnergetic - Wanna One", text(info, R.id.title_text));
        // Any positive listener count passes, since other connections can add to it.
        assertTrue(text(info, R.id.shoutcast_text).matches("Stream is online\\s+Listeners: [1-9]\\d* \\([1-9]\\d* unique\\)(?s).*"));
        assertTrue(text(info, R.id.shoutcast_text).endsWith("Max listeners: 100\nBitrate: 128 kbps"));
        // A stream row shows no artist line.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void aFailedStreamStatusShowsTheItemAndIsNotFetchedAgain() {
        host.statusDown = true;
        open(null);
        trackInfoOf(3);
        View info = trackInfo();
        assertEquals("Wanna One Live Radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("The fan station, live", text(info, R.id.description_text));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        android.run();
        assertFalse(screen.showingTrackInfo);

        // the known-bad stream opens again without a fetch, even with the status page back
        host.statusDown = false;
        trackInfoOf(3);
        // No task is started for a stream whose status fetch already failed, even though the
        // status page is up again.
        assertNull(screen.trackInfoTask);
        assertEquals(View.GONE, trackInfo().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void theLaunchingIntentsAutoPlayTrackPlaysOnce() {
        // AutoPlayTrack 2 plays Spring Breeze once the list is ready.
        open(new Intent().putExtra("AutoPlayTrack", 2));
        android.await(() -> android.audio.isPlaying());
        assertEquals("Spring Breeze", android.audio.getCurrentItem().title);

        // Stop is sent through the options handler by its id.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        android.await(() -> android.audio.isStopped());
        // The recreated activity gets the same launching intent, which still holds AutoPlayTrack.
        controller.recreate();
        screen = controller.get();
        android.await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 4);
        // One more run after the list returns, so a second autoplay would have had its chance
        // before the check.
        android.run();
        assertTrue(android.audio.isStopped());
    }

    @Test
    public void recreationBringsBackAPendingFetchAndItsDialog() {
        ShadowMediaMetadataRetriever.addMetadata(BREEZE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Wanna One");
        List<Runnable> fetches = new ArrayList<>();
        // The tag reads are collected instead of run, so the fetch is still pending when the
        // screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        open(null);
        trackInfoOf(2);
        // rotated before the tags arrive: the new screen asks for them again
        controller.recreate();
        screen = controller.get();
        // Lets the new screen start its own fetch before the count is checked.
        android.run();
        // One fetch from each screen instance.
        assertEquals(2, fetches.size());
        fetches.forEach(Runnable::run);
        assertEquals("Wanna One", text(trackInfo(), R.id.artist_text));
        // The dialog belongs to the recreated activity, not to the destroyed one.
        assertTrue(ShadowDialog.getLatestDialog().getOwnerActivity() == screen);
    }
}
