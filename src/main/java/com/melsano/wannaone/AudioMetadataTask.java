package com.melsano.wannaone;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file given by url with MediaMetadataRetriever. The result is
 * delivered on the UI thread.
 */
public class AudioMetadataTask extends TrackInfoTask<String, AudioMetadata> {

    public interface StatusHandler {
        void onStatusReceived(AudioMetadata info);
        void onError(String error);
    }

    private final StatusHandler handler;
    private String error;

    public AudioMetadataTask(StatusHandler handler) {
        this.handler = handler;
    }

    @Override
    protected AudioMetadata doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new AudioMetadata(retriever);
        } catch (RuntimeException e) {
            error = String.valueOf(e.getMessage());
            return null;
        } finally {
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // nothing left to free
        }
    }

    @Override
    protected void onPostExecute(AudioMetadata metadata) {
        if (error != null) {
            handler.onError(error);
        } else {
            handler.onStatusReceived(metadata);
        }
    }
}
