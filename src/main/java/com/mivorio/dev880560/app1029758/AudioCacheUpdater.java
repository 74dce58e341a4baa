package com.mivorio.dev880560.app1029758;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY downloaded to PATH) in a cache file that is not the active one
 * (AUDIO_CACHE_FILENAME), as a foreground service. Broadcasts SAVED, CANCELLED or ERROR with the
 * request's extras, so KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT come back to AudioCacheService.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String BROADCAST_SAVED = "com.mivorio.dev880560.app1029758.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.mivorio.dev880560.app1029758.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev880560.app1029758.AudioCacheUpdater.broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev880560.app1029758.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.mivorio.dev880560.app1029758.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev880560.app1029758.extra.PATH";

    /** Set when the service is stopped; an update not yet written then ends as CANCELLED. */
    private volatile boolean cancelled;

    public AudioCacheUpdater()
    {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Started through startForegroundService, so each start is answered with startForeground.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // Set before super.onDestroy, so a running update sees it before writing.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        // KEY must be present; a null key throws NullPointerException in the map.
        String key = intent.getStringExtra(EXTRA_KEY);
        try
        {
            // A map the service still holds for that file is updated too, so that selecting the
            // file again does not bring back the old record.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null)
            {
                try
                {
                    cacheMap = AudioCacheMap.read(this, filename);
                }
                catch (FileNotFoundException e)
                {
                    // No file yet: an empty map is started, so the first download for a file
                    // creates it.
                    cacheMap = new AudioCacheMap(null);
                }
            }
            // The path reports no change; only the cached flag and state below do.
            cacheMap.setFilePath(key, intent.getStringExtra(EXTRA_PATH));
            cacheMap.setCached(key, true);
            cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
            // Checked after the map is updated, so a cancelled update has still changed a map the
            // service holds, but not the file.
            if (cancelled)
            {
                AudioCacheSaver.broadcast(this, BROADCAST_CANCELLED, intent);
                return;
            }
            // The whole map is rewritten, not just this key.
            cacheMap.write(this, filename);
            AudioCacheSaver.broadcast(this, BROADCAST_SAVED, intent);
        }
        catch (IOException | JSONException | IllegalArgumentException e)
        {
            e.printStackTrace();
            AudioCacheSaver.broadcast(this, BROADCAST_ERROR, intent);
        }
    }
}
