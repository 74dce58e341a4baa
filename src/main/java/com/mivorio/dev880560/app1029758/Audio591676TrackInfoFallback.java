/*
 * Shows track info built only from the item, with its title and description and empty artist,
 * album, year and shoutcast fields. Unlike the details handler, it resets the display before
 * filling the fields, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev880560.app1029758;

final class Audio591676TrackInfoFallback
    implements Runnable
{

    final AudioItem item;
    final Audio590541 outer;

    Audio591676TrackInfoFallback(Audio590541 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        // The reset comes before the fields are set and refreshed here, which is the reverse of
        // the order in the details handler.
        outer.resetTrackInfoDisplay();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
