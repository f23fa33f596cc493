package com.velvinia.instrumentalmusic;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service's banner (the screens' contentAdLayout). It loads and shows no ad:
 * the banner's place stays empty, and a refresh does nothing.
 */
public final class AdBanner
{
    private AdBanner()
    {
    }

    public static void show(Activity activity, LinearLayout container)
    {
    }

    public static void refresh()
    {
    }
}
