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
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the tracks of a playlist: an asset in the playlist's folder, a copy AudioCacheService has
 * downloaded, a URL or a live stream. Screens bind to it, hand it their playlist and send it the
 * actions its getters name; it tells them what happens through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

	public enum PlayerState { Preparing, Playing, Paused, Stopped }

	private static final String PREFIX = "com.mivorio.dev880560.app1029758.";

	/**
	 * Playlists the managers loaded or expanded, by playlist id, for playback started without a
	 * screen.
	 */
	static final Map<String, Playlist> loadedPlaylists = new HashMap<>();

	/**
	 * Records a playlist a manager has loaded.
	 */
	static void onPlaylistLoaded(Playlist playlist) {
		synchronized (loadedPlaylists) {
			// A later playlist with the same id replaces the earlier one.
			loadedPlaylists.put(playlist.id, playlist);
		}
	}

	/**
	 * Records a playlist a manager has expanded anew, in place of the one recorded for its id.
	 */
	static void onPlaylistExpanded(Playlist playlist) {
		onPlaylistLoaded(playlist);
	}

	/**
	 * 0: when a track ends, the next one plays by the playlist's repeat and shuffle modes.
	 * Otherwise playback stops at the end of the track.
	 */
	public int trackAdvanceMode;

	private Playlist playlist;
	private MediaPlayer player;
	private PlayerState state = PlayerState.Stopped;
	private AudioItem currentItem;
	private String nowPlayingText;
	private boolean prepared;
	private boolean streaming;
	/**
	 * Echoed in every STATE_CHANGED so the screens can tell which player the state belongs to.
	 */
	private int playerType;
	/**
	 * Set while a PLAY waits for its playlist to load; the track is played once it loads unless a
	 * screen has turned auto-play off or another track has started in the meantime.
	 */
	private boolean autoPlay;
	private String pendingPlaylistId;
	private int pendingIndex;
	private BroadcastReceiver playlistLoadedReceiver;
	private LocalBroadcastManager localBroadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// Channels exist only from API 26; the id must stay the one buildNotification uses.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(new NotificationChannel("audio_player",
				getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// A start intent without the extra keeps the previous player type.
			playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
			if (getPlayAction().equals(action)) {
				play(intent);
			} else if (getPauseAction().equals(action)) {
				// PAUSE is ignored while preparing, so a track still starts once prepared.
				if (state == PlayerState.Playing) {
					player.pause();
					setState(PlayerState.Paused);
				}
			} else if (getStopAction().equals(action)) {
				stop();
			} else if (getNextAction().equals(action)) {
				// A track is played only when the playlist actually moved.
				if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
					playTrack(playlist.getCurrentIndex());
				}
			} else if (getPreviousAction().equals(action)) {
				if (playlist != null && playlist.previous()) {
					playTrack(playlist.getCurrentIndex());
				}
			}
		}
		// After the process is killed the service is not restarted, so playback does not resume by
		// itself.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		release();
		if (playlistLoadedReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistLoadedReceiver);
			playlistLoadedReceiver = null;
		}
		super.onDestroy();
	}

	/**
	 * Plays the TRACK_INDEX track of the held playlist, or of the PLAYLIST_ID playlist: the one
	 * onPlaylistLoaded or onPlaylistExpanded recorded, or the one PLAYLIST_LOAD_INTENT loads. A
	 * paused track is resumed.
	 */
	private void play(Intent intent) {
		// -1 when absent; playTrack does nothing when the playlist gives no item for the index.
		int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
		String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
		// A PLAY for the playlist already held skips the lookup.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			Playlist loaded;
			synchronized (loadedPlaylists) {
				loaded = loadedPlaylists.get(playlistId);
			}
			if (loaded == null) {
				requestPlaylist(intent, playlistId, index);
				return;
			}
			playlist = loaded;
		}
		if (playlist == null) {
			return;
		}
		// Resumes only when the same track (same type and uri) is paused; anything else starts the
		// track from the beginning.
		if (state == PlayerState.Paused && AudioItem.areSame(playlist.getItem(index), currentItem)) {
			playlist.setCurrentIndex(index);
			player.start();
			setState(PlayerState.Playing);
		} else {
			playTrack(index);
		}
	}

	/**
	 * Has the playlist's manager load it and plays the track once the manager broadcasts that it
	 * has loaded (it records the playlist through onPlaylistLoaded before).
	 */
	private void requestPlaylist(Intent intent, String playlistId, int index) {
		// A newer request overwrites an older pending one; only the newest is played.
		pendingPlaylistId = playlistId;
		pendingIndex = index;
		autoPlay = true;
		String title = intent.getStringExtra(PREFIX + "extra.TITLE");
		if (title != null) {
			setNowPlayingText(title);
		}
		// Only one load is waited for at a time.
		if (playlistLoadedReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistLoadedReceiver);
		}
		IntentFilter filter = new IntentFilter(
			intent.getStringExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX") + "broadcast.PLAYLIST_LOADED");
		// Matches the DEFAULT category the loaded broadcasts carry.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		playlistLoadedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent loadedIntent) {
				Playlist loaded;
				synchronized (loadedPlaylists) {
					// The broadcast's extras are not read: the playlist must already be in
					// loadedPlaylists. If it is not there yet, the receiver stays registered for a
					// later broadcast.
					loaded = loadedPlaylists.get(pendingPlaylistId);
				}
				if (loaded != null) {
					localBroadcastManager.unregisterReceiver(this);
					playlistLoadedReceiver = null;
					// The receiver is dropped even when auto-play was turned off, so the track is
					// not played later.
					if (autoPlay) {
						playlist = loaded;
						playTrack(pendingIndex);
					}
				}
			}
		};
		localBroadcastManager.registerReceiver(playlistLoadedReceiver, filter);
		PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
		try {
			loadIntent.send();
		} catch (PendingIntent.CanceledException e) {
			// A cancelled load intent stops playback and reports the missing playlist.
			fail(getString(R.string.error_no_playlist));
		}
	}

	private void playTrack(int index) {
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}
		// The old player is released before a new one is made, so only one holds the audio.
		release();
		// A track started by hand supersedes a PLAY still waiting for its playlist
		autoPlay = false;
		playlist.setCurrentIndex(index);
		currentItem = item;
		setNowPlayingText(item.title != null && item.title.length() > 0
			? item.title : getString(R.string.track_has_no_title));
		// Sent before preparing so the screens update at once, even for a slow stream.
		broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
		player = new MediaPlayer();
		// Keeps the CPU running while the screen is off.
		player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		setState(PlayerState.Preparing);
		// Foreground keeps the service running with no screen bound; the notification uses
		// nowPlayingText set above.
		startForeground(R.id.audio_player_notification, buildNotification());
		try {
			if (item.isAsset()) {
				streaming = false;
				AssetFileDescriptor afd = getAssets().openFd(
					playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// The player keeps its own reference to the descriptor, so closing it here does
				// not stop playback.
				afd.close();
			} else {
				String cachedPath = getCachedPath(item);
				// With no downloaded copy, the track plays from its uri.
				streaming = cachedPath == null;
				player.setDataSource(streaming ? item.uri : cachedPath);
			}
			// onPrepared starts playback, so a network source does not block the main thread.
			player.prepareAsync();
		} catch (Exception e) {
			fail(getString(R.string.unable_to_play_track, nowPlayingText));
		}
	}

	/**
	 * @return the file of the item's downloaded copy, or null when AudioCacheService holds none
	 */
	private String getCachedPath(AudioItem item) {
		String path = AudioCacheMap.getDownloadedPath(item.uri);
		// A recorded copy whose file is gone is ignored, and the track streams instead.
		return path != null && new File(path).exists() ? path : null;
	}

	private Notification buildNotification() {
		// The playlist id is used as an activity class name: tapping the notification opens that
		// screen.
		Intent screenIntent = new Intent().setClassName(this, playlist.id);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, screenIntent,
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		return new NotificationCompat.Builder(this, "audio_player")
			.setContentTitle(nowPlayingText)
			.setContentText(playlist.title)
			.setSmallIcon(android.R.drawable.ic_media_play)
			.setContentIntent(contentIntent)
			.setOngoing(true)
			.setShowWhen(false)
			.build();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Gates seekTo, getDuration and getCurrentPosition, which need a prepared player.
		prepared = true;
		mp.start();
		setState(PlayerState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// A non-zero trackAdvanceMode stops playback after every track.
		if (trackAdvanceMode == 0 && playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
			playTrack(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail(getString(R.string.unable_to_play_track, nowPlayingText));
		// Returning true marks the error as handled, so onCompletion is not called as well.
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
		intent.putExtra(PREFIX + "extra.SEEK_POSITION", mp.getCurrentPosition());
		broadcast(intent);
	}

	/**
	 * Stops, then reports the error, so that the screens show the message after Stopped.
	 */
	private void fail(String message) {
		stop();
		Intent intent = new Intent(PREFIX + "broadcast.ERROR");
		intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
		broadcast(intent);
	}

	private void stop() {
		release();
		setState(PlayerState.Stopped);
		// Removes the notification; while screens are still bound, the service lives on until they
		// unbind.
		stopForeground(true);
		stopSelf();
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
		// Reset even with no player, so the getters report -1 after any stop.
		prepared = false;
	}

	private void setState(PlayerState newState) {
		state = newState;
		if (playlist != null) {
			// Mirrored on the playlist so that screens holding the playlist see the state too.
			playlist.playerState = newState;
		}
		Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
		intent.putExtra(PREFIX + "extra.STATE", newState.name());
		intent.putExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
		broadcast(intent);
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		// The receivers' filters include DEFAULT; a filter without it would not match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		localBroadcastManager.sendBroadcast(intent);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		// Does not stop or change the current track.
		this.playlist = playlist;
	}

	public void setAutoPlay(boolean autoPlay) {
		// false makes a pending PLAY only load its playlist and not play it.
		this.autoPlay = autoPlay;
	}

	public String getPlayAction() {
		return PREFIX + "audio.action.PLAY";
	}

	public String getPauseAction() {
		return PREFIX + "audio.action.PAUSE";
	}

	public String getStopAction() {
		return PREFIX + "audio.action.STOP";
	}

	public String getPreviousAction() {
		return PREFIX + "audio.action.PREVIOUS";
	}

	public String getNextAction() {
		return PREFIX + "audio.action.NEXT";
	}

	/**
	 * Moves the playing or paused track to the position in milliseconds; POSITION_CHANGED follows.
	 */
	public void seekTo(int position) {
		// Ignored while preparing or stopped.
		if (prepared) {
			player.seekTo(position);
		}
	}

	public boolean isPrepared() {
		return prepared;
	}

	public String getNowPlayingText() {
		return nowPlayingText != null ? nowPlayingText : getString(R.string.no_track);
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	/**
	 * @return true when the track plays from its URL, false for an asset or a downloaded copy
	 */
	public boolean isStreaming() {
		return streaming;
	}

	/**
	 * @return the track's length in milliseconds, -1 when no track is prepared
	 */
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	/**
	 * @return the position in milliseconds, -1 when no track is prepared
	 */
	public int getCurrentPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	public PlayerState getState() {
		return state;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}
