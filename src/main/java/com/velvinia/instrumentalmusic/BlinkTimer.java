/*
 * Runs its action about every 500 ms on the main looper through a Runnable that posts itself again
 * while running stays set.
 */
package com.velvinia.instrumentalmusic;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its action on the main thread every half second from start() until stop(). The screens use
 * it to blink the time while the player is paused.
 */
public final class BlinkTimer
{
    private static final long INTERVAL_MS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public BlinkTimer(final Runnable action)
    {
        tick = new Runnable()
        {
            @Override
            public void run()
            {
                // After stop() clears running, a tick already under way ends without posting
                // again.
                if (running)
                {
                    action.run();
                    handler.postDelayed(this, INTERVAL_MS);
                }
            }
        };
    }

    /**
     * Starting a running timer changes nothing, so repeated Paused broadcasts keep one rhythm.
     */
    public void start()
    {
        if (!running)
        {
            running = true;
            // The first run comes half a second after start, not at once.
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    public void stop()
    {
        running = false;
        handler.removeCallbacks(tick);
    }
}
