/*
 * Fills the Audio590809 track-info fields for one AudioItem from the received info, using empty
 * artist, album and year when the info is null. The title and description always come from the
 * item, and shoutcast is always cleared. It then refreshes the views and swaps dialog 3 for dialog
 * 2.
 */
package com.mivorio.dev880560.app1029758;

final class Audio590809TrackDetailsHandler implements TrackInfoListener {
	final Audio590809 this$0;
	final AudioItem val$item;

	Audio590809TrackDetailsHandler(Audio590809 audio590809, AudioItem audioitem) {
		this$0 = audio590809;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.trackInfoTitle = val$item.title;
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.refreshTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.resetTrackInfoDisplay();
		this$0.showDialog(2);
	}
}
