package com.mivorio.dev880560.app1029758;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.mivorio.dev880560.app1029758.Playlist.PlaylistBuilder;
import com.mivorio.dev880560.app1029758.Playlist.PlaylistStore;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * An {@link IntentService} subclass for handling loading, expanding and saving
 * {@link com.mivorio.dev880560.app1029758.Playlist} instances.
 * <p/>
 */
public class Audio591676_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and by static callers. LOAD and a successful EXPAND replace it, and
	 * SAVE and EXPAND read it, so the order of queued intents decides which playlist they act on.
	 */
	private static Playlist currentPlaylist = null;

	// Name of the shared preferences used to store the status.
	private static final String PREF_NAME = "com.mivorio.dev880560.app1029758.Audio591676.PlaylistManager";

	//
	// Actions
	//
	/**
	 * Action to load the {@link com.mivorio.dev880560.app1029758.Playlist} from the persistent
	 * store. The intent must contain the {@link #EXTRA_FILENAME} extra which specifies the
	 * name of the file to load from. The intent can optionally contain the {@link #EXTRA_MAX_AGE_MILLISECS}
	 * extra. If this value is > 0, then the manager will only load the playlist if the age of the
	 * file is not > than the value specified, otherwise it will not be loaded and the play list
	 * status will be set to {@link com.mivorio.dev880560.app1029758.PlaylistStatus#STALE}.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev880560.app1029758.Audio591676.PlaylistManager.action.LOAD";

	/**
	 * Action to expand the current {@link com.mivorio.dev880560.app1029758.Playlist} instance.
	 * The intent is expected to contain the following extras: <br><br>
	 * {@link #EXTRA_FILENAME} (optional) The name of the file to save the expanded
	 * {@link Playlist} instance to. The play list is only saved to this file after it has been
	 * expanded if {@link #EXTRA_SAVE_AFTER_EXPANDING} is true.<br><br>
	 * {@link #EXTRA_FILES_RES_ID} (required) The id of a string array in the resources
	 * bundle that contains the list of the song file paths that comprises this play list.<br><br>
	 * {@link #EXTRA_TITLES_RES_ID} (required) The id of a string array in the resources
	 * bundle that contains the titles of the song or files that comprise this play list.<br><br>
	 * {@link #EXTRA_TRACK_TYPES_RES_ID} (required) The id of a string array in the resources
	 * bundle that contains the track types (eg., Song, Song List etc.) for the songs in this play
	 * list.<br><br>
	 */
	private static final String ACTION_EXPAND = "com.mivorio.dev880560.app1029758.Audio591676.PlaylistManager.action.EXPAND";

	/**
	 * Action to save the current {@link com.mivorio.dev880560.app1029758.Playlist} instance
	 * to a file.The intent is expected to contain the following extra: <br><br>
	 * {@link #EXTRA_FILENAME} The name of the file to save the {@link Playlist}
	 * instance to.
	 */
	private static final String ACTION_SAVE = "com.mivorio.dev880560.app1029758.Audio591676.PlaylistManager.action.SAVE";

	/**
	 * Action to cancel any service in progress.
	 */
	private static final String ACTION_CANCEL = "com.mivorio.dev880560.app1029758.Audio591676.PlaylistManager.action.CANCEL";

	//
	// Broadcasts
	//
	private static final String PLAYLIST_SAVED_ACTION = "com.mivorio.dev880560.app1029758.Audio591676.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_ERROR_ACTION = "com.mivorio.dev880560.app1029758.Audio591676.PlaylistManager.broadcast.ERROR";
	private static final String PLAYLIST_LOADED_ACTION = "com.mivorio.dev880560.app1029758.Audio591676.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_ACTION = "com.mivorio.dev880560.app1029758.Audio591676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_ACTION = "com.mivorio.dev880560.app1029758.Audio591676.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	//
	// Extras
	//
	/**
	 * The name of the file to load from or save to.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev880560.app1029758.PlaylistManager.extra.FILENAME";

	/**
	 * The maximum age of the play list file in milli seconds.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev880560.app1029758.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Whether to save the expanded play list after it has been expanded.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev880560.app1029758.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The id of an an array string resource containing the file paths for a {@link Playlist}.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev880560.app1029758.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * The id of an an array string resource containing the title strings for the files in a
	 * {@link Playlist}.
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev880560.app1029758.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * The id of an an array string resource containing the description strings for the files in a
	 * {@link Playlist}.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev880560.app1029758.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * The id of an an array string resource containing the track type strings for the files in a
	 * {@link Playlist}.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev880560.app1029758.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * The unique id of the {@link Playlist}.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev880560.app1029758.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * The name of the current {@link PlaylistStatus}.
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev880560.app1029758.PlaylistManager.extra.STATUS";

	// Used to communicate with sub components
	private LocalBroadcastManager broadcastManager;

	// Playlist store used to do the loading and saving
	private volatile PlaylistStore playlistStore;

	// Playlist builder used to expand the playlist.
	private volatile PlaylistBuilder playlistBuilder;

	// Status of the currently running or most recently completed service
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// true if the entire service has been cancelled.
	private volatile boolean cancelled;


	/**
	 * Creates the service with the name of its worker thread.
	 */
	public Audio591676_PlaylistManager() {
		// The name is given to the IntentService worker thread. Intents run on it one at a time,
		// in the order they arrive.
		super("Audio591676_PlaylistManager");
	}


	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD,null, context, Audio591676_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// An explicit 0 turns the age check off; the default used when this extra is absent is one
		// day, so leaving it out would make loads from this factory subject to staleness.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Load the playlist specified in the intent.
	 * @param filename		Name of file to load the playlist from.
	 * @param maxAgeMilliSecs  Maximum age of the file. If > 0 and the file is older than this age,
	 *                          then it is not loaded.
	 *
	 * @return the loaded play list, or null if it was not loaded.
	 */
	private Playlist loadPlaylist(final String filename, long  maxAgeMilliSecs) {

			// Create the playlist store.
			this.playlistStore = new PlaylistStore();

		    // See if the play list store was created.
		    if (this.playlistStore != null) {
			    // Load the play list data.
				try {
					// Get the current time
					long now = System.currentTimeMillis();

					// Attempt to load the the data from the persistent store.
					this.playlistStore.load(this, filename);

					// A load that fails without throwing ends in ERROR_LOADING.
					if (playlistStore != null && playlistStore.isFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);

					// <-----Do not refactor the lines below
					// Check if the data load failed or it was cancelled.
					if (playlistStore != null && (playlistStore.isCancelled() || playlistStore.isFailed()))
						return null;
					// Do not refactor the lines above ------->

					// If the max age > 0, then only load the play list if the file is not too old.
					long diff = now - playlistStore.timestamp;

					// With a positive limit the file is rejected when older than the limit or when
					// its save time is later than now. For example, a 1000 ms limit and a save time
					// 1500 ms ago gives STALE, and so does a save time 500 ms in the future. A limit
					// of 0 or below skips the age check entirely.
					if (maxAgeMilliSecs > 0 && (diff < 0 || diff > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}

					// Get reference to the loaded playlist.
					Playlist loadedPlaylist = playlistStore.createPlaylist(this);

					// Set the status.
					setStatus(PlaylistStatus.FRESH);

					// Set the service given the play list.
					AudioService.onPlaylistLoaded(loadedPlaylist);

					return loadedPlaylist;

				} catch (FileNotFoundException ex) {
					setStatus(PlaylistStatus.NOT_FOUND);

				} catch (IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}

		return null;
	}

	/**
	 * Retrieve the status of the processing of the currently loaded or saved playlist. The status
	 * object is stored in shared preferences, so it can be retrieved by, eg., a GUI object.
	 * @return		The playlist status.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		// Returned when no status has been stored yet. valueOf throws if the stored name no longer
		// matches a constant, so renaming a PlaylistStatus constant breaks status reads from older
		// preferences.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}


	/**
	 * Determine if the {@link #ACTION_EXPAND} action is currently running.
	 * @param contextWrapper	Context wrapper used to access preferences.
	 * @return	true if expanding is currently in progress.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determine if the {@link #ACTION_EXPAND} or the {@link #ACTION_LOAD} action is currently running.
	 * @param contextWrapper	Context wrapper used to access preferences.
	 * @return	true if loading or expanding is currently in progress.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determine if the {@link #ACTION_EXPAND} or the {@link #ACTION_SAVE} action is currently running.
	 * @param contextWrapper	Context wrapper used to access preferences.
	 * @return	true if saving or expanding is currently in progress.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Get the prefix used for all actions that this service handles.
	 * @return	The action prefix
 	 */
	public static String getActionPrefix() {
		// This matches the start of every ACTION_ and broadcast string, so receivers can filter on
		// it. EXTRA_ keys use a different prefix and do not match it.
		return "com.mivorio.dev880560.app1029758.Audio591676.PlaylistManager.";
	}


	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	/**
	 * Save the play list so that it can be loaded again.
	 * @param filename  The name of the file to save the play list to.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		// If the playlist or filename is invalid, then broadcast that an error has occurred
		// and we cannot save the playlist.
		if (playlist == null || filename == null || "".equals(filename) ) {
			// The error broadcast carries whatever filename was passed in, including null or the
			// empty string.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError( filename, null);
			return;
		}

		// Set the status to saving.
		setStatus(PlaylistStatus.SAVING);

		// Save the play list data.
		playlistStore = new PlaylistStore(playlist);
		if (playlistStore != null) {
			try {
				playlistStore.save(this, filename);

				// Set the state to save complete.
				setStatus(PlaylistStatus.SAVED);

				// Create the saved intent.
				Intent intent = new Intent();
				intent.setAction(PLAYLIST_SAVED_ACTION);
				intent.addCategory(Intent.CATEGORY_DEFAULT);

				// Add the file name to the intent.
				intent.putExtra(EXTRA_FILENAME, filename);

				// Broadcast the saved intent
				broadcastManager.sendBroadcast(intent);

			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// Store the status to preferences.
		SharedPreferences preferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// Every status change is written synchronously so that getStatus, called from
				// other components, sees the same value as this.status.
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		//  Set up a broadcast that there was an error
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_ERROR_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// The status field is read at this point, so callers set it before broadcasting to get the
		// right reason into the extra.
		intent.putExtra(EXTRA_STATUS, status.name());

		// Add the file name if specified.
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		// Add the playlist id if specified
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		// Broadcast the status intent.
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	@Override
	public void onCreate() {
		super.onCreate();

		// Get hold of the broadcast manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Unless the service is currently saving, try to stop an in progress load
		// as soon as possible
		if (status != PlaylistStatus.SAVING
				&& playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving()))
			playlistStore.state = PlaylistStore.StoreState.CANCELLED;

	    // Try to stop an in progress expand as soon as possible
	    if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending()))
		    playlistBuilder.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Resources resources = null;

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

					// If loading has been cancelled, then broadcast that the
					// play list loading has been cancelled.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
							(playlistBuilder != null && playlistBuilder.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (playlist != null) {
						if (playlist != null) {
							// Broadcast that the play list has been loaded.
							Intent statusIntent = new Intent();
							statusIntent.setAction(PLAYLIST_LOADED_ACTION);
							statusIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Set the current play list to the newly loaded list
							currentPlaylist = playlist;

							statusIntent.putExtra(EXTRA_FILENAME, filename);
							statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(statusIntent);
						}
					} else {
						// Set up a broadcast that loading has failed.
						Intent statusIntent = new Intent();
						statusIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
						statusIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The status set inside loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING)
						// tells receivers why the load produced nothing.
						statusIntent.putExtra(EXTRA_STATUS, status.name());
						statusIntent.putExtra(EXTRA_FILENAME, filename);

						// Broadcast the status intent.
						broadcastManager.sendBroadcast(statusIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Get the current playlist.
				Playlist currentPlaylist = Audio591676_PlaylistManager.currentPlaylist;

				if (currentPlaylist != null) {
					// Playlist expanded
					Playlist playlist = null;

					// Get the play list id now so it can be broadcast if there is any error.
					final String playlistId = currentPlaylist.id;

					// Get the resources used to construct the play list.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					// A missing id defaults to 0, which is not a valid resource id; getStringArray
					// then throws rather than returning an empty array.
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename is not caught here, but savePlaylist rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// If the service has been cancelled, then quit expanding the play list.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else {
						// If a valid playlist exists, then expand it.
						if (currentPlaylist != null) {
							// Get the list resources if required.

							if (resources == null)
								resources = getResources();

							if (resources != null) {
								this.playlistBuilder = new PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);

								if (this.playlistBuilder != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypeResId);

									// The builder starts from copies of the current playlist's lists
									// and addTracks() adds to them, so the expanded playlist keeps the
									// existing entries and the current playlist is left as it is.
									this.playlistBuilder.fileList = new ArrayList<>(currentPlaylist.fileList);
									this.playlistBuilder.descriptionList = new ArrayList<>(currentPlaylist.descriptionList);
									this.playlistBuilder.titleList = new ArrayList<>(currentPlaylist.titleList);
									this.playlistBuilder.trackTypeList = new ArrayList<>(currentPlaylist.trackTypeList);

									// Expand the playlist and get reference to the expanded playlist.
									playlist = this.playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();

								}
							}
						}
					}

					// A cancel raised while build() was running is reported as
					// CANCELLED_EXPANDING, and the partial playlist is neither published nor
					// saved.
					if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					//  Check if there is an error exists, then broadcast it,
					//	otherwise continue with saving
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Tell the audio service that a play list has been expanded.
						AudioService.onPlaylistExpanded(playlist);

						// Set up a broadcast that the expand has finished
						if (playlist != null) {
							Intent statusIntent = new Intent();
							statusIntent.setAction(PLAYLIST_EXPANDED_ACTION);
							statusIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Set the current play list to the newly expanded list
							Audio591676_PlaylistManager.currentPlaylist = playlist;

							statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(statusIntent);
						}

						// If the playlist is to be saved then save it.
						if (saveAfterExpanding) {
							// Saving happens after the expanded broadcast, so receivers may see
							// EXPANDED before the status moves on to SAVING and then SAVED or
							// ERROR_SAVING.
							savePlaylist(playlist, saveFilename);

						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// There is no playlist to expand, which happens when no LOAD or
					// setCurrentPlaylist has run first, so both the filename and the id in the
					// error are null.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// Get the save file name.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				setStatus(PlaylistStatus.SAVING);

				// This passes the static playlist, which may be null; savePlaylist then reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);

			}

			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	/*
	 * Called to start this service. It will call onHandleIntent() to process the intent we have
	 * been given.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here on the caller's thread instead of in onHandleIntent, because the
		// worker thread is busy with the current intent and would only see the cancel after the
		// running load or expand had finished.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (playlistStore != null) {
				// Marking the store cancelled makes isCancelled() true, so the running load
				// returns null and onHandleIntent reports CANCELLED_LOADING.
				playlistStore.state = PlaylistStore.StoreState.CANCELLED;
			}

			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}

			// The cancelled flag lives on this instance, so once it is set every later expand on
			// the same instance reports CANCELLED_EXPANDING until the service is recreated.
			this.stopSelf();
		}

		// The cancel intent is still passed to the superclass and queued, so onHandleIntent will
		// see it later; there it matches no work.
		return super.onStartCommand(intent, flags, startId);
	}
}
