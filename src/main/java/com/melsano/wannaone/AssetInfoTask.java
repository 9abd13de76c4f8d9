package com.melsano.wannaone;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio asset through its file descriptor, then closes the descriptor.
 * The result is delivered on the UI thread.
 */
public class AssetInfoTask extends TagReaderTask<AssetFileDescriptor> {

    public AssetInfoTask(AudioMetadataTask.StatusHandler handler) {
        super(handler);
    }

    // The retriever needs the descriptor only while setDataSource runs.
    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) {
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
            try {
                afd.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
