/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. Every stage records a
 * PlaylistStatus in the volatile field and in SharedPreferences under PREFS_NAME, so the static
 * helpers can read progress from other components without a service instance. The static
 * currentPlaylist links the steps: a load or setCurrentPlaylist fills it, then expand reads it and
 * replaces it, and save writes it out. A cancel request reaches onStartCommand on the main thread,
 * which marks the live loader and expander as cancelled, and the worker checks those marks once
 * its current step returns.
 */
package com.mivorio.dev880560.app1029758;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio591382_PlaylistManager extends IntentService
{
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev880560.app1029758.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev880560.app1029758.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev880560.app1029758.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev880560.app1029758.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev880560.app1029758.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev880560.app1029758.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev880560.app1029758.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev880560.app1029758.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev880560.app1029758.PlaylistManager.extra.STATUS";
	public static final String ACTION_LOAD = "com.mivorio.dev880560.app1029758.Audio591382.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev880560.app1029758.Audio591382.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mivorio.dev880560.app1029758.Audio591382.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev880560.app1029758.Audio591382.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev880560.app1029758.Audio591382.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev880560.app1029758.Audio591382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev880560.app1029758.Audio591382.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev880560.app1029758.Audio591382.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev880560.app1029758.Audio591382.PlaylistManager.broadcast.ERROR";
	public static final String PREFS_NAME = "com.mivorio.dev880560.app1029758.Audio591382.PlaylistManager";
    private LocalBroadcastManager broadcastManager;
	private static final String KEY_STATUS = "STATUS";
	/**
	 * 24 h × 60 min × 60 s × 1000 ms; this is the maximum age a load intent gets when it carries
	 * no EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long ONE_DAY = 86400000L;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Each load or save replaces this store, so onStartCommand and onDestroy always cancel the
	 * most recent one.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Once set, this flag is never cleared for the life of the instance, so intents still queued
	 * behind a cancel report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives this service instance, which the IntentService stops once
	 * its queue is empty.
	 */
	private static Playlist currentPlaylist;

	public Audio591382_PlaylistManager()
	{
		super("Audio591382_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a saved file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio591382_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the store finished without cancel or failure and the file is
	 * not stale; otherwise it returns null and leaves STALE, NOT_FOUND or ERROR_LOADING in status,
	 * or leaves status unchanged if the store was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistStore();
		if(loader != null)
		{
			try
			{
				// The time is taken before load(), so the time spent loading does not add to the
				// file's age.
				long now	 = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.isFailed())
				{
					// Example: with maxAge 86400000 and a timestamp 90000000 ms before now,
					// fileAge is 90000000 and exceeds the limit, so the file is STALE and null is
					// returned.
					long fileAge = now - loader.timestamp;
					// A positive maximum age marks older (or future-dated) saved playlists as stale
					if(maxAgeMilliSecs > 0 && (fileAge < 0 || fileAge > maxAgeMilliSecs))
					{
						setStatus(PlaylistStatus.STALE);
					}

					else
					{
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent sends the
						// LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if(loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}

			catch(FileNotFoundException e)
			{
				// FileNotFoundException extends IOException, so this clause must come before the
				// general one or it would never run.
				setStatus(PlaylistStatus.NOT_FOUND);
			}

			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; the stored text is always a constant
	 * name written by setStatus, so valueOf can parse it.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null)
		{
			if(prefs.contains(KEY_STATUS))
			{
				status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}		
		return status;
	}

	/**
	 * Matches the start of the ACTION_ and BROADCAST_ constants, but not the EXTRA_ keys or
	 * PREFS_NAME.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev880560.app1029758.Audio591382.PlaylistManager.";
	}

	/**
	 * Lets a caller seed the playlist so that ACTION_EXPAND or ACTION_SAVE can run without a prior
	 * load.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast;
	 * otherwise status goes from SAVING to SAVED plus a SAVED broadcast, or to ERROR_SAVING if the
	 * write throws.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Stored in the field so onDestroy can see this store; while status is SAVING, onDestroy
		// leaves it running.
		loader = new Playlist.PlaylistStore(playlist);
		if(loader == null)
		{
			return;
		}
		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		}

		catch(IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	}

	/**
	 * commit() writes synchronously, so a getStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if(edit != null)
			{
				edit.putString(KEY_STATUS, status.name());
				edit.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so setStatus must run first for receivers to learn which
	 * stage failed.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);		
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if(filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * All three checks read the persisted status, not the field, so they work from any Context
	 * without a running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created here, before any onHandleIntent call, because every result path sends through
		// it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; only a loading or saving store is cancelled, and
		// only when status is not SAVING.
		if(status != PlaylistStatus.SAVING)
		{
			if(loader != null && (loader.isLoading() || loader.isSaving()))
			{
				loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
		}
		if(expander != null && (expander.isPending() || expander.isRunning()))
		{
		    expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Stays null on the load path; only the expand path sets it, so load errors carry no
		// playlist id.
		String playlistId = null;
		if(intent != null)
		{
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An intent without this extra gets a one-day limit; createLoadIntent passes 0
				// instead.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);
				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, playlistId);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
				// Three cancel sources count here: the cancel flag, the load's store, and an
				// expander left by an earlier expand in this same instance.
				if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
				{
					if(playlist != null)
					{
		                // Broadcast the playlist loaded message
		                Intent broadcastIntent = null;
		                if(playlist != null)
		                {
		                	broadcastIntent = new Intent();
		                	broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                	// Set before the broadcast, so a receiver that calls
		                	// getCurrentPlaylist gets the new playlist.
		                	currentPlaylist = playlist;
		                	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		                	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                	broadcastManager.sendBroadcast(broadcastIntent);
		                }
		                return;
					}
	                // Carries whatever status loadPlaylist left, such as STALE or NOT_FOUND, so
	                // receivers can tell why nothing loaded.
	                Intent broadcastIntent = new Intent();
	                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                broadcastManager.sendBroadcast(broadcastIntent);
	                return;
				}
				// Reached only when one of the cancel sources checked above was set.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, playlistId);
				return;
			}
			if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist preExpanded = currentPlaylist;
				if(preExpanded != null)
				{
					playlistId = preExpanded.id;
					// Absent ids default to 0, and getStringArray throws
					// Resources.NotFoundException for id 0, so callers must supply all four ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, preExpanded.id);
						return;
					}
					else if(preExpanded != null)
					{
						Resources resources = getResources();
						if(resources != null)
						{
							// Kept in the field so a cancel can stop the build; the metadata comes
							// from the loaded playlist and the tracks from four parallel string
							// arrays.
							expander = new Playlist.PlaylistBuilder(preExpanded.id, preExpanded.title);
							if(expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = preExpanded.description;
								expander.imageUrl = preExpanded.imageUrl;
								expander.author = preExpanded.author;
								expander.copyright = preExpanded.copyright;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}							
						}
					}
					// Checked after build(), so a cancel during the build gives
					// CANCELLED_EXPANDING even if a playlist was produced.
					if(expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if(playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
	                	if(playlist != null)
	                	{
		                	Intent broadcastIntent = new Intent();
		                	broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                	// Replaced before the broadcast, so receivers and a following save
		                	// both see the expanded playlist.
		                	currentPlaylist = playlist;
		                	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                	broadcastManager.sendBroadcast(broadcastIntent);
	                	}
						if(save)
						{
							// Runs after the EXPANDED broadcast, so status goes EXPANDED, then
							// SAVING, then SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				}
				// Reached when no playlist was loaded or set, since there is nothing to expand.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If currentPlaylist is null, savePlaylist turns this SAVING status into
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
				return;
			}
			if(ACTION_CANCEL.equals(action))
			{
				// Cancellation logic handled in onStartCommand
				return;
			}
		}
	}

	/**
	 * This runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is busy; the cancel intent itself later reaches onHandleIntent, which does nothing
	 * with it.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if(loader != null)
				{
					loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if(expander != null)
				{
					expander.cancel();
				}
				stopSelf();
				return super.onStartCommand(intent, flags, startId);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
