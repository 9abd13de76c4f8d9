/*
 * Sets up Robolectric so the app's tests behave as on a device. It registers a media length for
 * every asset WAV and for each served file and the live stream, mounts external storage, creates
 * AudioService and routes binds to it. run() drains the intents the app started into one cached
 * instance per service, idling the main looper between them. await() and trackInfoDialog() repeat
 * run() until a condition holds. Build one per test before opening an activity, because the player
 * looks up the media data the constructor registers.
 */
package com.melsano.wannaone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.melsano.wannaone.stubs.ContentHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for tests and the start command, as a device would: runs the services the
 * app starts and binds (the real classes), holds the media framework's data for the placeholder
 * tracks (their lengths) and mounts external storage. The content host stand-in serves the rest.
 */
final class AndroidPart {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    /**
     * Keyed by class name, so each service class is created once, on first use, and reused by
     * later intents and binds.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Grows by one for each delivered intent, starting at 1.
     */
    private int startId;

    AndroidPart() throws IOException {
        ContentHost.start();
        // Assets are opened by descriptor; the framework tells them apart by their offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // An empty folder name lists the asset root.
        registerSounds("");
        // The path is tried relative to the working directory and then one level up, so the tests
        // find the content whether they run from the project root or from the module directory.
        registerServed(new File(new File("stubs/content").isDirectory() ? "stubs/content" : "../stubs/content"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        audio = service(AudioService.class);
        // bindService to AudioService receives the binder of this same audio instance, so the
        // screen and the tests talk to one service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
    }

    /** The length of a WAV sound, read from its header as a media framework would. */
    private static int wavMillis(InputStream in) throws IOException {
        // Closes the stream the caller opened.
        try (InputStream wav = in) {
            // Reads the 44-byte canonical WAV header, little-endian: the byte rate is at offset 28
            // and the data size at offset 40. For example, 88200 data bytes at 44100 bytes per
            // second give 2000 ms. The 1000L keeps the product in long, so a data size above about
            // 2 MB cannot overflow int.
            ByteBuffer header = ByteBuffer.wrap(wav.readNBytes(44)).order(ByteOrder.LITTLE_ENDIAN);
            return (int) (header.getInt(40) * 1000L / header.getInt(28));
        }
    }

    /** Every placeholder sound: the assets, and the files and the live stream the host serves. */
    private void registerSounds(String assetFolder) throws IOException {
        // Recurses only into entries whose names start with "Audio"; any other entry that is not a
        // WAV is ignored.
        for (String name : app.getAssets().list(assetFolder)) {
            String path = assetFolder.isEmpty() ? name : assetFolder + "/" + name;
            if (name.endsWith(".wav")) {
                // The descriptor serves only as the lookup key, through its offset; the length is
                // read from a separate stream of the same asset.
                try (AssetFileDescriptor afd = app.getAssets().openFd(path)) {
                    ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(wavMillis(app.getAssets().open(path)), 0);
                    ShadowMediaPlayer.addMediaInfo(assetSource(afd), info);
                }
            } else if (name.startsWith("Audio")) {
                registerSounds(path);
            }
        }
    }

    private static void registerServed(File content) throws IOException {
        // Each file in music is keyed by its URL under the media host's /music/ path.
        for (File file : new File(content, "music").listFiles()) {
            registerServed("http://media.wannaone.test:8089/music/" + file.getName(), file);
        }
        // The live stream gets the length of the "live" file's WAV header.
        registerServed("http://stream.wannaone.test:8089/live", new File(content, "live"));
    }

    private static void registerServed(String url, File file) throws IOException {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url),
                new ShadowMediaPlayer.MediaInfo(wavMillis(new FileInputStream(file)), 0));
    }

    /**
     * Because of the descriptor transform, the key here is the asset's offset, which is the same
     * key the player builds when the app opens that asset. Tests can therefore attach exceptions
     * or tags to an asset through it.
     */
    static DataSource assetSource(AssetFileDescriptor afd) {
        return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // setupService creates the service and runs its onCreate.
        Service service = services.get(type.getName());
        if (service == null) {
            service = Robolectric.setupService(type);
            services.put(type.getName(), service);
        }
        return (T) service;
    }

    /** Hands each intent the app started to its service, as Android would, until none is left. */
    void run() {
        Intent intent;
        // Idling first lets pending main-thread work start its services before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Services started while an intent is handled are picked up in the same call, so the loop
        // ends only when the queue stays empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
                // an IntentService hands the intent to its own worker thread
                service.onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Lets results posted to the main thread arrive before the next intent is handled.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs services and the main thread until the condition holds (at most 10 s). */
    void await(BooleanSupplier condition) {
        // The deadline is wall-clock time; each check follows a run, and the 20 ms sleeps give
        // background threads such as AsyncTasks and service workers time to progress.
        long end = System.currentTimeMillis() + 10000;
        run();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            run();
        }
    }

    /** Waits until the screen shows its track-info dialog, filled in, and returns its window. */
    View trackInfoDialog(BooleanSupplier showingTrackInfo) {
        // All must hold: the screen's flag, a showing dialog, and a title_text view, which appears
        // only once the dialog's content is in place.
        await(() -> showingTrackInfo.getAsBoolean() && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        // The decor view is returned so findViewById reaches the dialog's content.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }
}
