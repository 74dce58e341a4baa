package com.mivorio.dev880560.app1029758;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio591676$19
    implements Runnable
{

    final Audio590541 outer;

    Audio591676$19(Audio590541 audio591676)
    {
        outer = audio591676;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
