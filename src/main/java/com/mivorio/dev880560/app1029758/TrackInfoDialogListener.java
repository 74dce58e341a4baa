/*
 * Passes Shoutcast metadata to the activity for display. On error it keeps the returned HTML only
 * for codes -3 and -1 and ignores other codes.
 */
package com.mivorio.dev880560.app1029758;

final class TrackInfoDialogListener implements MetadataLoader.DialogListener {
	final Audio590541 audio;
	final AudioItem item;
	
	TrackInfoDialogListener(final Audio590541 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	


	@Override
	public final void onShoutcastMetadata(final TrackInfo trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(final String badHTML, final int httpStatusCode) {
		if (httpStatusCode == -3 || httpStatusCode == -1)
			audio.lastBadHtml = badHTML;
	}
}
