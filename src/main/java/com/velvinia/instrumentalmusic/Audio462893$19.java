package com.velvinia.instrumentalmusic;

import android.widget.Toast;

final class Audio462893$19 implements Runnable {
	final Audio462893 audio;

	Audio462893$19(Audio462893 via) {
		audio = via;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
