package com.mivorio.dev880560.app1029758;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file, publishes its map with AudioCacheService.putCacheMap and then broadcasts
 * LOADED. Every broadcast echoes the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService
{
    /**
     * These actions go out as local broadcasts through AudioCacheSaver.broadcast.
     */
    private static final String BROADCAST_LOADED = "com.mivorio.dev880560.app1029758.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev880560.app1029758.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_CANCELLED = "com.mivorio.dev880560.app1029758.AudioCacheLoader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev880560.app1029758.AudioCacheLoader.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.mivorio.dev880560.app1029758.extra.FILENAME";

    /** Set when the service is stopped; a load still running then ends as CANCELLED. */
    private volatile boolean cancelled;

    public AudioCacheLoader()
    {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    public void onDestroy()
    {
        // Set before super.onDestroy, so a read still running sees it when it returns.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        try
        {
            AudioCacheMap cacheMap = AudioCacheMap.read(this, filename);
            // Checked after the read: a cancelled load broadcasts CANCELLED and never publishes
            // the map.
            if (cancelled)
            {
                AudioCacheSaver.broadcast(this, BROADCAST_CANCELLED, intent);
                return;
            }
            // Published first: the service's receiver looks the map up by name.
            AudioCacheService.putCacheMap(filename, cacheMap);
            AudioCacheSaver.broadcast(this, BROADCAST_LOADED, intent);
        }
        catch (FileNotFoundException e)
        {
            AudioCacheSaver.broadcast(this, BROADCAST_FILE_NOT_FOUND, intent);
        }
        catch (IOException | JSONException | IllegalArgumentException e)
        {
            e.printStackTrace();
            AudioCacheSaver.broadcast(this, BROADCAST_ERROR, intent);
        }
    }
}
