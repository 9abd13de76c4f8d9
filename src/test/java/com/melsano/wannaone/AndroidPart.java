package com.melsano.wannaone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.os.Looper;

import com.melsano.wannaone.stubs.ContentHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for tests and the start command, as a device would: runs the services the
 * app starts and binds (the real classes), holds the media framework's data for the placeholder
 * tracks (1 s sounds) and mounts external storage. The content host stand-in serves the rest.
 */
final class AndroidPart {
    static final int TRACK_MILLIS = 1000;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    AndroidPart() throws IOException {
        ContentHost.start();
        // Assets are opened by descriptor; the framework tells them apart by their offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        registerTracks(R.array.Audio377215_track_files, "Audio377215/playlist_841265_750743_377215");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        audio = service(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
    }

    private void registerTracks(int filesId, String folder) throws IOException {
        for (String file : app.getResources().getStringArray(filesId)) {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0);
            if (file.contains("://")) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), info);
            } else {
                try (AssetFileDescriptor afd = app.getAssets().openFd(folder + "/" + file)) {
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), info);
                    ShadowMediaPlayer.addMediaInfo(assetSource(afd), info);
                }
            }
        }
    }

    static DataSource assetSource(AssetFileDescriptor afd) {
        return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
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
        shadowOf(Looper.getMainLooper()).idle();
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
                // an IntentService hands the intent to its own worker thread
                service.onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs services and the main thread until the condition holds (at most 10 s). */
    void await(BooleanSupplier condition) {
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
}
