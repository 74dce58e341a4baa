package com.mivorio.dev880560.app1029758;

final class TrackDetailsHandler implements TrackDetailsListener {
	final Audio591382 audio;
	final AudioItem item;
	
	TrackDetailsHandler(final Audio591382 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	
	@Override
	public final void onTrackDetails(final TrackDetails details) {
		// Closes dialog 3 and refreshes the track info fields, with empty strings for the artist,
		// album and year when no details arrived, before showing dialog 2.
		audio.removeDialog(3);
		Audio591382.access$5300(audio);
		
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
		Audio591382.access$5100(audio);
		
		audio.showingTrackInfo = true;
		Audio591382.access$5500(audio);
		
		audio.showDialog(2);
	}
}
