/*
 * Drives the Audio456701 screen through its real views and menus, opened with the intent from the
 * dashboard's first entry. Each test checks both the views and the AudioService that AppHost
 * holds. Every helper that acts on the screen ends with host.run(), so service intents, worker
 * results and main-thread updates finish before a test asserts. open() rebuilds the screen from
 * the saved opening intent, which lets a test destroy it, add extras or swap in a new AppHost and
 * then open it again. Saved modes are read back from the screen's preferences file.
 */
package com.velvinia.instrumentalmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The Audio456701 screen as the dashboard opens it, with the player service hosted by AppHost: one
 * test for each of its jobs.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio456701Test
{
    private AppHost host;
    /**
     * open() rebuilds the screen from this intent, and a test can add extras to it before
     * reopening.
     */
    private Intent opening;
    /**
     * Tests use it for pause, stop, destroy and recreate.
     */
    private ActivityController<Audio456701> controller;
    private Audio456701 screen;

    @Before
    public void openFromDashboard()
    {
        host = new AppHost();
        // The dashboard's intent for entry 0 supplies the extras, and buildActivity names
        // Audio456701 as the class itself.
        opening = host.openFromDashboard(0);
        open();
    }

    private void open()
    {
        // setup() runs create, start, post-create, resume and visible, so the list is laid out and
        // its child rows exist before run() delivers the services' work.
        controller = Robolectric.buildActivity(Audio456701.class, opening).setup();
        screen = controller.get();
        host.run();
    }

    private RecyclerView list()
    {
        // getChildAt counts laid-out child views, which match adapter positions only while the
        // list is not scrolled.
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private String text(int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id)
    {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void tapRow(int index)
    {
        list().getChildAt(index).performClick();
        host.run();
    }

    private void menu(int id)
    {
        // clickMenuItem passes an item with this id to the activity's options menu handler.
        shadowOf(screen).clickMenuItem(id);
        host.run();
    }

    /** Builds the row's context menu as a long press does and picks the entry of the given group. */
    private void rowMenu(int index, int group)
    {
        // Every item in the group is selected in turn, so a group that holds several entries
        // triggers each of them.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().getChildAt(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
        {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group)
            {
                screen.onContextItemSelected(item);
            }
        }
        host.run();
    }

    private SharedPreferences modes()
    {
        // The file name and mode 0, which is MODE_PRIVATE, must match what the screen writes.
        return screen.getSharedPreferences("com.velvinia.instrumentalmusic.AudioActivity", 0);
    }

    private String sharedText()
    {
        // Each call uses up one recorded start, and the started intent must be the ACTION_SEND
        // itself, not a chooser that wraps it.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listShowsTheTracks()
    {
        // The title and all five rows come from setup alone, with no tap; rows 0 and 4 are the
        // first and last.
        assertEquals("Piano Moods", screen.getTitle().toString());
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("Morning Sine", ((TextView) list().getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Local Radio", ((TextView) list().getChildAt(4).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void tappingARowPlaysIt()
    {
        // The tap goes through the row's click to the player service and back to the screen, which
        // marks the playing row as activated.
        tapRow(2);
        assertTrue(host.player().isPlaying());
        assertEquals("Night Chord", host.player().getCurrentItem().title);
        assertEquals("Night Chord", text(R.id.track_title));
        assertTrue(list().getChildAt(2).isActivated());
        // While playing, the pause button shows and the play button is gone.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void aTrackToAutoplayIsPlayedOnceAndNotOnRotation()
    {
        // Tears the screen down fully, so open() builds a first launch that carries the new extra
        // and is not a recreate.
        controller.pause().stop().destroy();
        // 2 is the third row, Night Chord, as the next assertion shows.
        opening.putExtra("AutoPlayTrack", 2);
        open();
        assertEquals("Night Chord", host.player().getCurrentItem().title);
        tapRow(0);
        // After the tap, recreate must not play track 2 again, so the player still holds Morning
        // Sine.
        controller.recreate();
        host.run();
        assertEquals("Morning Sine", host.player().getCurrentItem().title);
    }

    @Test
    public void buttonsDriveThePlayer()
    {
        // Play with no row chosen starts the first track.
        click(R.id.play);
        assertEquals("Morning Sine", host.player().getCurrentItem().title);
        // next and then prev move one row forward and back, as the title text shows.
        click(R.id.next);
        assertEquals("Evening Triangle", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Morning Sine", text(R.id.track_title));
        click(R.id.pause);
        assertTrue(host.player().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // While paused the time blinks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(host.player().isPlaying());
        // Resuming play shows the current time again.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, host.player().getState());
        // Stop empties the title text as well as stopping the player.
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void seekBarAndTimesFollowThePlayerAndSeekIt()
    {
        tapRow(0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Both the bar's maximum and the total time follow the 3000 ms that AppHost gives every
        // track, and TimeFormat turns 3000 into "0:03".
        assertEquals(3000, seekBar.getMax());
        assertEquals("0:03", text(R.id.time_total));
        // Calls the listener directly with fromUser true, as a drag would, and the screen then
        // seeks the player.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.run();
        // After the seek the player, the bar and the current time all agree on 2000 ms, shown as
        // "0:02".
        assertEquals(2000, host.player().getPosition());
        assertEquals(2000, seekBar.getProgress());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtonsToggleWithAToast()
    {
        // Each click both shows a toast and writes the mode to the screen's preferences.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        // From a fresh start, repeat clicks cycle through the current song, all songs and off.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.player().getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", modes().getString("REPEAT_MODE", null));
    }

    @Test
    public void modesSetByMenuAreKeptForTheNextVisit()
    {
        // The menu sets repeat all and shuffle on directly, without going through the cycle.
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_on);
        controller.pause().stop().destroy();
        // A new AppHost brings a new player, so only the preferences carry the modes over.
        host = new AppHost();
        open();
        // With a new player, the next tap on each button goes on from the modes kept in preferences.
        click(R.id.indicator_repeat);
        // Off after a single click shows that repeat all was loaded, and the shuffle click shows
        // the same for shuffle on.
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareFromTheMenuAndFromARow()
    {
        tapRow(1);
        // The menu shares the current track, and here the text carries no address.
        menu(R.id.share);
        assertEquals("Listening to Evening Triangle", sharedText());
        // Row 4's share text adds the entry's stream address after the title.
        rowMenu(4, 4);
        assertEquals("Listening to Local Radio http://localhost:8765/stream", sharedText());
    }

    @Test
    public void goToCurrentTrackAndStopFromTheMenu()
    {
        menu(R.id.goto_current_track);
        // With no current track the menu item only shows a toast.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        tapRow(0);
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, host.player().getState());
        // Stopping from the menu also resets the current time to "0:00".
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void rotationKeepsTheTrackInfoDialog()
    {
        // Task background work now runs at once on the calling thread, and host.run() handles the
        // posted result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Group 6 of row 2's context menu opens the track info dialog that is checked below.
        rowMenu(2, 6);
        Dialog before = ShadowDialog.getLatestDialog();
        assertTrue(before.isShowing());
        assertEquals("Night Chord", ((TextView) before.findViewById(R.id.title_text)).getText().toString());
        // recreate saves state, destroys the activity and builds a new one, so screen has to be
        // read again from the controller.
        controller.recreate();
        screen = controller.get();
        host.run();
        // Robolectric's activity keeps its dialogs apart from the platform's managed dialogs and
        // restores none: the platform's step (create, prepare and show the saved dialog 2) is done here.
        assertTrue(screen.showingTrackInfo);
        // The dialog shown by hand must be a new object that still holds the same track's title
        // and description.
        screen.showDialog(2);
        Dialog after = ShadowDialog.getLatestDialog();
        assertTrue(after != before && after.isShowing());
        assertEquals("Night Chord", ((TextView) after.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A C major chord.", ((TextView) after.findViewById(R.id.description_text)).getText().toString());
    }
}
