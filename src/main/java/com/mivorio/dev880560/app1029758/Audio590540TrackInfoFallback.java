/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the item's title and description,
 * blanking artist, album, year and Shoutcast fields. Unlike Audio590540TrackDetailsHandler, it
 * calls resetTrackInfoDisplay before filling the fields rather than after.
 */
package com.mivorio.dev880560.app1029758;

final class Audio590540TrackInfoFallback
	implements Runnable
{
	final Audio590541 activity;
	final AudioItem item;

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.resetTrackInfoDisplay();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	Audio590540TrackInfoFallback(Audio590541 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
}
