/*
 * Drives track info end to end on each of the two screens, each run with a subclass that swaps in
 * fake track-list resources. A test opens a track's context menu through trackInfo and picks the
 * first item, then reads the resulting dialog through fields. ScreenHost supplies the app, the
 * status page and looper idling. ManagedDialogs gives Robolectric's activity the framework's
 * managed-dialog handling, so dialogs come back after a configuration change. AsyncTask work runs
 * inline unless a test swaps in an executor that only collects runnables, which lets it act while
 * a load is pending.
 */
package com.mivorio.dev880560.app1029758;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Track info from a track's context menu on both screens, their track lists replaced by an untagged
 * asset, an asset that is not there, the live stream and a tagged asset with a long description.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = TrackInfoScreensTest.ManagedDialogs.class)
public class TrackInfoScreensTest {
    /**
     * Eighty 13-character lines give 1040 characters, enough for the description's scroll view to
     * scroll, which the rotation test needs.
     */
    private static final String STORY = "A long story\n".repeat(80);
    /** Makes the last track an m3u entry, so the screen's playlist loads through its manager. */
    private static boolean expandable;

    /**
     * Built from the first getResources call and kept, so every later lookup on this activity sees
     * the same fake track list.
     */
    public static class Screen590541 extends Audio590541 {
        private Resources tracks;

        @Override
        public Resources getResources() {
            return tracks != null ? tracks : (tracks = tracks(super.getResources()));
        }
    }

    public static class Screen590809 extends Audio590809 {
        private Resources tracks;

        @Override
        public Resources getResources() {
            return tracks != null ? tracks : (tracks = tracks(super.getResources()));
        }
    }

    /**
     * The screens' dialogs as the framework keeps them: prepared at each showDialog, dismissed by
     * removeDialog, saved and shown again when the device turns (Robolectric's activity does none).
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @ForType(Activity.class)
        interface Framework {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void removeDialog(int id);
        }

        @Implementation
        protected void showDialog(int id) {
            // The one-argument form is sent to the two-argument one, so both end up in the
            // framework's handling.
            showDialog(id, null);
        }

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Framework.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Framework.class, realActivity).removeDialog(id);
        }
    }

    /**
     * Wraps the real resources so that only the four track arrays change. The array is chosen by
     * the part of the entry name after its last '_', so a name ending in "_titles" gives the
     * titles. A name without '_' is matched whole, since lastIndexOf gives -1. Any other array
     * comes from the real resources.
     */
    static Resources tracks(Resources real) {
        Resources tracks = new Resources(real.getClassLoader()) {
            @Override
            public String[] getStringArray(int id) {
                String name = getResourceEntryName(id);
                switch (name.substring(name.lastIndexOf('_') + 1)) {
                    case "files":
                        // Index 0 is the untagged asset, 1 the missing asset, 2 the live stream
                        // and 3 the tagged asset; the tests pass these indices to trackInfo.
                        return new String[] {"tone_c.wav", "missing.wav", "http://localhost:8000/live", "tone_a.wav"};
                    case "titles":
                        return new String[] {"Untagged", "Missing", "Live", "Tagged"};
                    case "descriptions":
                        return new String[] {"About C", "", "On air", STORY};
                    case "types":
                        return new String[] {"asset", "asset", "stream", expandable ? "m3u" : "asset"};
                }
                return super.getStringArray(id);
            }
        };
        // Sharing the real implementation keeps other lookups, such as getResourceEntryName,
        // strings and layouts, working.
        tracks.setImpl(real.getImpl());
        return tracks;
    }

    /**
     * Names each run after the screen class given as parameter {0}.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Screen590541.class}, {Screen590809.class}});
    }

    private final Class<? extends Activity> screen;
    private ScreenHost host;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public TrackInfoScreensTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        // Static, so it would otherwise carry over from a test that set it.
        expandable = false;
        host = new ScreenHost();
        // Runnable::run makes each AsyncTask do its background work on the calling thread, before
        // execute returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Tags are found by where the asset starts in the package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        // Only the descriptor at tone_a.wav's offset gets tags, so tone_c.wav (track 0) reads as
        // untagged.
        DataSource tagged = DataSource.toDataSource("asset at " + host.app.getAssets().openFd("tone_a.wav").getStartOffset());
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        controller = Robolectric.buildActivity(screen).setup();
        activity = controller.get();
        host.runStartedServices();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        // Puts back the default descriptor transform, so later tests do not get "asset at" keys.
        DataSource.reset();
        host.close();
    }

    /** Context menu of the track, then track info. */
    private void trackInfo(int index) {
        DetachingRecyclerView list = activity.findViewById(R.id.recycler);
        // Only items that are laid out have a view holder, so the list is scrolled there and idled
        // before it is looked up.
        list.scrollToPosition(index);
        ScreenHost.idle();
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.findViewHolderForAdapterPosition(index).itemView.createContextMenu(menu);
        // Expects track info to be the first item of the track's context menu.
        activity.onContextItemSelected(menu.getItem(0));
        ScreenHost.idle();
    }

