/*
 * Fills the Audio590541 track-info fields from the item and the looked-up details, or blanks
 * artist, album and year when the details are null. It then refreshes the views, removes dialog 3
 * and shows dialog 2.
 */
package com.mivorio.dev880560.app1029758;

final class Audio591676TrackDetailsHandler
    implements TrackInfoListener
{

    final AudioItem item;
    final Audio590541 outer;

    Audio591676TrackDetailsHandler(Audio590541 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackDetails)
    {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        if(trackDetails != null)
        {
            outer.trackInfoArtist = trackDetails.artist;
            outer.trackInfoAlbum = trackDetails.album;
            outer.trackInfoYear = trackDetails.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The fields are filled and the views refreshed before showDialog(2) is called.
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.resetTrackInfoDisplay();
        outer.showDialog(2);
    }
}
