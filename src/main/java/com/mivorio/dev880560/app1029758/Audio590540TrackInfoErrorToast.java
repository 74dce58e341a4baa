/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev880560.app1029758;

import android.widget.Toast;

final class Audio590540TrackInfoErrorToast
	implements Runnable
{
	final Audio590541 activity;

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio590540TrackInfoErrorToast(Audio590541 activity)
	{
		this.activity = activity;
	}
}
