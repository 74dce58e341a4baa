/*
 * Handles one intent per call on the IntentService worker thread: it reads the track, folder and
 * sound type extras, picks the matching public folder and media-store flag column, opens the
 * track, inserts a media-store row, copies the bytes into that row and makes it the default sound.
 * Then it sends one local broadcast, RINGTONE_SET on success or ERROR with a message. On an
 * IOException any row already inserted is deleted, so a half-written entry does not stay behind.
 */
package com.mivorio.dev880560.app1029758;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the shared Ringtones, Notifications or Alarms folder under its title, adds it
 * to the media store and makes it the default sound of that type.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Shared by the three extras and both broadcast actions, so senders and receivers must build
     * their names from this same string.
     */
    private static final String PREFIX = "com.mivorio.dev880560.app1029758.SetRingtoneService.";

    public SetRingtoneService() {
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type falls back to ringtone, and any value other than notification or alarm
        // also keeps the Ringtones folder and IS_RINGTONE; for example TYPE_ALARM gives Alarms and
        // IS_ALARM.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String directory = Environment.DIRECTORY_RINGTONES;
        String typeColumn = MediaStore.Audio.Media.IS_RINGTONE;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            typeColumn = MediaStore.Audio.Media.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            typeColumn = MediaStore.Audio.Media.IS_ALARM;
        }
        // Starts as the success broadcast and is replaced only in the catch block.
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        ContentResolver resolver = getContentResolver();
        // Declared outside the try so the catch can remove the row when the copy fails after the
        // insert.
        Uri uri = null;
        // The track is opened first, so one that cannot be read adds nothing and changes no default.
        try (InputStream in = open(item, folder)) {
            // For example a uri ending in "song.mp3" gives "mp3", so the file is named title +
            // ".mp3" and its MIME type is looked up from "mp3".
            String extension = MimeTypeMap.getFileExtensionFromUrl(item.uri);
            String fileName = item.title + "." + extension;
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
            values.put(typeColumn, true);
            // From Android 10 the media store places the file by folder and name and refuses a path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(dir, fileName).getPath());
            }
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // Writes into the row just inserted, 8 KB at a time, until read returns -1 at the end
            // of the track.
            try (OutputStream out = resolver.openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            // Reached only after the whole copy has finished, so the default never points at a
            // partly written file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException e) {
            // uri is still null when open() or the insert failed, and then there is no row to
            // delete.
            if (uri != null) {
                resolver.delete(uri, null, null);
            }
            result = new Intent(PREFIX + "ERROR");
            result.putExtra("com.mivorio.dev880560.app1029758.extra.ERROR_MESSAGE",
                    getString(R.string.unable_to_set_sound, item.title, e.getMessage()));
        }
        // Local broadcast matching needs every category of the intent in the receiver's filter, so
        // receivers must list CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * The asset in the playlist's folder, the copy AudioCacheService downloaded, or else the URL.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With a null or empty folder the uri is taken from the assets root; otherwise folder
            // "pl" and uri "a.mp3" open "pl/a.mp3".
            return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        }
        String cachedPath = AudioCacheMap.getDownloadedPath(item.uri);
        if (cachedPath != null) {
            return new FileInputStream(cachedPath);
        }
        // A malformed uri throws MalformedURLException, an IOException, so it ends in the ERROR
        // broadcast like a failed read.
        return new URL(item.uri).openStream();
    }
}
