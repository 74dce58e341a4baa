package com.mivorio.dev880560.app1029758;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

	/**
	 * The words of the *_track_types arrays: an asset, a file on the web, a live stream, or a
	 * playlist entry (m3u or pls) that expands to the tracks it lists.
	 */
	public enum TrackType {
		ASSET, URL, STREAM, M3U, PLS;

		/**
		 * Matches the word in any case; Locale.ROOT keeps the upper-casing independent of the
		 * device language. An unknown word throws IllegalArgumentException.
		 */
		static TrackType of(String word) {
			return valueOf(word.toUpperCase(Locale.ROOT));
		}

		public boolean isLiveStream() {
			return this == STREAM;
		}

		boolean isPlaylist() {
			return this == M3U || this == PLS;
		}
	}

	public String title;
	public String artist;
	public String album;
	public String year;
	public String description;
	public String uri;
	public TrackType type;

	public AudioItem(String title, String description, String uri, TrackType type) {
		this.title = title;
		this.description = description;
		this.uri = uri;
		this.type = type;
	}

	/**
	 * An item that is the same as no track of any playlist.
	 */
	public static AudioItem empty() {
		return new AudioItem("", "", "", TrackType.URL);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// Two nulls are the same; null and an item are not.
		return a == b || (a != null && a.isSameAs(b));
	}

	public boolean isSameAs(AudioItem other) {
		// Title, description and tags are ignored: the identity is type plus uri. An item whose
		// uri is null matches nothing, not even itself.
		return other != null && type == other.type && uri != null && uri.equals(other.uri);
	}

	/**
	 * True when the uri is a web address worth sharing.
	 */
	public boolean hasWebLink() {
		return type == TrackType.URL || type == TrackType.STREAM;
	}

	/**
	 * True for a file on the web, which can be downloaded and kept.
	 */
	public boolean isCacheable() {
		return type == TrackType.URL;
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(description);
		out.writeString(uri);
		// The type travels by its constant name, so renaming a constant breaks reading it back.
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String title = in.readString();
			String artist = in.readString();
			String album = in.readString();
			String year = in.readString();
			String description = in.readString();
			String uri = in.readString();
			// The reads must keep writeToParcel's order: type is the last string written.
			AudioItem item = new AudioItem(title, description, uri, TrackType.valueOf(in.readString()));
			item.artist = artist;
			item.album = album;
			item.year = year;
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
