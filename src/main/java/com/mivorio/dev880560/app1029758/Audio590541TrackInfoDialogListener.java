/*
 * Routes metadata-loader callbacks for one AudioItem back to Audio590541: metadata goes to
 * showTrackInfo, and the HTML is kept in lastBadHtml only for error codes -3 and -1.
 */
package com.mivorio.dev880560.app1029758;

final class Audio590541TrackInfoDialogListener
  implements MetadataLoader.DialogListener
{
  final Audio590541 this$0;
  final AudioItem val$item;

  Audio590541TrackInfoDialogListener(Audio590541 audio, AudioItem item)
  {
    this$0 = audio;
    val$item = item;
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    if ((errorCode != -3) && (errorCode != -1))
      return;
    this$0.lastBadHtml = html;
  }

  @Override
  public final void onShoutcastMetadata(TrackInfo metadata)
  {
    this$0.showTrackInfo(val$item, metadata);
  }
}
