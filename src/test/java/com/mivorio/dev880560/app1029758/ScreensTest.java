/*
 * Runs the user's jobs on both player screens, Audio590541 and Audio590809, against one ScreenHost
 * per test. Each test drives the screen through clicks, the options menu or a row's context menu,
 * then calls host.runStartedServices. That call hands each started intent to the bound
 * AudioService or the matching service, and idles the main looper so the screen's views reflect
 * the result before the asserts. The tests share the host, controller and activity fields.
 * tearDown pauses, stops and destroys the controller, so every test must assign it.
 */
package com.mivorio.dev880560.app1029758;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Menu;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

/**
 * The jobs a user does on both player screens, through taps, menus and the context menu, with the
 * real AudioService bound and the playlist managers run as the system would.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
    private final Class<? extends Activity> screen;
    private ScreenHost host;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    /**
     * The "{0}" name labels each run with the screen class it drives.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio590541.class}, {Audio590809.class}});
    }

    public ScreensTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        // A new host per test gives a fresh local server, proxy selector and bound AudioService.
        host = new ScreenHost();
    }

    @After
    public void tearDown() {
        // Stopping unregisters the screen's receivers from the process-wide LocalBroadcastManager
        controller.pause().stop().destroy();
        // Closing the host after the screen is destroyed restores the previous ProxySelector and
        // stops the server.
        host.close();
    }

    /**
     * setup() takes the screen through create, start and resume; running the started services then
     * loads the playlist before any assert.
     */
    private void launch() {
        controller = Robolectric.buildActivity(screen).setup();
        activity = controller.get();
        host.runStartedServices();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private AudioListAdapter list() {
        return (AudioListAdapter) ((DetachingRecyclerView) view(R.id.recycler)).getAdapter();
    }

    private AudioItem track(int index) {
        return (AudioItem) list().getItem(index);
    }

    /**
     * Every interaction helper runs the started services afterwards, so the service's reaction is
     * visible to the next assert.
     */
    private void tap(int id) {
        view(id).performClick();
        host.runStartedServices();
    }

    /**
     * index is the child view position inside the RecyclerView.
     */
    private void tapTrack(int index) {
        ((DetachingRecyclerView) view(R.id.recycler)).getChildAt(index).performClick();
        host.runStartedServices();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.runStartedServices();
    }

    /** Selects an item of a track's context menu, the menu built as a long press builds it. */
    private void selectContextItem(int index, int titleRes) {
        // The row's createContextMenu fills a fresh ContextMenuBuilder, items are matched by exact
        // title against the string resource, and the first match is selected; no match throws
        // AssertionError.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((DetachingRecyclerView) view(R.id.recycler)).getChildAt(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(titleRes))) {
                activity.onContextItemSelected(menu.getItem(i));
                host.runStartedServices();
                return;
            }
        }
        throw new AssertionError("no context menu item " + activity.getString(titleRes));
    }

    private String sharedText() {
        // Each call consumes one started activity, so each share has to be read once, in the order
        // it happened.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** "Listening to" with the track's title, and its address when that is a web link. */
    private static String listeningTo(AudioItem track) {
        // For a track titled "X" with a web link at U this gives "Listening to X U"; without a web
        // link it gives "Listening to X".
        return "Listening to " + track.title + (track.hasWebLink() ? " " + track.uri : "");
    }

    private MenuItem refreshItem() {
        // Returns null when the screen's options menu has no refresh item, as the 590541 run
        // asserts.
        return shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
    }

    @Test
    public void listShowsTracksAndTappingOnePlaysItWithControls() {
        // Builds the screen by hand instead of calling launch, so the 590809 manager can be run
        // one service at a time.
        controller = Robolectric.buildActivity(screen).setup();
        activity = controller.get();
        if (screen == Audio590809.class) {
            // The manager finds no saved playlist, so the screen has it expanded
            host.runNextService();
            // After only the manager has run, the refresh action view is expanded; once the
            // remaining services have run it is collapsed again.
            assertTrue(refreshItem().isActionViewExpanded());
            host.runStartedServices();
            assertFalse(refreshItem().isActionViewExpanded());
        }
        host.runStartedServices();
        // Three tracks are listed and none is selected yet, so the title reads "No track".
        assertEquals(3, list().getItemCount());
        assertEquals("No track", text(R.id.track_title));

        tapTrack(1);
        assertEquals(track(1).title, text(R.id.track_title));
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        // ScreenHost reports 65000 ms for every track, which formats as "1:05".
        assertEquals("1:05", text(R.id.time_total));
        // Advancing the main looper clock by three seconds lets the progress updates run, so the
        // seek bar reaches at least 2000 ms and the current time shows the same value.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        assertTrue(seekBar.getProgress() >= 2000);
        assertEquals(TimeFormat.format(seekBar.getProgress()), text(R.id.time_current));

        tap(R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        tap(R.id.play);
        assertTrue(host.audioService.isPlaying());
        tap(R.id.next);
        assertEquals(track(2).title, host.audioService.getCurrentItem().title);
        tap(R.id.prev);
        assertEquals(track(1).title, text(R.id.track_title));

        // Calls the listener directly with fromUser true, as a drag would: 42000 ms seeks the
        // service to 42 s, which shows as "0:42".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 42000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(42, host.audioService.getCurrentPosition() / 1000);
        assertEquals("0:42", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatSwitchModesAreRememberedAndReachTheService() {
        launch();
        // Each indicator tap switches the mode, shows a toast and sends the new mode to the
        // service; the menu items then set SEQUENTIAL and ALL_TRACKS explicitly.
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        tap(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());

        // Destroying and relaunching the screen shows that the modes are remembered: after
        // onPrepareOptionsMenu the two chosen items are checked, and the repeat indicator steps
        // from ALL_TRACKS to OFF.
        controller.pause().stop().destroy();
        launch();
        Menu options = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        tap(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, host.audioService.getRepeatMode());
    }

    @Test
    public void shareStopGoToCurrentTrackAndRefresh() {
        launch();
        // With no track tapped yet, sharing uses track 0.
        menu(R.id.share);
        assertEquals(listeningTo(track(0)), sharedText());
        selectContextItem(2, R.string.audio_context_menu_share);
        assertEquals(listeningTo(track(2)), sharedText());
        tapTrack(1);
        menu(R.id.share);
        assertEquals(listeningTo(track(1)), sharedText());

        // Stop leaves the service stopped and the play button showing, so going to the current
        // track only shows a toast.
        menu(R.id.stop);
        assertTrue(host.audioService.isStopped());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        if (screen == Audio590809.class) {
            // Appends a third entry to the served m3u, then clicks refresh without running
            // services, so the expanded action view can be checked before the manager runs; the
            // new entry appears at list index 2, and the count grows from 3 to 4.
            host.m3u += "#EXTINF:1,Tone A from the web\n../tone_a.wav\n";
            shadowOf(activity).clickMenuItem(R.id.refresh);
            assertTrue(refreshItem().isActionViewExpanded());
            host.runStartedServices();
            assertFalse(refreshItem().isActionViewExpanded());
            assertEquals(4, list().getItemCount());
            assertEquals("Tone A from the web", track(2).title);
        } else {
            assertNull(refreshItem());
        }
    }

    @Test
    public void contextMenuSetsSoundAfterAskingForPermissions() {
        // With storage mounted and the write-settings op set to errored, setting a sound first
        // needs the settings screen and then the storage permission.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAppOpsManager appOps = shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE));
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        launch();
        selectContextItem(0, R.string.audio_context_menu_notification_sound);
        // Confirming the dialog starts the write-settings screen for a result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenHost.idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The op is allowed before the result is delivered; the screen then asks for storage, and
        // the notification default stays unset until that is granted.
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting the permission and delivering the result lets the screen start the ringtone
        // service, which runStartedServices then runs.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] {PackageManager.PERMISSION_GRANTED});
        host.runStartedServices();
        assertEquals(track(0).title, soundTitle(RingtoneManager.TYPE_NOTIFICATION));

        if (screen == Audio590809.class) {
            // On 590809, track 2 is a live stream, so an alarm sound is refused with a toast and
            // the alarm default stays unset.
            selectContextItem(2, R.string.audio_context_menu_alarm_sound);
            assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
        }
    }

    /** The title of the default sound of the type in the media store. */
    private String soundTitle(int type) {
        // Expects the default to have been set; the title is read from the first row of the media
        // store query.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        try (Cursor c = host.app.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.TITLE}, null, null, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    @Test
    public void stoppingBeforeTheServiceConnectsReleasesTheBindingAndStartBindsAgain() {
        // Stopping right after start, with no looper idle in between, must leave no bound
        // connection; restarting and resuming binds exactly one.
        controller = Robolectric.buildActivity(screen).create().start().stop();
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
        controller.restart().resume();
        assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());
    }

    /** Track info across the turn: TrackInfoScreensTest. */
    @Test
    public void turningTheDeviceKeepsTitle() {
        launch();
        tapTrack(1);

        // Adding the "+land" qualifier and applying a configuration change recreates the screen;
        // controller.get() returns the new activity, which still shows the tapped track's title.
        RuntimeEnvironment.setQualifiers("+land");
        activity = controller.configurationChange().get();
        host.runStartedServices();
        assertEquals(track(1).title, text(R.id.track_title));
    }
}
