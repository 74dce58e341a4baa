package com.mivorio.dev880560.app1029758;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio590540$19
	implements Runnable
{
	final Audio590541 activity;

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}

	Audio590540$19(Audio590541 activity)
	{
		this.activity = activity;
	}
}
