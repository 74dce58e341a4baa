package com.mivorio.dev880560.app1029758;

/**
 * The cache record of one track. fileName is the key the item is kept under (the track's source
 * URI); the local copy's path is asked of the cache with that key.
 */
public class CacheItem
{
    public enum CacheState
    {
        /**
         * Holds playback states as well as download states.
         */
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /** True while the downloaded copy is there to be played. */
    public boolean cached;
    public String fileName;
    public CacheState state = CacheState.NONE;
    /** The saved playback position. */
    public int progress;
    /** The local copy's path, "" before a download is assigned one. */
    String filePath = "";

    CacheItem(String fileName)
    {
        this.fileName = fileName;
    }

    /** A fresh item that tracks nothing. */
    public static CacheItem empty()
    {
        // A new instance each time, so changing one does not affect another.
        return new CacheItem("");
    }
}
