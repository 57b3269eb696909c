/*
 * Runs a track-list audio player screen. It builds or loads a playlist, shows it in a
 * RecyclerView, and hands playback to a bound AudioService, which it drives through start-service
 * intents and direct calls. Loading, expanding and saving the playlist are passed to
 * Audio454368_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. Playback changes come back the same way through AudioServiceReceiver.
 * The field playlist holds the activity's copy and audioService is assigned only in
 * onServiceConnected, so most UI paths first check isPlaylistInService. The binding and all three
 * receivers are set up in onStart and released in onStop, and shuffle and repeat modes are stored
 * in shared preferences and pushed to both the activity's playlist and the service's.
 */
package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the click, list-row click and row context-menu callbacks itself, so every control,
 * row and row menu in this screen reports back to the methods of this class.
 */
public class Audio454368 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnCreateItemContextMenuListener {
    /**
     * Used as the path of every playlist built through Playlist.PlaylistExpander here, both in
     * onCreate and in savePlaylistAndExpand, so the two paths produce playlists with the same
     * path.
     */
    private static final String PLAYLIST_URL = "Audio454368/playlist_879737_495624_454368";
    /**
     * Key for the first fully visible list row, written by savePlaybackState and read back by
     * refreshPlaylistView through getPreferences, which is a different store from getPrefs.
     */
    private static final String LIST_INDEX_KEY = "listIndex";

    private static boolean enabled = true;

    /**
     * Static, so one checker is shared by all instances; isParentReachable passes it this activity
     * and a fixed string.
     */
    private static AndromoActivity.NavigationChecker navigationChecker = new AndromoActivity.NavigationChecker();

    private Playlist playlist;
    /**
     * -1 means not yet resolved; onCreate fills it from ActivityIdResolver, and the share actions
     * use it to get a fallback title when no track text is available.
     */
    int activityId = -1;

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrackAt reads it to
     * choose between binding and refreshing the UI straight away.
     */
    private boolean serviceBound;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind a second time and onStop still calls unbindService for a bind that has not connected
     * yet.
     */
    private boolean serviceBindRequested;

    private ServiceConnection playbackConnection = new ServiceConnection() {

        // Called on the main thread once binding succeeds. It wires the UI to the service, then
        // reconciles playlists: if the service already holds an equivalent playlist the activity
        // adopts the service's instance, otherwise the service is given the activity's. Any
        // pending auto-play request is consumed last, after both sides share one playlist.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // audioService must be set before bindPlaybackUi and isPlaylistInService run
            // below, since both read it.
            audioService = (AudioService) (((AudioServiceBinder) iBinder).serviceReference.get());
            // Must be set before bindPlaybackUi and before any playTrackAt below, because
            // playTrackAt binds again when serviceBound is still false.
            serviceBound = true;
            bindPlaybackUi();

            // A paused track of this playlist makes the current-time label blink, so reopening the
            // screen shows that playback is waiting.
            if (audioService != null && isPlaylistInService()
                    && audioService.getState() == AudioService.State.Paused) {
                startBlink();
            }

            Playlist svcPlaylist;
            if ((playlist != null) && (audioService != null)) {
                svcPlaylist = audioService.getPlaylist();
                if ((svcPlaylist != null) && (svcPlaylist.size() != 0)) {
                    // After this swap both sides hold the same Playlist object, so later changes
                    // to playlist, such as shuffle order or current index, are seen by the service
                    // too.
                    if (playlist.isSame(svcPlaylist)) {
                        playlist = svcPlaylist;
                        // Every hand-off of a playlist to the service in this class sets
                        // playlistIndex to 0 and turns auto-advance off; keep the same order if
                        // you add another.
                        audioService.playlistIndex = 0;
                        audioService.setAutoAdvance(false);

                        // Rebuild list view
                        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;
                    audioService.setAutoAdvance(false);
                }

                // An explicit track from the launching intent wins over plain auto-start. For
                // example, with AutoPlayTrack 3 in the intent, index 3 plays and both
                // autoPlayTrack and autoStart are cleared, so a later reconnect does not start
                // playback again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStart = false;
                } else if (autoStart) {
                    playTrackAt(0);
                    autoStart = false;
                }
            }
            // Runs whatever the playlist outcome, so the shuffle and repeat icons match the stored
            // preferences even when playlist is still null.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * True between the two callbacks of cacheConnection; audioCacheService is the service it
     * connected to and is checked for null before each use below.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private AudioCacheControl cacheControl;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            AudioServiceBinder binder = (AudioServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio454368_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropped together with the bound flag so nothing keeps using controls tied to the
            // lost service.
            cacheControl = null;
        }
    };

    /**
     * The name of the audio event.
     */
    private static String getAudioEventName() { return "audio_event"; }

    private AudioService audioService;

    /**
     * The three receivers are created and registered in onStart and unregistered and set to null
     * in onStop; the null checks in onStart depend on that pairing.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cancelled and dropped in onStop; its doInBackground reads activity fields from a worker
     * thread.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Root of the track info dialog layout, set in onCreateDialog; onPrepareDialog fills its child
     * views and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description area, saved across recreation and reapplied when the info
     * dialog is prepared; showTrackInfoDialog resets it to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the info dialog. setTrackInfo fills them, onSaveInstanceState saves each one,
     * and onCreate restores them under the same keys.
     */
    String
            trackInfoTitle,
            trackInfoAlbum,
            trackInfoArtist,
            trackInfoYear,
            trackInfoShoutcast,
            trackInfoDescription;
    /**
     * The fetch currently running for the info dialog; cancelling the progress dialog or
     * destroying the activity cancels it.
     */
    MetadataTask metadataTask;
    /**
     * Track whose info is being fetched. It is set from the row context menu, saved as a
     * parcelable, and its presence after recreation makes onCreate treat track info as pending.
     */
    AudioItem pendingItem;
    /**
     * Marked volatile, so any thread reading it sees the latest write; isNewTrackInfo compares a
     * stream address against it.
     */
    volatile String lastBadHtml;

