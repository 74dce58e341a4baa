/*
 * Tests the audio playback service under Robolectric, calling it the way the screens do. setUp
 * gives every media source a 10000 ms length with no preparation delay, keeps each
 * ShadowMediaPlayer the service creates, and turns the service's local broadcasts into short
 * strings such as "STATE_CHANGED Playing". Each test hands the service a playlist, sends action
 * intents through send(), and moves the main looper clock with idle(), which returns and clears
 * the events collected so far. The assertions compare those event lists with the service getters
 * and with the shadow players' data sources and states.
 */
package com.mivorio.dev880560.app1029758;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives AudioService as the screens do: bound with the START action, handed a playlist, then
 * sent the action intents its getters name. The media lengths are what a device would report.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Common prefix of every action, broadcast and extra name the tests build, for example P +
     * "extra.TRACK_INDEX".
     */
    private static final String P = "com.mivorio.dev880560.app1029758.";
    private static final String SCREEN = P + "Audio590541";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The receiver in setUp appends to this list and idle() drains it, so each idle() result holds
     * only the broadcasts sent since the previous call.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Holds one entry per MediaPlayer the service constructs, in creation order; lastSource reads
     * the newest, and the pause test checks that the count stays at 1.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * This is the instance reached through the binder's serviceRef, and every test calls into it.
     */
    private AudioService service;

    @Before
    public void setUp() {
        // MediaInfo(duration, preparationDelay): any source without its own entry lasts 10000 ms
        // and is prepared at once, so Preparing and Playing can both be seen within one idle().
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        IntentFilter filter = new IntentFilter();
        // Only these five broadcast actions reach the receiver, so any other broadcast never shows
        // up in the event strings.
        for (String b : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + b);
        }
        // An intent matches a filter only if every category it carries is listed, so this lets
        // broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Strips the broadcast prefix and adds extras in a fixed order (STATE,
                // NOW_PLAYING_TEXT, ERROR_MESSAGE, then SEEK_POSITION). A state change with STATE
                // "Paused" becomes "STATE_CHANGED Paused", and a seek to 7000 becomes
                // "POSITION_CHANGED 7000".
                String event = intent.getAction().substring((P + "broadcast.").length());
                for (String extra : new String[] {"STATE", "NOW_PLAYING_TEXT", "ERROR_MESSAGE"}) {
                    if (intent.hasExtra(P + "extra." + extra)) {
                        event += " " + intent.getStringExtra(P + "extra." + extra);
                    }
                }
                // SEEK_POSITION is an int extra, so it is read apart from the string extras; the
                // default 0 is never used because hasExtra is checked first.
                if (intent.hasExtra(P + "extra.SEEK_POSITION")) {
                    event += " " + intent.getIntExtra(P + "extra.SEEK_POSITION", 0);
                }
                events.add(event);
            }
        }, filter);
        // The same START intent builds the service and binds to it.
        Intent start = new Intent(P + "audio.action.START", null, context, AudioService.class);
        AudioService created = Robolectric.buildService(AudioService.class, start).create().get();
        // onBind returns a ServiceBinder whose serviceRef leads back to the service; the cast
        // fails if the binder is of any other type.
        service = (AudioService) ((ServiceBinder<?>) created.onBind(start)).serviceRef.get();
    }

    /**
     * Uses "Track i" as both title and description of track i. An http URL gets type "url" and
     * anything else gets "asset", so "tone_a.wav" becomes an asset track.
     */
    private static Playlist playlist(String id, String... urls) {
        String[] titles = new String[urls.length];
        String[] types = new String[urls.length];
        for (int i = 0; i < urls.length; i++) {
            titles[i] = "Track " + i;
            types[i] = urls[i].startsWith("http") ? "url" : "asset";
        }
        return new Playlist.PlaylistBuilder(id, "Tracks").addTracks(urls, titles, titles, types).build();
    }

    /**
     * An index below zero leaves out the TRACK_INDEX extra, as pause, stop, next and previous
     * need. The intent goes straight to onStartCommand, and idle() then runs whatever was posted
     * to the main looper without moving the clock.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        if (index >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * idleFor moves the clock forward and runs every task that falls due. The events are copied
     * before the clear, so the caller keeps what this interval produced.
     */
    private List<String> idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        List<String> seen = new ArrayList<>(events);
        events.clear();
        return seen;
    }

    /**
     * Throws if the service has not created any player yet.
     */
    private DataSource lastSource() {
        return players.get(players.size() - 1).getDataSource();
    }

    @Test
    public void playsTrackWithNotificationOpeningItsScreen() {
        Playlist list = playlist(SCREEN, "http://localhost/a.mp3", "http://localhost/b.mp3");
        service.setPlaylist(list);
        service.trackAdvanceMode = 0;
        send(service.getPlayAction(), 1);
        // Track 1 of two is chosen, so the now-playing text and track change come first, then
        // Preparing and Playing; with a zero preparation delay all four arrive within the 1500 ms.
        assertEquals("[NOW_PLAYING_TEXT_CHANGED Track 1, TRACK_CHANGED, STATE_CHANGED Preparing, STATE_CHANGED Playing]",
            idle(1500).toString());
        assertSame(list.getItem(1), service.getCurrentItem());
        assertEquals(DataSource.toDataSource("http://localhost/b.mp3"), lastSource());
        assertTrue(service.isStreaming());
        assertEquals(10000, service.getDuration());
        // The shadow player's position follows the clock, so 1500 ms of playback reads as 1500.
        assertEquals(1500, service.getCurrentPosition());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Track 1", shadowOf(notification).getContentTitle());
        // The notification's content intent opens the activity whose class name is the playlist
        // id, here SCREEN.
        Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SCREEN, screen.getComponent().getClassName());
        assertTrue(shadowOf(notification.contentIntent).isActivity());
    }

    @Test
    public void pauseResumesAtSamePositionSeekMovesAndStopReleases() {
        service.setPlaylist(playlist(SCREEN, "http://localhost/a.mp3"));
        send(service.getPlayAction(), 0);
        // Plays for 2000 ms so the pause below starts from position 2000.
        idle(2000);
        send(service.getPauseAction(), -1);
        // A further 3000 ms pass while paused, yet the position stays at 2000.
        assertEquals("[STATE_CHANGED Paused]", idle(3000).toString());
        assertEquals(2000, service.getCurrentPosition());
        send(service.getPlayAction(), 0);
        assertEquals("[STATE_CHANGED Playing]", idle(1000).toString());
        // Playing resumes on the same player: 2000 + 1000 ms = 3000, and the player count is still
        // 1.
        assertEquals(3000, service.getCurrentPosition());
        assertEquals(1, players.size());
        service.seekTo(7000);
        // The seek is broadcast without the clock moving, because idle(0) only runs work that is
        // already due.
        assertEquals("[POSITION_CHANGED 7000]", idle(0).toString());
        send(service.getStopAction(), -1);
        assertEquals("[STATE_CHANGED Stopped]", idle(0).toString());
        assertTrue(service.isStopped());
        // After stop the position reads -1 and the one player is in state END, which means it was
        // released.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertTrue(shadowOf(service).isForegroundStopped());
        // Stopping also leaves the foreground state and asks for the notification to be removed.
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
    }

    @Test
    public void endedTrackAdvancesByRepeatModeAndNextPreviousMoveByHand() {
        // Tracks last 1000 ms here, so each idle(1000) lets exactly one track reach its end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Playlist list = playlist(SCREEN, "http://localhost/a.mp3", "http://localhost/b.mp3");
        service.setPlaylist(list);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 1);
        // Repeat ALL_TRACKS: track 1 is the last, so when it ends playback wraps to index 0.
        idle(1000);
        assertEquals(0, list.getCurrentIndex());
        // Repeat ONE_TRACK: index 0 ends and is prepared again, so the index stays at 0.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        assertTrue(idle(1000).contains("STATE_CHANGED Preparing"));
        assertEquals(0, list.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat OFF, next moves from 0 to 1, and when track 1, the last, ends the service
        // stops rather than wrapping.
        send(service.getNextAction(), -1);
        assertEquals(1, list.getCurrentIndex());
        assertTrue(idle(1000).contains("STATE_CHANGED Stopped"));
        // Previous moves from 1 back to 0 and starts playing even though the service was stopped.
        send(service.getPreviousAction(), -1);
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying());
        // With this advance mode and repeat OFF, the end of track 0 stops playback and the index
        // stays at 0.
        service.trackAdvanceMode = 1;
        assertTrue(idle(1000).contains("STATE_CHANGED Stopped"));
        assertEquals(0, list.getCurrentIndex());
    }

    @Test
    public void unplayableTrackEndsInErrorAndStopped() {
        String missing = "http://localhost/missing.mp3";
        // setDataSource throws for this URL, so track 0 cannot start at all.
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing), new IOException("not found"));
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(10000, 0);
        // The second track starts and then reports error (1, -1004) 500 ms in.
        broken.scheduleErrorAtOffset(500, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost/broken.mp3"), broken);
        service.setPlaylist(playlist(SCREEN, missing, "http://localhost/broken.mp3"));
        send(service.getPlayAction(), 0);
        List<String> seen = idle(0);
        // Only the last two events are checked because the track-change and preparing events come
        // before them.
        assertEquals("[STATE_CHANGED Stopped, ERROR Unable to play Track 0]",
            seen.subList(seen.size() - 2, seen.size()).toString());
        assertTrue(service.isStopped());
        send(service.getPlayAction(), 1);
        // Track 1 plays, and at the 500 ms error it stops and reports an error that names its
        // title.
        seen = idle(1000);
        assertEquals("[STATE_CHANGED Playing, STATE_CHANGED Stopped, ERROR Unable to play Track 1]",
            seen.subList(seen.size() - 3, seen.size()).toString());
        assertFalse(service.isPrepared());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadedTrackPlaysFromItsFileAssetFromAssets() throws Exception {
        String url = "http://localhost/kept.mp3";
        // A small real file is registered in the cache map as the downloaded copy of url.
        File file = new File(context.getCacheDir(), "kept.mp3");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        AudioCacheMap cacheMap = new AudioCacheMap(null);
        cacheMap.setFilePath(url, file.getPath());
        cacheMap.setCached(url, true);
        // The map is stored under the name the service reads, so the service finds the cached
        // entry.
        AudioCacheService.putCacheMap("audio_cache.dat", cacheMap);
        try {
            service.setPlaylist(playlist(SCREEN, url, "tone_a.wav"));
            send(service.getPlayAction(), 0);
            // The cached file's path is used as the data source in place of the URL, so nothing
            // streams.
            assertEquals(DataSource.toDataSource(file.getPath()), lastSource());
            assertTrue(service.isPlaying());
            assertFalse(service.isStreaming());
            file.delete();
            // With the file deleted, playing the same track again falls back to the URL and
            // streams.
            send(service.getPlayAction(), 0);
            assertEquals(DataSource.toDataSource(url), lastSource());
            assertTrue(service.isStreaming());
        } finally {
            // Clears the stored map even if an assertion fails, so later tests see no cached
            // entry.
            AudioCacheService.putCacheMap("audio_cache.dat", null);
        }
        // Track 1 is an asset, which plays without streaming.
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
    }

    @Test
    public void playForPlaylistNotHeldUsesRecordOrLoadsIt() throws Exception {
        Playlist recorded = playlist(P + "Audio590809", "http://localhost/r.mp3");
        // Records a playlist by id; a PLAY intent that names that id then makes the service take
        // the recorded object.
        AudioService.onPlaylistLoaded(recorded);
        Intent play = new Intent(P + "audio.action.PLAY", null, context, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 0);
        play.putExtra(P + "extra.PLAYLIST_ID", recorded.id);
        service.onStartCommand(play, 0, 1);
        idle(0);
        assertSame(recorded, service.getPlaylist());
        assertTrue(service.isPlaying());

        // With no record the manager loads the saved playlist
        Playlist saved = playlist(SCREEN, "http://localhost/s0.mp3", "http://localhost/s1.mp3");
        // Writes the playlist to the file that the manager's load intent names.
        new Playlist.PlaylistStore(saved).save(context, "Audio590541_playlist.json");
        // Removes the record so the service has nothing for this id and must use the
        // PLAYLIST_LOAD_INTENT.
        AudioService.loadedPlaylists.remove(saved.id);
        Intent load = Audio590541_PlaylistManager.createLoadIntent(context, "Audio590541_playlist.json");
        play.putExtra(P + "extra.PLAYLIST_ID", saved.id);
        play.putExtra(P + "extra.TRACK_INDEX", 1);
        play.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio590541_PlaylistManager.getPrefix());
        play.putExtra(P + "extra.TITLE", "Track 1");
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 2);
        idle(0);
        // The service keeps the recorded playlist until the manager has loaded the saved one.
        assertSame(recorded, service.getPlaylist());
        // The service sent the load PendingIntent, which shows up here as a started service with
        // the manager's load action.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(load.getAction(), sent.getAction());
        Audio590541_PlaylistManager manager = Robolectric.buildService(Audio590541_PlaylistManager.class, sent).create().get();
        // The manager runs synchronously; after idle the service has switched to the saved
        // playlist at TRACK_INDEX 1, s1.mp3, and plays it.
        manager.onHandleIntent(sent);
        idle(0);
        assertEquals(saved.id, service.getPlaylist().id);
        assertEquals("http://localhost/s1.mp3", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }
}
