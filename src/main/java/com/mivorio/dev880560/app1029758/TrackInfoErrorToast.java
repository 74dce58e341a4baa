/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev880560.app1029758;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	final Audio590541 audio;
	
	TrackInfoErrorToast(final Audio590541 audio) {
		this.audio = audio;
	}
	


	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
