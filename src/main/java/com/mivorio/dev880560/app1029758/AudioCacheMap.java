package com.mivorio.dev880560.app1029758;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The items of one cache file, keyed by source URI. The workers read and write it on their own
 * threads while the service changes it, hence the concurrent map.
 */
public class AudioCacheMap
{
    /** Tells of a cached file that the map deleted itself. */
    public interface DeleteListener
    {
        void onFileDeleted(String fromURI, String filePath, boolean success);
    }

    /** The cache file both screens select, where their downloads are recorded. */
    static final String SHARED_FILE = "audio_cache.dat";

    /** Shared sentinel for "no map"; AudioCacheService replaces it before use. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Keyed by source URI; read and merge key by item.fileName, so the two must match.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    /**
     * Either listener may be null; changes and deletions then go unreported.
     */
    DeleteListener deleteListener;
    CacheSession.StateListener stateListener;

    public AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    /** The app's cache folder on external storage, where downloads are kept. */
    final String getDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev880560.app1029758/cache/audio").getPath();
    }

    /** A path in the cache folder for the URI; the hash keeps equal file names of other URIs apart. */
    final String makeFilePath(String fromURI)
    {
        // The prefix is the URI's hashCode in hex, one to eight characters: 0 gives "0", -1 gives
        // "ffffffff".
        return new File(getDirectory(), Integer.toHexString(fromURI.hashCode()) + "_" + URLUtil.guessFileName(fromURI, null, null)).getPath();
    }

    final boolean isItemTracked(String fromURI)
    {
        // ConcurrentHashMap rejects null keys, so null is checked before the lookup.
        return fromURI != null && items.containsKey(fromURI);
    }

    /** True when a local path has been assigned to the URI. */
    final boolean hasEntry(String fromURI)
    {
        return getFilePath(fromURI).length() > 0;
    }

    final CacheItem getItem(String fromURI)
    {
        // Null and untracked URIs both fall back to CacheItem.empty() instead of a null item.
        CacheItem item = fromURI != null ? items.get(fromURI) : null;
        return item != null ? item : CacheItem.empty();
    }

    final String getFilePath(String fromURI)
    {
        return getItem(fromURI).filePath;
    }

    /**
     * The file of the URI's downloaded copy as the screens' shared cache file records it, or null
     * when that file is not loaded or records no copy.
     */
    static String getDownloadedPath(String fromURI)
    {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(SHARED_FILE);
        // Needs both the loaded map and the item's cached flag; a tracked but uncached item gives
        // null.
        return cacheMap != null && cacheMap.getItem(fromURI).cached ? cacheMap.getFilePath(fromURI) : null;
    }

    final CacheItem.CacheState getState(String fromURI)
    {
        return getItem(fromURI).state;
    }

    final void setFilePath(String fromURI, String filePath)
    {
        // Unlike the other setters, a new path alone reports no change.
        obtain(fromURI).filePath = filePath;
    }

    final void setState(String fromURI, CacheItem.CacheState state)
    {
        CacheItem item = obtain(fromURI);
        // Only a real change is reported, so setting the same state again does not mark the map
        // unsaved.
        if (item.state != state)
        {
            item.state = state;
            changed(item);
        }
    }

    final void setCached(String fromURI, boolean cached)
    {
        CacheItem item = obtain(fromURI);
        if (item.cached != cached)
        {
            item.cached = cached;
            changed(item);
        }
    }

    final void setProgress(String fromURI, int progress)
    {
        CacheItem item = obtain(fromURI);
        if (item.progress != progress)
        {
            item.progress = progress;
            changed(item);
        }
    }

    private CacheItem obtain(String fromURI)
    {
        // A null URI throws NullPointerException in this lookup; an item is created and stored on
        // the first write for its URI.
        CacheItem item = items.get(fromURI);
        if (item == null)
        {
            item = new CacheItem(fromURI);
            items.put(fromURI, item);
        }
        return item;
    }

    /** Every change is reported, so that the service counts it as unsaved. */
    private void changed(CacheItem item)
    {
        if (stateListener != null)
        {
            // The listener gets the new state even when only cached or progress changed.
            stateListener.onStateChanged(item.fileName, item.state);
        }
    }

    /**
     * Folds other's items into this map. An item of other replaces this map's one, unless only
     * this map's item is cached; a cached file that is replaced by another file is deleted.
     */
    final void merge(AudioCacheMap other)
    {
        for (CacheItem item : other.items.values())
        {
            final CacheItem own = items.get(item.fileName);
            // other's item wins unless only own is cached: own cached and other uncached keeps
            // own; both cached takes other's.
            if (own == null || !own.cached || item.cached)
            {
                items.put(item.fileName, item);
                // A cached own copy at the same path still serves the new item, so only a
                // different path is deleted.
                if (own != null && own.cached && !own.filePath.equals(item.filePath))
                {
                    new FileDeleter(new FileDeleter.DeleteCallback()
                    {
                        @Override
                        public final void onDeleted(boolean result)
                        {
                            if (deleteListener != null)
                            {
                                deleteListener.onFileDeleted(own.fileName, own.filePath, result);
                            }
                        }
                    }).execute(own.filePath);
                }
            }
        }
    }

    /** Reads a cache file from app-private storage; FileNotFoundException when there is none. */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename))
        {
            // Bytes are decoded only once complete, so a UTF-8 character split across two 8 KB
            // reads stays whole.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
            {
                bytes.write(buffer, 0, n);
            }
        }
        JSONArray array = new JSONArray(bytes.toString("UTF-8"));
        AudioCacheMap cacheMap = new AudioCacheMap(null);
        for (int i = 0; i < array.length(); i++)
        {
            JSONObject object = array.getJSONObject(i);
            // A missing key throws JSONException, failing the whole read rather than skipping the
            // entry.
            CacheItem item = new CacheItem(object.getString("fileName"));
            item.filePath = object.getString("filePath");
            item.cached = object.getBoolean("cached");
            item.state = CacheItem.CacheState.valueOf(object.getString("state"));
            item.progress = object.getInt("progress");
            cacheMap.items.put(item.fileName, item);
        }
        return cacheMap;
    }

    /** Writes the map to a cache file in app-private storage. */
    final void write(Context context, String filename) throws IOException, JSONException
    {
        JSONArray array = new JSONArray();
        for (CacheItem item : items.values())
        {
            JSONObject object = new JSONObject();
            object.put("fileName", item.fileName);
            object.put("filePath", item.filePath);
            object.put("cached", item.cached);
            object.put("state", item.state.name());
            object.put("progress", item.progress);
            array.put(object);
        }
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
        {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }
}
