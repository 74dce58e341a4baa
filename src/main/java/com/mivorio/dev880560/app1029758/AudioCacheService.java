/*
 * Keeps an in-memory map from audio source URIs to cached files, starts downloads, deletions,
 * loads and saves of that map in helper services through intents, and reports each outcome to
 * local clients through its own local broadcasts. Clients reach it either by binding and calling
 * the CacheSession methods or by start intents that onStartCommand dispatches. The four receivers
 * registered in onCreate turn each helper's result broadcast back into map state and bookkeeping.
 * Shared state includes the active cacheMap with currentFilename, the static cacheMaps registry,
 * the loaderFilename and saverFilename guards, and the pendingDownloads set with the
 * activeDownloads counter that holds the service in the foreground.
 */
package com.mivorio.dev880560.app1029758;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients call the CacheSession methods here directly, and start intents reach the same
 * operations through onStartCommand. Both paths act on whichever map cacheMap holds at the time of
 * the call.
 */
public class AudioCacheService extends Service implements CacheSession
{
    /**
     * Registry of maps by cache filename. It is static, so an entry outlives any one service
     * instance, including the map that onDestroy detaches. It stays null until the first
     * putCacheMap call creates it. ConcurrentHashMap rejects null keys and values, so putCacheMap
     * and getCacheMap check for them first.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the cache file the active map belongs to; empty means none is selected yet.
     * SAVE_CACHE and LOAD_CACHE fall back to it, and each download is tagged with it so the
     * downloader receiver can tell whether a result belongs to the active map.
     */
    private String currentFilename = "";
    /**
     * Name of the load in flight, or empty. startLoad will not start a second load of this name,
     * and the loader receiver clears it when a matching result arrives.
     */
    private String loaderFilename;
    /**
     * Name of the save in flight, or empty. startSave will not start a second save of this name
     * until the saver receiver clears it on SAVED, CANCELLED or ERROR.
     */
    private String saverFilename;
    /**
     * File to load once the save in flight ends; each saver result starts its load and then clears
     * it. startLoad also clears it when it starts that same file.
     */
    private String pendingFilename = "";
    /**
     * Turns deletion outcomes reported by the map into broadcasts. Success sends DELETED with the
     * URI and path, and failure sends ERROR with a localized message naming the path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public final void onFileDeleted(String fromURI, String filePath, boolean success)
        {
            if (success)
            {
                broadcastDeleted(fromURI, filePath);
            }
            else
            {
                broadcastErrorMessage(fromURI, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    /**
     * Created with the instance. onCreate replaces it only if it is null or the EMPTY map, then
     * attaches cacheItemListener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Installed as the map's stateListener. Stamping lastChangeTime first makes isChanged true
     * until a save started after this moment is confirmed. Clients then get STATUS_CHANGE carrying
     * the state name and URI, and listener, when set, is called last.
     */
    private CacheSession.StateListener cacheItemListener = new CacheSession.StateListener() {
        @Override
        public final void onStateChanged(String fromURI, CacheItem.CacheState state)
        {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev880560.app1029758.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev880560.app1029758.extra.STATUS", state.name());
            intent.putExtra("com.mivorio.dev880560.app1029758.extra.FILE", fromURI);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null)
            {
                listener.onStateChanged(fromURI, state);
            }
        }
    };

    /**
     * Optional in-process observer. cacheItemListener calls it after its broadcast and skips it
     * while it is null.
     */
    private CacheSession.StateListener listener;
    /**
     * Assigned in onCreate. Every broadcast and receiver registration goes through it, so nothing
     * here may use it before onCreate runs.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * A non-null receiver is registered with localBroadcastManager. onDestroy unregisters and
     * nulls each one, and onCreate registers only those still null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    /**
     * Built lazily once and reused, so the content text and progress set by one PROGRESS update
     * stay on it until replaced. enqueueDownload resets the text to empty for each new download.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Start time of the last confirmed save, compared against lastChangeTime by isChanged. For
     * example, a change at 1000 and a save started at 1200 and then confirmed leave lastSaveTime
     * at 1200. Nothing counts as unsaved until the next change.
     */
    private long lastSaveTime;
    /** When the save in flight started; lastSaveTime takes it once the save is confirmed. */
    private long saveStartTime;
    /**
     * Time of the most recent item state change or load. Any value above lastSaveTime marks the
     * map as needing a save.
     */
    private long lastChangeTime;
    /**
     * URIs with a download in progress that this instance knows of. The set is null rather than
     * empty: each removal that empties it sets it back to null, so isPending checks for null.
     */
    private Set<String> pendingDownloads;
    /**
     * Downloads started here and not yet reported finished. The service stays in the foreground
     * while this is above zero. Each completion decrements it and clamps it at zero; at zero, a
     * changed map is saved and the service leaves the foreground.
     */
    private int activeDownloads;

    /**
     * Each bind gets a ServiceBinder wrapping this instance, through which clients reach the
     * CacheSession methods.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // From API 26 every notification needs a channel, and the id audio_cache must match the
        // one getNotificationBuilder passes. Low importance with no badge, lights or vibration
        // keeps the download notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has normally set a map already; this also replaces the EMPTY map
        // before the listener is attached to it.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
        {
            cacheMap = new AudioCacheMap(mapListener);
        }

        cacheMap.stateListener = cacheItemListener;

        // Registering only while the field is null keeps a receiver from being registered twice on
        // the same instance.
        if (downloaderReceiver == null)
        {
            // An intent matches a filter only when each of its categories is listed, so
            // CATEGORY_DEFAULT is added for senders that include it. These five actions are the
            // downloader outcomes FileDownloaderReceiver handles.
            IntentFilter filter = new IntentFilter("com.mivorio.dev880560.app1029758.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev880560.app1029758.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev880560.app1029758.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev880560.app1029758.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev880560.app1029758.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev880560.app1029758.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev880560.app1029758.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev880560.app1029758.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // No save is in flight right after registration, so the guard in startSave starts
                // empty.
                saverFilename = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev880560.app1029758.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev880560.app1029758.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev880560.app1029758.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev880560.app1029758.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise no load is in flight, so startLoad accepts any name.
                loaderFilename = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev880560.app1029758.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev880560.app1029758.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev880560.app1029758.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Expects a non-null intent with an action. Each recognized action is handled at once, and
     * unknown actions are ignored. START and SET_ITEM do nothing beyond starting the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev880560.app1029758.AudioCache.action.START"))
        {
            // Nothing to do
        }
        else if (action.equals("com.mivorio.dev880560.app1029758.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.mivorio.dev880560.app1029758.extra.FILENAME");
            // An absent or empty FILENAME falls back to currentFilename. If that is empty too,
            // startSave receives an empty or null name and starts nothing.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
            {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless a state change or load has
            // happened since the start of the last confirmed save.
            boolean saveIfChanged = intent.getBooleanExtra("com.mivorio.dev880560.app1029758.extra.ONLY_IF_CHANGED", false);
            if (!saveIfChanged || isChanged())
            {
                saveFile(filename);
            }
        }
        else if (action.equals("com.mivorio.dev880560.app1029758.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.mivorio.dev880560.app1029758.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
            {
                filename = currentFilename;
            }
            // startLoad ignores an empty name and any name whose load is already in flight.
            startLoad(filename);
        }
        else if (action.equals("com.mivorio.dev880560.app1029758.AudioCache.action.SET_ITEM"))
        {
            // Nothing to do
        }
        else if (action.equals("com.mivorio.dev880560.app1029758.AudioCache.action.DOWNLOAD"))
        {
            // FROM_URI is the source to fetch. OVERWRITE, AUTOPLAY and the AUTOPLAY_INTENT pending
            // intent pass straight to enqueueDownload, whose result is not reported back to the
            // sender.
            String fromURI = intent.getStringExtra("com.mivorio.dev880560.app1029758.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev880560.app1029758.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev880560.app1029758.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev880560.app1029758.extra.AUTOPLAY_INTENT");
            enqueueDownload(fromURI, overwrite, autoplay, autoPlayIntent);
        }
        else if (action.equals("com.mivorio.dev880560.app1029758.AudioCache.action.DELETE"))
        {
            String fromURI = intent.getStringExtra("com.mivorio.dev880560.app1029758.extra.FROM_URI");
            deleteCached(fromURI);
        }
        // START_NOT_STICKY keeps the system from recreating the service with a null intent after
        // it is killed.
        return START_NOT_STICKY;
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * Receivers are unregistered before anything else, so no helper result touches the map during
     * teardown.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing saverFilename here lets the final saveIfChanged below start even if a save
            // of the same file was still in flight.
            saverFilename = "";
        }
        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFilename = "";
        }
        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs while cacheMap is still set. startSave registers the map in the static cacheMaps
        // under currentFilename before launching the saver, so the map stays reachable through
        // getCacheMap after this instance is gone.
        saveIfChanged();
        if (cacheMap != null)
        {
            // The map may stay registered in cacheMaps, so its listeners are dropped to keep it
            // from calling into this destroyed service. setCurrentFile and the merge branch of the
            // loader receiver reattach them when the map is adopted again.
            cacheMap.stateListener = null;
            cacheMap.deleteListener = null;
        }
        // With cacheMap null, the CacheSession methods return their defaults. The receivers that
        // use cacheMap without a check are already unregistered.
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * A change made while a save runs still counts. For example, a save starts at 1200, a change
     * happens at 1250, and confirmation sets lastSaveTime to 1200; since 1250 > 1200, this stays
     * true.
     */
    private boolean isChanged()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves the active map under currentFilename. With no file selected, startSave rejects the
     * empty name and nothing happens.
     */
    private void saveIfChanged()
    {
        if (isChanged())
        {
            startSave(currentFilename, cacheMap);
        }
    }

    /**
     * Starts AudioCacheLoader for the named file unless the name is empty or that load is already
     * in flight. Recording loaderFilename before startService arms the guard at once. A
     * pendingFilename equal to this name is cleared, since its load is now running.
     */
    final void startLoad(String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            if (!filename.equals(loaderFilename))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev880560.app1029758.extra.FILENAME", filename);
                loaderFilename = filename;
                startService(intent);
                if (filename.equals(pendingFilename))
                {
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * Registers the map in cacheMaps under filename before starting AudioCacheSaver, so the intent
     * carries only the name. The map parameter shadows the field; saveFile and saveIfChanged both
     * pass the active map. Nothing starts for an empty name, a null map, or a same-name save
     * already in flight.
     */
    private void startSave(String filename, AudioCacheMap cacheMap)
    {
        if (filename != null && filename.length() > 0 && cacheMap != null)
        {
            if (!filename.equals(saverFilename))
            {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                putCacheMap(filename, cacheMap);
                intent.putExtra("com.mivorio.dev880560.app1029758.extra.FILENAME", filename);
                saverFilename = filename;
                // Stamped as the saver is launched. The saver receiver copies this value into
                // lastSaveTime only on SAVED.
                saveStartTime = System.currentTimeMillis();
                // ContextCompat uses startForegroundService from API 26, which requires the
                // started service to call startForeground promptly, and plain startService below
                // that.
                android.support.v4.content.ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Adds specified cacheMap to cacheMaps under specified filename,
     * or removes the entry when cacheMap is null.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap)
    {
        // An empty name is ignored. A null map removes the entry instead of storing one, since
        // ConcurrentHashMap accepts no null values.
        if (filename != null && filename.length() > 0)
        {
            if (cacheMaps == null)
            {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null)
            {
                if (cacheMap != null)
                {
                    cacheMaps.put(filename, cacheMap);
                }
                else
                {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any map has been registered, or when nothing is
     * registered under that name.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            if (cacheMaps != null)
            {
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * Records a notfound_ flag for filename in the private AudioCacheService preferences.
     * requestLoad returns early for any flagged name, and nothing in this class clears the flag.
     * apply writes the change asynchronously.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Makes filename the active cache. If no map is registered under that name, a fresh map, with
     * the current entries when merging, is registered and a load is started to fill it. Otherwise
     * the registered map is adopted.
     */
    private void setCurrentFile(String filename, boolean mergeWithCurrent)
    {
        // A registered map means the file was selected or loaded before in this process; otherwise
        // a new map is built.
        AudioCacheMap newCacheMap = getCacheMap(filename);
        if (newCacheMap == null)
        {
            AudioCacheMap oldCacheMap = cacheMap;
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.stateListener = cacheItemListener;
            // With merging, the entries of the outgoing map are copied into the new one before the
            // load starts.
            if (mergeWithCurrent && oldCacheMap != null)
            {
                cacheMap.merge(oldCacheMap);
            }
            // Registering before startLoad matters. When the loader later reports LOADED for this
            // current file, setCurrentFile runs again, finds this same map registered and adopts
            // it. The merge is then skipped because the map is already cacheMap.
            putCacheMap(filename, cacheMap);
            startLoad(filename);
        }
        else
        {
            // A registered map may carry the null listeners left by onDestroy or another
            // instance's listeners, so both are reattached before adoption.
            newCacheMap.deleteListener = mapListener;
            newCacheMap.stateListener = cacheItemListener;
            if (mergeWithCurrent && cacheMap != null && newCacheMap != cacheMap)
            {
                newCacheMap.merge(cacheMap);
            }
            cacheMap = newCacheMap;
        }
        // Set last; startLoad above does not read currentFilename.
        currentFilename = filename;
    }

    /**
     * Merges another cache file into the active map by starting a load with MERGE_AND_DELETE; the
     * loader receiver's merge branch handles the result. The name must be non-null. It is skipped
     * when empty, when flagged not found, or when it is the current file. This path does not set
     * loaderFilename, so the startLoad guard does not collapse repeated requests.
     */
    @Override
    public final void requestLoad(String filename)
    {
        if (filename.length() > 0)
        {
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if(prefs != null) {
                    if (prefs.getBoolean("notfound_" + filename, false)) {
                        return;
                    }
                }
            }
            if (!filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev880560.app1029758.extra.FILENAME", filename);
                intent.putExtra("com.mivorio.dev880560.app1029758.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Switches the active cache to filename. Worked case: current is a, and b is selected. The map
     * of a is registered and saved under a, then b becomes current with its registered map, or
     * with a new empty map that is being loaded. With no file selected yet, the existing entries
     * are merged into b and nothing is saved. With no map at all, b is selected without a save.
     */
    @Override
    public final void selectFile(String filename)
    {
        if (filename.length() > 0)
        {
            if (cacheMap != null)
            {
                if (filename.equals(currentFilename))
                {
                    // Requested file already selected, nothing to do
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0)
                {
                    setCurrentFile(filename, true);
                    return;
                }
                // Keep the current cache and save it before switching
                putCacheMap(currentFilename, cacheMap);
                saveFile(currentFilename);
            }
            setCurrentFile(filename, false);
        }
    }

    /**
     * Saves the active map under the given name; startSave applies the empty-name, null-map and
     * in-flight checks.
     */
    private void saveFile(String filename)
    {
        startSave(filename, cacheMap);
    }

    /**
     * Created on demand as an ArraySet; adding a URI that is already present leaves the set
     * unchanged.
     */
    private void addPendingDownload(String fromURI)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(fromURI);
    }

    /**
     * False for a null URI or while no download is pending.
     */
    final boolean isPending(String fromURI)
    {
        return pendingDownloads != null && fromURI != null && pendingDownloads.contains(fromURI);
    }

    /**
     * Plain download for bound clients, with no overwrite and no autoplay.
     */
    @Override
    public final boolean download(String fromURI)
    {
        return enqueueDownload(fromURI, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, when its cached file already exists, or when a
     * download has been started. Returns false with no active map, an empty URI, or no network as
     * reported by ConnectivityChecker. An entry whose file has gone missing falls through to a new
     * download.
     */
    public final boolean enqueueDownload(String fromURI, boolean overwrite, boolean autoplay, PendingIntent autoPlayIntent)
    {
        // NOTE: This function has a side effect -- it will start downloading the file
        if (isPending(fromURI))
        {
            // Already being downloaded
            return true;
        }
        if (cacheMap != null)
        {
            if (fromURI != null && fromURI.length() > 0)
            {
                // overwrite only bypasses this cache-hit check; the downloader intent below always
                // carries OVERWRITE false.
                if (!overwrite && cacheMap.hasEntry(fromURI))
                {
                    String filePath = cacheMap.getFilePath(fromURI);
                    if (new File(filePath).exists())
                    {
                        // A cache hit marks the item READY and answers with ALREADY_IN_CACHE
                        // giving the existing path. No download starts and the counter is
                        // untouched.
                        cacheMap.setState(fromURI, CacheItem.CacheState.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.mivorio.dev880560.app1029758.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.mivorio.dev880560.app1029758.extra.FROM_URI", fromURI);
                        intent.putExtra("com.mivorio.dev880560.app1029758.extra.TO_PATH", filePath);
                        localBroadcastManager.sendBroadcast(intent);
                        return true;
                    }
                }
                if (ConnectivityChecker.isAvailable())
                {
                    // The item is marked QUEUED, the directory is created, and the target path is
                    // recorded in the map before the intent is built. TO_PATH below therefore
                    // reads back the recorded path; the mkdirs result is not checked.
                    cacheMap.setState(fromURI, CacheItem.CacheState.QUEUED);
                    new File(cacheMap.getDirectory()).mkdirs();
                    String toPath = cacheMap.makeFilePath(fromURI);
                    cacheMap.setFilePath(fromURI, toPath);
                    Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                    intent.putExtra("com.mivorio.dev880560.app1029758.extra.FROM_URI", fromURI);
                    intent.putExtra("com.mivorio.dev880560.app1029758.extra.TO_PATH", cacheMap.getFilePath(fromURI));
                    intent.putExtra("com.mivorio.dev880560.app1029758.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.mivorio.dev880560.app1029758.extra.AUTOPLAY", autoplay);
                    // Tags the download with the cache file active now. If another file is
                    // selected before the download ends, the receiver sees a non-current tag and
                    // hands the result to AudioCacheUpdater for the tagged file.
                    intent.putExtra("com.mivorio.dev880560.app1029758.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intent.putExtra("com.mivorio.dev880560.app1029758.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoPlayIntent != null)
                    {
                        intent.putExtra("com.mivorio.dev880560.app1029758.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    }
                    intent.putExtra("com.mivorio.dev880560.app1029758.extra.OVERWRITE", false);
                    ArrayList<String> mimeTypes = new ArrayList<>();
                    mimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.mivorio.dev880560.app1029758.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                    // The service enters the foreground and counts the download only here, as the
                    // downloader starts, so that the cache-hit, no-network and empty-URI paths do
                    // not leave activeDownloads raised with no completion broadcast to lower it.
                    Notification notification = getNotificationBuilder().setContentText("").build();
                    // Every download started here calls startForeground with the same notification
                    // id. Concurrent downloads therefore share one notification, and PROGRESS
                    // updates posted under that id replace it.
                    activeDownloads++;
                    startForeground(R.id.audio_download_notification, notification);
                    startService(intent);
                    // The URI is marked pending only after the downloader is started. A repeat
                    // request for it then returns at the isPending check at the top.
                    addPendingDownload(fromURI);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only a QUEUED or DOWNLOADING item gets a CANCEL intent. The downloader's CANCELLED
     * broadcast, handled in FileDownloaderReceiver, then sets the state and releases the counter.
     * Other states and an empty URI are ignored.
     */
    @Override
    public final void cancelDownload(String fromURI)
    {
        if (cacheMap != null)
        {
            if (fromURI != null && fromURI.length() > 0)
            {
                CacheItem.CacheState state = cacheMap.getState(fromURI);
                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
                {
                    Intent intent = new Intent("com.mivorio.dev880560.app1029758.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.mivorio.dev880560.app1029758.extra.FROM_URI", fromURI);
                    intent.putExtra("com.mivorio.dev880560.app1029758.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.mivorio.dev880560.app1029758.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true once an entry for the URI is found: when its file is deleted asynchronously,
     * when it was already missing, or when it has no path. Returns false with no active map, an
     * empty URI, no network as reported by ConnectivityChecker, or no entry. With an empty path
     * nothing is changed.
     */
    @Override
    public final boolean deleteCached(final String fromURI)
    {
        if (cacheMap != null)
        {
            if (fromURI != null && fromURI.length() > 0)
            {
                if (ConnectivityChecker.isAvailable())
                {
                    if (cacheMap.hasEntry(fromURI))
                    {
                        final String path = cacheMap.getFilePath(fromURI);
                        if (path != null && path.length() > 0)
                        {
                            if (new File(path).exists())
                            {
                                // The file is deleted off the caller's thread. The entry is reset
                                // and DELETED is broadcast only once the callback reports success,
                                // in the map the entry was in, which onDestroy may have let go of.
                                final AudioCacheMap entryMap = cacheMap;
                                FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                    @Override
                                    public final void onDeleted(boolean result) {
                                        if (result)
                                        {
                                            entryMap.setCached(fromURI, false);
                                            entryMap.setState(fromURI, CacheItem.CacheState.READY);
                                            broadcastDeleted(fromURI, path);
                                        }
                                        else
                                        {
                                            broadcastErrorMessage(fromURI, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });
                                fileDeleter.execute(path);
                                return true;
                            }
                            // The file is already gone, so the entry is reset at once without a
                            // DELETED broadcast.
                            cacheMap.setCached(fromURI, false);
                            cacheMap.setState(fromURI, CacheItem.CacheState.READY);
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Without an active map, as after onDestroy, callers get CacheItem.empty() rather than null.
     */
    @Override
    public final CacheItem getItem(String fromURI)
    {
        if (cacheMap != null)
        {
            return cacheMap.getItem(fromURI);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean isItemTracked(String fromURI)
    {
        if (cacheMap != null)
        {
            return cacheMap.isItemTracked(fromURI);
        }
        return false;
    }

    @Override
    public final boolean hasEntry(String fromURI)
    {
        if (cacheMap != null)
        {
            return cacheMap.hasEntry(fromURI);
        }
        return false;
    }

    /**
     * Returns an empty string, not null, when there is no active map.
     */
    @Override
    public final String getFilePath(String fromURI)
    {
        if (cacheMap != null)
        {
            return cacheMap.getFilePath(fromURI);
        }
        return "";
    }

    /**
     * Writes to the active map only; with none, the call is dropped.
     */
    @Override
    public final void setState(String fromURI, CacheItem.CacheState state)
    {
        if (cacheMap != null)
        {
            cacheMap.setState(fromURI, state);
        }
    }

    /**
     * The playback position is stored as the item's progress in the active map.
     */
    @Override
    public final void setPlaybackPosition(String fromURI, int progress)
    {
        if (cacheMap != null)
        {
            cacheMap.setProgress(fromURI, progress);
        }
    }

    @Override
    public final void setCached(String fromURI, boolean cached)
    {
        if (cacheMap != null)
        {
            cacheMap.setCached(fromURI, cached);
        }
    }

    /**
     * Tells clients that the named cache file is now in the active map, whether it was loaded as
     * current or merged in.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev880560.app1029758.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev880560.app1029758.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by loader and saver cancellations; only the file name is carried.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev880560.app1029758.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev880560.app1029758.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromURI, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev880560.app1029758.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev880560.app1029758.extra.FROM_URI", fromURI);
        intent.putExtra("com.mivorio.dev880560.app1029758.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromURI, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev880560.app1029758.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev880560.app1029758.extra.FROM_URI", fromURI);
        intent.putExtra("com.mivorio.dev880560.app1029758.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Sends ERROR with an empty FILE extra and no ERROR_MESSAGE, for failures that have no URI or
     * message to report.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev880560.app1029758.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev880560.app1029758.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR naming the URI in FILE and carrying a readable message, as for failed deletions.
     */
    final void broadcastErrorMessage(String fromURI, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev880560.app1029758.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev880560.app1029758.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev880560.app1029758.extra.FILE", fromURI);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The channel id must match the channel created in onCreate. Ongoing and alert-once keep the
     * notification fixed and silent across progress updates.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Turns downloader broadcasts into map state and download bookkeeping. A result counts as
     * current when its AUDIO_CACHE_FILENAME tag equals currentFilename; otherwise it is handled
     * only if the active map tracks the URI. Runs only while registered, which is while cacheMap
     * is set.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.mivorio.dev880560.app1029758.extra.AUDIO_CACHE_FILENAME");
            // Computed once per broadcast from the tag the download was started with; a null tag
            // is never current.
            boolean current = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);
            if ("com.mivorio.dev880560.app1029758.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromURI = intent.getStringExtra("com.mivorio.dev880560.app1029758.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0)
                {
                    // Only care about the file downloads we are involved with
                    if (current || cacheMap.isItemTracked(fromURI))
                    {
                        String toPath = intent.getStringExtra("com.mivorio.dev880560.app1029758.extra.TO_PATH");
                        cacheMap.setState(fromURI, CacheItem.CacheState.DOWNLOADING);
                        // A download started elsewhere whose URI the map tracks is also marked
                        // pending here, so its completion is treated as managed. The clamp at zero
                        // in the completion branches keeps the counter from going below zero.
                        addPendingDownload(fromURI);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev880560.app1029758.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev880560.app1029758.extra.FROM_URI", fromURI);
                        broadcastIntent.putExtra("com.mivorio.dev880560.app1029758.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            if ("com.mivorio.dev880560.app1029758.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromURI = intent.getStringExtra("com.mivorio.dev880560.app1029758.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0)
                {
                    if (current || cacheMap.isItemTracked(fromURI))
                    {
                        String filePath = intent.getStringExtra("com.mivorio.dev880560.app1029758.extra.TO_PATH");
                        cacheMap.setCached(fromURI, true);
                        cacheMap.setState(fromURI, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev880560.app1029758.extra.AUTOPLAY", false);
                        if (autoplay)
                        {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev880560.app1029758.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null)
                            {
                                // A cancelled pending intent only means that nothing is waiting to
                                // play; the download still counts as complete.
                                try
                                {
                                    autoPlayIntent.send();
                                }
                                catch (PendingIntent.CanceledException cex)
                                {
                                    // No problem
                                }
                            }
                        }
                        // Evaluated before the URI leaves pendingDownloads, since isPending would
                        // be false afterwards.
                        boolean managed = current || isPending(fromURI);
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        // Pass on the news to local clients
                        broadcastDownloaded(fromURI, filePath);
                        // With two downloads running the count is 2. The first completion leaves 1
                        // and the notification stays. The second reaches 0, saves the map if
                        // changed, and removes the notification with stopForeground(true).
                        if (managed)
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A result tagged with another cache file goes to AudioCacheUpdater to update
                    // that file's stored entry, with all downloader extras copied and KEY and PATH
                    // added. A download with no tag, or with an empty URI or path, is not
                    // forwarded. A tracked but non-current result runs both this block and the one
                    // above.
                    if (!current)
                    {
                        String filePath = intent.getStringExtra("com.mivorio.dev880560.app1029758.extra.TO_PATH");
                        if (audioCacheFilename != null && audioCacheFilename.length() > 0 &&
                                fromURI != null && fromURI.length() > 0 &&
                                filePath != null && filePath.length() > 0)
                        {
                            // Update stored file
                            Intent updaterIntent = new Intent("com.mivorio.dev880560.app1029758.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                            {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.mivorio.dev880560.app1029758.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updaterIntent.putExtra("com.mivorio.dev880560.app1029758.extra.KEY", fromURI);
                            updaterIntent.putExtra("com.mivorio.dev880560.app1029758.extra.PATH", filePath);
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev880560.app1029758.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromURI = intent.getStringExtra("com.mivorio.dev880560.app1029758.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0)
                {
                    if (current || cacheMap.isItemTracked(fromURI))
                    {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev880560.app1029758.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev880560.app1029758.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.mivorio.dev880560.app1029758.extra.TO_PATH");
                        Notification notification;
                        String fileName = "";
                        // The notification shows the last path segment: /data/cache/abc.mp3 gives
                        // abc.mp3. A path with only backslashes is split at the last one, and a
                        // path with neither separator is shown whole.
                        if (toPath != null)
                        {
                            int i = toPath.lastIndexOf('/');
                            if (i < 0)
                            {
                                i = toPath.lastIndexOf('\\');
                            }
                            if (i >= 0)
                            {
                                fileName = toPath.substring(i + 1);
                            }
                            else
                            {
                                fileName = toPath;
                            }
                        }
                        // Byte counts are cast to int for the progress bar, so 1,250,000 of
                        // 5,000,000 shows a quarter filled. Posting under the foreground
                        // notification id replaces that notification in place.
                        notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.mivorio.dev880560.app1029758.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromURI = intent.getStringExtra("com.mivorio.dev880560.app1029758.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0)
                {
                    if (current || cacheMap.isItemTracked(fromURI))
                    {
                        // A cancellation releases the bookkeeping below just like a completion,
                        // but no DOWNLOADED broadcast is sent.
                        cacheMap.setState(fromURI, CacheItem.CacheState.CANCELLED);
                        if (current || isPending(fromURI))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromURI);
                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev880560.app1029758.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromURI = intent.getStringExtra("com.mivorio.dev880560.app1029758.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0)
                {
                    if (current || cacheMap.isItemTracked(fromURI))
                    {
                        // A message from the downloader is passed on in the FILE extra; without
                        // one, broadcastError sends an empty FILE.
                        cacheMap.setState(fromURI, CacheItem.CacheState.ERROR);
                        String message = intent.getStringExtra("com.mivorio.dev880560.app1029758.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev880560.app1029758.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.mivorio.dev880560.app1029758.extra.FILE", message);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        else
                        {
                            broadcastError();
                        }
                        // Same release as for completions: the URI leaves the pending set, the
                        // count drops, and at zero a changed map is saved and the service leaves
                        // the foreground.
                        if (current || isPending(fromURI))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromURI);
                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater outcomes for downloads that finished under a non-current cache
     * file. A URI still pending here, for example because the active map did not track it, was not
     * released in FileDownloaderReceiver. Its release happens on these broadcasts instead.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev880560.app1029758.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String fromURI = intent.getStringExtra("com.mivorio.dev880560.app1029758.extra.KEY");
                if (fromURI == null || fromURI.length() == 0)
                {
                    // Ignore broadcasts without a key
                    return;
                }
                String toPath = intent.getStringExtra("com.mivorio.dev880560.app1029758.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.mivorio.dev880560.app1029758.extra.AUTOPLAY", false);
                if (autoplay)
                {
                    PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev880560.app1029758.extra.AUTOPLAY_INTENT");
                    if (autoPlayIntent != null)
                    {
                        try
                        {
                            autoPlayIntent.send();
                        }
                        catch (PendingIntent.CanceledException cex)
                        {
                            // No problem
                        }
                    }
                }
                // DOWNLOADED reaches clients in both branches; only the pending case also releases
                // the counter.
                if (isPending(fromURI))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromURI);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }
                    // Pass on the news to local clients
                    broadcastDownloaded(fromURI, toPath);
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }

                }
                else
                {
                    broadcastDownloaded(fromURI, toPath);
                }
            }
            else if ("com.mivorio.dev880560.app1029758.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String fromURI = intent.getStringExtra("com.mivorio.dev880560.app1029758.extra.KEY");
                if (fromURI == null || fromURI.length() == 0)
                {
                    // Ignore broadcasts without a key
                    return;
                }
                // CANCELLED and ERROR only release bookkeeping for a URI that is still pending; no
                // client broadcast is sent.
                if (isPending(fromURI))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromURI);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.mivorio.dev880560.app1029758.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String fromURI = intent.getStringExtra("com.mivorio.dev880560.app1029758.extra.KEY");
                if (fromURI == null || fromURI.length() == 0)
                {
                    // Ignore broadcasts without a key
                    return;
                }
                if (isPending(fromURI))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromURI);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader outcomes. Results carrying MERGE_AND_DELETE come from requestLoad
     * and merge another cache file into the active map. Other results finish a load of the current
     * file that startLoad began.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev880560.app1029758.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev880560.app1029758.extra.FILENAME");
                if (filename == null || filename.length() == 0)
                {
                    return;
                }
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev880560.app1029758.extra.MERGE_AND_DELETE", false);
                // Merge branch: acts only when filename is not current and a map is registered
                // under it. That map receives the active entries, becomes the active map and is
                // registered under currentFilename. The merged file is deleted from internal
                // storage, flagged not found so requestLoad skips it, and dropped from the
                // registry. The new change time makes the next saveIfChanged write the merged
                // result to the current file.
                if (mergeAndDelete) {
                    AudioCacheMap newCacheMap = null;
                    if (!filename.equals(currentFilename)) {
                        newCacheMap = getCacheMap(filename);
                    }
                    if (newCacheMap != null) {
                        newCacheMap.deleteListener = mapListener;
                        newCacheMap.stateListener = cacheItemListener;
                        if (cacheMap != null && newCacheMap != cacheMap) {
                            newCacheMap.merge(cacheMap);
                        }
                        cacheMap = newCacheMap;
                        putCacheMap(currentFilename, cacheMap);
                        File file = getFileStreamPath(filename);
                        final String fullName = file.getAbsolutePath();
                        if (file.exists()) {
                            FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                @Override
                                public final void onDeleted(boolean result) {
                                    // The result of removing the merged file is ignored
                                }
                            });
                            fileDeleter.execute(fullName);
                        }
                        markNotFound(AudioCacheService.this, filename);
                        if (cacheMaps != null) {
                            cacheMaps.remove(filename);
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else {
                    // A plain LOADED for a file that is no longer current is ignored. For the
                    // current file, setCurrentFile adopts the map registered under it and keeps
                    // the active entries by merging. Stamping lastChangeTime makes the loaded map
                    // count as unsaved.
                    if (filename.equals(currentFilename)) {
                        setCurrentFile(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared only here, after the load has been applied.
                        loaderFilename = "";
                    }
                }
            }
            else if ("com.mivorio.dev880560.app1029758.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev880560.app1029758.extra.FILENAME");
                // Only the load this service is waiting for is reported; results for other names
                // are dropped.
                if (filename != null && filename.equals(loaderFilename))
                {
                    broadcastCancelled(filename);
                    loaderFilename = "";
                }
            }
            else if ("com.mivorio.dev880560.app1029758.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev880560.app1029758.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev880560.app1029758.extra.MERGE_AND_DELETE", false);
                // A missing merge source is flagged so requestLoad will not ask for it again; no
                // error reaches clients.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename != null && filename.equals(loaderFilename))
                {
                    // No cached file, nothing to load
                    broadcastError();
                    loaderFilename = "";
                }
            }
            else if ("com.mivorio.dev880560.app1029758.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev880560.app1029758.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev880560.app1029758.extra.MERGE_AND_DELETE", false);
                // A failed merge is dropped silently and not flagged, so a later requestLoad tries
                // that file again.
                if (mergeAndDelete) {
                    return;
                }
                if (filename != null && filename.equals(loaderFilename))
                {
                    // Error loading cached file
                    broadcastError();
                    loaderFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver outcomes for the save named by saverFilename; broadcasts for any
     * other name are ignored. Whatever the outcome, the guard is cleared and any load waiting in
     * pendingFilename starts.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev880560.app1029758.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev880560.app1029758.extra.FILENAME");
                if (filename != null && filename.equals(saverFilename))
                {
                    // The time the save started is recorded once it is confirmed, so that changes
                    // made during the save still count as unsaved.
                    lastSaveTime = saveStartTime;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev880560.app1029758.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev880560.app1029758.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    saverFilename = "";
                    // The waiting load starts only after the save has ended.
                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.mivorio.dev880560.app1029758.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev880560.app1029758.extra.FILENAME");
                // A cancelled save leaves lastSaveTime as it was, so isChanged stays true and the
                // next saveIfChanged tries again.
                if (filename != null && filename.equals(saverFilename))
                {
                    broadcastCancelled(filename);
                    saverFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.mivorio.dev880560.app1029758.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev880560.app1029758.extra.FILENAME");
                if (filename != null && filename.equals(saverFilename))
                {
                    // The same holds for a failed save: the map still counts as changed.
                    broadcastError();
                    saverFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }
}
