/*
 * Sets default sounds through SetRingtoneService.onHandleIntent, called directly with an
 * AudioItem, an empty folder and a RingtoneManager type. The outcome is read from the last local
 * broadcast, RINGTONE_SET or ERROR, and from the default sound's media store row and file bytes. A
 * local HTTP server on a random port serves three bytes for the download case. The cached case
 * installs an AudioCacheService cache map before the call and clears it afterwards.
 */
package com.mivorio.dev880560.app1029758;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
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
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The prefix that the service's actions and extras share; set strips it to return the short
     * action.
     */
    private static final String P = "com.mivorio.dev880560.app1029758.SetRingtoneService.";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in the order they arrived; set reads the newest one.
     */
    private final List<Intent> received = new ArrayList<>();
    private HttpServer server;
    private SetRingtoneService service;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The declared length of 3 matches the body "web" exactly.
        server.createContext("/web.mp3", exchange -> {
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write("web".getBytes());
            exchange.close();
        });
        server.start();
        service = Robolectric.buildService(SetRingtoneService.class).create().get();
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // IntentFilter matching needs every category of a broadcast to be in the filter, so
        // broadcasts carrying the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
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

    /**
     * The service runs synchronously; idling the main looper delivers the local broadcast, and the
     * suffix after the prefix is returned, for example "RINGTONE_SET". It fails with an index
     * error if no broadcast arrived.
     */
    private String set(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", "");
        intent.putExtra(P + "RINGTONE_TYPE", type);
        service.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return received.get(received.size() - 1).getAction().substring(P.length());
    }

    /** The default sound's media row: title, its file's folder and name, the type's flag, the bytes. */
    private String defaultSound(int type, String flag) throws Exception {
        // Reads the title, the file path and the type flag, for example "Tone A|Ringtones|true|1|"
        // plus the file's bytes, decoded as ISO-8859-1 so that each byte maps to one character.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
        try (Cursor c = context.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.TITLE,
                MediaStore.MediaColumns.DATA, flag}, null, null, null)) {
            c.moveToFirst();
            File file = new File(c.getString(1));
            return c.getString(0) + "|" + file.getParentFile().getName() + "|" + file.getName().startsWith(c.getString(0))
                    + "|" + c.getInt(2) + "|" + new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
        }
    }

    @Test
    public void assetBecomesDefaultRingtoneNotificationAndAlarm() throws Exception {
        byte[] asset;
        // The asset's whole length is taken from available() and read in one call.
        try (InputStream in = context.getAssets().open("tone_a.wav")) {
            asset = new byte[in.available()];
            in.read(asset);
        }
        String bytes = new String(asset, "ISO-8859-1");
        AudioItem item = new AudioItem("Tone A", "", "tone_a.wav", AudioItem.TrackType.ASSET);
        // One item set as all three types: each type gets its own folder (Ringtones,
        // Notifications, Alarms), its flag set to 1 and the asset's exact bytes.
        assertEquals("RINGTONE_SET", set(item, RingtoneManager.TYPE_RINGTONE));
        assertEquals("RINGTONE_SET", set(item, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals("RINGTONE_SET", set(item, RingtoneManager.TYPE_ALARM));
        assertEquals("Tone A|Ringtones|true|1|" + bytes,
                defaultSound(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.Media.IS_RINGTONE));
        assertEquals("Tone A|Notifications|true|1|" + bytes,
                defaultSound(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.Media.IS_NOTIFICATION));
        assertEquals("Tone A|Alarms|true|1|" + bytes,
                defaultSound(RingtoneManager.TYPE_ALARM, MediaStore.Audio.Media.IS_ALARM));
    }

    @Test
    public void cachedCopyIsUsedAndOtherUrlIsDownloaded() throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/web.mp3";
        File cached = new File(context.getCacheDir(), "cached.mp3");
        Files.write(cached.toPath(), "cached".getBytes());
        // Marks the URL as cached at a local file holding "cached", so the service copies that
        // file instead of downloading.
        AudioCacheMap cacheMap = new AudioCacheMap(null);
        cacheMap.setFilePath(url, cached.getPath());
        cacheMap.setCached(url, true);
        AudioCacheService.putCacheMap("audio_cache.dat", cacheMap);
        AudioItem item = new AudioItem("Web", "", url, AudioItem.TrackType.URL);
        assertEquals("RINGTONE_SET", set(item, RingtoneManager.TYPE_RINGTONE));
        assertEquals("Web|Ringtones|true|1|cached", defaultSound(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.Media.IS_RINGTONE));

        // With the cache map cleared, the same URL is fetched from the server and the file holds
        // "web".
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        assertEquals("RINGTONE_SET", set(item, RingtoneManager.TYPE_RINGTONE));
        assertEquals("Web|Ringtones|true|1|web", defaultSound(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.Media.IS_RINGTONE));
    }

    @Test
    public void unreadableTrackEndsInErrorAndKeepsDefault() {
        // An asset that cannot be opened ends in ERROR with the message "Unable to set Gone:
        // gone.wav", which is the test's only broadcast, and the alarm default stays unset.
        AudioItem item = new AudioItem("Gone", "", "gone.wav", AudioItem.TrackType.ASSET);
        assertEquals("ERROR", set(item, RingtoneManager.TYPE_ALARM));
        assertEquals("Unable to set Gone: gone.wav",
                received.get(0).getStringExtra("com.mivorio.dev880560.app1029758.extra.ERROR_MESSAGE"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
