package com.dranetor.sholawatnissasabyan;

import android.widget.Toast;

final class AudioplayerActivity$19
	implements Runnable {
	final AudioplayerActivity outer;

	AudioplayerActivity$19 (AudioplayerActivity paramAudioplayerActivity) {
		this.outer = paramAudioplayerActivity;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		// 1 is Toast.LENGTH_LONG. The progress dialog is removed before the toast appears.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
}
