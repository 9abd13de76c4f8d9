package com.melsano.wannaone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Callable;

/** The third screen, Audio377216: its list, playback and its track info through its helpers. */
@RunWith(RobolectricTestRunner.class)
public class Audio377216Test {
    private static final String BOOMERANG = "http://media.wannaone.test:8089/music/boomerang.wav";

    private ContentHost host;
    private ServiceController<AudioService> serviceController;
    private AudioService service;
    private ActivityController<Audio377216> screen;
    private Audio377216 activity;

    @Before
    public void openScreen() throws Exception {
        host = ContentHost.start();
        Application app = RuntimeEnvironment.getApplication();
        // Android's part: the real service, its binder handed to the screen's bindService
        serviceController = Robolectric.buildService(AudioService.class).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
        screen = Robolectric.buildActivity(Audio377216.class).setup();
        activity = screen.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void closeScreen() {
        host.statusDown = false;
        // the screen closes and the service ends, so no later test meets their receivers
        screen.pause().stop().destroy();
        serviceController.destroy();
    }

    @Test
    public void opensWithItsTracksAndTheIdleBar() {
        assertEquals("Wanna One Live", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        // its parent screen is reachable, so the toolbar offers Up
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Boomerang", text(list.getChildAt(0), R.id.title));
        assertEquals("Wanna One Live Radio", text(list.getChildAt(2), R.id.title));
        assertEquals("No track", text(activity.getWindow().getDecorView(), R.id.track_title));
        assertEquals("0:00", text(activity.getWindow().getDecorView(), R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void aRowPlays() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BOOMERANG), new ShadowMediaPlayer.MediaInfo(3000, 0));
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.getChildAt(0).performClick();
        runStartedServices();

        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("Boomerang", text(activity.getWindow().getDecorView(), R.id.track_title));
        assertEquals("0:03", text(activity.getWindow().getDecorView(), R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void theLiveStreamShowsItsStatusFigures() throws Exception {
        // a listener on the stream, so the status page counts one
        try (InputStream in = new URL("http://stream.wannaone.test:8089/live").openStream()) {
            in.read();
        }
        final Dialog dialog = trackInfo(2);

        assertEquals("Wanna One Live Radio\n\nEnergetic - Wanna One", text(dialog.getWindow().getDecorView(), R.id.title_text));
        String status = text(dialog.getWindow().getDecorView(), R.id.shoutcast_text);
        assertTrue(status, status.startsWith("Stream is online\nListeners: "));
        assertTrue(status, status.endsWith("Max listeners: 100\nBitrate: 128 kbps"));
        assertEquals("The fan station, live", text(dialog.getWindow().getDecorView(), R.id.description_text));
    }

    @Test
    public void aUrlFileShowsItsTags() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(BOOMERANG, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Wanna One");
        ShadowMediaMetadataRetriever.addMetadata(BOOMERANG, MediaMetadataRetriever.METADATA_KEY_ALBUM, "0+1=1");
        ShadowMediaMetadataRetriever.addMetadata(BOOMERANG, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
        View dialog = trackInfo(0).getWindow().getDecorView();

        assertEquals("Boomerang", text(dialog, R.id.title_text));
        assertEquals("Wanna One", text(dialog, R.id.artist_text));
        assertEquals("0+1=1", text(dialog, R.id.album_text));
        assertEquals("2018", text(dialog, R.id.year_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void aFailedStatusShowsTheErrorToastAndIsNotFetchedAgain() throws Exception {
        host.statusDown = true;
        openTrackInfo(2);
        waitFor(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, activity.currentTask);

        // the known-bad stream opens at once with its own title and description, no fetch
        host.statusDown = false;
        openTrackInfo(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, activity.currentTask);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Wanna One Live Radio", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("The fan station, live", text(dialog, R.id.description_text));
    }

    /** Long-press menu of a row, then its "Track info" item, until the track-info dialog shows. */
    private Dialog trackInfo(int row) throws Exception {
        openTrackInfo(row);
        waitFor(() -> activity.showingTrackInfo && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private void openTrackInfo(int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if ("Track info".equals(String.valueOf(item.getTitle()))) {
                activity.onContextItemSelected(item);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Android's part for started services: each intent the screen sent goes to the real service. */
    private void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.onStartCommand(intent, 0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String text(View root, int id) {
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }
}
