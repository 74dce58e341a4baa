/*
 * Passes Shoutcast metadata for an item to the activity's showTrackInfo. On error codes -3 or -1
 * it records the media source in lastBadHtml; any other code is ignored.
 */
package com.mivorio.dev880560.app1029758;

final class Audio590540TrackInfoDialogListener implements MetadataLoader.DialogListener
{
	final Audio590541 activity;
	final AudioItem item;

	@Override
	public final void onShoutcastMetadata(TrackInfo metadata)
	{
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String mediaSource, int errorCode)
	{
		switch (errorCode)
		{
		case -3:
		case -1:
			activity.lastBadHtml = mediaSource;
			return;
		}
	}

	Audio590540TrackInfoDialogListener(Audio590541 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
}
