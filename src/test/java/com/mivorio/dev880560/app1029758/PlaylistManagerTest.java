/*
 * Runs three tests against each of six playlist manager services, each wrapped in a subclass whose
 * getResources swaps in the test's track arrays. The manager classes are reached by reflection:
 * static methods such as the status reader, getCurrentPlaylist, setCurrentPlaylist and
 * isLoadingOrExpanding are looked up on the superclass, and onHandleIntent is invoked on the built
 * service. A local HttpServer serves an m3u and a pls list; each request records the status seen
 * during the fetch and can send a CANCEL. handle() gathers the broadcasts, their STATUS extras and
 * the final status into one string.
 */
package com.mivorio.dev880560.app1029758;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each of the six playlist managers, driven by its own intents as the screens drive it. The track
 * arrays of the EXPAND intent name an m3u and a pls entry on a server of the test's own.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every action and extra name is built by appending to this prefix.
     */
    private static final String P = "com.mivorio.dev880560.app1029758.";
    /**
     * Prefix of the extras that all six managers read.
     */
    private static final String X = P + "PlaylistManager.extra.";

    /**
     * The six subclasses differ only in their base class; each routes getResources through
     * arrays().
     */
    public static class M590540 extends Audio590540_PlaylistManager {
        @Override public Resources getResources() { return arrays(super.getResources()); }
    }
    public static class M590541 extends Audio590541_PlaylistManager {
        @Override public Resources getResources() { return arrays(super.getResources()); }
    }
    public static class M590786 extends Audio590786_PlaylistManager {
        @Override public Resources getResources() { return arrays(super.getResources()); }
    }
    public static class M590809 extends Audio590809_PlaylistManager {
        @Override public Resources getResources() { return arrays(super.getResources()); }
    }
    public static class M591382 extends Audio591382_PlaylistManager {
        @Override public Resources getResources() { return arrays(super.getResources()); }
    }
    public static class M591676 extends Audio591676_PlaylistManager {
        @Override public Resources getResources() { return arrays(super.getResources()); }
    }

    /**
     * The test label is the number, for example "590540" from M590540 with its first letter
     * dropped.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        Class<?>[] classes = {M590540.class, M590541.class, M590786.class, M590809.class, M591382.class, M591676.class};
        List<Object[]> list = new ArrayList<>();
        for (Class<?> c : classes) {
            list.add(new Object[] {c.getSimpleName().substring(1), c});
        }
        return list;
    }

    /**
     * Static because arrays() is static and reads base while the manager runs; setUp sets it again
     * for each server.
     */
    private static String base;
    private final String number;
    private final Class<? extends IntentService> type;
    /**
     * The real manager class, where the reflective lookups find their declared methods; the
     * subclass declares only getResources.
     */
    private final Class<?> manager;
    private HttpServer server;
    private IntentService service;
    private final List<Intent> received = new ArrayList<>();
    /**
     * Gets one "STATUS isLoadingOrExpanding" entry for each list request the server handles.
     */
    private final List<String> seenWhileFetching = new ArrayList<>();
    private boolean cancelWhileFetching;

    @SuppressWarnings("unchecked")
    public PlaylistManagerTest(String number, Class<?> type) {
        this.number = number;
        this.type = (Class<? extends IntentService>) type;
        this.manager = type.getSuperclass();
    }

    /** The test's track arrays under the ids of Audio590809's arrays. */
    static Resources arrays(Resources real) {
        // Any other id, including the track-types id, returns "asset", "m3u", "pls". Entry by
        // entry the result is tone.wav as an asset, the m3u list and the pls list.
        return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                if (id == R.array.Audio590809_track_files) {
                    return new String[] {"tone.wav", base + "/list.m3u", base + "/list.pls"};
                } else if (id == R.array.Audio590809_track_titles) {
                    return new String[] {"Tone", "M3u entry", "Pls entry"};
                } else if (id == R.array.Audio590809_track_descriptions) {
                    return new String[] {"d0", "d1", "d2"};
                }
                return new String[] {"asset", "m3u", "pls"};
            }
        };
    }

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The m3u has a relative entry, song1.mp3, of length 123 titled "First song", and an
        // absolute base/radio of length -1. The expected result is a URL track at /song1.mp3 and a
        // STREAM track at /radio.
        serve("/list.m3u", "#EXTM3U\n#EXTINF:123,First song\nsong1.mp3\n#EXTINF:-1,Radio one\n" + base + "/radio\n");
        // The pls has File1 with a title and length 200, and File2 with no title and length -1.
        // The expected result is URL "Second song" and STREAM "Pls entry", where the missing title
        // comes from the track titles array.
        serve("/list.pls", "[playlist]\nFile1=" + base + "/song2.mp3\nTitle1=Second song\nLength1=200\n"
            + "File2=" + base + "/radio2\nLength2=-1\nNumberOfEntries=2\n");
        server.start();
        // The service is built from the parameter's subclass so that its getResources returns the
        // test arrays.
        service = Robolectric.buildService(type).create().get();
        IntentFilter filter = new IntentFilter();
        // Every broadcast carries the prefix of its own manager number.
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void serve(String path, String body) {
        server.createContext(path, exchange -> {
            try {
                // Reads the status while onHandleIntent is waiting for this response; during
                // EXPAND both requests expect "EXPANDING true".
                seenWhileFetching.add(status() + " " + call("isLoadingOrExpanding", context()));
                if (cancelWhileFetching) {
                    // The cancel goes to the service from the server thread while expansion is in
                    // progress on the test thread.
                    service.onStartCommand(new Intent(prefix() + "action.CANCEL"), 0, 2);
                }
                // A length of 0 sends the body chunked, so no exact size needs to be known.
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(body.getBytes("UTF-8"));
            } catch (Exception e) {
                // The handler can only throw IOException, so the reflection exceptions from
                // status() are wrapped here.
                throw new RuntimeException(e);
            } finally {
                // The exchange is closed in every case so the manager's read does not hang.
                exchange.close();
            }
        });
    }

    private static ContextWrapper context() {
        return RuntimeEnvironment.getApplication();
    }

    private String prefix() {
        return P + "Audio" + number + ".PlaylistManager.";
    }

    /**
     * Finds a declared method by name with no parameter when arg is null and with one otherwise,
     * then calls it with a null receiver, so it must be static.
     */
    private Object call(String name, Object arg) throws Exception {
        for (Method m : manager.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == (arg == null ? 0 : 1)) {
                m.setAccessible(true);
                return arg == null ? m.invoke(null) : m.invoke(null, arg);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private String status() throws Exception {
        // Managers 590540 and 590541 name their status reader readStatus; the other four use
        // getStatus.
        Object status = number.equals("590540") || number.equals("590541")
            ? call("readStatus", context()) : call("getStatus", context());
        return status.toString();
    }

    /** Runs one intent and returns the broadcasts it sent, with their STATUS, and the status. */
    private String handle(String action, String... extras) throws Exception {
        Intent intent = new Intent(prefix() + "action." + action, null, context(), type);
        // Extras come as name/value pairs; MAX_AGE_MILLISECS is put as a long and every other
        // value as a String.
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i].equals("MAX_AGE_MILLISECS")) {
                intent.putExtra(X + extras[i], Long.parseLong(extras[i + 1]));
            } else {
                intent.putExtra(X + extras[i], extras[i + 1]);
            }
        }
        // EXPAND receives the resource ids that arrays() answers, and saving after expanding is
        // why it also sends PLAYLIST_SAVED.
        if (action.equals("EXPAND")) {
            intent.putExtra(X + "FILES_RES_ID", R.array.Audio590809_track_files);
            intent.putExtra(X + "TITLES_RES_ID", R.array.Audio590809_track_titles);
            intent.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio590809_track_descriptions);
            intent.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio590809_track_types);
            intent.putExtra(X + "SAVE_AFTER_EXPANDING", true);
        }
        // The lookup is on the manager class because the subclass does not declare onHandleIntent;
        // setAccessible allows the call from outside the class.
        Method onHandleIntent = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        // Runs the main looper so that the broadcasts sent during handling reach received.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder text = new StringBuilder();
        for (Intent b : received) {
            String s = b.getStringExtra(X + "STATUS");
            // Strips the manager prefix and "broadcast." and adds the STATUS in brackets, giving
            // results such as "PLAYLIST_NOT_LOADED(STALE) STALE" once the status is appended.
            text.append(b.getAction().substring(prefix().length() + "broadcast.".length()))
                .append(s == null ? "" : "(" + s + ")").append(' ');
        }
        // Cleared so that the next handle() reports only its own broadcasts.
        received.clear();
        return text.append(status()).toString();
    }

    private void setCurrentPlaylist(Playlist playlist) throws Exception {
        Method m = manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
        m.setAccessible(true);
        m.invoke(null, playlist);
    }

    private Playlist currentPlaylist() throws Exception {
        return (Playlist) call("getCurrentPlaylist", null);
    }

    /**
     * Writes one line per track, "type title uri description", with the server base removed from
     * the uri so the lines do not change with the port.
     */
    private static String tracks(Playlist p) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < p.size(); i++) {
            AudioItem item = p.getItem(i);
            text.append(item.type).append(' ').append(item.title).append(' ').append(item.uri.replace(base, ""))
                .append(' ').append(item.description).append('\n');
        }
        return text.toString();
    }

    /**
     * A playlist with no tracks whose name is set, so the round trip below can compare name.
     */
    private static Playlist emptyScreenPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Screen", "Screen title");
        builder.name = "Audio/playlist_test";
        return builder.build();
    }

    @Test
    public void expandFetchesEntriesThenSaveAndLoadKeepTheTracks() throws Exception {
        setCurrentPlaylist(emptyScreenPlaylist());
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED SAVED", handle("EXPAND", "FILENAME", "p.json"));
        // Two entries, one for the m3u fetch and one for the pls fetch.
        assertEquals("[EXPANDING true, EXPANDING true]", seenWhileFetching.toString());
        assertEquals(false, call("isLoadingOrExpanding", context()));
        Playlist expanded = currentPlaylist();
        assertEquals("Screen", expanded.id);
        // playback started without a screen plays the expanded playlist
        assertSame(expanded, AudioService.loadedPlaylists.get("Screen"));
        // The asset comes first, then the m3u's two entries with its description d1, then the
        // pls's two with d2.
        assertEquals("ASSET Tone tone.wav d0\n"
            + "URL First song /song1.mp3 d1\n"
            + "STREAM Radio one /radio d1\n"
            + "URL Second song /song2.mp3 d2\n"
            + "STREAM Pls entry /radio2 d2\n", tracks(expanded));

        // the screen sets its modes and saves the playlist
        expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // These mode changes must survive the save and the load that follow.
        expanded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setCurrentPlaylist(expanded);
        assertEquals("PLAYLIST_SAVED SAVED", handle("SAVE", "FILENAME", "p.json"));

        // The file was written moments ago, so a max age of 60000 ms finds it FRESH; the loaded
        // playlist is a new object with equal fields.
        assertEquals("PLAYLIST_LOADED FRESH", handle("LOAD", "FILENAME", "p.json", "MAX_AGE_MILLISECS", "60000"));
        Playlist loaded = currentPlaylist();
        assertNotSame(expanded, loaded);
        assertEquals(tracks(expanded), tracks(loaded));
        assertEquals(Arrays.asList(expanded.id, expanded.title, expanded.name, expanded.folder,
                expanded.repeatMode, expanded.shuffleMode, expanded.fileList, expanded.trackTypeList),
            Arrays.asList(loaded.id, loaded.title, loaded.name, loaded.folder,
                loaded.repeatMode, loaded.shuffleMode, loaded.fileList, loaded.trackTypeList));
    }

    @Test
    public void loadAndSaveFailuresEndInTheirStatus() throws Exception {
        setCurrentPlaylist(emptyScreenPlaylist());
        assertEquals("PLAYLIST_SAVED SAVED", handle("SAVE", "FILENAME", "old.json"));
        // Sleeps past the 1 ms max age so the saved file counts as STALE.
        Thread.sleep(5);
        assertEquals("PLAYLIST_NOT_LOADED(STALE) STALE",
            handle("LOAD", "FILENAME", "old.json", "MAX_AGE_MILLISECS", "1"));
        assertEquals("PLAYLIST_NOT_LOADED(NOT_FOUND) NOT_FOUND", handle("LOAD", "FILENAME", "none.json"));
        // The file holds m3u text rather than the saved playlist format, so loading it ends in
        // ERROR_LOADING.
        try (OutputStream out = context().openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("#EXTM3U\n".getBytes("UTF-8"));
        }
        assertEquals("PLAYLIST_NOT_LOADED(ERROR_LOADING) ERROR_LOADING", handle("LOAD", "FILENAME", "bad.json"));
        // A SAVE without FILENAME fails and reports ERROR_SAVING through the ERROR broadcast.
        assertEquals("ERROR(ERROR_SAVING) ERROR_SAVING", handle("SAVE"));
    }

    @Test
    public void cancelDuringExpansionEndsCancelled() throws Exception {
        Playlist before = emptyScreenPlaylist();
        setCurrentPlaylist(before);
        // The CANCEL is sent during the first list request.
        cancelWhileFetching = true;
        assertEquals("ERROR(CANCELLED_EXPANDING) CANCELLED_EXPANDING", handle("EXPAND", "FILENAME", "c.json"));
        // After the cancel the current playlist still equals the one set before, and no file was
        // saved.
        assertEquals(before, currentPlaylist());
        assertFalse(context().getFileStreamPath("c.json").exists());
    }
}
