package com.velvinia.instrumentalmusic;

import android.widget.Toast;

final class Audio456702$19 implements Runnable {
    final Audio456702 activity;

    Audio456702$19(Audio456702 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG. Dialog 3 is removed before the message
        // appears.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
