/*
 * Drives the Audio377215 screen end to end under Robolectric. Each test gets a fresh AndroidPart,
 * opens the activity with open(), then acts through clicks, context-menu picks and dialog buttons.
 * android.run() or await() then lets started services and background work finish before views,
 * AudioService state, toasts or started intents are checked. FrameworkDialogs routes
 * managed-dialog calls to the real Activity code, so dialogs come back after recreate(). The
 * helpers share controller and screen, which recreate() replaces, so views must be looked up again
 * after it.
 */
package com.melsano.wannaone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.pm.PackageManager;
import android.os.Process;
import android.os.Bundle;
import android.os.Looper;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.melsano.wannaone.stubs.ContentHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Audio377215 as the program joins it: AndroidPart runs AudioService and the ringtone service. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = Audio377215Test.FrameworkDialogs.class)
public class Audio377215Test {
    /** Android saves and restores an activity's managed dialogs; Robolectric's shadow skips it. */
    @Implements(Activity.class)
    public static class FrameworkDialogs extends ShadowActivity {
        /**
         * Robolectric injects the activity this shadow belongs to.
         */
        @RealObject private Activity activity;

        /**
         * directlyOn calls the real Activity method past this shadow, so the framework's own
         * bookkeeping for managed dialogs runs.
         */
        private <R> R framework(String method, ClassParameter<?>... args) {
            return Shadow.directlyOn(activity, Activity.class, method, args);
        }
        /**
         * Each override forwards its arguments with their exact parameter types, so reflection
         * finds the matching overload.
         */
        @Implementation protected void showDialog(int id) { framework("showDialog", ClassParameter.from(int.class, id)); }
        @Implementation protected boolean showDialog(int id, Bundle args) {
            return framework("showDialog", ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
        }
        @Implementation protected void dismissDialog(int id) { framework("dismissDialog", ClassParameter.from(int.class, id)); }
        @Implementation protected void removeDialog(int id) { framework("removeDialog", ClassParameter.from(int.class, id)); }
    }

    /**
     * The same URL that AndroidPart registers for the live stream.
     */
    private static final String LIVE = "http://stream.wannaone.test:8089/live";
    /**
     * Ends in a slash so file names can be appended directly.
     */
    private static final String ASSETS = "Audio377215/playlist_841265_750743_377215/";
    private AndroidPart android;
    private ActivityController<Audio377215> controller;
    private Audio377215 screen;

    @Before
    public void setUp() throws Exception {
        // A new AndroidPart per test means fresh service instances and a fresh registration of the
        // media lengths.
        android = new AndroidPart();
    }

    private void open(Intent intent) {
        // setup() takes the activity through create, start and resume; the run afterwards delivers
        // any service intents the screen sent on the way.
        controller = Robolectric.buildActivity(Audio377215.class, intent).setup();
        screen = controller.get();
        android.run();
    }

    /**
     * The controller stays, but the activity instance is replaced, so screen has to be read again.
     */
    private void recreate() {
        controller.recreate();
        screen = controller.get();
        android.run();
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private View row(int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // A row that is not laid out has no view holder, so only rows the window shows can be
        // used.
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        android.run();
    }

    /** Builds a row's context menu as a long press does and picks the group's entry (services not yet run). */
    private void contextMenu(int index, int group) {
        // The framework's own menu class, filled through the row as a long press would fill it.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        MenuItem item = null;
        // The last entry with a matching group wins; with no match the item stays null.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) item = menu.getItem(i);
        }
        screen.onContextItemSelected(item);
    }

    /** Taps OK on the dialog showing. */
    private void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Delivers the services the button started.
        android.run();
    }

    private View trackInfo() {
        // The lambda reads the screen field on each poll, so after recreate() it checks the new
        // activity.
        return android.trackInfoDialog(() -> screen.showingTrackInfo);
    }

