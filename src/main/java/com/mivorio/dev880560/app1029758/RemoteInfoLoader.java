package com.mivorio.dev880560.app1029758;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file at a URL.
 */
final class RemoteInfoLoader extends InfoLoadTask<String> {

    private final TrackInfoListener listener;

    RemoteInfoLoader(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The form with headers is the one that takes a network URL
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            // Reading failures are caught as RuntimeException and reported to the listener as
            // null.
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A file the platform cannot read has no tags to show
            return null;
        } finally {
            try {
                // The retriever is released in finally, so native resources are freed even when
                // reading fails.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // trackInfo is null when the file could not be read.
        listener.onTrackInfo(trackInfo);
    }
}
