/*
 * Posted when track info cannot be fetched: it removes dialog 3 and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.velvinia.instrumentalmusic;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	final private Audio462913 owner;
	
	TrackInfoFailedRunnable(Audio462913 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

	}
}
