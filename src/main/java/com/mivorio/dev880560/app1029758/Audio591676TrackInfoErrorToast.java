/*
 * Removes dialog 3 and shows a long Toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev880560.app1029758;

import android.widget.Toast;

final class Audio591676TrackInfoErrorToast
    implements Runnable
{

    final Audio590541 outer;

    Audio591676TrackInfoErrorToast(Audio590541 audio)
    {
        outer = audio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
