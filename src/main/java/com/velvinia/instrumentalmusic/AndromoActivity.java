/*
 * Sets up every screen in a fixed order. onCreate has the subclass set its layout, hides the
 * support action bar when the screen turns its toolbar off, and shows the up arrow according to
 * isParentReachable. onPostCreate passes the theme's colorPrimary to onToolbarSwatchReady unless
 * the screen handles window colour itself. It then posts onDelayedAdLoad to the handler so that it
 * runs after creation has finished. onResume logs the screen's type and title, and up navigation
 * uses the same parent class list that ParentChecker reads.
 */
package com.velvinia.instrumentalmusic;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of every screen. The toolbar is the theme's action bar; the screen gives its layout through
 * setContentView(), and its place in the app through the parent and toolbar hooks below.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    private static final String TAG = "AndromoActivity";
    /**
     * Made on the thread that builds the activity, so posted runnables run there after the current
     * lifecycle callback returns.
     */
    private final Handler handler = new Handler();

    /**
     * Tells whether a screen can go up to one of the parent classes it names.
     */
    public static class ParentChecker
    {
        /**
         * The style name says which navigation the up arrow belongs to; "material" is the only one
         * this app draws. The parent is reachable when one of the named classes is in the app.
         */
        public boolean isReachable(Activity activity, String style)
        {
            // Any other style, null included, and any activity not built on this class give false
            // before the class list is read.
            if (!"material".equals(style) || !(activity instanceof AndromoActivity))
            {
                return false;
            }
            // The first name that loads ends the search with true. A name that fails is logged and
            // the next one is tried, so an empty array gives false.
            for (String className : ((AndromoActivity) activity).getParentClassNamesArray())
            {
                try
                {
                    Class.forName(className);
                    return true;
                }
                catch (ClassNotFoundException e)
                {
                    Log.w(TAG, "No parent class " + className);
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar toolbar = getSupportActionBar();
        // The action bar is null when the theme has none, and then neither the hiding nor the up
        // arrow applies.
        if (toolbar != null)
        {
            if (!isToolbarEnabled())
            {
                toolbar.hide();
            }
            // The arrow follows isParentReachable even when the bar has just been hidden.
            toolbar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Only a visible toolbar on a screen that leaves window colour to this class gets the
        // theme colour. Otherwise onToolbarSwatchReady is not called from here.
        if (isToolbarEnabled() && !getHandleCustomWindowColor())
        {
            TypedArray attrs = obtainStyledAttributes(new int[] {R.attr.colorPrimary});
            // Falls back to -1 when the theme defines no colorPrimary.
            int primary = attrs.getColor(0, -1);
            // The TypedArray is recycled right after its single read, as the framework expects.
            attrs.recycle();
            // -1 as the second colour lets the screen take its text and icon colours from the toolbar theme.
            onToolbarSwatchReady(primary, -1);
        }
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Because the call is posted, it runs after creation; a screen that is already
                // finishing by then skips the ad load.
                if (!isFinishing())
                {
                    onDelayedAdLoad();
                }
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // No analytics service is part of this app: the screen view is only logged.
        Log.i(TAG, "screen " + getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
    }

    /**
     * Up goes back to a detail screen's caller, else to the first parent class that the screen names.
     */
    @Override
    public boolean onSupportNavigateUp()
    {
        // Detail screens only finish, which returns to whichever screen started them.
        if (!isDetailActivity())
        {
            for (String className : getParentClassNamesArray())
            {
                Intent intent = new Intent().setClassName(this, className);
                // CLEAR_TOP with SINGLE_TOP brings an existing parent instance in the task to the
                // front and closes the screens above it, instead of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                break;
            }
        }
        // The current screen always finishes, whether or not a parent was started, and returning
        // true tells the framework that up was handled.
        finish();
        return true;
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems)
    {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Empty by default. Screens override it to run once the call posted from onPostCreate arrives.
     */
    public void onDelayedAdLoad()
    {
    }

    protected void setToolbarTitle(int titleId)
    {
        setTitle(titleId);
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Empty by default. onPostCreate calls it with the theme's primary colour and -1.
     */
    protected void onToolbarSwatchReady(int swatchRgb, int textColor)
    {
    }
}
