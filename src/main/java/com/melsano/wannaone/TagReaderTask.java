/*
 * Runs MediaMetadataRetriever off the UI thread, lets a subclass point it at its source, builds
 * AudioMetadata from it and always releases it. onPostExecute then chooses between result and
 * error by whether an error was recorded.
 */
package com.melsano.wannaone;

import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of one audio source with MediaMetadataRetriever. The result, or the error, is
 * delivered to the StatusHandler on the UI thread. Subclasses hand the source to the retriever.
 */
abstract class TagReaderTask<P> extends TrackInfoTask<P, AudioMetadata> {

    private final AudioMetadataTask.StatusHandler handler;
    private String error;

    TagReaderTask(AudioMetadataTask.StatusHandler handler) {
        this.handler = handler;
    }

    abstract void setDataSource(MediaMetadataRetriever retriever, P source);

    @Override
    protected AudioMetadata doInBackground(P... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only RuntimeException is caught; setDataSource reports a bad source with
            // IllegalArgumentException.
            setDataSource(retriever, sources[0]);
            return new AudioMetadata(retriever);
        } catch (RuntimeException e) {
            error = String.valueOf(e.getMessage());
            return null;
        } finally {
            try {
                // Released even after a failure; an exception from release is swallowed so it
                // cannot replace the value being returned.
                retriever.release();
            } catch (Exception e) {
                // nothing left to free
            }
        }
    }

    @Override
    protected void onPostExecute(AudioMetadata metadata) {
        // The choice rests on error rather than on a null result, so onStatusReceived only ever
        // gets the metadata that was built.
        if (error != null) {
            handler.onError(error);
        } else {
            handler.onStatusReceived(metadata);
        }
    }
}
