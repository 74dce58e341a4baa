/*
 * Passes metadata on to showTrackInfo for the bound item; on error codes -3 or -1 it records the
 * URL in lastBadHtml, and it ignores every other code.
 */
package com.mivorio.dev880560.app1029758;

final class Audio591676TrackInfoDialogListener implements MetadataLoader.DialogListener
{
    final Audio590541 outer;
    final AudioItem item;

    Audio591676TrackInfoDialogListener(Audio590541 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onShoutcastMetadata(TrackInfo trackInfo)
    {
        outer.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        if(errorCode == -3 || errorCode == -1)
        {
            outer.lastBadHtml = url;
        }
    }
}
