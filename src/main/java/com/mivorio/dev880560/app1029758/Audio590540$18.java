package com.mivorio.dev880560.app1029758;

/**
 * Fallback that shows the track info dialog using only the item's own title and description.
 */
final class Audio590540$18
	implements Runnable
{
	final Audio590540 activity;
	final AudioItem item;

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Audio590540.access$5300(activity);
		Audio590540.access$5500(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio590540.access$5100(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	Audio590540$18(Audio590540 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
}
