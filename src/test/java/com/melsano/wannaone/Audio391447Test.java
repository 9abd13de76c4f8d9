package com.melsano.wannaone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The Audio391447 screen on its expandable playlist, with the stand-in content host. */
@RunWith(RobolectricTestRunner.class)
public class Audio391447Test {
    private static final String PREFIX = "com.melsano.wannaone.Audio391447.PlaylistManager.action.";
    private static final String BREEZE = "http://media.wannaone.test:8089/music/spring_breeze.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private ContentHost host;
    private ServiceController<AudioService> serviceController;
    private AudioService service;
    private Audio391447_PlaylistManager manager;
    private ActivityController<Audio391447> controller;
    private Audio391447 activity;

    @Before
    public void setUp() throws Exception {
        host = ContentHost.start();
        // Android's part: the real services; the playback service's binder goes to bindService
        serviceController = Robolectric.buildService(AudioService.class).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
        manager = Robolectric.setupService(Audio391447_PlaylistManager.class);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    @After
    public void closeScreen() {
        host.statusDown = false;
        // the screen closes and the service ends, so no later test meets their receivers
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        serviceController.destroy();
    }

    /** Opens the screen and runs what it started; returns the manager actions it asked for. */
    private List<String> open() {
        controller = Robolectric.buildActivity(Audio391447.class).setup();
        activity = controller.get();
        return runStartedServices();
    }

    @Test
    public void opensWithTheExpandedPlaylistSavesItAndReloadsTheSavedFile() {
        List<String> actions = open();
        assertTrue(actions.toString(), actions.contains("LOAD") && actions.contains("EXPAND"));
        assertEquals("Wanna One Radio", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        // its parent screen is reachable, so the toolbar offers Up
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Never", text(list.getChildAt(0), R.id.title));
        assertEquals("Spring Breeze", text(list.getChildAt(2), R.id.title));
        assertEquals("No track", text(activity.getWindow().getDecorView(), R.id.track_title));
        assertEquals("0:00", text(activity.getWindow().getDecorView(), R.id.time_current));
        assertTrue(app.getFileStreamPath("Audio391447_playlist.json").isFile());

        controller.pause().stop().destroy();
        runStartedServices();
        actions = open();
        assertTrue(actions.toString(), actions.contains("LOAD") && !actions.contains("EXPAND"));
        list = activity.findViewById(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("I Promise You", text(list.getChildAt(1), R.id.title));
    }

    @Test
    public void refreshReExpandsWithTheIndicator() {
        open();
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertNull(refresh.getActionView());
        activity.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        assertEquals("[EXPAND]", runStartedServices().toString());
        assertNull(refresh.getActionView());
        assertEquals(4, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void aRowPlaysThenPausesAndNextPlaysTheFollowingTrack() {
        open();
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.getChildAt(0).performClick();
        runStartedServices();
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("Never", text(activity.getWindow().getDecorView(), R.id.track_title));
        assertEquals("0:03", text(activity.getWindow().getDecorView(), R.id.time_total));

        activity.findViewById(R.id.pause).performClick();
        runStartedServices();
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        activity.findViewById(R.id.next).performClick();
        runStartedServices();
        assertEquals("I Promise You", service.getCurrentItem().title);
        assertEquals("I Promise You", text(activity.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void aUrlFileShowsItsTags() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(BREEZE, MediaMetadataRetriever.METADATA_KEY_TITLE, "Spring Breeze (Remix)");
        ShadowMediaMetadataRetriever.addMetadata(BREEZE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Wanna One");
        ShadowMediaMetadataRetriever.addMetadata(BREEZE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "1¹¹=1");
        ShadowMediaMetadataRetriever.addMetadata(BREEZE, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
        open();
        View dialog = trackInfo(2).getWindow().getDecorView();

        assertEquals("Spring Breeze (Remix)", text(dialog, R.id.title_text));
        assertEquals("Wanna One", text(dialog, R.id.artist_text));
        assertEquals("1¹¹=1", text(dialog, R.id.album_text));
        assertEquals("2018", text(dialog, R.id.year_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("From the album 1¹¹=1", text(dialog, R.id.description_text));
    }

    @Test
    public void unreadableTagsStillShowTheTracksOwnInfo() throws Exception {
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(BREEZE), new IllegalArgumentException("unreadable"));
        open();
        View dialog = trackInfo(2).getWindow().getDecorView();

        assertEquals("Spring Breeze", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertEquals("From the album 1¹¹=1", text(dialog, R.id.description_text));
        assertNull(activity.trackInfoTask);
    }

    @Test
    public void theLiveStreamShowsItsStatusFigures() throws Exception {
        // a listener on the stream, so the status page counts one
        try (InputStream in = new URL("http://stream.wannaone.test:8089/live").openStream()) {
            in.read();
        }
        open();
        View dialog = trackInfo(3).getWindow().getDecorView();

        assertEquals("Wanna One Live Radio\n\nEnergetic - Wanna One", text(dialog, R.id.title_text));
        String status = text(dialog, R.id.shoutcast_text);
        assertTrue(status, status.startsWith("Stream is online\nListeners: "));
        assertTrue(status, status.endsWith("Max listeners: 100\nBitrate: 128 kbps"));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void aFailedStreamStatusShowsTheItemAndIsNotFetchedAgain() throws Exception {
        host.statusDown = true;
        open();
        AlertDialog dialog = (AlertDialog) trackInfo(3);
        assertEquals("Wanna One Live Radio", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("The fan station, live", text(dialog.getWindow().getDecorView(), R.id.description_text));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.showingTrackInfo);

        // the known-bad stream opens again without a fetch, even with the status page back
        host.statusDown = false;
        trackInfo(3);
        assertNull(activity.trackInfoTask);
        // (Robolectric prepares a managed dialog only once, so the fields tell what it shows)
        assertEquals("", activity.trackInfoShoutcast);
    }

    @Test
    public void theLaunchingIntentsAutoPlayTrackPlaysOnce() {
        controller = Robolectric.buildActivity(Audio391447.class,
                new Intent(app, Audio391447.class).putExtra("AutoPlayTrack", 2)).setup();
        activity = controller.get();
        runStartedServices();
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("Spring Breeze", service.getCurrentItem().title);

        activity.findViewById(R.id.pause).performClick();
        controller.pause().stop().restart().start().resume();
        runStartedServices();
        assertEquals(AudioService.PlayerState.Paused, service.getState());
    }

    @Test
    public void recreationBringsBackAPendingFetchAndItsDialog() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(BREEZE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Wanna One");
        open();
        selectTrackInfo(2);
        // rotated before the tags arrive: the new screen fetches them again and shows them
        controller.recreate();
        activity = controller.get();
        // Android's part: it restores the managed progress dialog, which Robolectric's
        // showDialog keeps apart from the activity's saved state
        activity.showDialog(3);
        waitFor(() -> activity.showingTrackInfo && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowDialog.getLatestDialog().getOwnerActivity() == activity);
        assertEquals("Wanna One", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.artist_text));
    }

    /** Long-press menu of a row, then its "Track info" item, until the track-info dialog shows. */
    private Dialog trackInfo(int row) throws Exception {
        openTrackInfo(row);
        waitFor(() -> activity.showingTrackInfo && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private void openTrackInfo(int row) {
        selectTrackInfo(row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void selectTrackInfo(int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.scrollToPosition(row);
        shadowOf(Looper.getMainLooper()).idle();
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.getLayoutManager().findViewByPosition(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if ("Track info".equals(String.valueOf(item.getTitle()))) {
                activity.onContextItemSelected(item);
            }
        }
    }

    /** Android's part for started services: each intent goes to the real service it names. */
    private List<String> runStartedServices() {
        List<String> managerActions = new ArrayList<>();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String target = intent.getComponent().getClassName();
            if (target.equals(Audio391447_PlaylistManager.class.getName())) {
                managerActions.add(intent.getAction().substring(PREFIX.length()));
                manager.onHandleIntent(intent);
            } else if (target.equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return managerActions;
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
