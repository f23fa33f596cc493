package com.velvinia.instrumentalmusic;

import android.widget.Toast;

final class Audio456706$19 implements Runnable {

    final Audio456706 audio;

    Audio456706$19(Audio456706 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