    /** The dialog's title, artist, album, year, stream status and description; "" where hidden. */
    private static String fields(Dialog dialog) {
        StringBuilder shown = new StringBuilder();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
            R.id.shoutcast_text, R.id.description_text}) {
            TextView text = dialog.findViewById(id);
            // The title comes first with no separator, so "Untagged|||||About C" means only title
            // and description are visible.
            shown.append(id == R.id.title_text ? "" : "|").append(text.getVisibility() == View.VISIBLE ? text.getText() : "");
        }
        return shown.toString();
    }

    private static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void ok(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenHost.idle();
    }

    @Test
    public void assetShowsItsTagsOrTitleAndDescriptionOnly() {
        trackInfo(3);
        assertEquals("Tagged|Artist|Album|1999||" + STORY, fields(shownDialog()));
        ok(shownDialog());
        trackInfo(0);
        assertEquals("Untagged|||||About C", fields(shownDialog()));
    }

    @Test
    public void streamShowsSongAndStatusAndAfterABadPageIsNotAskedAgain() {
        trackInfo(2);
        // The song from the status page follows the title after a blank line, and the status lines
        // come from ScreenHost's page.
        assertEquals("Live\n\nBand - Song||||Status: online\nListeners: 3 (2 unique)\nPeak listeners: 12\n"
            + "Max listeners: 100\nBitrate: 128 kbps|On air", fields(shownDialog()));
        ok(shownDialog());

        String good = host.statusPage;
        // After a bad page, the stream shows title and description only, and keeps doing so when
        // the good page is back.
        host.statusPage = "<html>Not found</html>";
        trackInfo(2);
        assertEquals("Live|||||On air", fields(shownDialog()));
        ok(shownDialog());
        host.statusPage = good;
        trackInfo(2);
        assertEquals("Live|||||On air", fields(shownDialog()));
    }

    @Test
    public void assetThatCannotBeOpenedOrCancelledLoadShowsNoTrackInfo() {
        // missing.wav cannot be opened, so no dialog is expected to show, only the toast.
        trackInfo(1);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());

        List<Runnable> loads = new ArrayList<>();
        // Loads are collected instead of run, so the progress dialog can be cancelled while its
        // load is still pending.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        trackInfo(0);
        Dialog progress = shownDialog();
        progress.cancel();
        ScreenHost.idle();
        loads.forEach(Runnable::run);
        ScreenHost.idle();
        assertFalse(progress.isShowing());
        // A load that ends after its cancel must open no new dialog, so the progress dialog stays
        // the latest one.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void turningTheDeviceKeepsTrackInfoAndItsScrollPosition() {
        trackInfo(3);
        Dialog info = shownDialog();
        ((ScrollView) info.findViewById(R.id.scrollview)).scrollTo(0, 120);

        RuntimeEnvironment.setQualifiers("+land");
        // The activity is recreated; ManagedDialogs lets the framework save the dialog and show it
        // again on the new instance.
        activity = controller.configurationChange().get();
        ScreenHost.idle();
        Dialog again = shownDialog();
        assertNotSame(info, again);
        assertEquals(fields(info), fields(again));
        assertEquals(120, ((ScrollView) again.findViewById(R.id.scrollview)).getScrollY());
    }

    @Test
    public void turningTheDeviceWhileAnAssetsInfoLoadsBeforeThePlaylistHasLoaded() {
        List<Runnable> loads = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        trackInfo(0);
        // Set before the recreation, so the new screen's last track is an m3u entry and its
        // playlist loads through its manager, while track 0's load is still waiting.
        expandable = true;
        RuntimeEnvironment.setQualifiers("+land");
        activity = controller.configurationChange().get();
        ScreenHost.idle();
        loads.forEach(Runnable::run);
        ScreenHost.idle();
        assertEquals("Untagged|||||About C", fields(shownDialog()));
    }
}
