/*
 * Tests the download service against a local HttpServer on a free port. The server offers three
 * paths: a small audio body, an HTML page, and a 6 MiB audio body that sends a CANCEL to the
 * service halfway through. Each test calls onHandleIntent directly with an intent from download(),
 * which always lists text/html as unacceptable, then reads the local broadcasts in arrival order
 * through actions().
 */
package com.mivorio.dev880560.app1029758;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String P = "com.mivorio.dev880560.app1029758.";
    /**
     * The server is created fresh in setUp and stopped in tearDown for each test.
     */
    private HttpServer server;
    private FileDownloader service;
    /**
     * Holds every broadcast received, in order; actions() never clears it, so an index into it
     * matches a position in the actions list.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, and url() reads back the real one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            byte[] body = "ID3 audio bytes".getBytes();
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The declared length equals the 15 body bytes, so the client reads the whole body and
            // the response ends.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/page.html", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("<p/>".getBytes());
            exchange.close();
        });
        server.createContext("/long.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Declares 6 << 20 = 6291456 bytes but writes only the first 3 << 20 = 3145728, then
            // sends CANCEL for this URL from the server thread while onHandleIntent is still
            // reading on the test thread.
            exchange.sendResponseHeaders(200, 6 << 20);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[3 << 20]);
            Intent cancel = new Intent(P + "FileDownloader.action.CANCEL");
            cancel.putExtra(P + "extra.FROM_URI", url("/long.mp3"));
            service.onStartCommand(cancel, 0, 2);
            // The second half may fail to send once the client stops reading, and the catch
            // ignores that.
            try {
                out.write(new byte[3 << 20]);
                exchange.close();
            } catch (Exception ignored) {
                // the client stopped reading
            }
        });
        server.start();
        // Set after the server starts; the /long.mp3 handler reads this field when it sends the
        // cancel.
        service = Robolectric.buildService(FileDownloader.class).create().get();
        IntentFilter filter = new IntentFilter();
        // These five broadcast actions under the downloader's prefix are the only ones collected.
        for (String b : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED"}) {
            filter.addAction(P + "FileDownloader.broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Context context = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Stops with no delay, so the port is freed before the next test.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * A null destination leaves out TO_PATH, as the invalid-parameters test needs.
     */
    private Intent download(String path, File to) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(P + "extra.FROM_URI", url(path));
        if (to != null) {
            intent.putExtra(P + "extra.TO_PATH", to.getAbsolutePath());
        }
        ArrayList<String> refused = new ArrayList<>();
        refused.add("text/html");
        intent.putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", refused);
        return intent;
    }

    private List<String> actions() {
        // Runs the main looper so that queued local broadcasts reach the receiver before their
        // actions are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            actions.add(intent.getAction().substring((P + "FileDownloader.broadcast.").length()));
        }
        return actions;
    }

    @Test
    public void downloadsFileAndReportsProgress() throws Exception {
        File to = new File(RuntimeEnvironment.getApplication().getCacheDir(), "song.mp3");
        service.onHandleIntent(download("/song.mp3", to));
        assertEquals("[DOWNLOADING, PROGRESS, DOWNLOADED]", actions().toString());
        assertEquals("ID3 audio bytes", new String(Files.readAllBytes(to.toPath())));
        // Index 2 is DOWNLOADED, which carries the path of the written file.
        assertEquals(to.getAbsolutePath(), received.get(2).getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void downloadIntoAFolderIsNamedAfterTheUrl() {
        File folder = RuntimeEnvironment.getApplication().getCacheDir();
        // When TO_PATH is a folder, the file takes the last URL segment as its name: song.mp3
        // inside that folder.
        service.onHandleIntent(download("/song.mp3", folder));
        assertEquals("[DOWNLOADING, PROGRESS, DOWNLOADED]", actions().toString());
        assertEquals(new File(folder, "song.mp3").getAbsolutePath(), received.get(2).getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void cancelWithoutExtrasIsReportedAndIgnoredOnceQueued() {
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL");
        // A CANCEL with no URL still produces one CANCELLED, and the same intent passed to
        // onHandleIntent adds nothing more.
        service.onStartCommand(cancel, 0, 1);
        service.onHandleIntent(cancel);
        assertEquals("[CANCELLED]", actions().toString());
    }

    @Test
    public void refusedMimeTypeEndsInError() {
        File to = new File(RuntimeEnvironment.getApplication().getCacheDir(), "page.mp3");
        // The server answers with text/html, which the intent refuses, so DOWNLOADING is followed
        // by ERROR with no PROGRESS.
        service.onHandleIntent(download("/page.html", to));
        assertEquals("[DOWNLOADING, ERROR]", actions().toString());
    }

    @Test
    public void cancelOfRunningDownloadEndsInCancelled() {
        File to = new File(RuntimeEnvironment.getApplication().getCacheDir(), "long.mp3");
        service.onHandleIntent(download("/long.mp3", to));
        List<String> actions = actions();
        // Checks membership rather than the full list, so the number of PROGRESS broadcasts before
        // the cancel has no effect on the result; the partial file must also be gone.
        assertTrue(actions.toString(), actions.contains("CANCELLED"));
        assertTrue(!actions.contains("DOWNLOADED"));
        assertTrue(!to.exists());
    }

    @Test
    public void missingDestinationEndsInInvalidParameters() {
        // Without TO_PATH the only broadcast is ERROR, sent before any DOWNLOADING.
        service.onHandleIntent(download("/song.mp3", null));
        assertEquals("[ERROR]", actions().toString());
        assertEquals("Invalid parameters", received.get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
    }
}
