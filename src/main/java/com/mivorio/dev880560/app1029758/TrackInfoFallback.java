/*
 * Closes dialog 3 and shows dialog 2 with only the item's title and description. Artist, album,
 * year and Shoutcast fields are left blank.
 */
package com.mivorio.dev880560.app1029758;

final class TrackInfoFallback implements Runnable {
	final Audio590541 audio;
	final AudioItem item;
	
	TrackInfoFallback(final Audio590541 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	


	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		// The display is reset before the fields are filled, whereas TrackDetailsHandler resets it
		// after refreshing the views.
		audio.resetTrackInfoDisplay();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
