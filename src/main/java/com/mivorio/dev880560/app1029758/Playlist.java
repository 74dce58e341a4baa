package com.mivorio.dev880560.app1029758;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of a screen, in list order, with the order they are played in and the current track.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/**
	 * MANUAL is a user's next; TRACK_ENDED repeats the track when one track is repeated.
	 */
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	public enum PlaylistSource { AUTOMATIC }

	/** The screen's class name. */
	public final String id;
	/** The "AudioNNN/playlist_..." key. */
	public final String name;
	public final String title;
	/** The asset folder of the asset tracks, "" if none. */
	public final String folder;
	public final PlaylistSource source;
	public RepeatMode repeatMode;
	public ShuffleMode shuffleMode;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
	public final String description;
	public final String imageUrl;
	public final String author;
	public final String copyright;
	public final String info;
	public final String annotation;
	public final String subtitle;
	public final String date;
	public final String revision;
	public final String version;
	/** The entries the playlist was built from, before expansion. */
	public final List<String> fileList;
	public final List<String> titleList;
	public final List<String> descriptionList;
	public final List<String> trackTypeList;

	private final List<AudioItem> items;
	/** Item indexes in shuffled play order. */
	private List<Integer> order = new ArrayList<>();
	/**
	 * This is an item index in list order, not a position in play order; it is -1 for an empty
	 * playlist.
	 */
	private int currentIndex;

	/**
	 * Shared by all playlists: one increment makes every cached signature stale.
	 */
	private static volatile long comparisonRound;
	private long signatureRound = -1;
	private String signature;

	/**
	 * The items list is used as passed, not copied, so the caller must not change it afterwards.
	 */
	Playlist(PlaylistBuilder b, List<AudioItem> items) {
		id = b.id;
		name = b.name;
		title = b.title;
		folder = b.folder;
		source = b.source;
		repeatMode = b.repeatMode;
		shuffleMode = b.shuffleMode;
		description = b.description;
		imageUrl = b.imageUrl;
		author = b.author;
		copyright = b.copyright;
		info = b.info;
		annotation = b.annotation;
		subtitle = b.subtitle;
		date = b.date;
		revision = b.revision;
		version = b.version;
		fileList = new ArrayList<>(b.fileList);
		titleList = new ArrayList<>(b.titleList);
		descriptionList = new ArrayList<>(b.descriptionList);
		trackTypeList = new ArrayList<>(b.trackTypeList);
		this.items = items;
		for (int i = 0; i < items.size(); i++) {
			// Play order starts as 0..n-1, so an unshuffled SHUFFLE plays in list order.
			order.add(i);
		}
		currentIndex = items.isEmpty() ? -1 : 0;
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		// Any index out of range, -1 included, gives null.
		return isValidIndex(index) ? items.get(index) : null;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// The index is not checked; an out-of-range value makes getCurrentItem return null.
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	/**
	 * Moves to the next track in play order. With one track repeated, a track that ended is played
	 * again; with all repeated, the last track wraps to the first.
	 *
	 * @return false when there is no next track (the current one stays)
	 */
	public boolean advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		// Only a track that ended repeats; a MANUAL next still moves on under ONE_TRACK.
		if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.TRACK_ENDED && isValidIndex(currentIndex)) {
			return true;
		}
		// With no current track (-1), both modes give position 0, the first track in play order.
		int position = positionOf(currentIndex) + 1;
		if (position >= items.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = 0;
		}
		currentIndex = trackAt(position);
		return true;
	}

	/**
	 * Moves to the track before in play order; with all repeated, the first wraps to the last.
	 *
	 * @return false when there is no track before (the current one stays)
	 */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		// With no current track (-1), the position is -2, so this returns false unless ALL_TRACKS
		// wraps to the last.
		int position = positionOf(currentIndex) - 1;
		if (position < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = items.size() - 1;
		}
		currentIndex = trackAt(position);
		return true;
	}

	private int positionOf(int index) {
		// In SHUFFLE the order list must hold every item index exactly once, or lookups return -1
		// or the wrong track.
		return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(index) : index;
	}

	private int trackAt(int position) {
		return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
	}

	/**
	 * Draws a new play order that starts with the current track.
	 */
	public void shuffle() {
		List<Integer> newOrder = new ArrayList<>();
		// This leaves out the current track so it can be put first; with 4 items and current 2 an
		// order might be [2, 0, 3, 1].
		for (int i = 0; i < items.size(); i++) {
			if (i != currentIndex) {
				newOrder.add(i);
			}
		}
		Collections.shuffle(newOrder);
		// With no valid current track, the order is all items shuffled and nothing is pinned
		// first.
		if (isValidIndex(currentIndex)) {
			newOrder.add(0, currentIndex);
		}
		order = newOrder;
	}

	public boolean hasSameOrder(Playlist other) {
		// Only play order is compared, not the tracks themselves.
		return other != null && order.equals(other.order);
	}

	public boolean isSamePlaylist(Playlist other) {
		// Playlists with a null id never count as the same.
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * Starts a round of isIdenticalTo calls: the playlists compared next describe themselves anew,
	 * so changes made since the last round count.
	 */
	public static synchronized void prepareComparison() {
		comparisonRound++;
	}

	/**
	 * True for a playlist with the same id, the same tracks in the same list order and the same
	 * play order, as they were when prepareComparison was last called.
	 */
	public boolean isIdenticalTo(Object other) {
		// A playlist changed after its signature was made in this round still compares as it was
		// until prepareComparison runs again.
		return other instanceof Playlist && signature().equals(((Playlist) other).signature());
	}

	private synchronized String signature() {
		long round = comparisonRound;
		if (signatureRound != round) {
			// Titles and descriptions are left out, so retitled tracks still compare as identical.
			// A signature reads like "id\n[0, 1]\nURL uri1\nURL uri2".
			StringBuilder text = new StringBuilder(String.valueOf(id)).append('\n').append(order);
			for (AudioItem item : items) {
				text.append('\n').append(item.type).append(' ').append(item.uri);
			}
			signature = text.toString();
			signatureRound = round;
		}
		return signature;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// The match is exact, and the first of any duplicate URIs wins.
			if (items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The key the audio cache keeps the track under.
	 */
	public String getTrackKey(int index) {
		// Unlike getItem, there is no range check, so a bad index throws
		// IndexOutOfBoundsException.
		return items.get(index).uri;
	}

	/**
	 * True when the types array holds a playlist entry (m3u or pls) with a file.
	 */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesRes);
		String[] files = resources.getStringArray(filesRes);
		for (int i = 0; i < types.length; i++) {
			// files must have at least as many entries as types, index for index.
			if (AudioItem.TrackType.of(types[i]).isPlaylist() && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Collects a playlist's fields and entries; build() makes the playlist, fetching each m3u or
	 * pls entry from its URL and putting the tracks it lists in its place.
	 */
	public static class PlaylistBuilder {
		public String id;
		public String name;
		public String title;
		public String folder = "";
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public String description;
		public String imageUrl;
		public String author;
		public String copyright;
		public String info;
		public String annotation;
		public String subtitle;
		public String date;
		public String revision;
		public String version;
		public List<String> fileList = new ArrayList<>();
		public List<String> titleList = new ArrayList<>();
		public List<String> descriptionList = new ArrayList<>();
		public List<String> trackTypeList = new ArrayList<>();

		private volatile boolean started;
		private volatile boolean finished;
		private volatile boolean cancelled;

		/**
		 * A playlist of the given screen, titled as the screen is.
		 */
		public PlaylistBuilder(Context context) {
			// The id is the context's class name; a context that is not an Activity gets a null
			// title.
			this(context.getClass().getName(),
				context instanceof Activity ? String.valueOf(((Activity) context).getTitle()) : null);
		}

		public PlaylistBuilder(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
				resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
		}

		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// The four lists are parallel: build reads index i from each, so every array must be
			// at least as long as files.
			fileList.addAll(Arrays.asList(files));
			titleList.addAll(Arrays.asList(titles));
			descriptionList.addAll(Arrays.asList(descriptions));
			trackTypeList.addAll(Arrays.asList(types));
			return this;
		}

		/**
		 * @return the playlist, or null when cancelled or when a playlist entry could not be
		 *         fetched
		 */
		public Playlist build() {
			started = true;
			try {
				List<AudioItem> items = new ArrayList<>();
				// Cancel is checked between entries only; a fetch already running completes first.
				for (int i = 0; i < fileList.size() && !cancelled; i++) {
					AudioItem.TrackType type = AudioItem.TrackType.of(trackTypeList.get(i));
					AudioItem entry = new AudioItem(titleList.get(i), descriptionList.get(i), fileList.get(i), type);
					if (type.isPlaylist()) {
						// An m3u or pls entry is replaced by the tracks it lists, and one failed
						// fetch makes the whole build return null.
						items.addAll(fetch(entry));
					} else {
						items.add(entry);
					}
				}
				// A cancel returns null even when every entry was already built.
				return cancelled ? null : new Playlist(this, items);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} finally {
				// Set even on failure, so isRunning turns false once build returns.
				finished = true;
			}
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isPending() {
			return !started;
		}

		public boolean isRunning() {
			return started && !finished;
		}

		/**
		 * For example, "File2=a.mp3" gives key "File", number 2 and value "a.mp3", matched without
		 * regard to case.
		 */
		private static final Pattern PLS_LINE = Pattern.compile("(?i)(File|Title|Length)(\\d+)=(.*)");

		/**
		 * The tracks an m3u or pls entry lists. A length of -1 marks a live stream; a track
		 * without a title of its own takes the entry's.
		 */
		private static List<AudioItem> fetch(AudioItem entry) throws IOException {
			URL base = new URL(entry.uri);
			List<AudioItem> tracks = new ArrayList<>();
			HttpURLConnection connection = (HttpURLConnection) base.openConnection();
			try {
				// The body is read as UTF-8 whatever charset the server sends.
				BufferedReader reader = new BufferedReader(
					new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
				if (entry.type == AudioItem.TrackType.M3U) {
					String title = null;
					boolean live = false;
					for (String line; (line = reader.readLine()) != null; ) {
						line = line.trim();
						// "#EXTINF:-1,Radio" gives length "-1", so live, and title "Radio"; with
						// no comma the title is null. Index 8 is the length of "#EXTINF:".
						if (line.startsWith("#EXTINF:")) {
							int comma = line.indexOf(',');
							String length = comma < 0 ? line.substring(8) : line.substring(8, comma);
							live = length.trim().startsWith("-");
							title = comma < 0 ? null : line.substring(comma + 1).trim();
						} else if (line.length() > 0 && !line.startsWith("#")) {
							// The title and live flag apply only to the next location line and are
							// then reset.
							tracks.add(track(base, line, title, live, entry));
							title = null;
							live = false;
						}
					}
				} else {
					// A TreeMap keeps tracks in entry-number order whatever order the lines come
					// in.
					Map<Integer, String[]> lines = new TreeMap<>();
					for (String line; (line = reader.readLine()) != null; ) {
						Matcher m = PLS_LINE.matcher(line.trim());
						if (m.matches()) {
							String[] fields = lines.get(Integer.valueOf(m.group(2)));
							if (fields == null) {
								fields = new String[3];
								lines.put(Integer.valueOf(m.group(2)), fields);
							}
							String key = m.group(1).toLowerCase();
							// A key repeated for the same number overwrites the earlier value.
							fields["file".equals(key) ? 0 : "title".equals(key) ? 1 : 2] = m.group(3).trim();
						}
					}
					for (String[] fields : lines.values()) {
						// Numbers with a Title or Length but no File add no track.
						if (fields[0] != null) {
							tracks.add(track(base, fields[0], fields[1], fields[2] != null && fields[2].startsWith("-"), entry));
						}
					}
				}
			} finally {
				connection.disconnect();
			}
			return tracks;
		}

		private static AudioItem track(URL base, String location, String title, boolean live, AudioItem entry)
			throws IOException {
			// The location is resolved against the playlist's URL, so /radio/list.pls with a.mp3
			// gives /radio/a.mp3. The description always comes from the entry.
			return new AudioItem(title != null && title.length() > 0 ? title : entry.title, entry.description,
				new URL(base, location).toString(), live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.URL);
		}
	}

	/**
	 * Loads and saves a playlist as a JSON file in app-private storage: the save time, the
	 * playlist's fields and its items.
	 */
	public static class PlaylistStore {

		public enum StoreState { NEW, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

		/**
		 * Volatile so a CANCELLED set from another thread is seen between reads.
		 */
		public volatile StoreState state = StoreState.NEW;
		/** When the playlist was saved, in milliseconds since the epoch. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistStore() {
		}

		public PlaylistStore(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the named file; a cancel during the read leaves the store CANCELLED and empty.
		 *
		 * @throws java.io.FileNotFoundException when there is no such file
		 * @throws IOException when the file cannot be read or holds no playlist
		 */
		public void load(Context context, String name) throws IOException {
			// A store cancelled before loading never opens the file.
			if (state == StoreState.CANCELLED) {
				return;
			}
			state = StoreState.LOADING;
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				InputStream in = context.openFileInput(name);
				try {
					byte[] buffer = new byte[8192];
					// Cancel is checked once per 8 KiB chunk; read returns -1 at the end, which
					// stops the loop.
					for (int n; (n = in.read(buffer)) > 0 && state != StoreState.CANCELLED; ) {
						bytes.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
				// Cancel is checked again after reading and after parsing, and timestamp and
				// playlist change only once all checks pass.
				if (state == StoreState.CANCELLED) {
					return;
				}
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				long savedAt = json.getLong("timestamp");
				Playlist loaded = fromJson(json);
				if (state == StoreState.CANCELLED) {
					return;
				}
				timestamp = savedAt;
				playlist = loaded;
				state = StoreState.LOADED;
			} catch (JSONException | IllegalArgumentException e) {
				state = StoreState.FAILED;
				throw new IOException(name + " holds no playlist", e);
			} catch (IOException e) {
				state = StoreState.FAILED;
				throw e;
			}
		}

		public void save(Context context, String name) throws IOException {
			state = StoreState.SAVING;
			try {
				long now = System.currentTimeMillis();
				// The JSON is built before the file is opened, so a JSONException leaves the old
				// file untouched.
				JSONObject json = toJson(playlist);
				json.put("timestamp", now);
				OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				} finally {
					out.close();
				}
				// timestamp changes only after a complete write.
				timestamp = now;
				state = StoreState.SAVED;
			} catch (JSONException e) {
				state = StoreState.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = StoreState.FAILED;
				throw e;
			}
		}

		/**
		 * The playlist this store was made with or has loaded.
		 */
		public Playlist createPlaylist(Context context) {
			return playlist;
		}

		public boolean isCancelled() {
			return state == StoreState.CANCELLED;
		}

		public boolean isFailed() {
			return state == StoreState.FAILED;
		}

		public boolean isLoading() {
			return state == StoreState.LOADING;
		}

		public boolean isSaving() {
			return state == StoreState.SAVING;
		}

		/**
		 * The order must match the values array in toJson, index for index.
		 */
		private static final String[] FIELDS = {"id", "name", "title", "folder", "description", "imageUrl",
			"author", "copyright", "info", "annotation", "subtitle", "date", "revision", "version"};

		private static JSONObject toJson(Playlist p) throws JSONException {
			String[] values = {p.id, p.name, p.title, p.folder, p.description, p.imageUrl, p.author,
				p.copyright, p.info, p.annotation, p.subtitle, p.date, p.revision, p.version};
			JSONObject json = new JSONObject();
			for (int i = 0; i < FIELDS.length; i++) {
				// A null value leaves the key out, and text() reads a missing key back as null.
				json.put(FIELDS[i], values[i]);
			}
			json.put("source", p.source.name());
			json.put("repeatMode", p.repeatMode.name());
			json.put("shuffleMode", p.shuffleMode.name());
			json.put("files", new JSONArray(p.fileList));
			json.put("titles", new JSONArray(p.titleList));
			json.put("descriptions", new JSONArray(p.descriptionList));
			json.put("trackTypes", new JSONArray(p.trackTypeList));
			JSONArray items = new JSONArray();
			for (AudioItem item : p.items) {
				items.put(new JSONObject().put("title", item.title).put("artist", item.artist)
					.put("album", item.album).put("year", item.year).put("description", item.description)
					.put("uri", item.uri).put("type", item.type.name()));
			}
			json.put("items", items);
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			PlaylistBuilder b = new PlaylistBuilder(text(json, "id"), text(json, "title"));
			b.name = text(json, "name");
			b.folder = text(json, "folder");
			b.description = text(json, "description");
			b.imageUrl = text(json, "imageUrl");
			b.author = text(json, "author");
			b.copyright = text(json, "copyright");
			b.info = text(json, "info");
			b.annotation = text(json, "annotation");
			b.subtitle = text(json, "subtitle");
			b.date = text(json, "date");
			b.revision = text(json, "revision");
			b.version = text(json, "version");
			b.source = PlaylistSource.valueOf(json.getString("source"));
			b.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			b.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			// The raw entries are kept for reference; items are read back directly, so loading
			// fetches nothing.
			b.addTracks(texts(json, "files"), texts(json, "titles"), texts(json, "descriptions"), texts(json, "trackTypes"));
			JSONArray array = json.getJSONArray("items");
			List<AudioItem> items = new ArrayList<>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				AudioItem item = new AudioItem(text(o, "title"), text(o, "description"), o.getString("uri"),
					AudioItem.TrackType.valueOf(o.getString("type")));
				item.artist = text(o, "artist");
				item.album = text(o, "album");
				item.year = text(o, "year");
				items.add(item);
			}
			// Play order and current track are not saved, so a loaded playlist starts unshuffled
			// at its first track.
			return new Playlist(b, items);
		}

		private static String text(JSONObject json, String key) {
			// optString alone would turn a missing key into ""; the isNull check keeps null
			// distinct.
			return json.isNull(key) ? null : json.optString(key);
		}

		private static String[] texts(JSONObject json, String key) throws JSONException {
			JSONArray array = json.getJSONArray(key);
			String[] values = new String[array.length()];
			for (int i = 0; i < values.length; i++) {
				// Null entries stay null instead of becoming the text "null".
				values[i] = array.isNull(i) ? null : array.getString(i);
			}
			return values;
		}
	}
}
