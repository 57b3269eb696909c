/*
 * Reads the track, its playlist folder and the sound type from the intent extras, then calls
 * setSound, which picks the shared folder, fills the media store columns and writes the file by
 * one of two routes depending on the Android version. openTrack supplies the bytes and copy moves
 * them. Only after the copy and the media store insert both succeed is the default sound changed.
 * A result broadcast is sent on every call, including for a null intent.
 */
package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification or alarm sound: the track is copied to the
 * shared folder for that sound type, registered with the media store and made the default. The
 * result is broadcast locally as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix shared by the extra keys and the result actions, so senders and receivers must use
     * the same prefix.
     */
    private static final String PREFIX = "com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays false for a null intent, a missing track or any IOException or RuntimeException,
        // so ERROR is broadcast in those cases.
        boolean set = false;
        if (intent != null) {
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
            // RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
            int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            if (item != null) {
                try {
                    set = setSound(item, folder, type);
                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
        // LocalBroadcastManager reaches only receivers registered inside this app's process.
        Intent result = new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR"));
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        // Any type other than notification or alarm, including unknown values, falls back to the
        // ringtones folder.
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        } else {
            directory = Environment.DIRECTORY_RINGTONES;
        }
        // For example, a url of "Audio454368/track.mp3" gives the name "track.mp3", which is used
        // both as the display name and as the file name.
        String name = Uri.parse(item.url).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // Guessed from the name's extension; an unknown extension gives null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // For each of the three known types exactly one of these flags is true; for any other type
        // all three are false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        Uri uri;
        // The order of steps differs by version: from Q the row is inserted first and the file is
        // written through its URI, while before Q the file is written first and the row is then
        // inserted with its path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Scoped storage: the media store creates the file in the shared folder.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                return false;
            }
            // Try-with-resources closes both streams even when the copy throws.
            try (OutputStream out = getContentResolver().openOutputStream(uri);
                 InputStream in = openTrack(item, folder)) {
                copy(in, out);
            }
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return false;
            }
            // A file with the same name in that folder is overwritten.
            File file = new File(dir, name);
            try (OutputStream out = new FileOutputStream(file); InputStream in = openTrack(item, folder)) {
                copy(in, out);
            }
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = getContentResolver().insert(
                    MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            if (uri == null) {
                return false;
            }
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    /**
     * Asset tracks lie under the playlist's folder, as the screens open them; other tracks are
     * read from their address.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // For example, folder "Audio454368" and url "track.mp3" open the asset
            // "Audio454368/track.mp3"; a null or empty folder opens the url as it stands.
            return getAssets().open(((folder != null) && !"".equals(folder)) ? folder + "/" + item.url : item.url);
        }
        return new URL(item.url).openStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
