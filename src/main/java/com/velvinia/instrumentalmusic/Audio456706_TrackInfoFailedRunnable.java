/*
 * Ends a failed Audio456706 fetch: it removes progress dialog 3 and shows the
 * unable_to_get_track_info string in a long toast.
 */
package com.velvinia.instrumentalmusic;

import android.widget.Toast;

final class Audio456706_TrackInfoFailedRunnable implements Runnable {

    final Audio456706 audio;

    Audio456706_TrackInfoFailedRunnable(Audio456706 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
