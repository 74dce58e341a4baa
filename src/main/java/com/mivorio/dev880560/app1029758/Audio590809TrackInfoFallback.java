/*
 * Runnable that closes dialog 3 and shows dialog 2 with only the item's title and description,
 * blanking artist, album, year and shoutcast. Unlike the details handler, it resets the display
 * before filling the fields.
 */
package com.mivorio.dev880560.app1029758;

final class Audio590809TrackInfoFallback implements Runnable {
	final Audio590809 this$0;
	final AudioItem val$item;

	Audio590809TrackInfoFallback(Audio590809 audio590809, AudioItem audioitem) {
		this$0 = audio590809;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.resetTrackInfoDisplay();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.refreshTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