    @Test
    public void opensWithTheTracksAndAnIdlePlayer() {
        open(null);
        assertEquals("Energetic", text(row(0), R.id.title));
        assertEquals("The fan station, live", text(row(3), R.id.description));
        // An idle player shows "No track" and 0:00, with play visible and pause hidden.
        assertEquals("No track", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void rowTapPlaysAndTheButtonsAct() {
        open(null);
        // Row 3 is the live stream.
        row(3).performClick();
        android.await(() -> android.audio.isPlaying());
        View root = screen.getWindow().getDecorView();
        assertEquals("Wanna One Live Radio", text(root, R.id.track_title));
        // 0:02 is the length AndroidPart read from the live file's WAV header.
        assertEquals("0:02", text(root, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        ImageView state = row(3).findViewById(R.id.state_icon);
        assertEquals(R.drawable.ic_state_playing, shadowOf(state.getDrawable()).getCreatedFromResId());
        // Advances the main looper's clock by 1.1 s, so time_current shows 0:01 (1100 ms with the
        // part second dropped) and the seek bar passes 1000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("0:01", text(root, R.id.time_current));
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 1000);

        click(R.id.pause);
        android.await(() -> android.audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // In the test's expectation, prev from the live stream reaches row 2 and next comes back
        // to the live stream.
        click(R.id.prev);
        android.await(() -> android.audio.isPlaying() && "Burn It Up".equals(text(root, R.id.track_title)));
        click(R.id.next);
        android.await(() -> android.audio.isPlaying() && "Wanna One Live Radio".equals(text(root, R.id.track_title)));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        android.await(() -> android.audio.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void aPlaybackErrorShowsInTheTitle() throws Exception {
        try (AssetFileDescriptor afd = android.app.getAssets().openFd(ASSETS + "energetic.wav")) {
            // Keyed by the asset's descriptor offset, so the player fails when given
            // energetic.wav.
            ShadowMediaPlayer.addException(AndroidPart.assetSource(afd), new IOException("unreadable"));
        }
        open(null);
        row(0).performClick();
        android.run();
        assertEquals(screen.getString(R.string.error_playing_track, "Energetic"),
                text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatTapsCycleAndPersist() {
        open(null);
        // The taps step the repeat mode through one song, then all tracks, and (after reopening)
        // off; shuffle likewise goes on here and off later.
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, android.audio.getRepeatMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // a row plays its own track, and next visits every track once from there
        row(1).performClick();
        // Any title differs from "", so the first wait accepts whichever track plays.
        List<String> played = new ArrayList<>(List.of(playing("")));
        assertEquals("Beautiful", played.get(0));
        // Each next must bring a title different from the previous one; four distinct titles over
        // four tracks show that shuffle visits each track once.
        for (int i = 0; i < 3; i++) {
            click(R.id.next);
            played.add(playing(played.get(i)));
        }
        assertEquals(4, played.stream().distinct().count());
        // Shuffle leaves the list order alone.
        assertEquals("Energetic", text(row(0), R.id.title));

        // The activity is torn down and a new one opened, while the same app and AudioService
        // remain, so the modes must come back from what was kept.
        controller.pause().stop().destroy();
        open(null);
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        row(1).performClick();
        // The four titles are distinct, so played.get(3) is not "Beautiful" and the wait can end;
        // with shuffle off, next then goes on in list order.
        assertEquals("Beautiful", playing(played.get(3)));
        click(R.id.next);
        assertEquals("Burn It Up", playing("Beautiful"));
    }

    /** Waits for another track than the one before to play, and returns its title. */
    private String playing(String before) {
        View root = screen.getWindow().getDecorView();
        android.await(() -> android.audio.isPlaying() && !before.equals(text(root, R.id.track_title)));
        return text(root, R.id.track_title);
    }

    @Test
    public void shareSendsThePlayingTrack() {
        open(null);
        row(2).performClick();
        android.await(() -> android.audio.isPlaying());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The share text names the track that is playing.
        assertEquals("Listening to Burn It Up", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheStreamStatusAndTheAssetTags() throws Exception {
        // Connects to the live URL and reads one byte before the screen opens.
        try (InputStream listen = new URL(LIVE).openStream()) {
            listen.read();
        }
        open(null);
        // Group 6 is the track-info entry; row 3 is the live stream.
        contextMenu(3, 6);
        View info = trackInfo();
        // The title joins the track's title and the status page's song line after a blank line.
        assertEquals("Wanna One Live Radio\n\nEnergetic - Wanna One", text(info, R.id.title_text));
        // this test listened, so the stream is online with at least one listener
        assertTrue(text(info, R.id.shoutcast_text).matches("Stream is online\\s+Listeners: [1-9]\\d* \\([1-9]\\d* unique\\)(?s).*"));
        assertTrue(text(info, R.id.shoutcast_text).endsWith("Bitrate: 128 kbps"));
        ok();

        try (AssetFileDescriptor afd = android.app.getAssets().openFd(ASSETS + "beautiful.wav")) {
            // Keyed by the asset's data source, so reading the tags of row 1 returns these values.
            ShadowMediaMetadataRetriever.addMetadata(AndroidPart.assetSource(afd), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Wanna One");
            ShadowMediaMetadataRetriever.addMetadata(AndroidPart.assetSource(afd), MediaMetadataRetriever.METADATA_KEY_ALBUM, "1-1=0");
            ShadowMediaMetadataRetriever.addMetadata(AndroidPart.assetSource(afd), MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
        }
        contextMenu(1, 6);
        info = trackInfo();
        assertEquals("Beautiful", text(info, R.id.title_text));
        assertEquals("Wanna One", text(info, R.id.artist_text));
        assertEquals("1-1=0", text(info, R.id.album_text));
        assertEquals("2017", text(info, R.id.year_text));
        assertEquals("From the album 1-1=0", text(info, R.id.description_text));
    }

    @Test
    public void aStreamWhoseStatusFailedIsNotFetchedAgain() throws Exception {
        // start() hands back the host, so the test can switch its status page off.
        ContentHost host = ContentHost.start();
        open(null);
        // Switched on only after the screen opens and switched off in finally, so later tests find
        // the host as before.
        host.statusDown = true;
        try {
            contextMenu(3, 6);
            assertEquals(View.GONE, trackInfo().findViewById(R.id.shoutcast_text).getVisibility());
        } finally {
            host.statusDown = false;
        }
        ok();
        contextMenu(3, 6);
        // The host is back up, and the test expects the status to stay hidden on this second
        // request too.
        assertEquals(View.GONE, trackInfo().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void setsANotificationSoundThroughThePermissionStepsAndRefusesTheLiveStream() throws Exception {
        // An array, so the anonymous receiver can write to it.
        boolean[] set = new boolean[1];
        LocalBroadcastManager.getInstance(android.app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { set[0] = true; }
        }, new IntentFilter("com.melsano.wannaone.SetRingtoneService.RINGTONE_SET"));
        AppOpsManager ops = android.app.getSystemService(AppOpsManager.class);
        String op = AppOpsManager.OPSTR_WRITE_SETTINGS, app = android.app.getPackageName();
        // Write-settings starts out refused, so the flow has to send the user to the system
        // settings screen.
        shadowOf(ops).setMode(op, Process.myUid(), app, AppOpsManager.MODE_ERRORED);
        open(null);

        // Group 2 is the set-as-notification-sound entry; OK confirms its dialog.
        contextMenu(0, 2);
        ok();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The op is allowed before the result comes back; the test expects the storage request to
        // follow even with RESULT_CANCELED.
        shadowOf(ops).setMode(op, Process.myUid(), app, AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).callOnActivityResult(settings.requestCode, Activity.RESULT_CANCELED, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        // Granted in the shadow before the result is handed to the screen.
        shadowOf(android.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        // Waits for the service's local RINGTONE_SET broadcast.
        android.await(() -> set[0]);
        String sound = Settings.System.getString(screen.getContentResolver(), Settings.System.NOTIFICATION_SOUND);
        // Reads the sound that was set back through the resolver and checks its byte count.
        try (InputStream copy = screen.getContentResolver().openInputStream(Uri.parse(sound))) {
            assertEquals(8044, copy.readAllBytes().length);
        }

        contextMenu(3, 2);
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());
        // The refusal starts no service.
        assertNull(shadowOf(android.app).peekNextStartedService());
    }

    @Test
    public void autoPlayTrackPlaysOnce() {
        // The extra asks for track index 2 to play at start.
        open(new Intent().putExtra("AutoPlayTrack", 2));
        android.await(() -> android.audio.isPlaying());
        assertEquals("Burn It Up", android.audio.getCurrentItem().title);
        click(R.id.pause);
        android.await(() -> android.audio.isPaused());
        // After recreation the paused player must stay paused, so the auto-play happens only once.
        recreate();
        assertFalse(android.audio.isPlaying());
    }

    @Test
    public void theTrackInfoDialogAndAPendingFetchSurviveRecreation() {
        List<Runnable> fetches = new ArrayList<>();
        // Each AsyncTask's work is queued instead of run, so fetches stay pending across
        // recreate().
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        open(null);
        contextMenu(0, 6);
        recreate();
        assertEquals(2, fetches.size());
        // Run after recreation, so their results have to reach the new screen.
        fetches.forEach(Runnable::run);
        assertEquals("Energetic", text(trackInfo(), R.id.title_text));
        recreate();
        assertEquals("Energetic", text(trackInfo(), R.id.title_text));

        // recreated while the playlist manager loads, so the screen has no playlist yet
        ok();
        contextMenu(1, 6);
        // Marks the playlist manager's status as LOADING in its preferences before recreation.
        android.app.getSharedPreferences("com.melsano.wannaone.Audio377215.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        recreate();
        // Runs only the tasks queued since the first two.
        fetches.subList(2, fetches.size()).forEach(Runnable::run);
        assertEquals("Beautiful", text(trackInfo(), R.id.title_text));
    }
}
