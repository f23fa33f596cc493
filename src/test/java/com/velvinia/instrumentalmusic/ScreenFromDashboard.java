/*
 * Base for screen tests that reach a screen the way the dashboard does: before each test it
 * ensures the network entries are served, asks a new AppHost for the dashboard's intent for entry,
 * builds the activity from it and lets the host run its pending work. Subclasses read and tap rows
 * through the helpers and can call open again to rebuild the screen from the same intent.
 */
package com.velvinia.instrumentalmusic;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * A screen as its dashboard entry opens it, with its services hosted by AppHost and its network entries
 * served by the README's stand-in server (started here unless it runs); leaving it closes it after each test.
 */
public abstract class ScreenFromDashboard<T extends Activity>
{
    private final Class<T> type;
    private final int entry;
    private Intent opening;
    protected AppHost host;
    protected ActivityController<T> controller;
    protected T screen;

    protected ScreenFromDashboard(Class<T> type, int entry)
    {
        this.type = type;
        this.entry = entry;
    }

    @Before
    public void openFromDashboard() throws Exception
    {
        AppHost.serveNetworkEntries();
        host = new AppHost();
        opening = host.openFromDashboard(entry);
        open();
    }

    /** Closes the screen as leaving it does. */
    @After
    public void close()
    {
        controller.pause().stop().destroy();
    }

    protected void open()
    {
        controller = Robolectric.buildActivity(type, opening).setup();
        screen = controller.get();
        host.run();
    }

    protected RecyclerView list()
    {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    protected String row(int index)
    {
        // Reads the RecyclerView's laid-out children, so index counts child views on screen, not
        // adapter positions.
        return ((TextView) list().getChildAt(index).findViewById(R.id.row_title)).getText().toString();
    }

    protected void tapRow(int index)
    {
        list().getChildAt(index).performClick();
        host.run();
    }
}
