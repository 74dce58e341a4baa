package com.mivorio.dev880560.app1029758;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset (the descriptor is closed afterwards).
 */
final class AssetInfoLoader extends InfoLoadTask<AssetFileDescriptor> {

    private final TrackInfoListener listener;

    AssetInfoLoader(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length confine reading to the asset, since the descriptor may span a
            // larger file that holds it.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A file the platform cannot read has no tags to show
            return null;
        } finally {
            try {
                retriever.release();
                // Only files[0] is read and closed; any further descriptor is left open.
                files[0].close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
