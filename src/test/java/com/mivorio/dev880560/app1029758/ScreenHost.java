package com.mivorio.dev880560.app1029758;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

/**
 * What a device and the network do for the screens on Robolectric: the media player knows each
 * track's length, the sample URLs (http://localhost:8000/...) reach a server on 127.0.0.1, the
 * screens bind the real AudioService, and the services they start are run (all but the download
 * cache, which no screen offers).
 */
final class ScreenHost {
    static final String P = "com.mivorio.dev880560.app1029758.";
    /** The playlist the m3u entry of 590809 names. */
    String m3u = "#EXTM3U\n#EXTINF:1,Tone C from the web\n../tone_c.wav\n"
        + "#EXTINF:1,Tone E from the web\n../tone_e.wav\n";
    /** The live stream server's status page. */
    volatile String statusPage = "<html><body>3,1,12,100,2,128,Band - Song</body></html>";

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    private final HttpServer server;
    /**
     * Kept so close() can put it back; a host left unclosed leaves the local routing in place for
     * later tests.
     */
    private final ProxySelector systemProxies = ProxySelector.getDefault();

    ScreenHost() throws IOException {
        // Every source reports 65000 ms, which the screens show as "1:05".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        final Proxy local = new Proxy(Proxy.Type.HTTP, server.getAddress());
        // Only localhost:8000 goes through the local server as an HTTP proxy; every other address
        // goes to the selector that was in place before.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return "localhost".equals(uri.getHost()) && uri.getPort() == 8000
                    ? Collections.singletonList(local) : systemProxies.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
        // A single AudioService, whose binder is handed to any screen that binds it, so screens
        // and tests see the same service.
        audioService = Robolectric.buildService(AudioService.class, start).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, AudioService.class), audioService.onBind(start));
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // .m3u paths get the m3u text, /7.html the status page and /live tone_a.wav. Any other
        // path serves the asset named by its last segment, e.g. /x/tone_c.wav gives
        // src/main/assets/tone_c.wav.
        byte[] body = path.endsWith(".m3u") ? m3u.getBytes(StandardCharsets.UTF_8)
            : path.equals("/7.html") ? statusPage.getBytes(StandardCharsets.UTF_8)
            : Files.readAllBytes(Paths.get("src/main/assets", path.equals("/live") ? "tone_a.wav"
                : path.substring(path.lastIndexOf('/') + 1)));
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs the services the screens have started, as the system would, until none is left. */
    void runStartedServices() {
        while (runNextService()) {
        }
    }

    /** Runs the next service the screens have started; false when there is none. */
    boolean runNextService() {
        // Idling first lets main-looper callbacks queue the services they start.
        idle();
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audioService.onStartCommand(intent, 0, 1);
            } else if (name.equals(Audio590541_PlaylistManager.class.getName())) {
                // Each manager intent runs synchronously on a fresh instance. Started services not
                // named here are taken off the queue and dropped.
                Robolectric.buildService(Audio590541_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(Audio590809_PlaylistManager.class.getName())) {
                Robolectric.buildService(Audio590809_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            }
            idle();
        }
        return intent != null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void close() {
        // The default selector is restored before the server stops.
        ProxySelector.setDefault(systemProxies);
        server.stop(0);
    }
}
