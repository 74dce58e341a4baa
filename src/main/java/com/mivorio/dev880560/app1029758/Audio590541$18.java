package com.mivorio.dev880560.app1029758;

final class Audio590541$18
  implements Runnable
{
  final Audio590541 this$0;
  final AudioItem val$item;

  Audio590541$18(Audio590541 audio, AudioItem item)
  {
    this$0 = audio;
    val$item = item;
  }

  @Override
  public final void run()
  {
    // Fallback when no track info arrives: title and description come from the item and every
    // other field is blanked.
    this$0.removeDialog(3);
    Audio590541.access$5300(this$0);
    Audio590541.access$5500(this$0);
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    Audio590541.access$5100(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
