/*
 * Reads the app's label resource from its application info and turns a string resource id into
 * text, through static methods only.
 */
package com.velvinia.instrumentalmusic;

import android.content.Context;

/**
 * The app's own name, which the share text names when there is no track to name.
 */
public final class AppInfo
{
    private AppInfo()
    {
    }

    /**
     * The string resource of the app's label in the manifest.
     */
    public static int getAppNameRes(Context context)
    {
        // labelRes is 0 when the manifest label is not a string resource.
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int appNameRes)
    {
        return context.getString(appNameRes);
    }
}
