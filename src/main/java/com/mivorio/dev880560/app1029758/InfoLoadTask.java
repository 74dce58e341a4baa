package com.mivorio.dev880560.app1029758;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * The task behind the track info progress dialog; cancelling it (the dialog's cancel, onDestroy)
 * drops its result.
 */
abstract class InfoLoadTask<Params> extends AsyncTask<Params, Void, TrackInfo> {

    /**
     * The tags of the retriever's source, or null when it has no artist, album or year.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Any one tag is enough for a TrackInfo; the missing ones stay null.
        if (artist == null && album == null && year == null) {
            return null;
        }
        return new TrackInfo(artist, album, year);
    }
}
