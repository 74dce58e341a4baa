/*
 * Loads, expands and saves playlists on the IntentService worker thread. It reports each outcome
 * through local broadcasts and through a status kept both in a field and in SharedPreferences.
 * onHandleIntent dispatches LOAD, EXPAND and SAVE. LOAD reads a store and checks its age. EXPAND
 * rebuilds the shared current playlist with tracks from resource string arrays and may save
 * afterwards. SAVE writes the current playlist. A CANCEL intent arrives on the main thread in
 * onStartCommand, which flags the store and builder; the worker checks those flags after its long
 * steps. The static status helpers read the persisted value, so other components can poll progress
 * without this instance.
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

public class Audio590809_PlaylistManager
  extends IntentService
{
  /**
   * Set on the main thread by CANCEL and read on the worker thread, hence volatile.
   */
  private volatile boolean cancelled;
  /**
   * Shared by every instance; a successful LOAD or EXPAND replaces it, and EXPAND and SAVE read it
   * as their input.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Builder for the running EXPAND, kept in a field so onStartCommand and onDestroy can cancel it
   * from another thread.
   */
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Store for the running load or save, kept so CANCEL and onDestroy can mark it cancelled while
   * the worker uses it.
   */
  private volatile Playlist.PlaylistStore store;
  /**
   * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
   * broadcast send its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set in onCreate, which runs before any intent is handled, so the worker can always broadcast
   * through it.
   */
  private LocalBroadcastManager broadcastManager;
  
  public Audio590809_PlaylistManager()
  {
    super("Audio590809_PlaylistManager");
  }
  
  /**
   * Builds a LOAD intent with a max age of 0, which makes loadPlaylist skip the age check; the
   * one-day default in onHandleIntent applies only when the extra is absent.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent("com.mivorio.dev880560.app1029758.Audio590809.PlaylistManager.action.LOAD", null, context, Audio590809_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev880560.app1029758.PlaylistManager.extra.FILENAME", filename);
    
    long maxAge = 0L;
    intent.putExtra("com.mivorio.dev880560.app1029758.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    
    return intent;
  }
  


  /**
   * Returns a playlist only if the store loaded without cancel or failure and passed the age
   * check. It sets FRESH, STALE, ERROR_LOADING or NOT_FOUND. A cancelled load sets no status and
   * returns null, so the caller's cancel check decides the result. It does not touch
   * currentPlaylist; the caller does that.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    
    this.store = new Playlist.PlaylistStore();
    
    if (this.store != null)
    {
      try
      {
        // Taken before load so time spent reading the file is not counted as age.
        long now = System.currentTimeMillis();
        this.store.load(this, filename);
        
        if ((!this.store.isCancelled()) && (!this.store.isFailed()))
        {
          // Example: with maxAgeMillis 86400000, a timestamp 1000 ms before now gives age 1000 and
          // is FRESH; a timestamp 1000 ms ahead gives age -1000 and is STALE.
          long timestamp = this.store.timestamp;long age = now - timestamp;
          
          // A positive max age rejects copies that are older than it or dated in the future
          if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis)))
          {
            playlist = this.store.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            
            // AudioService hears of the load before the PLAYLIST_LOADED broadcast goes out.
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else if (this.store.isFailed()) {
          // A failure the store reports without throwing maps to the same status as an
          // IOException.
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException notFound)
      {
        // A missing file gets its own status so receivers can tell it apart from a read error.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    
    return playlist;
  }
  



  /**
   * Fails with ERROR_SAVING and an error broadcast when the playlist is null, the filename is null
   * or empty, or the save throws. On success it sets SAVED and broadcasts PLAYLIST_SAVED with the
   * filename. The filename in the error broadcast may be null.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    boolean failed = false;
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      
      // The new store replaces the field so onStartCommand can cancel this save. onDestroy leaves
      // it alone because the status is SAVING.
      this.store = new Playlist.PlaylistStore(playlist);
      
      if (this.store != null)
      {
        try
        {
          this.store.save(this, filename);
          
          setStatus(PlaylistStatus.SAVED);
          

          Intent savedIntent = new Intent();
          savedIntent.setAction("com.mivorio.dev880560.app1029758.Audio590809.PlaylistManager.broadcast.PLAYLIST_SAVED");
          savedIntent.addCategory("android.intent.category.DEFAULT");
          savedIntent.putExtra("com.mivorio.dev880560.app1029758.PlaylistManager.extra.FILENAME", filename);
          
          this.broadcastManager.sendBroadcast(savedIntent);
        }
        catch (IOException e)
        {
          e.printStackTrace();
          failed = true;
        }
      }
    }
    else
    {
      failed = true;
    }
    
    if (failed)
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
  
  /**
   * commit writes synchronously, so a static getStatus call from another component sees the new
   * value as soon as this returns.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev880560.app1029758.Audio590809.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Sends the name of this.status, so callers set the error status first. Filename and playlist id
   * extras are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.mivorio.dev880560.app1029758.Audio590809.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory("android.intent.category.DEFAULT");
    errorIntent.putExtra("com.mivorio.dev880560.app1029758.PlaylistManager.extra.STATUS", this.status.name());
    
    if (filename != null) {
      errorIntent.putExtra("com.mivorio.dev880560.app1029758.PlaylistManager.extra.FILENAME", filename);
    }
    
    if (playlistId != null) {
      errorIntent.putExtra("com.mivorio.dev880560.app1029758.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    
    this.broadcastManager.sendBroadcast(errorIntent);
  }
  
  /**
   * Reads the persisted value rather than the instance field, so it works from any context. It
   * returns UNKNOWN when no status has been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev880560.app1029758.Audio590809.PlaylistManager", Context.MODE_PRIVATE);
    
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      // setStatus stores only enum names, so valueOf gets a constant name here.
      result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())); }
    return result;
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  public static String getActionPrefix() {
    return "com.mivorio.dev880560.app1029758.Audio590809.PlaylistManager.";
  }
  
  /**
   * Replaces the playlist that the next EXPAND or SAVE will use.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // Cancels an active store unless a save is under way, and cancels a builder that is pending or
    // running. The worker sees these flags when its current step returns.
    if ((this.status != PlaylistStatus.SAVING) && (this.store != null) && ((this.store.isLoading()) || (this.store.isSaving()))) {
      this.store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  



  // Cancel is handled here, on the main thread, so it reaches a load or expand already running in onHandleIntent
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.mivorio.dev880560.app1029758.Audio590809.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      // The flag stays set for this instance, so later checks in onHandleIntent report a cancel.
      this.cancelled = true;
      if (this.store != null) {
        this.store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    
    // The CANCEL intent is still passed to super, which queues it. onHandleIntent then reaches the
    // empty final branch.
    return super.onStartCommand(intent, flags, startId);
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.mivorio.dev880560.app1029758.Audio590809.PlaylistManager.action.LOAD".equals(action))
      {
        // Persisted first so isLoadingOrExpanding reports true for the whole load.
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.mivorio.dev880560.app1029758.PlaylistManager.extra.FILENAME");
        long maxAgeMillis = intent.getLongExtra("com.mivorio.dev880560.app1029758.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        


        // A null or empty filename is rejected before any store is created.
        if ((fileName == null) || ("".equals(fileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        } else {
          Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
          

          // Any cancel flag outranks the load result, even a loaded playlist. A cancelled builder
          // left from an earlier EXPAND in this instance also counts here.
          if ((this.cancelled) || ((this.store != null) && (this.store.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          } else if (playlist != null)
          {
            if (playlist != null) {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction("com.mivorio.dev880560.app1029758.Audio590809.PlaylistManager.broadcast.PLAYLIST_LOADED");
              loadedIntent.addCategory("android.intent.category.DEFAULT");
              
              // The shared playlist is replaced only on a load that was neither cancelled nor
              // rejected.
              currentPlaylist = playlist;
              loadedIntent.putExtra("com.mivorio.dev880560.app1029758.PlaylistManager.extra.FILENAME", fileName);
              loadedIntent.putExtra("com.mivorio.dev880560.app1029758.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              

              this.broadcastManager.sendBroadcast(loadedIntent);
            }
          } else {
            // The status set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) travels in the
            // extra so receivers know why nothing loaded.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.mivorio.dev880560.app1029758.Audio590809.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            notLoadedIntent.putExtra("com.mivorio.dev880560.app1029758.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.mivorio.dev880560.app1029758.PlaylistManager.extra.FILENAME", fileName);
            

            this.broadcastManager.sendBroadcast(notLoadedIntent);
          } }
      } else if ("com.mivorio.dev880560.app1029758.Audio590809.PlaylistManager.action.EXPAND".equals(action)) {
        // Persisted first so isExpanding and the other helpers report it while the builder runs.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = currentPlaylist;
        Playlist expandedPlaylist = null;
        String playlistId = null;
        
        if (playlist != null) {
          playlistId = playlist.id;
          

          // A missing extra leaves id 0, which getStringArray rejects with
          // Resources.NotFoundException.
          int filesResId = intent.getIntExtra("com.mivorio.dev880560.app1029758.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.dev880560.app1029758.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.mivorio.dev880560.app1029758.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.mivorio.dev880560.app1029758.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.mivorio.dev880560.app1029758.PlaylistManager.extra.FILENAME");
          // Saving needs both a non-empty filename and the flag. A null filename passes this test,
          // and savePlaylist then reports ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(fileName);
          saveAfterExpanding = (saveAfterExpanding) && (intent.getBooleanExtra("com.mivorio.dev880560.app1029758.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
          
          // A cancel that lands before building starts ends the intent here with
          // CANCELLED_EXPANDING.
          if (this.cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else
          {
            Resources resources = playlist != null ? getResources() : null;
            
            if (resources != null)
            {
              this.expander = (playlist != null ? new Playlist.PlaylistBuilder(playlist.id, playlist.title) : null);
              
              if (this.expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                
                // The builder constructor takes only id and title, so the remaining metadata is
                // copied from the current playlist.
                this.expander.description = playlist.description;
                this.expander.imageUrl = playlist.imageUrl;
                this.expander.author = playlist.author;
                this.expander.copyright = playlist.copyright;
                
                expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A builder cancelled during build outranks whatever build returned.
          if ((this.expander != null) && (this.expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else {
            if (expandedPlaylist != null) {
              setStatus(PlaylistStatus.EXPANDED);
              

              // AudioService receives the expanded playlist before it replaces currentPlaylist and
              // before the broadcast.
              AudioService.onPlaylistExpanded(expandedPlaylist);
              
              if (expandedPlaylist != null) {
                Intent expandedIntent = new Intent();
                expandedIntent.setAction("com.mivorio.dev880560.app1029758.Audio590809.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                expandedIntent.addCategory("android.intent.category.DEFAULT");
                
                currentPlaylist = expandedPlaylist;
                expandedIntent.putExtra("com.mivorio.dev880560.app1029758.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                
                this.broadcastManager.sendBroadcast(expandedIntent);
              }
              
              // Runs on the same worker thread, so the status goes from EXPANDED to SAVING and
              // then SAVED or ERROR_SAVING.
              if (saveAfterExpanding) {
                savePlaylist(expandedPlaylist, fileName);
              }
            }
            else
            {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
        } else {
          // With no current playlist there is nothing to expand, so the error broadcast carries no
          // id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.mivorio.dev880560.app1029758.Audio590809.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // If no playlist is current, savePlaylist reports ERROR_SAVING.
        Playlist playlistToSave = currentPlaylist;
        String fileName = intent.getStringExtra("com.mivorio.dev880560.app1029758.PlaylistManager.extra.FILENAME");
        
        savePlaylist(playlistToSave, fileName);
      } else {
        // CANCEL is handled in onStartCommand.
      } }
  }
}