    /**
     * -1 means no request in progress. Values 1, 2 and 3 mean ringtone, notification sound and
     * alarm sound, and are also used as permission request codes; pendingItemIndex holds the list
     * row for that request.
     */
    private int pendingType = -1;
    private int pendingItemIndex = -1;
    /**
     * Stores the request, then either acts at once when storage access is already granted, shows
     * an explanation first when the platform advises it, or asks directly. In the last two cases
     * the type is the request code, so onRequestPermissionsResult maps the answer back to the
     * right sound type.
     */
    private void requestStoragePermission(final int type, final int itemIndex) {
        pendingType = type;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The positive button reads pendingType rather than the parameter; the two are
                // equal at this point because both fields were just set.
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE: // OK
                                ActivityCompat.requestPermissions(Audio454368.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingType);
                                break;
                            case Dialog.BUTTON_NEGATIVE: // Cancel
                            default:
                                pendingType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                // Dismissing the dialog by back or outside touch forgets the request, just like
                // the Cancel button.
                final DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingItemIndex = -1;
                            }
                        };

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            } else {
                // The result will be received in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                // Example: type 2 with itemIndex 5 sets row 5 as the notification sound. Any other
                // type does nothing but is still cleared below.
                case 1:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Cleared after acting, so a later write-settings result in onActivityResult cannot
            // repeat the same request.
            pendingType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, row index valid, track
     * not live, and, for ringtones only, a phone-capable device. The first failing check shows a
     * toast and stops. On success the item, the playlist folder and the ringtone type go to
     * SetRingtoneService as extras.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    // A live stream has no fixed file to copy, so the request is refused with the
                    // sound type named in the message.
                    if (item.trackType.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony; notification and alarm sounds pass
                    // this check on any device.
                    if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The extra keys are plain strings and must match the names SetRingtoneService
                    // reads; its outcome comes back as the RINGTONE_SET or ERROR broadcasts
                    // registered in onStart.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its display label and throws for any other value; every call
     * in this class passes one of the three handled constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON. The age limit goes with
     * it as an extra: onCreate passes 0 while the info dialog is showing or pending and a day
     * otherwise, and onRestart passes a day.
     */
    private void requestPlaylistLoad(long maxAgeOfLoadedFileMilliSecs) {
        final Intent intent = new Intent(
                "com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.Audio454368.PlaylistManager.action.LOAD",
                null,
                this,
                Audio454368_PlaylistManager.class);
        // The same file name is used by savePlaylist, savePlaylistAndExpand and the load intent in
        // the download-and-play action; all of them must agree.
        intent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.PlaylistManager.extra.FILENAME",
                "Audio454368_playlist.json");
        intent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeOfLoadedFileMilliSecs);

        startService(intent);
    }

    // Track info settings
    boolean showingTrackInfo;

    /**
     * SEQUENTIAL resets the icon and dims it; SHUFFLE keeps the current icon and tints it with
     * activeColor. Does nothing when the button is absent from the layout.
     */
    private void updateShuffleIndicator(Playlist.Mode mode) {
        int color;
        final ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            switch (mode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist, then to the service's playlist, then updates
     * the icon and the stored preference, and shows msg when it is non-empty.
     */
    private void applyShuffleMode(Playlist.Mode newMode, final String msg) {
        Playlist svcPlaylist;

        // Save shuffle mode to playlist in current activity
        if (playlist != null) {
            playlist.playlistMode = newMode;
            // Switching to SHUFFLE reorders at once; switching back to SEQUENTIAL only changes the
            // mode field here.
            if (newMode == Playlist.Mode.SHUFFLE) {
                // Rearrange the play order now
                playlist.shuffle();
            }
        }

        // Save shuffle mode to playlist in service
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        } else {
            svcPlaylist = null;
        }
        if (svcPlaylist != null) {
            svcPlaylist.playlistMode = newMode;
            // The service's playlist is shuffled only when there is no activity playlist or when
            // matches reports the two differ; when they match, only its mode is set.
            if ((newMode == Playlist.Mode.SHUFFLE)
                    && (playlist != null ? !svcPlaylist.matches(playlist) : true)) {
                // Rearrange the play order now
                svcPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(newMode);

        // Save shuffle mode to user preferences
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name and read back with valueOf in getShuffleMode, so renaming a
                // Playlist.Mode constant makes an older stored value throw
                // IllegalArgumentException on read.
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        // Show the results
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon, ONE_TRACK the single-track icon; OFF is dimmed
     * and the other two end with the activeColor tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        int color;
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same sequence as applyShuffleMode, but the service is updated first through setRepeatMode
     * instead of through its playlist.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, final String msg) {
        // Save repeat mode to audio service
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        // Save repeat mode to playlist in current activity
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save repeat mode to user preferences
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name, like the shuffle mode; getRepeatMode parses it with
                // valueOf.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show the results
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Looks the view up once and caches it. onStop does not clear this cache, unlike titleView and
     * seekBar.
     */
    private void setCurrentTimeText(final String msg) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(msg);
        }
    }

    /**
     * Builds the share text from title, artist, album and year. Example: title "Song", artist "A",
     * empty album, year "1999" gives "Song (A, 1999)". A station also gets its URL after a space.
     * An item without a title falls back to its URL alone. The result is always passed through the
     * listening_to format string, including for a null item.
     */
    private String getNowPlayingText(final AudioItem item) {
        String text = "";

        if (item != null) {
            final String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                final String artistName = item.artist;
                final String albumName = item.album;
                final String albumYear = item.year;

                final boolean artistNonEmpty = ((artistName != null) && (artistName.length() > 0));
                final boolean albumNonEmpty = ((albumName != null) && (albumName.length() > 0));
                final boolean yearNonEmpty = ((albumYear != null) && (albumYear.length() > 0));

                text = title;
                // The parenthesised part is added only when at least one of artist, album or year
                // is non-empty, so a bare title gets no empty brackets.
                if (artistNonEmpty || albumNonEmpty || yearNonEmpty) {
                    String s = " (";
                    if (artistNonEmpty) {
                        s += artistName;
                        if (albumNonEmpty) {
                            s += ", " + albumName;
                            if (yearNonEmpty) {
                                s += ", " + albumYear;
                            }
                        } else if (yearNonEmpty) {
                            s += ", " + albumYear;
                        }
                    } else if (albumNonEmpty) {
                        s += albumName;
                        if (yearNonEmpty) {
                            s += ", " + albumYear;
                        }
                    } else if (yearNonEmpty) {
                        s += albumYear;
                    }
                    s += ")";
                    text += s;
                }

                if (item.isStation()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
            } else {
                final String url = item.url;
                if ((url != null) && (url.length() > 0)) {
                    text = item.url;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    // Only an address that differs from the last one whose status page failed counts as new
    private boolean isNewTrackInfo(String url) {
        return ((url != null) && !url.equals(lastBadHtml));
    }

    /**
     * A real response gives a title with the current song appended after a blank line, for example
     * "Radio One" and song "Tune" give "Radio One", two line breaks, then "Tune", plus a block of
     * online status, listener counts and bitrate for trackInfoShoutcast. No response, or the
     * Response.empty() sentinel compared by reference, keeps only the item title and an empty
     * statistics block.
     */
    private void setTrackInfo(AudioItem item, Response response) {
        if ((response != null) && (response != Response.empty())) {
            String extra = "";
            final String lineSeparator = System.getProperty("line.separator");

            trackInfoTitle = item.title;
            final String songTitle = response.getSongTitle();
            if (songTitle.length() > 0) {
                trackInfoTitle += lineSeparator + lineSeparator + songTitle;
            }

            // A status of 0 counts as offline; any other value counts as online.
            if (response.status != 0) {
                extra += getString(R.string.metadata_status_online) + lineSeparator;
            } else {
                extra += getString(R.string.metadata_status_offline) + lineSeparator;
            }

            extra += getString(R.string.metadata_current_listeners,
                    response.currentListeners, response.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, response.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, response.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, response.bitrate);

            trackInfoShoutcast = extra;
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are cleared on every call, so their dialog sections stay hidden
        // for results set through this method.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Can be called from fetch callbacks, so all dialog work is posted to handler and runs on the
     * main thread. The task and pending item are cleared before posting. Inside the runnable the
     * progress dialog is removed and the fields are filled before showDialog(2), because
     * onPrepareDialog reads those fields.
     */
    void showTrackInfoDialog(final AudioItem item, final Response response) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, response);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfo(item.url);
                }
            });
        }
    }

    /**
     * activeColor and inactiveColor start with the same value until applyToolbarColors replaces
     * them.
     */
    private int activeColor = -536870913;
    private int toolbarColor;
    private int inactiveColor = -536870913;

    /**
     * -1 means use the default: the toolbar theme's text color when a theme attribute is set,
     * otherwise keep the current activeColor. inactiveColor is the theme's secondary text color
     * derived from activeColor, or activeColor itself without a theme. The player controls and
     * time labels are then tinted, each only if present in the layout.
     */
    private void applyToolbarColors(int toolbarAccentColor) {
        if (toolbarAccentColor == -1) { // Default
            int customTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (customTheme != 0) {
                toolbarAccentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, customTheme));
                activeColor = toolbarAccentColor;
            }
        } else {
            activeColor = toolbarAccentColor;
        }

        inactiveColor = activeColor;
        int customTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (customTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, customTheme), activeColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            // Active color set in updateShuffleIndicator()
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            // Active color set in updateRepeatIndicator()
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Worker task that reconciles each playlist row's cache record with the file system and with
     * the service's playing state. The activity field is read at once in doInBackground, so it
     * must be set before execute. It returns Boolean true when any record changed, and
     * onPostExecute then refreshes the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio454368 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean inPlaylist, modified;
            CacheItem cacheItem;
            AudioItem currentItem;
            int itemCount;
            String url;
            CacheItem.DownloadState downloadState;
            boolean autoDownloadOn, autoDeleteOn;
            File file;

            // Without a playlist or a connected cache service there is nothing to compare, so the
            // task reports no change.
            if ((activity.playlist == null) || (activity.audioCacheService == null)) {
                if (activity.playlist != null) {
                }
                return Boolean.valueOf(false);
            }

            autoDownloadOn = CachePreferences.isAutoDownloadOn();
            autoDeleteOn = CachePreferences.isAutoDeleteOn();

            modified = false;
            if (activity.audioService != null) {
                // Only when the service is playing this playlist is its current item used;
                // otherwise rows are compared against AudioItem.empty().
                inPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
                currentItem = (inPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

                itemCount = activity.playlist.size();
                for (int i = 0; i < itemCount; i++) {
                    // Checked once per row, so cancel(true) from onStop stops the loop at the next
                    // row.
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    url = item.url;
                    boolean isCurrentPlayingItem = item.isSameAs(currentItem);
                    if (activity.audioCacheService.hasItem(url)) {
                        cacheItem = activity.audioCacheService.getCacheItem(url);
                        // A record marked downloaded keeps that mark only if its file exists. The
                        // file is looked up only when auto-download is on and a non-empty file
                        // name is recorded; otherwise file stays null and the mark is cleared.
                        if (cacheItem.downloaded) {
                            file = null;
                            if (autoDownloadOn && (activity.audioCacheService != null) &&
                                    (cacheItem.fileName != null)) {
                                if (cacheItem.fileName.length() > 0) {
                                    file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                }
                            }
                            if ((file == null) || !file.exists()) {
                                activity.audioCacheService.setDownloaded(url, false);
                                modified = true;
                            }
                        } else {
                            // A record whose status says DOWNLOADED but whose flag is false is
                            // settled here: the flag is set when the file exists, or the status
                            // drops to NONE when it does not. Either way the list needs a refresh.
                            if (cacheItem.status == CacheItem.DownloadState.DOWNLOADED) {
                                file = null;
                                if (autoDownloadOn && (activity.audioCacheService != null) &&
                                        (cacheItem.fileName != null)) {
                                    if (cacheItem.fileName.length() > 0) {
                                        file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                    }
                                }
                                if ((file == null) || !file.exists()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.DownloadState.NONE);
                                } else {
                                    activity.audioCacheService.setDownloaded(url, true);
                                }
                                modified = true;
                            }
                        }

                        // Update the cache with the current status
                        downloadState = cacheItem.status;
                        // A queued record is sent to download here only when the auto-delete
                        // preference is on and the item is downloadable and not live.
                        if (autoDeleteOn && (downloadState == CacheItem.DownloadState.QUEUED)) {
                            if (item.isDownloadable()) {
                                if (!item.trackType.isLive()) {
                                    activity.audioCacheService.download(item.url);
                                }
                            }
                        } else if ((downloadState == CacheItem.DownloadState.PLAYING)
                                || (downloadState == CacheItem.DownloadState.STREAMING)) {
                            // A PLAYING or STREAMING mark on a row the service is not currently
                            // playing becomes STOPPED.
                            if ((inPlaylist == false) || (isCurrentPlayingItem == false)) {
                                activity.audioCacheService.setStatus(url, CacheItem.DownloadState.STOPPED);
                                modified = true;
                            }
                        }
                    }

                    // Update cache items with currently playing track status
                    if (inPlaylist && isCurrentPlayingItem) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setStatus(url, CacheItem.DownloadState.STREAMING);
                            } else {
                                activity.audioCacheService.setStatus(url, CacheItem.DownloadState.PLAYING);
                            }
                            modified = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setStatus(url, CacheItem.DownloadState.PAUSED);
                            modified = true;
                        }
                    }
                } // for each track
            } else { // no audio service
                // Without a playback service only the file checks run; playing marks are neither
                // set nor cleared.
                itemCount = activity.playlist.size();
                for (int i = 0; i < itemCount; i++) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    url = item.url;
                    if (activity.audioCacheService.hasItem(url)) {
                        cacheItem = activity.audioCacheService.getCacheItem(url);
                        if (cacheItem.downloaded) {
                            file = null;
                            if (autoDownloadOn && (activity.audioCacheService != null) &&
                                    (cacheItem.fileName != null)) {
                                if (cacheItem.fileName.length() > 0) {
                                    file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                }
                            }
                            // The file exists, so the downloaded mark stays and the skip leaves
                            // modified untouched.
                            if ((file != null) && file.exists()) {
                                continue;
                            }
                            activity.audioCacheService.setDownloaded(url, false);
                        } else {
                            if (cacheItem.status != CacheItem.DownloadState.DOWNLOADED) {
                                continue;
                            }
                            file = null;
                            if (autoDownloadOn && (activity.audioCacheService != null) &&
                                    (cacheItem.fileName != null)) {
                                if (cacheItem.fileName.length() > 0) {
                                    file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                }
                            }
                            if ((file == null) || !file.exists()) {
                                activity.audioCacheService.setStatus(url, CacheItem.DownloadState.NONE);
                            } else {
                                activity.audioCacheService.setDownloaded(url, true);
                            }
                        }
                        modified = true;
                    }
                } // for each track
            }

            return Boolean.valueOf(modified);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so this unboxing does not fail.
            final boolean modified = (Boolean) result;
            // A cancelled task leaves the list alone even if records changed.
            if (!isCancelled()) {
                if (modified) {
                    if (activity.recyclerView != null) {
                        final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * One Toast is reused and only its text changes, so quick successive messages replace the one
     * on screen instead of queueing.
     */
    private Toast toast = null;
    private void showToast(final String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Switches for the row context menu entries and the share toolbar action. All start true and
     * are read when menus are built and when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * When the menu does not exist yet, the request is remembered in startProgressWhenReady and
     * onCreateOptionsMenu calls this again once refreshItem is known.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any remembered request, so a menu created later does not show progress.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Receives the AudioService broadcasts while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast unless the service is playing this activity's playlist, so
         * events from another screen's playlist do not touch these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistInService()) {
                return;
            }
            AudioService.State state;
            if ("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.broadcast.STATE_CHANGED".equals(action)) {
                state = AudioService.State.valueOf(
                        intent.getStringExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.STATE"));
                intent.getIntExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.PLAYER_TYPE", 0);
                switch (state) {
                    // Playing rebinds the seek bar, duration and progress polling, shows the pause
                    // button and stops blinking.
                    case Playing:
                        bindPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Stopped resets progress and blanks the title, unless the title already shows
                    // no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();

                        if ((statusText != null)
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Paused keeps the position on screen and makes the time label blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    // Preparing shows the new track's text at once and resets progress to zero
                    // before the track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Update list view
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.broadcast.POSITION_CHANGED".equals(action)) {
                // Updates the bar and the label from the broadcast position; TimeFormatter turns
                // the number into the text shown.
                if (seekBar != null) {
                    int seekPosition =
                            intent.getIntExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String trackTitle =
                        intent.getStringExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped and a title is still
                // showing, the title is blanked instead, matching the Stopped case above.
                if ((trackTitle == null) || (trackTitle.length() == 0)) {
                    trackTitle = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getState() == AudioService.State.Stopped) &&
                        (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track))) {
                    trackTitle = "";
                }
                setTrackTitle(trackTitle);
            } else if ("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.broadcast.ERROR".equals(action)) {
                // Service errors replace the title line so the user sees the message in place of
                // the track name.
                String errorMsg =
                        intent.getStringExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private TextView titleView;
    /**
     * statusText always follows what was requested, even when the view is absent.
     * onSaveInstanceState saves it, and other code compares it against no_track to decide whether
     * a real title is showing.
     */
    private void setTrackTitle(String msg) {
        statusText = msg;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(msg);
        }
    }

    private String statusText;

    private SeekBar seekBar;

    private TextView currentTimeView;

    /**
     * Flipped on each timer tick; the tick sets visibility from the old value before flipping it.
     */
    private boolean blinkVisible = false;
    /**
     * Each tick flips the current-time label between visible and invisible to mark paused
     * playback; stopBlink ends the blinking.
     */
    private BlinkTimer blinkTimer =
            new BlinkTimer(new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * After the timer stops, the label is made visible again so it cannot be left hidden halfway
     * through a blink.
     */
    private void stopBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Looks up the seek bar again if onStop cleared the cached reference.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private TextView totalTimeView;
    private void setTotalTimeText(final String msg) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(msg);
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, which is separate from the
     * getPreferences store used for list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. Enum.valueOf either returns a constant or
     * throws, so the fallback chain below runs only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same rules as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.Mode getShuffleMode() {
        Playlist.Mode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.Mode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.Mode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playlistMode;
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = Playlist.Mode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * True only when the service is connected, this activity has a playlist, and isSame finds the
     * service's playlist equal to it.
     */
    private boolean isPlaylistInService() {
        return (audioService != null) && (playlist != null) && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Makes position the current index, gives the playlist to the service and starts the track
     * with a play intent that carries the index. The item comes from the adapter, so nothing plays
     * while the adapter is absent or the service is not connected. When not yet bound, it binds
     * and leaves UI refresh to onServiceConnected.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(position) : null);

        if ((item != null) && (audioService != null)) {
            // Update controller's playlist
            audioService.setPlaylist(playlist);
            audioService.playlistIndex = 0;
            audioService.setAutoAdvance(false);

            // Start playback
            Intent intentPlay =
                    new Intent(audioService.getPlayAction(),
                            null, Audio454368.this, audioService.getClass());
            intentPlay.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.TRACK_INDEX", position);
            startService(intentPlay);

            // Dropping the cached view makes the next setTrackTitle look the title view up again.
            titleView = null; // Force refresh

            if (!serviceBound) {
                // Will show UI after onServiceConnected
                serviceBindRequested = true;
                bindService(intentPlay, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            bindPlaybackUi();
        }
    }

    /**
     * Builds an empty playlist carrying the path, stored modes and owner class, and hands it to
     * the manager through setCurrentPlaylist before the intent is sent. The intent carries the
     * track array resource ids and asks for a save after expanding. The result arrives as
     * PLAYLIST_EXPANDED in PlaylistManagerReceiver, which also hides the progress indicator.
     */
    void savePlaylistAndExpand() {
        Intent intent = new Intent(
                "com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.Audio454368.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio454368_PlaylistManager.class);
        final Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_URL;
        expander.type = Playlist.Type.AUTOMATIC;
        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio454368_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio454368_track_files);

        intent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio454368_track_titles);

        intent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio454368_track_descriptions);

        intent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio454368_track_types);

        intent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.PlaylistManager.extra.FILENAME",
                "Audio454368_playlist.json");

        intent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        // Give feedback that something is in progress
        showRefreshAction();
    }

    /**
     * The playlist is passed through a static slot on the manager, not through the intent, so
     * setCurrentPlaylist must run before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.Audio454368.PlaylistManager.action.SAVE",
                null, this, Audio454368_PlaylistManager.class);
        intent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.PlaylistManager.extra.FILENAME",
                "Audio454368_playlist.json");
        Audio454368_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist. It then scrolls to the
     * saved row. When the service is connected, it consumes any pending auto-play request, but
     * starts playback only when the service is stopped, or paused on another playlist. Example:
     * autoStart true and the service paused on this same playlist, so nothing plays and autoStart
     * is cleared.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Audio454368.this,
                    Audio454368.this,
                    Audio454368.this,
                    playlist,
                    R.layout.audio_list_row_audio454368));
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences listState =
                getPreferences(MODE_PRIVATE);
        if (listState != null) {
            // Defaults to row 0 when no position was saved.
            int index = listState.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                final Playlist svcPlaylist = audioService.getPlaylist();
                boolean isCurrentPlaylist = playlist.isSame(svcPlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoStart) {
                final Playlist svcPlaylist = audioService.getPlaylist();
                boolean isCurrentPlaylist = playlist.isSame(svcPlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // Neither request is pending, so there is nothing to clear.
                return;
            }
            autoStart = false;
        }
    }

    /**
     * Gives newPlaylist to the service while keeping the track the service is on. When the
     * service's playlist differs from the activity's old one but isSame as the new one, the
     * current index is carried over. If that index is -1 or points to a different item, the
     * current item is looked up in the new list by item and then by URL. A service playlist
     * unrelated to the new one is left untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.validate();
                if (!svcPlaylist.matches(playlist)) {
                    if (!svcPlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    // Keep the service's current track selected in the new playlist
                    int index = svcPlaylist.getCurrentIndex();
                    // Example: the service is on index 4, but the reloaded list moved that track
                    // to index 6; areSame fails, so indexOf finds 6 and that becomes the current
                    // index.
                    if ((index == -1)
                            || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's state so the new playlist records whether it is playing,
                // paused or stopped.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playlistIndex = 0;
        }
    }

    /**
     * True when the screen offers a refresh action; onCreateOptionsMenu removes the refresh item
     * when it is false. Saved across recreation.
     */
    private boolean needRefreshAction;

    private MenuItem refreshItem;
    private boolean startProgressWhenReady;

    /**
     * Whether the track arrays need expansion through the manager. It decides between async
     * loading and a direct build, and whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Sets up controls and the list, restores saved dialog and title state, decides on auto-play,
     * then either asks the manager to load the playlist or builds it directly from the track
     * arrays.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio454368_activity_title);

        // Inflate the player controls
        ViewStub playerControls = (ViewStub) findViewById(R.id.music_controls);
        if (playerControls != null) {
            playerControls.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            // onToolbarSwatchReady later looks up that root as R.id.music_controls.
            playerControls.setInflatedId(View.NO_ID);

            View view = playerControls.inflate();
            if (view == null) {
                playerControls.setVisibility(View.GONE);
            }
        }

        // The buttons are cached in fields so updatePlayPauseButtons can switch their visibility
        // without a lookup each time.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(Audio454368.this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(Audio454368.this);
        }

        ImageButton ib = (ImageButton) findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(Audio454368.this);
        }
        ib = (ImageButton) findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(Audio454368.this);
        }
        ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(Audio454368.this);
        }
        ib = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(Audio454368.this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView is looked up without a null check, so the layout set by setContentView
        // must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (activityId == -1) {
            // Set the ID of the activity (the index of its menu item)
            activityId = ActivityIdResolver.getActivityId(this);
        }

        boolean trackInfoPending;
        if (savedState != null) {
            trackInfoPending = savedState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                // A fetch interrupted by recreation counts as pending track info, which shortens
                // the playlist age limit below.
                trackInfoPending = true;
            }
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        final Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Auto-start applies only on a fresh launch not opened from the notification. Example:
            // a first launch with no extras gives autoPlayTrack -1 and autoStart true, so track 0
            // starts once the service connects.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoStart = ((savedState == null) && !fromNotification);

        // When the manager is not already loading, an expandable playlist is requested
        // asynchronously. Otherwise the playlist is built here from the four resource arrays and
        // shown at once.
        if (!Audio454368_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio454368_track_types,
                    R.array.Audio454368_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // An age of 0 is passed instead of a day while the track info dialog
                // is showing or being fetched.
                requestPlaylistLoad(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                final Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_URL;
                final Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Audio454368_track_files,
                        R.array.Audio454368_track_titles,
                        R.array.Audio454368_track_descriptions,
                        R.array.Audio454368_track_types);
                tracks.type = Playlist.Type.AUTOMATIC;
                tracks.playlistMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            // On recreation, the saved flags already hold these values, so they are recomputed
            // only on a fresh start.
            if (savedState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio454368_track_types, R.array.Audio454368_track_files);
            }
            // Shows the progress indicator again when an expansion started earlier is still
            // running.
            if (Audio454368_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout layout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, layout);

        Display display =
                ((WindowManager)
                        getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks for the default theme colors; onToolbarSwatchReady later calls this again with
        // the swatch text color.
        applyToolbarColors(-1);
    }

    /**
     * Builds the two managed dialogs: 2 shows track info and 3 shows progress while info is
     * fetched. These local ids must match the literals passed to showDialog and removeDialog and
     * the ids in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final int GETTING_TRACK_INFO_DIALOG_ID = 3;
        final int TRACK_INFO_DIALOG_ID = 2;
        Dialog dialog = null;

        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                final LayoutInflater factory =
                        LayoutInflater.from(this);

                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's child views.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                final AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);

                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }})
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }});

                dialog = builder.create();
            }
            break;
            case GETTING_TRACK_INFO_DIALOG_ID: {
                final ProgressDialog progressDialog =
                        new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the wait stops the fetch and forgets the item. removeDialog discards
                // the managed dialog, so the next showDialog(3) builds it again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });

                dialog = progressDialog;
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    private int autoPlayTrack = -1;
    private boolean autoStart;

    /**
     * Called every time a managed dialog is shown, so each showDialog(3) starts a new fetch and
     * each showDialog(2) rebinds every section from the current fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        final int TRACK_INFO_DIALOG_ID = 2;
        final int GETTING_TRACK_INFO_DIALOG_ID = 3;

        super.onPrepareDialog(id, dialog);

        switch (id) {
            case GETTING_TRACK_INFO_DIALOG_ID: {
            // pendingItem is set by the "Track info" context action and may also be restored from
            // saved state in onCreate. Live tracks query the stream server, asset tracks read tags
            // from the bundled file, and other tracks fetch tags from their URL. Every result
            // reaches the main thread before dialogs change.
            if (pendingItem != null) {
                final AudioItem track = pendingItem;
                if (track.trackType.isLive()) {
                    // Ask the server for the current on-air song artist and title
                    if (isNewTrackInfo(track.url)) {
                        pendingItem = track;
                        MetadataFetchTask task =
                                new MetadataFetchTask(new Audio454368_TrackFetchCallback(this, track));
                        metadataTask = task;
                        task.execute(new String[]{track.url});
                    } else {
                        // No new information is available
                        showTrackInfoDialog(track, Response.empty());
                    }
                } else {
                    pendingItem = track;
                    final TrackInfoListener listener = new Audio454368_TrackInfoCallback(this, track);
                    if (track.isAsset()) {
                        AssetInfoFetchTask task = new AssetInfoFetchTask(listener);

                        metadataTask = task;

                        try {
                            String url = track.url;
                            // Assets can sit in a playlist subfolder. Example: folder "tracks" and
                            // url "a.mp3" open "tracks/a.mp3", while an empty folder opens
                            // "a.mp3".
                            String folder = playlist.folder;
                            if ((folder != null) && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            AssetFileDescriptor descriptor =
                                    getAssets().openFd(url);

                            task.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Audio454368_ShowTrackInfoRunnable(this, track));
                            }
                        }
                    } else {
                        // Any other non-live track has its tags fetched from its URL on a
                        // background task.
                        TrackInfoFetchTask task = new TrackInfoFetchTask(listener);
                        metadataTask = task;
                        task.execute(new String[]{track.url});
                    }
                }
            } else if (handler != null) {
                // With nothing pending, the progress dialog is removed instead of waiting for a
                // result that will never come, and a toast says so.
                handler.post(new Audio454368_TrackInfoErrorRunnable(this));
            }
            break; }
        case TRACK_INFO_DIALOG_ID:
            // Skips filling the dialog if it was dismissed or its view was never built.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView tv;

                // Set title text
                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText(
                            ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                                    trackInfoTitle :
                                    getString(R.string.track_has_no_title));
                }

                // Set Artist Heading, line, and text
                View headingView =
                        trackInfoView.findViewById(R.id.artist_heading);
                View lineView =
                        trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Set Album Heading, line, and text
                headingView =
                        trackInfoView.findViewById(R.id.album_heading);
                lineView =
                        trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Set Year Heading, line, and text
                headingView =
                        trackInfoView.findViewById(R.id.year_heading);
                lineView =
                        trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Set Shoutcast Heading, line, and text
                headingView =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                tv =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Set Description Heading, line, and text
                headingView =
                        trackInfoView.findViewById(R.id.description_heading);
                lineView =
                        trackInfoView.findViewById(R.id.description_line);
                tv =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position once laid out
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
            break;
        default:
            break;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause; this class does not
     * read it.
     */
    private boolean configChanging;

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean resumePlayback = true;

            if ("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.Audio454368.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Playback resumes only when the service exists and has no playlist or one isSame
                // as the old one; this also keeps the direct audioService calls below from running
                // on null.
                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSame(playlist))) {
                    resumePlayback = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.Mode shuffleMode = getShuffleMode();

                // The loaded playlist comes from the manager's static slot, not from the intent.
                Playlist loaded = Audio454368_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // A newly loaded playlist is saved straight away through the manager.
                    savePlaylist();
                    if (resumePlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                    // Rebinds the seek bar and buttons so they reflect the service against the new
                    // playlist.
                    bindPlaybackUi();
                    // Remind user there is playback if it's paused
                    if ((audioService != null) && isPlaylistInService()
                            && (audioService.getState() == AudioService.State.Paused)) {
                        startBlink();
                    }
                }
            } else if ("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.Audio454368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be loaded, so the track arrays are expanded from
                // scratch; that result returns as PLAYLIST_EXPANDED.
                savePlaylistAndExpand();
            } else if ("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.Audio454368.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSame(playlist))) {
                    resumePlayback = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.Mode shuffleMode = getShuffleMode();

                Playlist expanded = Audio454368_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (resumePlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                }

                // Expansion finished, so the progress indicator is hidden even when no playlist
                // came back.
                hideRefreshAction();
            } else if ("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.Audio454368.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do
            } else if ("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.Audio454368.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName = intent.getStringExtra(
                        "com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Only an expansion error needs UI work, since it ends the progress indicator;
                    // load and save errors are ignored here.
                    LoadState status = LoadState.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Binds to AudioService once per started period and registers the three local receivers;
     * onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent svcIntent =
                    new Intent("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.audio.action.START",
                            null, this, AudioService.class);
            // The player type extra is 0 here and in the play intents built by this class.
            svcIntent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.PLAYER_TYPE", 0);
            bindService(svcIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.broadcast.ERROR");
            // The default category is added to each filter, matching what the senders' intents are
            // expected to carry.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.Audio454368.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.Audio454368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.Audio454368.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.Audio454368.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.Audio454368.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Update any UI elements bound to state values that are initialized in the service
        bindPlaybackUi();
    }

    /**
     * Two outcomes: without the service playing this playlist, the bar is disabled and everything
     * shows zero and no_track. Otherwise duration, position, title and buttons are read from the
     * service. It also re-attaches the touch listener.
     */
    private void bindPlaybackUi() {
        SeekBar seekBar =
                (SeekBar) findViewById(R.id.seekbar);
        this.seekBar = seekBar;
        if (seekBar != null) {
            if ((audioService == null) || !isPlaylistInService()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(getString(R.string.no_track));
                this.stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);

            if (audioService.isTrackLoaded()) {
                seekBar.setMax(audioService.getDuration());

                // The service's text replaces the title only when no real title is showing, so an
                // error or stream title set by a broadcast is kept.
                if ((titleView == null) || (statusText == null) ||
                        statusText.equals(getString(R.string.no_track))) {
                    this.setTrackTitle(audioService.getNowPlayingText());
                }

                String timeString;

                int position = audioService.getCurrentPosition();
                // -1 means the position is unknown; the bar and label then show zero.
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeString = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    timeString = "0:00";
                }
                this.setCurrentTimeText(timeString);

                int totalTime = audioService.getDuration();
                if (totalTime != -1) {
                    timeString = TimeFormatter.format(totalTime);
                } else {
                    timeString = "0:00";
                }
                this.setTotalTimeText(timeString);

                if (audioService.isPlaying()) {
                    // Starts the one-second polling loop in progressRunnable, which reschedules
                    // itself while the service keeps playing.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar,
                                              int progress, boolean fromTouch) {
                    // Only user drags seek; progress set by code calls this with fromTouch false.
                    // The label follows the drag even when the service is on another playlist, but
                    // only this playlist's track is seeked.
                    if (fromTouch && (audioService != null)) {
                        if (isPlaylistInService()) {
                            audioService.seekTo(progress);
                        }
                        Audio454368.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing a track of this
     * activity's playlist, so play shows when another screen's playlist is playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isPlaylistInService()) {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }

            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }

            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Polls the position once a second while the service plays and stops rescheduling itself as
     * soon as it is not playing; POSITION_CHANGED broadcasts also move the bar between polls.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                SeekBar seekBar = Audio454368.this.seekBar;
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds, unregisters the receivers and drops cached views. Playback itself keeps running in
     * the service.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio454368_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whenever bindService was called, even if the connection never arrived, so each
        // bind has its unbind.
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These cached views are found again on the next use after the activity restarts.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // A fetch still running would call back into a destroyed activity, so it is cancelled
        // here.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Save current list position and playback state
        savePlaybackState();
        configChanging = false; // Possibly already set by onRetainCustomNonConfigurationInstance()
    }

    /**
     * Each key written here is read back in onCreate under exactly the same string, so renaming
     * one side alone loses that value.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read only while the info dialog is showing; otherwise no position
        // is written and onCreate reads 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);

        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * When returning to a stopped screen with an expandable playlist: status EXPANDED expands
     * again and returns, and status SAVED reloads the saved file with a one-day age limit. Other
     * states leave the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();
            final LoadState status = Audio454368_PlaylistManager.getStatus(this);
            if (status == LoadState.EXPANDED) {
                savePlaylistAndExpand();
                return;
            }
            if (status == LoadState.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Stores the first fully visible row so refreshPlaylistView can scroll back to it; -1, meaning
     * no row fully visible, becomes 0. Nothing is written when the layout manager is missing.
     */
    private void savePlaybackState() {
        int listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // moves on.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio454368_activity_title);
    }

    /**
     * A swatch of -1 means none; the controls background keeps its color and only the text and
     * icon colors are updated.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchPrimaryColor, int titleTextColor) {
        if (swatchPrimaryColor != -1) {
            toolbarColor = swatchPrimaryColor;
            final LinearLayout layout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(titleTextColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private int lastRotation = -1;
    private final Handler handler = new Handler();

    /**
     * A missing telephony service counts as phone capable; only a device reporting PHONE_TYPE_NONE
     * is excluded.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Below Android M no special grant is needed to change system settings, so this is always true
     * there.
     */
    private boolean canWriteSettings() {
        return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this));
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by
     * requestWriteSettingsPermission. If the grant was given, the stored request moves on to the
     * storage check. Example: a pending type 1 for row 4 calls requestStoragePermission(1, 4).
     * Without the grant the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if ((pendingType != -1) && (pendingItemIndex != -1)) {
                        requestStoragePermission(pendingType, pendingItemIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingItemIndex = -1;
                }
                break;
            }
            default: {
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the sound type from requestStoragePermission, and the row comes from
     * pendingItemIndex saved then. The pending request is cleared after any result, including
     * codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array, as when the prompt is interrupted, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Explains why settings access is needed. OK opens the system screen that controls this app's
     * write-settings grant, with request code 50; Cancel or dismissal forgets the request.
     */
    private void requestWriteSettingsPermission(final int type, final int itemIndex) {
        pendingType = type;
        pendingItemIndex = itemIndex;

        final DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE: // OK
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI must name this app's package, or the settings
                                // screen opens for the wrong app.
                                intent.setData(Uri.parse("package:com.SE.droid.Viki.Salamor.Cinta.Beda.Agama"));
                                startActivityForResult(intent, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE: // Cancel
                            default:
                                pendingType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

        final DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingItemIndex = -1;
                    }
                };

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * Negative positions are ignored, so only real rows start playback.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id is the row position;
     * onContextItemSelected decodes both. Track info is offered only when the row has an item, and
     * ringtone only on phone-capable devices.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu,
                                    int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6,
                        position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isPhoneCapable()) {
                menu.add(1,
                        position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2,
                        position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3,
                        position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4,
                        position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop go to the service as intents. Previous and next go through the service
     * when it plays this playlist, and otherwise only move the local cursor and refresh the list.
     * The shuffle and repeat icons cycle their modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play always hands this playlist to the service first and starts at the current
                // index, or at 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playlistIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAudioEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlaylistInService()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.movePrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlaylistInService()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.moveNext(Playlist.MoveType.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle icon toggles between the two modes based on the stored preference, not
            // on the playlist's field.
            if (getShuffleMode() == Playlist.Mode.SEQUENTIAL) {
                applyShuffleMode(Playlist.Mode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            applyShuffleMode(Playlist.Mode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
            // step.
            switch (getRepeatMode()) {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item ID is the list index, set in onCreateItemContextMenu()
        int listIndex = item.getItemId();
        if (listIndex == -1) {
            return super.onContextItemSelected(item);
        }
        Intent serviceIntent;
        Intent shareIntent;
        PendingIntent pendingIntent;

        // The group ID identifies the selected action
        switch (item.getGroupId()) {
            // Setting pendingItem and then showing dialog 3 starts the fetch, because
            // onPrepareDialog launches it from pendingItem.
            case 6: // Track info
                if (playlist != null) {
                    AudioItem thisItem = playlist.getItem(listIndex);
                    if (thisItem != null) {
                        thisItem.trackType.isLive();
                        pendingItem = thisItem;
                        showDialog(3);
                    }
                }
                return true;
            // The three sound actions check the write-settings grant first and storage access
            // second; each step continues to the next when its grant arrives.
            case 1: // Ringtone
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, listIndex);
                    } else {
                        requestWriteSettingsPermission(1, listIndex);
                    }
                }
                return true;
            case 2: // Notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, listIndex);
                    } else {
                        requestWriteSettingsPermission(2, listIndex);
                    }
                }
                return true;
            case 3: // Alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, listIndex);
                    } else {
                        requestWriteSettingsPermission(3, listIndex);
                    }
                }
                return true;
            // Shares the row's text; when that text is empty, the activity title is used in the
            // listening_to format.
            case 4: // Share
                if (shareMenuEnabled) {
                    shareIntent = null;
                    if (playlist == null) {
                        Toast.makeText(Audio454368.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    } else {
                        AudioItem thisItem = playlist.getItem(listIndex);
                        if (thisItem == null) {
                            Toast.makeText(Audio454368.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            String nowPlayingText = getNowPlayingText(thisItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                        ActivityIdResolver.getActivityTitle(Audio454368.this, activityId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            // Downloads the track and plays it when done. The play intent is wrapped in a
            // PendingIntent that the cache service fires later. It carries the playlist id, the
            // manager prefix, the title and a second PendingIntent for reloading the playlist.
            // Each PendingIntent takes a fresh id from DownloadNotificationIds, so different
            // requests are not merged into one.
            case 11: // Download and play
                if (playlist != null) {
                    AudioItem thisItem = playlist.getItem(listIndex);
                    if ((thisItem != null) &&
                            thisItem.isDownloadable() &&
                            !thisItem.trackType.isLive()) {
                        final int requestCode = DownloadNotificationIds.nextId();
                        final Playlist currentPlaylist = playlist;
                        final String trackTitle = thisItem.title;
                        serviceIntent = new Intent("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.audio.action.PLAY",
                                null, this, AudioService.class);
                        serviceIntent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.TRACK_INDEX", listIndex);
                        serviceIntent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            serviceIntent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        serviceIntent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio454368_PlaylistManager.getActionPrefix());
                        if ((trackTitle != null) && !trackTitle.isEmpty()) {
                            serviceIntent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.TITLE",
                                    trackTitle);
                        }
                        Intent loadPlaylistIntent =
                                Audio454368_PlaylistManager.createLoadIntent(this, "Audio454368_playlist.json");
                        serviceIntent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        DownloadNotificationIds.nextId(),
                                        loadPlaylistIntent,
                                        0));
                        pendingIntent =
                                PendingIntent.getService(
                                        this,
                                        requestCode,
                                        serviceIntent,
                                        0);
                        if (pendingIntent != null) {
                            // With the cache service bound the download starts by direct call;
                            // otherwise the same request is sent as a DOWNLOAD intent with
                            // auto-play on.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(
                                        thisItem.url,
                                        false,
                                        true,
                                        pendingIntent);
                            } else {
                                Intent svcIntent =
                                        new Intent("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                svcIntent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.FROM_URI",
                                        thisItem.url);
                                svcIntent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.AUTOPLAY", true);
                                svcIntent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(svcIntent);
                            }

                            getAudioEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            // Plain download with auto-play off, by direct call when the cache service is bound
            // and by intent otherwise.
            case 12: // Download
                if (playlist != null) {
                    AudioItem thisItem = playlist.getItem(listIndex);
                    if ((thisItem != null) &&
                            thisItem.isDownloadable() &&
                            !thisItem.trackType.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(thisItem.url);
                            return true;
                        }
                        final Intent downloadIntent =
                                new Intent("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                        downloadIntent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.FROM_URI",
                                thisItem.url);
                        downloadIntent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                return true;
            // Cancelling needs the bound cache service; without it the choice does nothing.
            case 13: // Cancel the download
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem thisItem = playlist.getItem(listIndex);
                    if (thisItem != null) {
                        audioCacheService.cancelDownload(thisItem.url);
                    }
                }
                return true;
            case 14:
            case 15: // Play
                playTrackAt(listIndex);

                getAudioEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only on the row the service is currently playing from this same
            // playlist; other rows are ignored.
            case 16: // Pause
                if ((audioService != null) &&
                        (playlist != null) &&
                        playlist.isSame(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(listIndex)) {
                    audioService.playlistIndex = 0;
                    audioService.setAutoAdvance(false);

                    serviceIntent =
                            new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                return true;
            case 17: // Stop
                if ((audioService != null) &&
                        (playlist != null) &&
                        playlist.isSame(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(listIndex)) {
                    audioService.playlistIndex = 0;
                    audioService.setAutoAdvance(false);

                    serviceIntent =
                            new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                return true;
            // On the row the service is playing, the track seeks to 0 and its stored progress is
            // reset. On any other row only the stored progress is reset, which needs the cache
            // service.
            case 18: // Restart from the beginning
                if ((audioService != null) && (playlist != null)) {
                    boolean updateAdapter = false;
                    if (playlist.isSame(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(listIndex)) {
                        audioService.playlistIndex = 0;
                        audioService.setAutoAdvance(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(listIndex), 0);
                        }
                        updateAdapter = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(listIndex), 0);
                        updateAdapter = true;
                    }

                    if (updateAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes by direct call when the cache service is bound, otherwise through a DELETE
            // intent.
            case 19: // Delete downloaded file
                if (playlist != null) {
                    AudioItem thisItem = playlist.getItem(listIndex);
                    if (thisItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(thisItem.url);
                            return true;
                        }
                        final Intent deleteIntent =
                                new Intent("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                        deleteIntent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.FROM_URI",
                                thisItem.url);
                        startService(deleteIntent);
                    }
                }
                return true;
            default:
                break;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Share text is chosen in order: the service's now-playing text plus the station URL, then the
     * activity's current item, then the activity title. Stop, the mode submenus, the current-track
     * notice and refresh are also handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent shareIntent;
        Intent svcIntent;
        String nowPlayingText = "";

        switch (item.getItemId()) {
            case R.id.share:
                if ((audioService != null) && audioService.isTrackLoaded()) {
                    final String currentTrackTitle = audioService.getNowPlayingText();
                    if ((currentTrackTitle != null) &&
                            (currentTrackTitle.length() > 0) &&
                            !currentTrackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText =
                                getString(R.string.listening_to, currentTrackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isStation()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            ActivityIdResolver.getActivityTitle(Audio454368.this, activityId));
                }

                shareIntent =
                        new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    svcIntent =
                            new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                    startService(svcIntent);
                }
                handled = true;
                break;
            // The shuffle choices leave handled false, so super is asked as well after the mode is
            // applied.
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.Mode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.Mode.SEQUENTIAL, null);
                break;
            // The repeat choices do nothing without a playlist and then fall through to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the list position first, then rebuilds the playlist through the manager, which
            // shows the progress indicator.
            case R.id.refresh:
                savePlaybackState();
                savePlaylistAndExpand();
                getAudioEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * Places the share action in the toolbar or removes it, keeps the refresh item for the
     * progress indicator or removes it, and replays a progress request made before the menu
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem menuItemAction = menu.findItem(R.id.share);

            if (menuItemAction != null) {
                menuItemAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItemAction != null) {
                    menuItemAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItemAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens, so they stay in step with the toolbar icons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.Mode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Loads the content ad again into the same layout used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout layout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, layout);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissal
     * goes to the cancel listener.
     */
    private void showPermissionDialog(final String msg,
                                      final DialogInterface.OnClickListener listener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder builder =
                new AlertDialog.Builder(this);

        builder.setMessage(msg).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        final AlertDialog dialog = builder.create();

        dialog.show();
    }
}
