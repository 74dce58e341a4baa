package com.mivorio.dev880560.app1029758;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService published under FILENAME to that cache file, as a
 * foreground service, and broadcasts SAVED, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String BROADCAST_SAVED = "com.mivorio.dev880560.app1029758.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.mivorio.dev880560.app1029758.AudioCacheSaver.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev880560.app1029758.AudioCacheSaver.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.mivorio.dev880560.app1029758.extra.FILENAME";

    /** Set when the service is stopped; a save not yet written then ends as CANCELLED. */
    private volatile boolean cancelled;

    public AudioCacheSaver()
    {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /** The notification the saver and the updater show while they write a cache file. */
    static Notification buildNotification(Context context)
    {
        // On Android 8 and later the "audio_cache" channel must already exist for this
        // notification to post.
        return new NotificationCompat.Builder(context.getApplicationContext(), "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Started through startForegroundService, so each start is answered with startForeground.
        startForeground(R.id.audio_cache_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // Set before super.onDestroy, so a save still waiting sees it before writing.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Looked up by name, so AudioCacheService must publish the map before starting this save.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        // Checked before writing, so a cancelled save leaves the file untouched.
        if (cancelled)
        {
            broadcast(this, BROADCAST_CANCELLED, intent);
            return;
        }
        if (cacheMap == null)
        {
            // Nothing was published under that name
            broadcast(this, BROADCAST_ERROR, intent);
            return;
        }
        try
        {
            // The map may still change on other threads; iterating the concurrent map does not
            // throw ConcurrentModificationException.
            cacheMap.write(this, filename);
            broadcast(this, BROADCAST_SAVED, intent);
        }
        catch (IOException | JSONException e)
        {
            e.printStackTrace();
            broadcast(this, BROADCAST_ERROR, intent);
        }
    }

    /** Sends action with every extra of the request that started the worker. */
    static void broadcast(Context context, String action, Intent originalIntent)
    {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Echoing every extra lets the receiver match the reply to its request.
        intent.putExtras(originalIntent.getExtras());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
