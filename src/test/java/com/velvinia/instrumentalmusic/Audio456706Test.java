/*
 * Runs Audio456706 through ScreenFromDashboard, which is given this screen's class and the number
 * 2. The inherited screen, controller and host fields and the list(), row(), tapRow() and open()
 * helpers drive each test. The tests check the expanded list, the saved status and file, reloading
 * on a later visit, refresh, share text and rotation, along with the AudioService the host holds.
 * serveNetworkEntries lets the M3U entry reach its server.
 */
package com.velvinia.instrumentalmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Where Audio456706 goes another way than Audio456701: its arrays hold an asset and an M3U entry, so its
 * list goes through Audio456706_PlaylistManager (expanded and saved, saved on stop, loaded again, refreshed),
 * and the tracks the M3U adds are URL tracks. The M3U (localhost:8765) comes from the README's stand-in
 * server, started here unless it runs.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio456706Test extends ScreenFromDashboard<Audio456706>
{
    public Audio456706Test()
    {
        super(Audio456706.class, 2);
    }

    @Test
    public void firstVisitExpandsTheM3uAndSavesTheList()
    {
        // After expansion there are three rows, the status reads SAVED and the JSON file exists in
        // the app's files folder.
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Morning Sine", row(0));
        assertEquals("Evening Triangle", row(1));
        assertEquals("Night Chord", row(2));
        assertEquals(PlaylistStatus.SAVED, Audio456706_PlaylistManager.readStatus(screen));
        assertTrue(new File(screen.getFilesDir(), "Audio456706_playlist.json").exists());
    }

    @Test
    public void listSavedOnStopIsLoadedOnTheNextVisit()
    {
        tapRow(2);
        // Stopping saves the list, and run() lets the work started by stopping finish before
        // destroy.
        controller.pause().stop();
        host.run();
        controller.destroy();
        // A new host drops the old player, so the list and its current track can only come from
        // the saved file.
        host = new AppHost();
        open();
        // The new player gets the loaded list, whose current track is the one saved on stop.
        screen.findViewById(R.id.play).performClick();
        // Play with no tap starts the saved current track, and row 2 is marked as the active row.
        host.run();
        assertEquals("Night Chord", host.player().getCurrentItem().title);
        assertTrue(list().getChildAt(2).isActivated());
    }

    @Test
    public void refreshExpandsTheListAgainWhileItsSpinnerShows()
    {
        tapRow(1);
        // Holds the item from before the refresh, to show that the refresh puts a new object in
        // that row.
        AudioItem before = ((PlaylistAdapter) list().getAdapter()).getItem(1);
        // The refresh item is taken from the toolbar's own menu, which is the menu
        // performIdentifierAction acts on.
        Menu menu = ((Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
        MenuItem refresh = menu.findItem(R.id.refresh);
        menu.performIdentifierAction(R.id.refresh, 0);
        // The expanded action view stays open until run() lets the reload finish, and then it
        // collapses.
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertFalse(refresh.isActionViewExpanded());
        // The refresh builds a new AudioItem, yet the same row stays activated and playback goes
        // on.
        assertNotSame(before, ((PlaylistAdapter) list().getAdapter()).getItem(1));
        assertTrue(list().getChildAt(1).isActivated());
        assertTrue(host.player().isPlaying());
    }

    @Test
    public void shareFromTheMenuAddsTheUrlOfAnExpandedTrack()
    {
        tapRow(1);
        shadowOf(screen).clickMenuItem(R.id.share);
        // Row 1 came from the M3U, so the shared text ends with that track's address.
        assertEquals("Listening to Evening Triangle http://localhost:8765/audio/evening_triangle.ogg",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rotationKeepsTheTrackInfoAndTheList()
    {
        // Runs task background work at once, as in Audio456701Test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().getChildAt(0).createContextMenu(menu);
        // Item 0 of the row's context menu opens the track info dialog here, picked by position,
        // not by group.
        screen.onContextItemSelected(menu.getItem(0));
        host.run();
        assertEquals("Morning Sine", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
        controller.recreate();
        screen = controller.get();
        host.run();
        // The list still has three rows after recreate, so the expansion survives rotation.
        assertEquals(3, list().getAdapter().getItemCount());
        // Robolectric keeps showDialog's dialogs to itself, so the platform's restore of dialog 2 is done here.
        screen.showDialog(2);
        Dialog after = ShadowDialog.getLatestDialog();
        assertTrue(after.isShowing());
        assertEquals("Morning Sine", ((TextView) after.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A calm tone in A.", ((TextView) after.findViewById(R.id.description_text)).getText().toString());
    }
}
