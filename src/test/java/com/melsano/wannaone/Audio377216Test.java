/*
 * Drives the Audio377216 activity under Robolectric on a 360x640 dp screen. It checks the track
 * list, the play and pause bar, and the track-info dialog for a file row and for the live-stream
 * row. Each test gets a new AndroidPart and an activity taken through its whole start-up. Track
 * info is reached the way a long press reaches it: the tests build the row's context menu, select
 * its "Track info" item, and read the dialog through the screen's showingTrackInfo flag. close
 * sets the status switch back before destroying the screen.
 */
package com.melsano.wannaone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import android.support.v7.app.ActionBar;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** The third screen, Audio377216: its list, playback, and its track info through its helpers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = Audio377215Test.FrameworkDialogs.class)
public class Audio377216Test {
    /**
     * URL of row 0. The tag tests key the retriever's metadata by this same string, so it must
     * equal the URL the screen uses.
     */
    private static final String BOOMERANG = "http://media.wannaone.test:8089/music/boomerang.wav";

    private AndroidPart android;
    private ActivityController<Audio377216> controller;
    private Audio377216 screen;

    @Before
    public void open() throws Exception {
        // A new AndroidPart for each test, built before the activity exists.
        android = new AndroidPart();
        // setup() runs create, start, post-create, resume and visible, so the views and the list
        // adapter exist when it returns.
        controller = Robolectric.buildActivity(Audio377216.class).setup();
        screen = controller.get();
        // Run once after setup, so work queued during start-up proceeds before any test asserts.
        android.run();
    }

    @After
    public void close() throws Exception {
        // Reset first, so a test that took the status page down does not leave it down for the
        // next test.
        ContentHost.start().statusDown = false;
        // the screen closes, so its local-broadcast receivers meet no later test
        controller.pause().stop().destroy();
    }

    @Test
    public void opensWithItsTracksAndTheIdleBar() {
        assertEquals("Wanna One Live", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        // its parent screen is reachable, so the toolbar offers Up
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Row 2 is the live radio row that the status tests open.
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Boomerang", text(row(0), R.id.title));
        assertEquals("Wanna One Live Radio", text(row(2), R.id.title));
        // Before anything plays, the bar shows its idle title and zero time, with play shown and
        // pause gone.
        assertEquals("No track", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void aRowPlays() {
        row(0).performClick();
        // Playback starts asynchronously, so the test waits on the player instead of checking
        // right after the click.
        android.await(() -> android.audio.isPlaying());

        assertEquals(BOOMERANG, android.audio.getCurrentItem().url);
        assertEquals("Boomerang", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void theLiveStreamShowsItsStatusFigures() throws Exception {
        // a listener on the stream, so the status page counts one
        try (InputStream in = new URL("http://stream.wannaone.test:8089/live").openStream()) {
            in.read();
        }
        trackInfo(2);
        View info = trackInfoDialog();

        // The stream's title joins the station name and the current song, separated by a blank
        // line.
        assertEquals("Wanna One Live Radio\n\nEnergetic - Wanna One", text(info, R.id.title_text));
        String status = text(info, R.id.shoutcast_text);
        // The listener count depends on other open connections, so any positive count passes. The
        // status text is the failure message, so a mismatch shows it.
        assertTrue(status, status.matches("Stream is online\\s+Listeners: [1-9]\\d* \\([1-9]\\d* unique\\)(?s).*"));
        assertTrue(status, status.endsWith("Max listeners: 100\nBitrate: 128 kbps"));
        assertEquals("The fan station, live", text(info, R.id.description_text));
    }

    @Test
    public void aUrlFileShowsItsTagsAlsoAfterRecreation() {
        // No title tag is set; the dialog's title still reads Boomerang, the row's title.
        ShadowMediaMetadataRetriever.addMetadata(BOOMERANG, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Wanna One");
        ShadowMediaMetadataRetriever.addMetadata(BOOMERANG, MediaMetadataRetriever.METADATA_KEY_ALBUM, "0+1=1");
        ShadowMediaMetadataRetriever.addMetadata(BOOMERANG, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
        List<Runnable> fetches = new ArrayList<>();
        // AsyncTask work is collected in fetches instead of being run, so the test decides when
        // the tag read finishes.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        trackInfo(0);
        // rotated while the tags are read: the fetch starts again, then the dialog comes back
        controller.recreate();
        screen = controller.get();
        // Two fetches: one from the first screen and one started again by the recreated screen.
        assertEquals(2, fetches.size());
        // Running both finishes the reads. The dialog is then looked up on the current screen.
        fetches.forEach(Runnable::run);
        View info = trackInfoDialog();
        // A second recreation, after the tags have arrived, must bring the filled dialog back.
        controller.recreate();
        screen = controller.get();
        info = trackInfoDialog();

        assertEquals("Boomerang", text(info, R.id.title_text));
        assertEquals("Wanna One", text(info, R.id.artist_text));
        assertEquals("0+1=1", text(info, R.id.album_text));
        assertEquals("2018", text(info, R.id.year_text));
        // A file has no stream status, so that section is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void aFailedStatusShowsTheErrorToastAndIsNotFetchedAgain() throws Exception {
        ContentHost.start().statusDown = true;
        trackInfo(2);
        android.await(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
        // The failure shows only as a toast, and the screen's task reference is cleared
        // afterwards.
        assertNull(screen.currentTask);

        // the known-bad stream opens at once with its own title and description, without a fetch
        ContentHost.start().statusDown = false;
        trackInfo(2);
        // No task is started the second time, even though the status page is up again.
        assertNull(screen.currentTask);
        View info = trackInfoDialog();
        assertEquals("Wanna One Live Radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("The fan station, live", text(info, R.id.description_text));
    }

    /**
     * Works only for rows that are laid out, because findViewHolderForAdapterPosition returns null
     * for other rows; unlike the other screen's helper, it does not scroll first.
     */
    private View row(int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    /** A row's long-press menu, built as a long press does, then its "Track info" entry. */
    private void trackInfo(int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        // Every item titled "Track info" is selected; items are matched by title text, not by id.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if ("Track info".equals(String.valueOf(item.getTitle()))) {
                screen.onContextItemSelected(item);
            }
        }
        // Lets the task or dialog started by the selection proceed.
        android.run();
    }

    private View trackInfoDialog() {
        // The supplier reads the screen field on each call, so after a recreation it follows the
        // new screen.
        return android.trackInfoDialog(() -> screen.showingTrackInfo);
    }

    private static String text(View root, int id) {
        // String.valueOf turns a null text into "null" instead of throwing.
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }
}
