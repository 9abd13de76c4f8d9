/*
 * Specialises TagReaderTask for string urls: the handler is passed up unchanged, and the class's
 * only own step points the retriever at the url.
 */
package com.melsano.wannaone;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file given by url with MediaMetadataRetriever. The result is
 * delivered on the UI thread.
 */
public class AudioMetadataTask extends TagReaderTask<String> {

    /**
     * Receives either the tags that were read or an error message.
     */
    public interface StatusHandler {
        void onStatusReceived(AudioMetadata info);
        void onError(String error);
    }

    public AudioMetadataTask(StatusHandler handler) {
        super(handler);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String url) {
        // The empty header map sends no extra request headers with a remote url.
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
