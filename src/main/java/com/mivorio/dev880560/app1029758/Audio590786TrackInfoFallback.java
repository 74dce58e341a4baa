/*
 * Runnable that shows dialog 2 for one AudioItem with only its title and description after
 * removing dialog 3. Artist, album, year and shoutcast text are all set to empty strings.
 */
package com.mivorio.dev880560.app1029758;

final class Audio590786TrackInfoFallback
  implements Runnable
{
  final Audio590541 this$0;
  final AudioItem val$item;

  Audio590786TrackInfoFallback(Audio590541 audio, AudioItem item)
  {
    this$0 = audio;
    val$item = item;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.clearTrackInfo();
    // Here the display is reset before the fields are filled and the views refreshed.
    this$0.resetTrackInfoDisplay();
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.refreshTrackInfoViews();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
