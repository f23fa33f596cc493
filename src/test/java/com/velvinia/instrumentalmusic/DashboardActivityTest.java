/*
 * Opens DashboardActivity and checks that its list has five entries, and that clicking position 2
 * starts the Audio456706 activity, read from the next activity start Robolectric recorded.
 */
package com.velvinia.instrumentalmusic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest
{
    @Test
    public void choosingAnEntryOpensThatScreen()
    {
        DashboardActivity dashboard = Robolectric.setupActivity(DashboardActivity.class);
        ListView list = (ListView) dashboard.findViewById(android.R.id.list);
        assertEquals(5, list.getCount());
        shadowOf(list).performItemClick(2);
        assertEquals("com.velvinia.instrumentalmusic.Audio456706",
                shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }
}
