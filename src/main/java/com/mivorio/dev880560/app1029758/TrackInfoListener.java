package com.mivorio.dev880560.app1029758;

/**
 * Receives a file's tags from AssetInfoLoader or RemoteInfoLoader on the main thread: null when the
 * file has none.
 */
interface TrackInfoListener {
    /**
     * trackInfo may be null, so check it before reading artist, album or year.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
