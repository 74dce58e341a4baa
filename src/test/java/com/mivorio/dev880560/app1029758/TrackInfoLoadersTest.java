/*
 * Exercises the three track-info loaders as AsyncTasks under Robolectric: MetadataLoader fetching
 * a stream server's status page, and AssetInfoLoader and RemoteInfoLoader reading tags through the
 * shadowed MediaMetadataRetriever. A local HttpServer answers at /7.html with whatever the page
 * field holds at request time, while the tests hand the loader a /stream URL on the same port. The
 * two listeners only append to results and errors, and those lists are filled on the main looper.
 * So a test must call finish before reading them. When the requested and answer latches are set,
 * they hold the server's reply so a load can be cancelled mid-request.
 */
package com.mivorio.dev880560.app1029758;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoadersTest {
    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads it while the test thread sets it; it must
     * be set before any request reaches the handler.
     */
    private volatile String page;
    /**
     * When null, the handler answers at once; when set, the handler counts it down and then blocks
     * on answer until the test releases it.
     */
    private volatile CountDownLatch requested;
    private volatile CountDownLatch answer;
    private ExecutorService background;
    /**
     * Holds TrackInfo values, or null where a tag loader found nothing, in the order the main
     * looper delivered them.
     */
    private final List<Object> results = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();

    private final MetadataLoader.DialogListener dialogListener = new MetadataLoader.DialogListener() {
        @Override
        public void onShoutcastMetadata(TrackInfo info) {
            results.add(info);
        }

        @Override
        public void onError(String source, int code) {
            errors.add(code + " " + source);
        }
    };
    /**
     * Adds whatever the loader passes, including null, which the last test counts on.
     */
    private final TrackInfoListener tagListener = new TrackInfoListener() {
        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            results.add(trackInfo);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which stream() then reads back; backlog 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            if (requested != null) {
                requested.countDown();
                // Blocks the server thread until the test counts answer down; an interrupt only
                // ends the wait, and the page is still sent.
                try {
                    answer.await();
                } catch (InterruptedException ignored) {
                }
            }
            byte[] body = page.getBytes("UTF-8");
            // The exact body length is sent as the content length, so the client reads the whole
            // page and no more.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        background = Executors.newSingleThreadExecutor();
        // Background work of every AsyncTask goes to this single thread, so tasks run in the order
        // they were executed, and results keep that order.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // shutdownNow interrupts a task that may still be blocked in a request.
        background.shutdownNow();
    }

    private String stream() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    // Lets the background work end, delivers what the tasks posted to the main thread, and gives
    // the next tasks a new background thread
    private void finish() throws InterruptedException {
        // shutdown lets tasks already queued run to the end but refuses new ones.
        background.shutdown();
        // If the 20 seconds pass, the test goes on, and its count checks fail instead of hanging.
        background.awaitTermination(20, TimeUnit.SECONDS);
        // onPostExecute and the listener calls run only here, when the paused main looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        // A shut-down executor rejects new tasks, so a fresh one must be installed before the next
        // execute.
        background = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    /**
     * Runs one status load and expects exactly one result, even on failure, because the error
     * tests get TrackInfo.empty() as well.
     */
    private TrackInfo loadStatus(String url) throws InterruptedException {
        results.clear();
        errors.clear();
        new MetadataLoader(dialogListener).execute(url);
        finish();
        assertEquals(1, results.size());
        return (TrackInfo) results.get(0);
    }

    @Test
    public void statusPageOfStreamServerGivesTrackInfo() throws Exception {
        // Expected layout is current, online, peak, max, unique and bitrate, then the title.
        // Everything after the sixth comma stays one title, so "Band, The - Song, live" keeps its
        // commas.
        page = "<html><head></head><body>3,1,12,100,2,128,Band, The - Song, live</body></html>";
        TrackInfo info = loadStatus(stream());
        assertEquals("[]", errors.toString());
        assertEquals("Band, The - Song, live", info.getSongTitle());
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(12, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(128, info.bitrate);
    }

    @Test
    public void badPageOrNoAnswerGivesErrorThenEmptyResult() throws Exception {
        // Expected codes: -1 for a page whose body holds no status line, -3 for a non-number ("x"
        // as max) or too few fields (three), and -2 when nothing answers. Each case still delivers
        // the shared empty TrackInfo.
        page = "<html>Not found</html>";
        assertSame(TrackInfo.empty(), loadStatus(stream()));
        assertEquals("[-1 " + stream() + "]", errors.toString());

        page = "<html><body>3,1,12,x,2,128,Song</body></html>";
        assertSame(TrackInfo.empty(), loadStatus(stream()));
        assertEquals("[-3 " + stream() + "]", errors.toString());

        page = "<html><body>3,1,12</body></html>";
        assertSame(TrackInfo.empty(), loadStatus(stream()));
        assertEquals("[-3 " + stream() + "]", errors.toString());

        // Taken before stop, so the URL still names the port that was being served.
        String closed = stream();
        server.stop(0);
        assertSame(TrackInfo.empty(), loadStatus(closed));
        assertEquals("[-2 " + closed + "]", errors.toString());
    }

    @Test
    public void cancelledLoaderDeliversNothing() throws Exception {
        page = "<body>3,1,12,100,2,128,Song</body>";
        requested = new CountDownLatch(1);
        answer = new CountDownLatch(1);
        MetadataLoader loader = new MetadataLoader(dialogListener);
        loader.execute(stream());
        // Waiting for the request guarantees the cancel lands while the loader is inside the HTTP
        // call, not before it starts.
        requested.await(20, TimeUnit.SECONDS);
        loader.cancel(true);
        // Releasing the handler lets the server thread finish, so the load ends and finish does
        // not wait on it.
        answer.countDown();
        finish();
        assertEquals("[]", results.toString());
        assertEquals("[]", errors.toString());
    }

    @Test
    public void tagLoadersReadArtistAlbumYear() throws Exception {
        // An empty file is enough, since tags come from the shadow and not from the file's bytes.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tagged.mp3");
        file.createNewFile();
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 0);
        // Registered under the asset's own descriptor with start 0 and length 0, so the shadow can
        // match the source the asset loader reads.
        DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), 0, 0);
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        String url = "http://127.0.0.1:1/song.mp3";
        // Only the artist is registered for this URL, so album and year are expected to come back
        // null.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote artist");

        // Both run on the single background thread in this order, so results 0 and 1 are the
        // asset's and the URL's.
        new AssetInfoLoader(tagListener).execute(asset);
        new RemoteInfoLoader(tagListener).execute(url);
        finish();
        TrackInfo fromAsset = (TrackInfo) results.get(0);
        assertEquals("Artist Album 1999", fromAsset.artist + " " + fromAsset.album + " " + fromAsset.year);
        TrackInfo fromUrl = (TrackInfo) results.get(1);
        assertEquals("Remote artist null null", fromUrl.artist + " " + fromUrl.album + " " + fromUrl.year);
    }

    @Test
    public void fileWithoutTagsOrUnreadableGivesNull() throws Exception {
        String unreadable = "http://127.0.0.1:1/broken.mp3";
        // addException makes the shadow throw for this source. The untagged URL has nothing
        // registered, and both are expected to deliver null rather than an error.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable, new HashMap<String, String>()),
                new IllegalArgumentException("not audio"));

        new RemoteInfoLoader(tagListener).execute("http://127.0.0.1:1/untagged.mp3");
        new RemoteInfoLoader(tagListener).execute(unreadable);
        finish();
        assertEquals(2, results.size());
        assertNull(results.get(0));
        assertNull(results.get(1));
    }
}
