package com.dranetor.sholawatnissasabyan;

import android.widget.Toast;

final class AudioplayerInfoFailedRunnable
	implements Runnable {
	final AudioplayerActivity outer;

	AudioplayerInfoFailedRunnable (AudioplayerActivity outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		// The progress dialog is removed before the toast appears.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
