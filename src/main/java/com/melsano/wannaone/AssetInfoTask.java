package com.melsano.wannaone;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio asset through its file descriptor, then closes the descriptor.
 * The result is delivered on the UI thread.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, AudioMetadata> {

    private final AudioMetadataTask.StatusHandler handler;
    private String error;

    public AssetInfoTask(AudioMetadataTask.StatusHandler handler) {
        this.handler = handler;
    }

    @Override
    protected AudioMetadata doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return new AudioMetadata(retriever);
        } catch (RuntimeException e) {
            error = String.valueOf(e.getMessage());
            return null;
        } finally {
            AudioMetadataTask.release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // already closed
            }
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
