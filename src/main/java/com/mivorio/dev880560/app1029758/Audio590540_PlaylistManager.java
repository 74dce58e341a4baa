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

/**
 * Loads, expands and saves playlists in the background and reports the
 * results through local broadcasts.
 */
public class Audio590540_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names use the Audio590540 prefix, while extras use a shorter prefix;
	 * receivers must match these exact strings.
	 */
	private static final String P_PREFIX = "com.mivorio.dev880560.app1029758.Audio590540.PlaylistManager.";
	private static final String P_PREFS_NAME = "com.mivorio.dev880560.app1029758.Audio590540.PlaylistManager";
	private static final String P_EXTRA_PREFIX = "com.mivorio.dev880560.app1029758.PlaylistManager.";
	private static final String P_STATUS = "STATUS";
	private static final String ACTION_LOAD = P_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = P_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = P_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = P_PREFIX + "action.CANCEL";
    private static final String EXTRA_STATUS = P_EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILENAME = P_EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = P_EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = P_EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = P_EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = P_EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = P_EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = P_EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = P_EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_PLAYLIST_LOADED = P_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = P_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = P_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = P_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = P_PREFIX + "broadcast.ERROR";

	private volatile boolean cancelled;
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so activities can read the last loaded or expanded playlist after the service has
	 * stopped.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	public Audio590540_PlaylistManager() {
        super("Audio590540_PlaylistManager");
    }

	public static String getPrefix() {
		return P_PREFIX;
	}

	/**
	 * Builds the Intent that loads a playlist.
	 * 
	 * @param context
	 *            the context in which to run (usually your Activity)
	 * @param playlistFilename
	 *            a String containing the name of the file from which we will be
	 *            loading the Playlist
	 */
	static Intent buildLoadIntent(final Context context, final String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio590540_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// 0 turns off the age check; without this extra a load would default to accepting only
		// files up to one day old.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Try to load the playlist from disk.
	 * 
	 * @param filename
	 *            the filename (but not the path) of the playlist file
	 *            that will be read
	 * @param maxAgeMilliseconds
	 *            the maximum age of the playlist file; 0 or less accepts
	 *            any age
	 * @return the loaded Playlist or null if one could not be loaded.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {

		playlistStore = new Playlist.PlaylistStore();
		if (playlistStore != null) {

			try {
				
				// determine our current time once that we will use this on
				// various comparisons
				long now = System.currentTimeMillis();
				
				// load the playlist file into the store
				playlistStore.load(this, filename);
				
				// A cancelled load returns null without changing the status; a failed one ends in
				// ERROR_LOADING.
				if (playlistStore.isCancelled() || playlistStore.isFailed()) {
					if (playlistStore.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					// nothing to load
					return null;
				}
				
				// let's compare the current time to the save time of
				// the playlist,
				// but only if we'd been passed in a maxAgeMilliseconds param
				long ageInMilliseconds = now - playlistStore.timestamp;
				// A negative age means the file is dated in the future, and it is treated as stale
				// too.
				if (maxAgeMilliseconds > 0 && (ageInMilliseconds < 0 || ageInMilliseconds > maxAgeMilliseconds)) {
					// sorry, this file is too stale
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				Playlist playlist = playlistStore.createPlaylist(this);

				setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
				
				return playlist;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return null;
	}

    /**
     * Status lives in shared preferences so other components can query it while the service is not
     * running.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(P_PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(P_STATUS)) {
                // valueOf throws if a stored name no longer matches any PlaylistStatus constant.
                status = PlaylistStatus.valueOf(sp.getString(P_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio590540_PlaylistManager.currentPlaylist = playlist;
	}
	
    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return ((currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING));
    }
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return ((currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING));
    }

	private void setStatus(PlaylistStatus status) {
		
		this.status = status;

		SharedPreferences sp = getSharedPreferences(P_PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString(P_STATUS, status.name());
				// commit writes synchronously, so readers in other threads see the new status as
				// soon as this call returns.
				spe.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Stops any work in progress.
	 */
	@Override
	public void onDestroy() {
		
		// A save in progress is not cancelled, so the file is not left half-written when the
		// service shuts down.
		if ((status != PlaylistStatus.SAVING) && (playlistStore != null) && ( playlistStore.isLoading() || playlistStore.isSaving())) {
			// cancel the PlaylistStore
			playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}
		
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Handle the services called in this class. <b>Do not</b> call these
	 * directly in your code. Because this is an {@link IntentService}, you need
	 * to call these functions using an Intent of the appropriate action. For
	 * example:
	 * 
	 * <code><pre>
	 * Intent i = new Intent(ACTION_LOAD);
	 * i.putExtra(EXTRA_FILENAME, filename);
	 * context.startService(i);
	 * </pre></code>
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {

			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is absent, files older than 24 hours count as stale; buildLoadIntent
			// always sends 0 instead.
			final long maxFileAgeMilliseconds = 
				intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					(long) 24 * (long) 60 * (long) 60 * (long) 1000);

			if ((filename != null) && !"".equals(filename)) {
				
				Playlist playlist = loadPlaylist(filename, maxFileAgeMilliseconds);
				// A cancel may arrive through onStartCommand while loading; checking all three
				// flags turns a late result into a cancel error instead of a loaded broadcast.
				if (!cancelled && ((playlistStore == null) || !playlistStore.isCancelled()) && ((this.playlistBuilder == null) ||  !this.playlistBuilder.isCancelled() )) {
					if (playlist != null) {
						if (playlist != null) {
							Intent loaded = new Intent();
							loaded.setAction(BROADCAST_PLAYLIST_LOADED);
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							Audio590540_PlaylistManager.currentPlaylist = playlist;
							loaded.putExtra(EXTRA_FILENAME, filename);
							loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loaded);
						}
					} else {
						Intent notloaded = new Intent();
						notloaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notloaded.addCategory(Intent.CATEGORY_DEFAULT);
						// The status set inside loadPlaylist, such as STALE or NOT_FOUND, tells
						// receivers why nothing loaded.
						notloaded.putExtra(EXTRA_STATUS, status.name());
						notloaded.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notloaded);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = currentPlaylist;
			
			if (playlist != null) {
				String playlistId = playlist.id;
				
				// These resource ids default to 0 when missing, and getStringArray would then fail
				// with a resource lookup error.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still lets save be true; savePlaylist then reports ERROR_SAVING.
				final boolean save = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
						if (playlistBuilder != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							this.playlistBuilder.author = playlist.author;
							this.playlistBuilder.info = playlist.info;
							this.playlistBuilder.annotation = playlist.annotation;
							this.playlistBuilder.imageUrl = playlist.imageUrl;

							expandedPlaylist = this.playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				if (playlistBuilder == null || !playlistBuilder.isCancelled()) {
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent expanded = new Intent();
							expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expanded.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// so receivers reading getCurrentPlaylist see it.
							Audio590540_PlaylistManager.currentPlaylist = expandedPlaylist;
							expanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expanded);
						}
						
						if (save) {
							
							// Saving runs on the same worker thread, after the expanded broadcast
							// has already been sent.
							savePlaylist(expandedPlaylist, saveFilename);
							
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			
		} else if (ACTION_SAVE.equals(action)) {

			setStatus(PlaylistStatus.SAVING);

			Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			// A null current playlist or a missing filename ends as ERROR_SAVING inside
			// savePlaylist.
			savePlaylist(playlist, filename);
			
		} else if (ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand
		}
	}

	private void savePlaylist(Playlist playlist, final String filename) {
		
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistStore(playlist);
			if (playlistStore != null) {

				try {

					playlistStore.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					Intent saved = new Intent();
					saved.setAction(BROADCAST_PLAYLIST_SAVED);
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(saved);

				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Broadcasts an error together with the current status.
	 * 
	 * @param playlistFilename
	 *            the filename (no path) of the playlist in which we were
	 *            working
	 * @param playlistId
	 *            the id of the Playlist which we loaded
	 */
	private void broadcastError(final String playlistFilename,
			final String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read when the error is broadcast, so callers must set the error status
		// first.
		errorIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (playlistFilename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Handles cancel requests right away, before they are queued for
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// listen here for a cancel signal, since our
			// service may be busy, presumably doing something
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread while onHandleIntent may be busy on the worker
				// thread; the volatile fields make the cancel visible there.
				this.cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (this.playlistBuilder != null) {
					this.playlistBuilder.cancel();
				}
				// Stopping here ends the service once the current intent finishes, dropping any
				// that are still queued.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
