/*
 * Drives the ringtone, notification and alarm context entries of both audio screens through
 * Android's permission flows, using PlaybackScreenTest's shared helpers and Robolectric shadows.
 * The first screen goes through the storage-permission rationale dialog. The second first sends
 * the user to the write-settings screen and only then asks for storage. Each successful set is
 * checked by waiting for the system default sound, then inspecting the media insert and the bytes
 * copied into a registered stream. On each screen, picking the live stream is expected to show a
 * toast and start no service.
 */
package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

import static com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.PlaybackScreenTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Receives the bytes the screen writes for the next media row. expectCopy resets it before
     * each set, so the size compared in assertSet covers one file only.
     */
    private ByteArrayOutputStream copied = new ByteArrayOutputStream();

    @Before
    public void setUp() throws Exception {
        reset(65000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Clicks a button of the most recent dialog, then runs the queued work so its effects are
     * visible.
     */
    private static void press(int button) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        run();
    }

    /** Waits for the sound of this type to be set, and checks what was registered for it. */
    private void assertSet(Activity a, int type, int count, String title, String folder, String file) throws Exception {
        // Inserts accumulate across the test, so count is both the number of rows so far and the
        // id in the expected content URI: for the second set on a screen it is 2, giving media/2.
        await(() -> RingtoneManager.getActualDefaultRingtoneUri(a, type) != null);
        List<?> inserts = shadowOf(a.getContentResolver()).getInsertStatements();
        assertEquals(count, inserts.size());
        ContentValues values = ((ShadowContentResolver.InsertStatement) inserts.get(count - 1))
                .getContentValues();
        assertEquals(title, values.getAsString("title"));
        assertEquals(folder, values.getAsString("relative_path"));
        assertEquals(Uri.parse("content://media/external/audio/media/" + count),
                RingtoneManager.getActualDefaultRingtoneUri(a, type));
        try (InputStream in = a.getAssets().open(file)) {
            // available on the asset stream is taken as the file's length, and the copy must have
            // the same number of bytes.
            assertEquals(in.available(), copied.size());
        }
    }

    private void expectCopy(Activity a, int count) {
        copied.reset();
        // Registers the stream for the URI that row number count will get, before the action that
        // writes it.
        shadowOf(a.getContentResolver()).registerOutputStream(
                Uri.parse("content://media/external/audio/media/" + count), copied);
    }

    @Test
    public void audio454343SetsSoundsThroughTheRationaleDialog() throws Exception {
        Activity a = open(Audio454343.class);
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        contextMenu(a, 0, R.string.audio_context_menu_ringtone);
        // Declining the rationale must not request the permission. Accepting on the second try
        // requests it with code 1.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(a).getLastRequestedPermission());
        contextMenu(a, 0, R.string.audio_context_menu_ringtone);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(a).grantPermissions(STORAGE);
        expectCopy(a, 1);
        // The grant is delivered by hand with code 1 and result 0, which is
        // PackageManager.PERMISSION_GRANTED.
        a.onRequestPermissionsResult(1, new String[] {STORAGE}, new int[] {0});
        run();
        assertSet(a, RingtoneManager.TYPE_RINGTONE, 1, "Bell", "Ringtones", "Audio454343/bell.wav");
        expectCopy(a, 2);
        // No dialog is pressed here: with storage already granted, the notification sound is
        // expected to be set directly.
        contextMenu(a, 1, R.string.audio_context_menu_notification_sound);
        assertSet(a, RingtoneManager.TYPE_NOTIFICATION, 2, "Chime", "Notifications", "Audio454343/chime.wav");
        contextMenu(a, 2, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a.getApplication()).peekNextStartedService());
    }

    @Test
    public void audio454368SetsSoundsThroughTheSettingsAndPermissionRequests() throws Exception {
        Activity b = open(Audio454368.class);
        AppOpsManager ops = b.getSystemService(AppOpsManager.class);
        int uid = android.os.Process.myUid();
        // MODE_ERRORED denies write-settings access, so the alarm entry first shows a dialog whose
        // positive button opens the system's write-settings screen for a result.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, uid, b.getPackageName(), AppOpsManager.MODE_ERRORED);
        contextMenu(b, 0, R.string.audio_context_menu_alarm_sound);
        press(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(b).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Access is allowed before the result comes back, so handling the result moves on to the
        // storage request with code 3.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, uid, b.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(b).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(3, shadowOf(b).getLastRequestedPermission().requestCode);
        shadowOf(b).grantPermissions(STORAGE);
        expectCopy(b, 1);
        b.onRequestPermissionsResult(3, new String[] {STORAGE}, new int[] {0});
        run();
        // The row count starts again at 1 because each test begins with an empty content resolver.
        assertSet(b, RingtoneManager.TYPE_ALARM, 1, "Drum", "Alarms", "Audio454368/drum.wav");
        contextMenu(b, 2, R.string.audio_context_menu_ringtone);
        assertEquals("A live stream cannot be set as the ringtone", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(b.getApplication()).peekNextStartedService());
    }
}
