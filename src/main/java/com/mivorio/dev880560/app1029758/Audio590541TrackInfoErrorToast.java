/*
 * Runnable that removes dialog 3 on the owning Audio590541 and shows a long toast saying the track
 * info could not be obtained.
 */
package com.mivorio.dev880560.app1029758;

import android.widget.Toast;

final class Audio590541TrackInfoErrorToast
  implements Runnable
{
  final Audio590541 this$0;

  Audio590541TrackInfoErrorToast(Audio590541 audio)
  {
    this$0 = audio;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
