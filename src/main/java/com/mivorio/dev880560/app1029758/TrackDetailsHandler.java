/*
 * Fills the activity's track-info fields from the item's title and description. It also takes
 * artist, album and year from the details when they are present. It then closes dialog 3 and shows
 * dialog 2.
 */
package com.mivorio.dev880560.app1029758;

final class TrackDetailsHandler implements TrackInfoListener {
	final Audio590541 audio;
	final AudioItem item;
	
	TrackDetailsHandler(final Audio590541 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	
	@Override
	public final void onTrackInfo(final TrackInfo details) {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		
		audio.trackInfoTitle = item.title;
		if (details != null) {
			audio.trackInfoArtist = details.artist;
			audio.trackInfoAlbum = details.album;
			audio.trackInfoYear = details.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoViews();
		
		audio.showingTrackInfo = true;
		audio.resetTrackInfoDisplay();
		
		audio.showDialog(2);
	}
}
