/*
 * Robolectric tests of AudioCacheService against a local HttpServer that serves a short track and
 * a long one. Each test binds a service the way the screens do and delivers action intents
 * straight to onStartCommand. runStarted then pops each worker service the cache service asked to
 * start and runs its onHandleIntent on the test thread. Local broadcasts are gathered by one
 * receiver and read back after the main looper is idled. tearDown stops the server, destroys every
 * bound service, unregisters the receiver and resets both named cache maps, so no test sees
 * another's state.
 */
package com.mivorio.dev880560.app1029758;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.mivorio.dev880560.app1029758.";
    private Application app;
    private HttpServer server;
    private AudioCacheService service;
    /**
     * Set by runStarted when it builds a FileDownloader, so the /long.mp3 handler can reach the
     * worker that is running.
     */
    private FileDownloader downloader;
    /**
     * Kept in arrival order; broadcasts() turns it into action suffixes.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Each controller made by bind(), so destroyAll can destroy all of them, including those from
     * before a rebind.
     */
    private final List<ServiceController<AudioCacheService>> bound = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Mounted storage lets downloads and deletes go ahead; storageStateGatesDownloadAndDelete
        // changes this state part way through.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // FileDeleter's work runs at once; its result still arrives through the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system choose a free port; url() reads back the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            // 15 bytes that the download test reads back from the cached file and compares.
            byte[] body = "ID3 audio bytes".getBytes();
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/long.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Declares 6 << 20 = 6291456 bytes but writes only half before the cancel, so the
            // cancel arrives while the download is still running.
            exchange.sendResponseHeaders(200, 6 << 20);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[3 << 20]);
            // A client cancels while the download runs; the cancel reaches the running downloader
            service.cancelDownload(url("/long.mp3"));
            // runStarted is blocked inside the downloader's onHandleIntent, so the intent queued
            // by the cancel is popped here and handed to that running worker with start id 2;
            // popping it also keeps runStarted from building a second worker for it.
            downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
            try {
                out.write(new byte[3 << 20]);
                exchange.close();
            } catch (Exception ignored) {
                // the client stopped reading
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // The receiver hears five actions: DOWNLOADED, ALREADY_IN_CACHE, DELETED, LOADED and
        // SAVED, each under the shared broadcast prefix.
        for (String b : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + b);
        }
        // Needed because the broadcasts carry CATEGORY_DEFAULT, and an intent matches only when
        // each of its categories is in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        service = bind();
    }

    @After
    public void tearDown() {
        server.stop(0);
        destroyAll();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Resets both index file names so the next test's service starts without this test's
        // entries.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Audio590541_cache.dat", null);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A new service, bound as the screens bind it. */
    private AudioCacheService bind() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        bound.add(controller);
        // onBind returns a ServiceBinder whose weak reference still reaches the service, because
        // the controller in bound keeps it alive.
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(new Intent(app, AudioCacheService.class));
        return (AudioCacheService) binder.serviceRef.get();
    }

    /** The services' receivers would otherwise outlive the test in the shared broadcast manager. */
    private void destroyAll() {
        for (ServiceController<AudioCacheService> controller : bound) {
            controller.destroy();
        }
        bound.clear();
    }

    private void send(String action, String extra, String value) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        if (extra != null) {
            intent.putExtra(P + "extra." + extra, value);
        }
        // Calling onStartCommand directly runs the action at once, without going through
        // startService.
        service.onStartCommand(intent, 0, 1);
    }

    /** Runs the worker services the cache service started, in order, as the system would. */
    private List<String> runStarted() throws Exception {
        List<String> started = new ArrayList<>();
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            // The class is resolved from the intent's component name, so any worker type the
            // service starts can be run.
            Class<? extends Service> type = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
            Service worker = Robolectric.buildService(type, next).create().get();
            if (worker instanceof FileDownloader) {
                downloader = (FileDownloader) worker;
            }
            // getDeclaredMethod finds only a method declared on that exact class, and
            // setAccessible is needed because onHandleIntent is protected.
            Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(worker, next);
            started.add(type.getSimpleName());
            // Idling after each worker delivers its main-thread results before the next started
            // intent is taken, and the loop keeps going while workers queue more.
            idle();
        }
        return started;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> broadcasts() {
        idle();
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            // For example the action P + "AudioCache.broadcast.DOWNLOADED" becomes "DOWNLOADED";
            // the filter lets in only actions with this prefix.
            actions.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
        }
        return actions;
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private String downloadSong() throws Exception {
        Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", url("/song.mp3"));
        intent.putExtra(P + "extra.AUTOPLAY", true);
        intent.putExtra(P + "extra.AUTOPLAY_INTENT",
                PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(intent, 0, 1);
        // Exactly one worker, the downloader, must run for a fresh download.
        assertEquals("[FileDownloader]", runStarted().toString());
        return service.getFilePath(url("/song.mp3"));
    }

    @Test
    public void downloadCachesFileAndSendsAutoplayIntent() throws Exception {
        String path = downloadSong();
        // The file must sit directly in the cache map's directory.
        assertEquals(new File(service.cacheMap.getDirectory()), new File(path).getParentFile());
        assertEquals("ID3 audio bytes", new String(Files.readAllBytes(new File(path).toPath())));
        CacheItem item = service.getItem(url("/song.mp3"));
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals("[DOWNLOADED]", broadcasts().toString());
        assertEquals(path, received.get(0).getStringExtra(P + "extra.TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
        // The autoplay PendingIntent was sent, so its broadcast is the first one the application
        // recorded.
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void secondDownloadIsAlreadyInCacheAndLeavesNoNotification() throws Exception {
        String path = downloadSong();
        // A cached track still counts as a successful request, yet starts no worker and leaves no
        // notification.
        assertTrue(service.download(url("/song.mp3")));
        assertEquals("[DOWNLOADED, ALREADY_IN_CACHE]", broadcasts().toString());
        assertEquals(path, received.get(1).getStringExtra(P + "extra.TO_PATH"));
        assertEquals("[]", runStarted().toString());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        String path = downloadSong();
        send("DELETE", "FROM_URI", url("/song.mp3"));
        assertEquals("[DOWNLOADED, DELETED]", broadcasts().toString());
        assertFalse(new File(path).exists());
        assertFalse(service.getItem(url("/song.mp3")).cached);
        // Deleting returns the item to READY rather than dropping it.
        assertEquals(CacheItem.CacheState.READY, service.getItem(url("/song.mp3")).state);
    }

    @Test
    public void cancelOfRunningDownloadEndsAsCancelled() throws Exception {
        send("DOWNLOAD", "FROM_URI", url("/long.mp3"));
        runStarted();
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(url("/long.mp3")).state);
        // The partial bytes of the cancelled download are gone.
        assertFalse(new File(service.getFilePath(url("/long.mp3"))).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void indexIsSavedLoadedAndMerged() throws Exception {
        // A screen's own index holds one track and what was gathered before; the shared index another
        service.setState("http://a/zero.mp3", CacheItem.CacheState.READY);
        // After the switch, the entry set before it is still tracked in the selected index.
        service.selectFile("Audio590541_cache.dat");
        assertTrue(service.isItemTracked("http://a/zero.mp3"));
        service.setPlaybackPosition("http://a/one.mp3", 42);
        service.selectFile("audio_cache.dat");
        service.setState("http://a/two.mp3", CacheItem.CacheState.READY);
        send("SAVE_CACHE", null, null);
        // For each of the two index files a loader runs before the saver, and the screen's own
        // index is handled first.
        assertEquals("[AudioCacheLoader, AudioCacheSaver, AudioCacheLoader, AudioCacheSaver]",
                runStarted().toString());
        assertTrue(app.getFileStreamPath("Audio590541_cache.dat").exists());
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        // A new service in a new process knows only what the files hold
        destroyAll();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Audio590541_cache.dat", null);
        received.clear();
        service = bind();
        service.selectFile("audio_cache.dat");
        send("LOAD_CACHE", null, null);
        assertEquals("[AudioCacheLoader]", runStarted().toString());
        assertEquals(CacheItem.CacheState.READY, service.getItem("http://a/two.mp3").state);
        // one.mp3 was saved only in the screen's index, so the shared index alone does not know
        // it.
        assertFalse(service.isItemTracked("http://a/one.mp3"));

        // Loading the screen's index merges into the current one: the position 42 appears and
        // two.mp3 stays tracked.
        service.requestLoad("Audio590541_cache.dat");
        assertEquals("[AudioCacheLoader]", runStarted().toString());
        assertEquals(42, service.getItem("http://a/one.mp3").progress);
        assertTrue(service.isItemTracked("http://a/two.mp3"));
        // The screen's index file is removed once it has been merged.
        assertFalse(app.getFileStreamPath("Audio590541_cache.dat").exists());
        assertEquals("[LOADED, LOADED]", broadcasts().toString());
        service.requestLoad("Audio590541_cache.dat");
        // A second request for the same index starts no worker.
        assertEquals("[]", runStarted().toString());
    }

    @Test
    public void storageStateGatesDownloadAndDelete() throws Exception {
        String path = downloadSong();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        // Read-only storage is still readable, yet download and deleteCached both refuse and
        // return false, start no worker and keep the cached file.
        assertTrue(ConnectivityChecker.isReadable());
        assertFalse(service.download(url("/long.mp3")));
        assertFalse(service.deleteCached(url("/song.mp3")));
        assertEquals("[]", runStarted().toString());
        assertTrue(new File(path).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // Removed storage is neither readable nor available.
        assertFalse(ConnectivityChecker.isReadable());
        assertFalse(ConnectivityChecker.isAvailable());
    }
}
