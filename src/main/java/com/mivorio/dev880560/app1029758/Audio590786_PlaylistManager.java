/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each result through local broadcasts. Loading reads a stored playlist through a
 * PlaylistStore and treats it as stale when it is older than the requested max age. Expanding
 * rebuilds the current playlist with tracks from four string-array resources and can save it
 * afterwards, and saving writes the current playlist. The latest playlist is held in a static
 * field that other classes can read and set. Each status change is also written to shared
 * preferences, so the static helpers can query it without a service instance. Cancel intents are
 * caught in onStartCommand, where they flag the running store or builder.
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

public class Audio590786_PlaylistManager extends IntentService {
	private static final String PREFIX = "com.mivorio.dev880560.app1029758.Audio590786.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev880560.app1029758.Audio590786.PlaylistManager";
	
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	
	public static final String ACTION_ERROR = PREFIX + "broadcast.ERROR";
	public static final String ACTION_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	private static final String EXTRA_PREFIX = "com.mivorio.dev880560.app1029758.PlaylistManager.extra.";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread by
	 * onHandleIntent, hence volatile; once set it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Store from the latest load or save; onStartCommand and onDestroy set its state to CANCELLED
	 * to stop it.
	 */
	private volatile Playlist.PlaylistStore playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Mirrors the persisted status so broadcasts can carry it in EXTRA_STATUS without reading
	 * preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives any one service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist; a successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Both the request and the broadcast action names start with this prefix.
	 */
	public static String getActionPrefix() {
		return PREFIX;
	}

	public Audio590786_PlaylistManager() {
		super("Audio590786_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a stored playlist is
	 * accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio590786_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * These checks read the persisted status rather than the field, so they work from any
	 * component even when no service instance exists; the value stays until the next setStatus.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise it maps the stored name back
	 * to its enum constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(
				PREFS_NAME,
				Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(s);
		}
		return result;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel requests take effect at once instead of waiting in the queue.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}

		// Every intent, cancel included, is passed on so that IntentService queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A save is left running when status is SAVING, so destroying the service does not cancel
		// a write; a load, or a running or pending builder, is cancelled.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)
				&& (playlistLoader.isLoading() || playlistLoader.isSaving()))
			playlistLoader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		if ((playlistExpander != null)
				&& (playlistExpander.isRunning() || playlistExpander.isPending()) )
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
					setStatus(PlaylistStatus.LOADING);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// When the extra is absent the default is one day; createLoadIntent always
					// passes 0, which disables the age check.
					final long maxAgeMillisecs = intent.getLongExtra(
							EXTRA_MAX_AGE_MILLISECS,
							DateUtils.DAY_IN_MILLIS);
					if ((filename == null) || ("".equals(filename))) {
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(filename, null);
						return;
					} else {
						Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
						// Cancellation is checked after loadPlaylist returns because
						// onStartCommand may set the flag, or mark the store cancelled, while the
						// load runs.
						if (cancelled || ((playlistLoader != null)
								&& playlistLoader.isCancelled()) ||
								((playlistExpander != null) 
								&& playlistExpander.isCancelled())) {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						} else if (playlist == null) {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(ACTION_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(notLoadedIntent);
						} else {
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(ACTION_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced only on success, so a failed
								// load keeps the previous one.
								currentPlaylist = playlist;
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(loadedIntent);
							}
						}
					}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String filename = null;
				String playlistid = null;
				Playlist playlist = null;
				boolean saveAfterExpanding = false;
				// Expansion starts from whatever playlist the last load, expand or
				// setCurrentPlaylist left; with none, it ends as ERROR_EXPANDING.
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					playlistid = basePlaylist.id;
					
					// Each resource id defaults to 0 when its extra is missing; all four must name
					// string arrays for the reads below.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// An empty filename leaves saveAfterExpanding false; a null one still reads
					// the flag, and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder is stored in the field before tracks are added, so a
							// cancel arriving meanwhile reaches it through onStartCommand.
							playlistExpander = new Playlist.PlaylistBuilder(basePlaylist.id, 
									basePlaylist.title);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
		
								// The built playlist keeps the base's id, title, date, revision
								// and version, while its tracks come from the four arrays.
								playlistExpander.date = basePlaylist.date;
								playlistExpander.revision = basePlaylist.revision;
								playlistExpander.version = basePlaylist.version;
								playlistExpander.title = basePlaylist.title;
								playlist = playlistExpander.addTracks(
										files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				// A cancelled builder outranks a built playlist, so the result is neither
				// published nor saved.
				if ((basePlaylist != null) && (playlistExpander != null) && (playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistid);
				} else if (playlist != null){
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(ACTION_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(expandedIntent);
					}
					if (saveAfterExpanding)
						savePlaylist(playlist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistid);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the static playlist as it stands now; a null one gives ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Ignored here -- necessary in onStartCommand
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Bad input ends as ERROR_SAVING, with an error broadcast that carries the filename when
		// it is non-null.
		if ((playlist == null) || (filename == null)
				|| ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The new store replaces playlistLoader so that onStartCommand and onDestroy see this
		// save.
		playlistLoader = new Playlist.PlaylistStore(playlist);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction(ACTION_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(savedIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistStore();
		if (playlistLoader != null) {
			try {
				boolean stale = false;
				// The current time is taken before the load, so time spent loading does not add to
				// the age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled store leaves status at LOADING here; the caller detects the
				// cancellation itself.
				if ((!playlistLoader.isCancelled()) && (!playlistLoader.isFailed())) {
					// Example: now 10,000 and timestamp 4,000 give an age of 6,000, so with a max
					// age of 5,000 the playlist is stale. A timestamp after now gives a negative
					// age, which also counts as stale, and a max age of 0 or less skips both
					// tests.
					long age = now
							- playlistLoader.timestamp;
					if ((maxAgeMillisecs > 0)
							&& ((age < 0) || (age > maxAgeMillisecs)))
						stale = true;
					// A stale playlist is not built, so the method returns null and the caller
					// sends ACTION_NOT_LOADED with STALE.
					if (stale) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own NOT_FOUND status, apart from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first so that a broadcast built right after sees the new status.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so getStatus from another component reads the new
				// value as soon as this returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistid) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status last set, so each caller sets an error status before calling this.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistid != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistid);
		localBroadcastManager.sendBroadcast(errorIntent);
	}
}
