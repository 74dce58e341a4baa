/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. A LOAD reads a stored playlist through
 * Playlist.PlaylistStore and rejects it as STALE when it is older than the intent's max age. An
 * EXPAND rebuilds the static currentPlaylist with tracks from four string-array resources, and a
 * SAVE writes currentPlaylist to a file. Every step records a PlaylistStatus both in the status
 * field and in shared preferences, so the static helpers can report progress to other components.
 * A CANCEL intent is acted on in onStartCommand as soon as it arrives, marking the loader and
 * expander in use so the worker ends with a cancelled status.
 */
package com.mivorio.dev880560.app1029758;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio590541_PlaylistManager extends IntentService
{
  /**
   * Shared across the process and set by each successful load or expand. An EXPAND with no
   * playlist reports ERROR_EXPANDING, and a SAVE with none reports ERROR_SAVING.
   */
  private static Playlist currentPlaylist;
  /**
   * Store used by the current load or save; volatile because onStartCommand and onDestroy mark it
   * CANCELLED from the main thread while the worker thread uses it.
   */
  private volatile Playlist.PlaylistStore loader;
  /**
   * Builder for the running expansion, cancelled from the main thread in the same way as the
   * store.
   */
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Set by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
   * instance ends as cancelled.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Latest status in memory; the ERROR and PLAYLIST_NOT_LOADED broadcasts copy its name, and
   * onDestroy reads it to leave a save running.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio590541_PlaylistManager()
  {
    super("Audio590541_PlaylistManager");
  }

  /**
   * Common prefix of the action and broadcast strings; the extra keys use a shorter prefix without
   * Audio590541.
   */
  public static String getPrefix()
  {
    return "com.mivorio.dev880560.app1029758.Audio590541.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  // Reads the status last persisted by setStatus.
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev880560.app1029758.Audio590541.PlaylistManager", Context.MODE_PRIVATE);
    // UNKNOWN is kept when nothing is stored; a stored name that is not a PlaylistStatus constant
    // makes valueOf throw IllegalArgumentException.
    if ((prefs != null) && (prefs.contains("STATUS")))
      result = PlaylistStatus.valueOf(prefs.getString("STATUS", result.name()));
    return result;
  }

  /**
   * Each of these helpers reads shared preferences afresh, so they see the status written by the
   * worker thread.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus current = readStatus(contextWrapper);
    return (PlaylistStatus.LOADING == current) || (PlaylistStatus.EXPANDING == current);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus current = readStatus(contextWrapper);
    return (PlaylistStatus.SAVING == current) || (PlaylistStatus.EXPANDING == current);
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
  }

  /**
   * The max age of 0 turns off the staleness check in loadPlaylist, so a stored playlist is
   * accepted whatever its timestamp.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.mivorio.dev880560.app1029758.Audio590541.PlaylistManager.action.LOAD", null, context, Audio590541_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev880560.app1029758.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.mivorio.dev880560.app1029758.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Keeps the field and the preference in step; commit writes synchronously on the calling thread,
   * so a reader sees the new status once this returns.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev880560.app1029758.Audio590541.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // While status is SAVING the store is left alone so a write can finish; otherwise a store
    // still loading or saving is marked CANCELLED and a pending or running expander is cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isLoading()) || (this.loader.isSaving())))
      this.loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread as each intent arrives, so the cancel reaches a load or expand
    // already running on the worker thread instead of waiting behind it.
    if ((intent != null) && ("com.mivorio.dev880560.app1029758.Audio590541.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    // The CANCEL intent is still queued, and onHandleIntent then does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev880560.app1029758.Audio590541.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.mivorio.dev880560.app1029758.PlaylistManager.extra.FILENAME");
        // Without this extra, a stored playlist older than one day counts as stale.
        long maxAgeMillis = intent.getLongExtra("com.mivorio.dev880560.app1029758.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        // A null or empty file name skips loading and reports ERROR_LOADING; for null the error
        // carries no FILENAME extra.
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
          // Cancellation is checked before the result, so a playlist that finished loading just
          // before CANCEL arrived is still discarded as CANCELLED_LOADING.
          if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
          else if (playlist != null)
          {
            if (playlist != null)
            {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction("com.mivorio.dev880560.app1029758.Audio590541.PlaylistManager.broadcast.PLAYLIST_LOADED");
              loadedIntent.addCategory("android.intent.category.DEFAULT");
              // The static playlist is replaced before the broadcast so receivers can read it
              // through getCurrentPlaylist.
              currentPlaylist = playlist;
              loadedIntent.putExtra("com.mivorio.dev880560.app1029758.PlaylistManager.extra.FILENAME", fileName);
              loadedIntent.putExtra("com.mivorio.dev880560.app1029758.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.broadcastManager.sendBroadcast(loadedIntent);
            }
          }
          else
          {
            // A null result without cancellation carries the status loadPlaylist set, such as
            // STALE, NOT_FOUND or ERROR_LOADING, in a PLAYLIST_NOT_LOADED broadcast rather than an
            // ERROR one.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.mivorio.dev880560.app1029758.Audio590541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            notLoadedIntent.putExtra("com.mivorio.dev880560.app1029758.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.mivorio.dev880560.app1029758.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
      }
      else if ("com.mivorio.dev880560.app1029758.Audio590541.PlaylistManager.action.EXPAND".equals(action))
      {
        // Expansion starts from the static playlist and uses four string-array resources whose ids
        // the intent carries.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = currentPlaylist;
        if (playlist != null)
        {
          String playlistId = playlist.id;
          boolean saveAfterExpanding = false;
          int filesResId = intent.getIntExtra("com.mivorio.dev880560.app1029758.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.dev880560.app1029758.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.mivorio.dev880560.app1029758.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.mivorio.dev880560.app1029758.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.mivorio.dev880560.app1029758.PlaylistManager.extra.FILENAME");
          // Saving afterwards needs the SAVE_AFTER_EXPANDING flag and a name other than the empty
          // string; a null name passes this test, and savePlaylist then reports ERROR_SAVING.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.mivorio.dev880560.app1029758.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = true;
          Playlist expanded;
          // A CANCEL that arrived before this point ends the request before any resources are
          // read.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // Kept in the field so a CANCEL intent or onDestroy can reach the builder while the
              // tracks are being added.
              this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistBuilder builder = this.expander;
                // Only id and title go through the constructor, so the other descriptive fields
                // are copied from the source playlist before the tracks are added.
                builder.description = playlist.description;
                builder.imageUrl = playlist.imageUrl;
                builder.subtitle = playlist.subtitle;
                builder.copyright = playlist.copyright;
                expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expanded = null;
              }
            }
            else
            {
              expanded = null;
            }
          }
          else
          {
            expanded = null;
          }
          // A builder cancelled during the build discards what build returned and reports
          // CANCELLED_EXPANDING with the source playlist's id.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expanded != null)
          {
            // AudioService is told first, then the static playlist is replaced and
            // PLAYLIST_EXPANDED is broadcast with the new id. A requested save comes last and
            // sends its own SAVED or ERROR broadcast.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expanded);
            if (expanded != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.mivorio.dev880560.app1029758.Audio590541.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = expanded;
              expandedIntent.putExtra("com.mivorio.dev880560.app1029758.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
              this.broadcastManager.sendBroadcast(expandedIntent);
            }
            if (saveAfterExpanding)
              savePlaylist(expanded, fileName);
            return;
          }
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        // With no current playlist the error carries neither a file name nor an id.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
      else if ("com.mivorio.dev880560.app1029758.Audio590541.PlaylistManager.action.SAVE".equals(action))
      {
        // Saves whatever playlist the last load or expand left; a null playlist or file name ends
        // in ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev880560.app1029758.PlaylistManager.extra.FILENAME"));
      }
      else
      {
        // CANCEL is handled in onStartCommand.
      }
    }
  }

  /**
   * Loads into a fresh store and returns the playlist only when it is fresh, after setting FRESH
   * and notifying AudioService; otherwise it returns null.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistStore();
    Playlist playlist = null;
    if (this.loader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // The time is taken before the read, so time spent loading is not counted in the
        // playlist's age.
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        if ((!this.loader.isCancelled()) && (!this.loader.isFailed()))
        {
          // For example, with the default one-day limit a playlist stamped 25 hours earlier has an
          // age of 90,000,000 ms, above 86,400,000, so it is STALE.
          long age = now - this.loader.timestamp;
          // A stored playlist older than the allowed age (or from the future) is not used
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          // AudioService hears of the playlist here, before onHandleIntent broadcasts
          // PLAYLIST_LOADED.
          playlist = this.loader.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        // A cancelled load sets no status; one that fails without throwing ends in ERROR_LOADING.
        if (this.loader.isFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      }
      catch (FileNotFoundException notFound)
      {
        // FileNotFoundException is a subclass of IOException and must be caught first so a missing
        // file reports NOT_FOUND rather than ERROR_LOADING.
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return playlist;
  }

  /**
   * Writes the playlist through a new store and broadcasts PLAYLIST_SAVED with the file name. A
   * rejected argument or an IOException falls through to ERROR_SAVING and an ERROR broadcast.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Replacing loader lets onDestroy see the save, and the SAVING status set just above keeps
      // onDestroy from cancelling it.
      this.loader = new Playlist.PlaylistStore(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.mivorio.dev880560.app1029758.Audio590541.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory("android.intent.category.DEFAULT");
        savedIntent.putExtra("com.mivorio.dev880560.app1029758.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(savedIntent);
        // Returning here skips the error path below, which is reached only on bad arguments or a
        // failed write.
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * Sends one ERROR broadcast with the current status name, adding the file name and playlist id
   * only when non-null. Callers set the status first so receivers see why the request failed.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.mivorio.dev880560.app1029758.Audio590541.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory("android.intent.category.DEFAULT");
    errorIntent.putExtra("com.mivorio.dev880560.app1029758.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      errorIntent.putExtra("com.mivorio.dev880560.app1029758.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      errorIntent.putExtra("com.mivorio.dev880560.app1029758.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(errorIntent);
  }
}
