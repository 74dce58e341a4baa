/*
 * Forwards metadata for one AudioItem to Audio590809.showTrackInfo. On error it keeps the text in
 * lastBadHtml only for codes -1 and -3 and ignores all other codes.
 */
package com.mivorio.dev880560.app1029758;

final class InfoLoaderDialogListener implements MetadataLoader.DialogListener {
	final Audio590809 this$0;
	final AudioItem val$item;

	InfoLoaderDialogListener(Audio590809 audio590809, AudioItem audioitem) {
		this$0 = audio590809;
		val$item = audioitem;
	}

	@Override
	public final void onShoutcastMetadata(TrackInfo shoutcastmetadata) {
		this$0.showTrackInfo(val$item, shoutcastmetadata);
	}

	@Override
	public final void onError(String s, int i) {
		switch (i) {
		case -3:
		case -1:
			this$0.lastBadHtml = s;
			break;
		}
	}
}
