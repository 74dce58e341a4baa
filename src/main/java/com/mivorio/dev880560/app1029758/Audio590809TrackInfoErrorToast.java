/*
 * Runnable that closes dialog 3 on Audio590809 and shows a long toast saying track info could not
 * be fetched.
 */
package com.mivorio.dev880560.app1029758;

import android.widget.Toast;

final class Audio590809TrackInfoErrorToast implements Runnable {
	final Audio590809 this$0;

	Audio590809TrackInfoErrorToast(Audio590809 audio590809) {
		this$0 = audio590809;
	}

	@Override
	public final void run() {
		this$0
				.removeDialog(3);
		Toast
				.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
