/*
 * Builds its ListView in code from the dashboard_titles array. A tap starts the activity whose
 * class name sits at the same position in dashboard_classes. The other overrides make it a
 * top-level screen: no parent classes, no parent navigation, toolbar on, and fixed analytics
 * labels.
 */
package com.velvinia.instrumentalmusic;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the audio screens and opens the one chosen. activity_000_classes names it as
 * the screens' parent.
 */
public class DashboardActivity extends AndromoActivity implements AdapterView.OnItemClickListener
{
    @Override
    protected void setContentView()
    {
        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.dashboard_titles)));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Both arrays must list the screens in the same order; a classes array shorter than the
        // titles throws ArrayIndexOutOfBoundsException on a late row.
        String className = getResources().getStringArray(R.array.dashboard_classes)[position];
        // The class name is looked up in this app's own package.
        startActivity(new Intent().setClassName(this, className));
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Dashboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Empty because the launcher has no parent screens.
        return new String[0];
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
}
