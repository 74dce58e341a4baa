package com.mivorio.dev880560.app1029758;

/**
 * What a bound client may ask of the audio cache. Items are keyed by their source URI.
 */
public interface CacheSession
{
    /** Tells of every state change of a cache item, given its key. */
    interface StateListener
    {
        void onStateChanged(String fromURI, CacheItem.CacheState state);
    }

    void requestLoad(String filename);

    void selectFile(String filename);

    boolean download(String fromURI);

    void cancelDownload(String fromURI);

    boolean deleteCached(String fromURI);

    CacheItem getItem(String fromURI);

    boolean isItemTracked(String fromURI);

    boolean hasEntry(String fromURI);

    /**
     * The local copy's path, as in CacheItem.filePath.
     */
    String getFilePath(String fromURI);

    void setState(String fromURI, CacheItem.CacheState state);

    /**
     * progress is the saved playback position in CacheItem.progress.
     */
    void setPlaybackPosition(String fromURI, int progress);

    void setCached(String fromURI, boolean cached);
}
