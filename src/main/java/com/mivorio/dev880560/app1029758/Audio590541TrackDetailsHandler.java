/*
 * Fills the owning Audio590541's track-info fields for one AudioItem from the track info it
 * receives. It then refreshes the views and shows dialog 2, after removing dialog 3.
 */
package com.mivorio.dev880560.app1029758;

final class Audio590541TrackDetailsHandler
  implements TrackInfoListener
{
  final Audio590541 this$0;
  final AudioItem val$item;

  Audio590541TrackDetailsHandler(Audio590541 audio, AudioItem item)
  {
    this$0 = audio;
    val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this$0.removeDialog(3);
    this$0.clearTrackInfo();
    this$0.trackInfoTitle = val$item.title;
    // A null result still opens the dialog, with only the item's own title and description and
    // empty artist, album and year.
    if (trackInfo != null)
    {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum = trackInfo.album;
      this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.refreshTrackInfoViews();
    this$0.showingTrackInfo = true;
    this$0.resetTrackInfoDisplay();
    this$0.showDialog(2);
  }
}
