/*
 * Checks that choosing a set-as entry in a row's context menu ends with the matching system
 * default pointing to a media store copy of the track, and that a refused choice leaves no
 * default. setUp mounts external storage, grants write permission, collects the service's
 * RINGTONE_SET and ERROR local broadcasts into results, and starts an HTTP server that returns the
 * bytes of night_chord.ogg for any path under /audio/. Each test opens the screen, picks a menu
 * group through choose and lets AppHost run the service. It then checks the broadcasts,
 * RingtoneManager and the content resolver through assertDefault, or a toast through
 * assertRefused.
 */
package com.velvinia.instrumentalmusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Set as ringtone, notification or alarm sound from a row's context menu of Audio456701 (rows: 0 asset
 * morning_sine.ogg, 3 URL track, 4 live stream), done by SetRingtoneService through AppHost.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    /**
     * Broadcasts received since setUp, in arrival order; assertDefault and the error test read the
     * first, the refusals expect none.
     */
    private final List<Intent> results = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Mounted storage and the granted permission are the passing state; the refusal and
        // permission tests change one of them later.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        IntentFilter filter = new IntentFilter("com.velvinia.instrumentalmusic.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.velvinia.instrumentalmusic.SetRingtoneService.ERROR");
        // The default category lets the filter also match broadcasts sent with it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
        // The body is read from the source tree relative to the working directory, so the served
        // bytes equal the night_chord.ogg asset that assertDefault compares the copy with.
        byte[] track = Files.readAllBytes(new File("src/main/assets/night_chord.ogg").toPath());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path under /audio/ gets the same bytes; the URL test expects the copy to carry the
        // file name from the URL.
        server.createContext("/audio/", exchange -> {
            exchange.sendResponseHeaders(200, track.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(track);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * setup brings the activity to resumed, and host.run clears the host's pending work before
     * rows are read.
     */
    private Audio456701 open() {
        Audio456701 screen = Robolectric.buildActivity(Audio456701.class).setup().get();
        host.run();
        return screen;
    }

    private static AudioItem row(Audio456701 screen, int index) {
        // Returns the adapter's own item, so a test can change its uri and the menu built
        // afterwards sees the change.
        return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(index);
    }

    /** Picks the entry of the menu group in the row's context menu, as the user does, and lets the host run. */
    private void choose(Audio456701 screen, int index, int group) {
        // The screen fills a fresh menu for the row; the last item whose group equals group is
        // picked, and with no match chosen stays null.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onItemContextMenu(menu, index);
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                chosen = menu.getItem(i);
            }
        }
        screen.onContextItemSelected(chosen);
        host.run();
    }

    /** The system default for the type is the media store entry of the copied track, in the type's folder. */
    private void assertDefault(int type, String folder, String flag, String fileName) throws Exception {
        // waitForWorkers is repeated at most 20 times, stopping once a broadcast is in results; if
        // none arrives, get(0) fails the test.
        for (int i = 0; i < 20 && results.isEmpty(); i++) {
            host.waitForWorkers();
        }
        assertEquals("com.velvinia.instrumentalmusic.SetRingtoneService.RINGTONE_SET", results.get(0).getAction());
        // The default URI must name a media store row with the track's display name, a relative
        // path equal to the type's folder once a trailing slash is dropped, and the type's flag
        // column set to 1.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        try (Cursor row = app.getContentResolver().query(sound, null, null, null, null)) {
            row.moveToFirst();
            assertEquals(fileName, row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
            assertEquals(folder, row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH))
                    .replaceAll("/$", ""));
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow(flag)));
        }
        // The stored bytes must equal the asset of the same name, which for the URL test is the
        // served night_chord.ogg.
        try (InputStream in = app.getContentResolver().openInputStream(sound)) {
            assertArrayEquals(asset(fileName), in.readAllBytes());
        }
    }

    private static byte[] asset(String name) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void setsAnAssetAsRingtone() throws Exception {
        // Row 0 with group 1 makes morning_sine.ogg the ringtone.
        choose(open(), 0, 1);
        assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
                MediaStore.Audio.AudioColumns.IS_RINGTONE, "morning_sine.ogg");
    }

    @Test
    public void setsAUrlTrackAsNotificationSound() throws Exception {
        Audio456701 screen = open();
        // The port is only known once the server runs, so row 3's uri is pointed at it before the
        // menu is built.
        row(screen, 3).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/audio/night_chord.ogg";
        choose(screen, 3, 2);
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, "night_chord.ogg");
    }

    @Test
    public void setsAnAssetAsAlarmSound() throws Exception {
        // Row 1 with group 3 makes evening_triangle.ogg the alarm sound.
        choose(open(), 1, 3);
        assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
                MediaStore.Audio.AudioColumns.IS_ALARM, "evening_triangle.ogg");
    }

    @Test
    public void missingPermissionsGoThroughTheirDialogs() throws Exception {
        // Both permissions start refused: write-settings as errored in app ops, storage write as
        // denied.
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio456701 screen = open();
        choose(screen, 0, 1);
        // The positive button of the latest dialog leads to the manage-write-settings screen,
        // started for a result.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());

        // Write-settings is allowed before the result returns with request code 50; the last
        // storage request is then answered by its own code with 0 (PERMISSION_GRANTED), and the
        // original choice ends as a plain ringtone set.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        screen.onActivityResult(50, 0, null);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        host.run();
        assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
                MediaStore.Audio.AudioColumns.IS_RINGTONE, "morning_sine.ogg");
    }

    private void assertRefused(Audio456701 screen, int index, int group, String toast) {
        choose(screen, index, group);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // A refusal shows the toast, broadcasts nothing and leaves the ringtone default unset;
        // only the ringtone type is checked, which every refusal test chooses.
        assertEquals(0, results.size());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void refusesWithoutExternalStorage() {
        Audio456701 screen = open();
        // Storage is removed after the screen opens, so the refusal comes when the entry is
        // chosen.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertRefused(screen, 0, 1, screen.getString(R.string.unable_to_set_no_external_storage,
                screen.getString(R.string.ringtone)));
    }

    @Test
    public void refusesALiveStream() {
        Audio456701 screen = open();
        assertRefused(screen, 4, 1, screen.getString(R.string.unable_to_set_live_stream,
                screen.getString(R.string.ringtone)));
    }

    @Test
    public void refusesARingtoneWithoutTelephony() {
        Audio456701 screen = open();
        // The menu is built while the phone type is still the default and telephony is removed
        // only afterwards, so the item at position 1 is chosen on a device without a phone;
        // rebuilt after that, the menu has the notification group (2) at that position.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onItemContextMenu(menu, 0);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        screen.onContextItemSelected(menu.getItem(1));
        host.run();
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertEquals(0, results.size());
        ContextMenuBuilder phoneless = new ContextMenuBuilder(screen);
        screen.onItemContextMenu(phoneless, 0);
        assertEquals(2, phoneless.getItem(1).getGroupId());
    }

    @Test
    public void missingAssetEndsInAnError() {
        // The service is started directly with an asset that doesn't exist and the alarm type; it
        // answers with an ERROR broadcast whose message extra is the asset name, and the alarm
        // default stays unset.
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.velvinia.instrumentalmusic.SetRingtoneService.AUDIO_ITEM",
                new AudioItem("missing.ogg", "Missing", null, AudioItem.Type.ASSET));
        intent.putExtra("com.velvinia.instrumentalmusic.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        app.startService(intent);
        host.run();
        assertEquals("com.velvinia.instrumentalmusic.SetRingtoneService.ERROR", results.get(0).getAction());
        assertEquals("missing.ogg", results.get(0).getStringExtra("com.velvinia.instrumentalmusic.extra.ERROR_MESSAGE"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
