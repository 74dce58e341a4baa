package com.mivorio.dev880560.app1029758;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the tracks of a playlist.
 */
public class AudioService extends Service {

	public enum PlayerState { Preparing, Playing, Paused, Stopped }

	/**
	 * Playlists the managers loaded, by playlist id, for playback started without a screen.
	 */
	static final Map<String, Playlist> loadedPlaylists = new HashMap<>();

	/**
	 * Records a playlist a manager has loaded.
	 */
	static void onPlaylistLoaded(Playlist playlist) {
		synchronized (loadedPlaylists) {
			loadedPlaylists.put(playlist.id, playlist);
		}
	}

	/**
	 * Forgets the record for the id of a playlist that has been expanded anew.
	 */
	static void onPlaylistExpanded(Playlist playlist) {
		synchronized (loadedPlaylists) {
			loadedPlaylists.remove(playlist.id);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
