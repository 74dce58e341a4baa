/*
 * Receives looked-up track info for an AudioItem, removes dialog 3 on the activity and shows
 * dialog 2 afterwards. Artist, album and year come from the result, or are blank when it is null.
 * Title and description come from the item.
 */
package com.mivorio.dev880560.app1029758;

final class Audio590540TrackDetailsHandler implements TrackInfoListener
{
	final Audio590541 activity;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;
		if (info != null)
		{
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.resetTrackInfoDisplay();
		activity.showDialog(2);
	}

	Audio590540TrackDetailsHandler(Audio590541 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
}
