/*
 * Drives an audio playlist screen: it shows a Playlist in a RecyclerView, controls playback
 * through a bound AudioService, and loads, expands and saves the list by sending intents to
 * Audio454343_PlaylistManager and handling its local broadcasts. onCreate builds or requests the
 * list, onStart binds the service and registers the receivers, and onStop saves, unbinds and
 * unregisters, so uses of audioService check it for null until onServiceConnected runs. Most
 * controls follow the service only while isPlayingCurrentPlaylist holds and otherwise fall back to
 * an idle look. Shuffle and repeat modes persist in getPrefs, the scroll position in
 * getPreferences, and dialog state in the saved Bundle. Context menu items set sounds after
 * permission steps, share text, show track info through dialogs 3 and 2, and drive
 * AudioCacheService downloads.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

public class Audio454343 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnCreateItemContextMenuListener {
	private static boolean defaultFlag = true;
	/**
	 * Static, so one checker serves every instance of this activity; isParentReachable passes it
	 * this activity and the argument "material".
	 */
	private static AndromoActivity.NavigationChecker navHelper = new AndromoActivity.NavigationChecker();
	/**
	 * Starts at -1 and is resolved once in onCreate through ActivityIdResolver.getActivityId. The
	 * share fallbacks pass it to ActivityIdResolver.getActivityTitle to name this screen.
	 */
	int appColor = -1;
	private int toolbarColor;
	/**
	 * Together with pendingTrackIndex, remembers a sound request while the write-settings screen,
	 * the rationale dialog or the permission prompt is open: code 1 ringtone, 2 notification or 3
	 * alarm, plus the playlist row. -1 in either means nothing is pending, and onActivityResult
	 * retries only when both are set.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Last text passed to setTrackTitleText, kept even when the title view is missing. It is saved
	 * under StatusText and compared with the no_track string to decide whether a service update
	 * may overwrite the title.
	 */
	private String statusText;
	private Toast toast = null;
	/**
	 * Null until onServiceConnected runs and again after onDestroy, so each use checks it first.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * accentColor and iconTint share one start value until applyToolbarTheme replaces them.
	 * accentColor tints the transport buttons, the title and time texts and any active shuffle or
	 * repeat indicator; iconTint tints those indicators when idle.
	 */
	private int accentColor = -536870913;
	private int iconTint = -536870913;
	/**
	 * serviceBound turns true only in onServiceConnected, while serviceBindRequested is set as
	 * soon as bindService is called. onStart binds only when both are false, and onStop clears
	 * both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Read and flipped by the blink runnable; its value only decides which visibility the next
	 * tick applies.
	 */
	private boolean timeVisible = false;
	/**
	 * Created while the activity is constructed, so posted runnables run on the main thread;
	 * showTrackInfo can therefore be called from any thread and still update dialogs on the main
	 * one.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Row to start playing, taken from the launching intent's AutoPlayTrack extra; -1 means none.
	 * Whichever of onServiceConnected or refreshRecyclerAdapter uses it first resets it, so a
	 * launch starts at most one track from it.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Content of the track info dialog (id 2). showTrackInfo fills these fields and
	 * onPrepareDialog reads them. They are written to and restored from the saved Bundle, so the
	 * dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched for dialog 3. It is saved under GettingTrackInfo, so
	 * onCreate treats a recreated activity as still fetching.
	 */
	AudioItem pendingItem;
	/**
	 * The running fetch; the progress dialog's cancel and onDestroy both cancel it.
	 */
	MetadataTask pendingTask;
	/**
	 * Url compared by isNewHtml before a live stream's metadata is fetched; kept across recreation
	 * under the key LastBad7Html.
	 */
	volatile String lastBadHtml;
	/**
	 * True from showTrackInfo until the dialog's OK button or cancel; also restored from the
	 * Bundle.
	 */
	boolean showingTrackInfo;
	/**
	 * Whether the track arrays describe an expandable playlist, as Playlist.isExpandable reports.
	 * It decides whether onRestart reloads and onStop saves through the playlist manager.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onCreate on a fresh launch not opened from a notification. It asks for row 0 to play
	 * once the list and the service are both ready, and is cleared when that decision is made.
	 */
	private boolean autoPlayPending;
	private boolean cacheBound;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action, present only when needRefresh held at menu creation. progressWhenReady
	 * records a request to expand it made before the menu existed, and onCreateOptionsMenu honours
	 * it.
	 */
	private MenuItem refreshItem;
	private boolean progressWhenReady;
	/**
	 * Set for expandable playlists and saved under NeedRefreshAction; it decides whether the
	 * refresh item stays in the options menu.
	 */
	private boolean needRefresh;
	/**
	 * The list shown in the RecyclerView. It can be a different object from the service's list;
	 * isSame compares the two, and onServiceConnected or a playlist broadcast can swap in another
	 * instance.
	 */
	private Playlist playlist;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private View trackInfoView;
	/**
	 * Cancelled and dropped in onStop; doInBackground checks isCancelled between rows.
	 */
	private CacheSyncTask cacheSyncTask;
	private AudioCacheControl pendingBinding;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Receives the AudioService binding started by onStart or playTrackAt.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The binder carries the service as serviceReference. Once it is stored,
			// refreshPlayerControls redraws the seek bar, times, title and buttons against it.
			audioService = (AudioService) ((AudioServiceBinder) iBinder).serviceReference.get();
			serviceBound = true;
			refreshPlayerControls();

			// While playback is paused, the current time blinks.
			if (Audio454343.this.audioService != null && Audio454343.this.isPlayingCurrentPlaylist() && Audio454343.this.audioService.getState() == AudioService.State.Paused) {
				if (blinkTimer != null)
					blinkTimer.start();
			}

			// Nothing below runs without a local playlist; PlaylistManagerReceiver syncs the
			// service when the list arrives later.
			if (playlist != null
					&& Audio454343.this.audioService != null) {

				// A service with no list or an empty one adopts this screen's list, at index 0 and
				// with auto-advance off.
				Playlist playlist1 = audioService.getPlaylist();
				if (playlist1 == null || playlist1.size() == 0) {
					Audio454343.this.audioService.setPlaylist(
							Audio454343.this.playlist);
					Audio454343.this.audioService.playlistIndex = 0;
					Audio454343.this.audioService.setAutoAdvance(false);
				} else {
					// When the service already holds this same list, the local field takes the
					// service's instance so position and state come from the player, and the
					// adapter is pointed at it. A different list is left alone.
					if (Audio454343.this.playlist.isSame(
							playlist1)) {
						Audio454343.this.playlist = playlist1;
						Audio454343.this.audioService.playlistIndex = 0;
						Audio454343.this.audioService.setAutoAdvance(false);
						PlaylistAdapter playlistadapter1 = (PlaylistAdapter) recyclerView.getAdapter();
						if (playlistadapter1 != null) {
							playlistadapter1.setPlaylist(playlist1);
						}
					}
				}

				// An explicit AutoPlayTrack row wins over the fresh-launch default of row 0, and
				// both flags are cleared so the start happens once. Example: AutoPlayTrack 3 plays
				// row 3 and also drops autoPlayPending.
				if (Audio454343.this.autoPlayTrack >= 0) {
					playTrackAt(Audio454343.this.autoPlayTrack);
					Audio454343.this.autoPlayTrack = -1;
					Audio454343.this.autoPlayPending = false;
				} else {
					if (Audio454343.this.autoPlayPending) {
						playTrackAt(0);
						Audio454343.this.autoPlayPending = false;
					}
				}
			}
			// The icons follow the saved modes in getPrefs, not the service's own list.
			updateShuffleIcon(Audio454343.this.getSavedShuffleMode());
			updateRepeatIcon(Audio454343.this.getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName componentname) {
			serviceBound = false;
		}

	};
	/**
	 * Receives the AudioCacheService binding; cacheBound mirrors the connection state.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			audioCacheService = (AudioCacheService) ((AudioServiceBinder) iBinder).serviceReference.get();
			cacheBound = true;
			// The current file is set first and mergeAndDelete is then given the per-activity file
			// name, so the merge runs with the shared file already selected.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio454343_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentname) {
			cacheBound = false;
			// pendingBinding is dropped together with the connection.
			pendingBinding = null;
		}

	};
	// Makes the current time text blink while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		// Each tick flips visibility. timeVisible is toggled after
		// it is applied, so successive ticks alternate.
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (timeVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}

	});
	/**
	 * Updates the seek bar and the current time once, then reposts itself every 1000 ms while the
	 * service reports playing. The chain ends on the first tick after playback stops;
	 * refreshPlayerControls starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				int i = audioService.getCurrentPosition();
				// -1 means the service has no position, and the text then shows 0:00.
				if (i != -1) {
					seekBar.setProgress(i);
					setCurrentTimeText(TimeFormatter.format(i));
				} else {
					seekBar.setProgress(i);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(Audio454343.this.progressUpdater, 1000L);
			}
		}

	};

	public Audio454343() {
	}

	/**
	 * Builds the share text. For example, title "Song", artist "A" and album "B" give "Song (A,
	 * B)", and an album alone gives "Song (B)". A station appends a space and its url.
	 * Without a title the url alone is used, station or not. A null item gives an empty part.
	 * The result is always wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem audioitem) {
		String description = "";
		if (audioitem != null) {
			String title = audioitem.title;
			if (title != null && title.length() > 0) {
				String artist = audioitem.artist;
				String album = audioitem.album;
				String year = audioitem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				String titleText;
				// With only a title the plain title is used. Example: title Song with year 1999
				// alone gives Song (1999); artist A with year 1999 gives Song (A, 1999); artist A,
				// album B and year 1999 give Song (A, B, 1999).
				if (!hasArtist && !hasAlbum && !hasYear) {
					titleText = title;
				} else {
					titleText = title + " (";
					if (hasArtist) {
						titleText = titleText + artist;
						if (hasAlbum) {
							titleText = titleText + ", " + album;
						}
						if (hasYear) {
							titleText = titleText + ", " + year;
						}
					} else if (hasAlbum) {
						titleText = titleText + album;
						if (hasYear) {
							titleText = titleText + ", " + year;
						}
					} else if (hasYear) {
						titleText = titleText + year;
					}
					titleText = titleText + ")";
				}

				if (audioitem.isStation()) {
					String prefix = titleText;
					if (prefix.length() > 0) {
						prefix = titleText + " ";
					}
					description = prefix + audioitem.url;
				} else {
					description = titleText;
				}
			} else {
				String url = audioitem.url;
				if (url != null && url.length() > 0) {
					description = audioitem.url;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * The request code is 1 ringtone, 2 notification or 3 alarm. Both values are
	 * stored first so the permission result or the rationale dialog can finish the job. Paths that
	 * end the request reset them to -1.
	 */
	private void setRingtoneWithPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// Storage write access is checked before SetRingtoneService is started.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				android.content.DialogInterface.OnClickListener onclicklistener = new android.content.DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// The positive button asks for the permission and keeps the pending
						// values for onRequestPermissionsResult. Any other button drops the
						// request.
						switch (which) {
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								return;

							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio454343.this, new String[]{
										Manifest.permission.WRITE_EXTERNAL_STORAGE

								}, pendingRequestCode);
								return;

							case DialogInterface.BUTTON_NEGATIVE:
								break;
						}
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}

				};
				android.content.DialogInterface.OnCancelListener oncancellistener = new android.content.DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}

				};
				showConfirmDialog(getString(R.string.file_save_permission_request), onclicklistener, oncancellistener);
				return;
			}
			// No rationale is needed, so the system prompt is shown with requestCode itself.
			// onRequestPermissionsResult then maps that code to a sound type and uses
			// pendingTrackIndex.
			ActivityCompat.requestPermissions(this, new String[]{
					Manifest.permission.WRITE_EXTERNAL_STORAGE

			}, requestCode);
			return;
		}
		// Storage access is already granted, so the sound is set straight away. Code 3 becomes
		// sound type 4, and any other code does nothing; either way the pending pair is cleared.
		switch (requestCode) {
			case 1:
				setAsSound(trackIndex, 1);
				break;

			case 2:
				setAsSound(trackIndex, 2);
				break;

			case 3:
				setAsSound(trackIndex, 4);
				break;

			default:
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Starts Audio454343_PlaylistManager with a LOAD request for Audio454343_playlist.json and
	 * passes l as the max age in milliseconds. PlaylistManagerReceiver handles the PLAYLIST_LOADED
	 * and PLAYLIST_NOT_LOADED broadcasts, and the latter leads to expandPlaylist.
	 */
	private void startPlaylistLoad(long l) {
		Intent intent = new Intent("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.Audio454343.PlaylistManager.action.LOAD", null, this, Audio454343_PlaylistManager.class);
		intent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.PlaylistManager.extra.FILENAME", "Audio454343_playlist.json");
		intent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
		startService(intent);
	}

	/**
	 * Clears pendingTask and pendingItem at once. Then, on the handler's thread, it closes the
	 * progress dialog (3), fills the trackInfo fields and opens the info dialog (2). A null or
	 * Response.empty() response leaves only the item's title and description. Artist, album and
	 * year are always emptied here, and the description always comes from the item.
	 */
	void showTrackInfo(final AudioItem item, final Response response) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public final void run() {
					String streamInfo;
					removeDialog(3);
					if (response != null && response != Response.empty()) {
						String newline = System.getProperty("line.separator");
						String title;
						StringBuilder stringbuilder;
						StringBuilder info;
						if (response.getSongTitle().length() > 0) {
							// With a song title, the title text is the track title, a blank line,
							// then the song title.
							title = item.title + newline + newline + response.getSongTitle();
						} else {
							title = item.title;
						}
						trackInfoTitle = title;
						// Builds the status as online or offline, current and unique listeners,
						// peak, max and bitrate, one per line, with no separator after the last.
						stringbuilder = (new StringBuilder()).append(getString(response.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline);
						info = stringbuilder.append(getString(R.string.metadata_current_listeners, response.currentListeners, response.uniqueListeners)).append(newline);
						info = info.append(getString(R.string.metadata_peak_listeners, response.peakListeners)).append(newline);
						info = info.append(getString(R.string.metadata_max_listeners, response.maxListeners)).append(newline);
						streamInfo = info.append(getString(R.string.metadata_bitrate, response.bitrate)).toString();
					} else {
						trackInfoTitle = item.title;
						streamInfo = "";
					}
					trackInfoShoutcast = streamInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.url);
				}

			});
		}
	}

	/**
	 * SEQUENTIAL resets the drawable and tints it with iconTint. The default branch does the same
	 * for any other mode value and returns early.
	 */
	private void updateShuffleIcon(com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.Playlist.Mode playlistmode) {
		ImageButton imagebutton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imagebutton != null) {
			int i;
			switch (playlistmode) {
				case SEQUENTIAL:
					imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					i = iconTint;
					break;

				// Shuffle keeps the drawable already shown and only switches the tint to
				// accentColor.
				case SHUFFLE:
					i = accentColor;
					break;

				default:
					imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imagebutton.setColorFilter(iconTint, android.graphics.PorterDuff.Mode.SRC_IN);
					return;
			}
			imagebutton.setColorFilter(i, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Writes the mode to the local list and to the service's list, updates the icon and stores the
	 * mode name under PLAYLIST_MODE in getPrefs. s is toasted only when it is non-empty, so the
	 * options menu passes null to switch silently.
	 */
	private void setShuffleMode(com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.Playlist.Mode playlistmode, String s) {
		if (playlist != null) {
			playlist.playlistMode = playlistmode;
			if (playlistmode == com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.Playlist.Mode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist playlist2;
		if (audioService != null) {
			playlist2 = Audio454343.this.audioService.getPlaylist();
		} else {
			playlist2 = null;
		}
		if (playlist2 != null) {
			playlist2.playlistMode = playlistmode;
			// The local list was just shuffled, so the service's list is shuffled on its own only
			// when it does not match the local one, or when there is no local list at all.
			if (playlistmode == com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.Playlist.Mode.SHUFFLE
					&& (playlist != null ? !playlist2.matches(playlist) : true)) {
				playlist2.shuffle();
			}
		}
		updateShuffleIcon(playlistmode);
		SharedPreferences sharedpreferences = getPrefs();

		if (sharedpreferences != null) {
			android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistmode.name());
				editor.commit();
			}
		}
		if (s != null && s.length() > 0)
			showToast(s);
	}

	private void updateRepeatIcon(com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.Playlist.RepeatMode repeatmode) {
		ImageView imageview = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageview != null) {
			int i;
			switch (repeatmode) {
				case OFF:
					imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					i = iconTint;
					break;

				case ONE_TRACK:
					imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					i = accentColor;
					break;

				case ALL_TRACKS:
					imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageview.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					i = accentColor;
					break;

				default:
					imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageview.setColorFilter(iconTint, android.graphics.PorterDuff.Mode.SRC_IN);
					return;
			}
			imageview.setColorFilter(i, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Same steps as setShuffleMode but under REPEAT_MODE. The service takes the mode through
	 * setRepeatMode, while the local list's field is set directly.
	 */
	private void setRepeatMode(com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.Playlist.RepeatMode repeatmode, String s) {
		if (audioService != null)
			audioService.setRepeatMode(repeatmode);
		if (playlist != null)
			playlist.repeatMode = repeatmode;
		updateRepeatIcon(repeatmode);
		SharedPreferences sharedpreferences = getPrefs();
		if (sharedpreferences != null) {
			android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatmode.name());
				editor.commit();
			}
		}
		if (s != null && s.length() > 0)
			showToast(s);
	}

	/**
	 * One listener serves both buttons and tells them apart by its which argument. Cancelling the
	 * dialog goes to the cancel listener, so callers clear pending state in both.
	 */
	private void showConfirmDialog(String s, android.content.DialogInterface.OnClickListener onclicklistener, android.content.DialogInterface.OnCancelListener oncancellistener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
	}

	/**
	 * Pause shows only when flag is true and the service plays this activity's playlist. Otherwise
	 * play shows.
	 */
	private void updatePlayPauseButtons(boolean flag) {
		boolean flag2 = flag && isPlayingCurrentPlaylist();
		// Views are looked up lazily and cached; a missing button is skipped and looked up again
		// on the next call.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			if (flag2)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton == null)
			return;
		if (flag2) {
			pauseButton.setVisibility(View.VISIBLE);
		} else {
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True only for a non-null url that differs from lastBadHtml.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Needs the cache service bound, a non-empty name and an existing file at the path the service
	 * gives. CacheSyncTask calls it for each cached row from its background thread.
	 */
	private boolean hasCachedFile(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Stores the request the same way setRingtoneWithPermission does, then explains why
	 * write-settings access is needed. OK opens the system settings page for this package with
	 * request code 50, and onActivityResult checks canWriteSettings before continuing with the
	 * storage step. Other buttons and cancel drop the request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		String s = getString(R.string.write_settings_permission_request);
		android.content.DialogInterface.OnClickListener onclicklistener = new android.content.DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						return;

					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.SE.droid.Viki.Salamor.Cinta.Beda.Agama"));
						startActivityForResult(intent, 50);
						return;

					case DialogInterface.BUTTON_NEGATIVE:
						break;
				}
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}

		};
		android.content.DialogInterface.OnCancelListener oncancellistener = new android.content.DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}

		};
		showConfirmDialog(s, onclicklistener, oncancellistener);
	}

	// Aligns the service's playlist with a freshly loaded one and hands it to the service
	private void syncServicePlaylist(Playlist loaded) {
		// Needs both the service and a loaded list. Example: the service plays row 4 of its copy
		// of the same list. If that copy's index still points at the playing item, row 4 is kept;
		// otherwise the item is looked up in loaded first as an item, then by url.
		if (audioService != null && loaded != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.validate();
				// When the service's list matches the local one, the index search is skipped and
				// only the state is copied. A list that neither matches nor isSame loaded leaves
				// the service untouched.
				if (!current.matches(playlist)) {
					if (!current.isSame(loaded)) {
						return;
					}
					// The service's own index is reused only while it still points at the item the
					// service is playing. Otherwise the playing item is searched for in the loaded
					// list, first as an item and then by url. -1 means it was not found.
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem audioitem = audioService.getCurrentItem();
						if (audioitem != null) {
							index = loaded.indexOf(audioitem);
							if (index == -1)
								index = loaded.indexOfUrl(audioitem.url);
						} else {
							index = -1;
						}
					}
					if (loaded.isValidIndex(index)) {
						loaded.setCurrentIndex(index);
					}
				}
				// The player state is copied whenever the service already had a list, so the new
				// list shows the same playing or paused state.
				loaded.playerState = audioService.getState();
			}
			// Also reached when the service had no list, in which case loaded is handed over
			// unchanged.
			audioService.setPlaylist(loaded);
			audioService.playlistIndex = 0;
		}
	}

	/**
	 * One Toast is reused, so quick repeated toggles replace the text instead of queuing.
	 */
	private void showToast(String s) {
		if (s != null && s.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(s);
				toast.show();
			}
		}
	}

	/**
	 * An i of -1 means no color was supplied. The accent is then read from the toolbar theme, and
	 * if that attribute is missing the previous accentColor stays. Icons get the theme's secondary
	 * text color when the theme resolves, and the accent itself otherwise.
	 */
	private void applyToolbarTheme(int i) {
		if (i == -1) {
			int k = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (k != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, k));
			}
		} else {
			accentColor = i;
		}
		iconTint = accentColor;
		int l = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (l != 0) {
			iconTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, l), accentColor);
		}
		ImageView imageview = (ImageView) findViewById(R.id.play);
		if (imageview != null) {
			imageview.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		imageview = (ImageView) findViewById(R.id.pause);
		if (imageview != null) {
			imageview.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView textview = (TextView) findViewById(R.id.track_title);
		if (textview != null)
			textview.setTextColor(accentColor);
		TextView textview1 = (TextView) findViewById(R.id.time_current);
		if (textview1 != null)
			textview1.setTextColor(accentColor);
		imageview = (ImageView) findViewById(R.id.prev);
		if (imageview != null) {
			imageview.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		imageview = (ImageView) findViewById(R.id.next);
		if (imageview != null) {
			imageview.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		// The shuffle and repeat indicators start with iconTint. updateShuffleIcon and
		// updateRepeatIcon switch active modes to accentColor, so they must run after this when
		// both change.
		imageview = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageview != null) {
			imageview.setColorFilter(iconTint, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		imageview = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageview != null) {
			imageview.setColorFilter(iconTint, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		textview = (TextView) findViewById(R.id.time_total);
		if (textview == null)
			return;
		textview.setTextColor(accentColor);
	}

	private void setTotalTimeText(String s) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(s);
	}

	/**
	 * The sound type is 1, 2 or 4. This needs mounted external storage
	 * and a playlist. Live streams cannot be set, and ringtones (type 1) are refused on devices
	 * without telephony. The work itself runs in SetRingtoneService.
	 */
	private void setAsSound(int trackIndex, int soundType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioitem = null;
				if (playlist.isValidIndex(trackIndex))
					audioitem = playlist.getItem(trackIndex);
				if (audioitem != null) {
					if (audioitem.trackType.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
						return;
					} else if (!hasTelephony() && soundType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.SetRingtoneService.AUDIO_ITEM", audioitem);
						intent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
						return;
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					return;
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}
	}

	private void setCurrentTimeText(String s) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	/**
	 * Selects row i locally, then acts only when the adapter has an item at i and the service is
	 * known. The list is handed to the service with auto-advance off, and a play intent with
	 * TRACK_INDEX i is sent. Requires recyclerView, which onCreate sets; with no service nothing
	 * starts.
	 */
	private void playTrackAt(int i) {
		if (playlist != null)
			playlist.setCurrentIndex(i);
		PlaylistAdapter playlistadapter1 = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioitem = null;
		if (playlistadapter1 != null)
			audioitem = (AudioItem) playlistadapter1.getItem(i);
		if (audioitem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playlistIndex = 0;
			audioService.setAutoAdvance(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.TRACK_INDEX", i);
			startService(intent);
			// Dropping the cached title view makes refreshPlayerControls treat the title as unset
			// and write the service's now-playing text, so the previous track's title is replaced.
			trackTitleView = null;
			// serviceBindRequested keeps onStart from binding again before
			// the connection arrives.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			} else {
				refreshPlayerControls();
				return;
			}
		}
	}

	private void setTrackTitleText(String s) {
		// statusText is updated even when no title view exists yet, so it is saved and restored
		// with the instance.
		statusText = s;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(s);
		}
	}

	/**
	 * Gives "audio_event"; toLowerCase runs on the literal each call.
	 */
	private static String buildEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only sound types 1, 2 and 4 have names. 3 or any other value throws
	 * IllegalArgumentException, so request code 3 must become 4 before it reaches setAsSound.
	 */
	private String getSoundTypeName(int soundType) {
		switch (soundType) {
			case 1:
				return getString(R.string.ringtone);

			case 4:
				return getString(R.string.alarm_sound);

			case 2:
				return getString(R.string.notification_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + soundType);
	}

	/**
	 * Builds an empty AUTOMATIC playlist shell with the saved shuffle and repeat modes and this
	 * class as owner, and stores it with setLoadedPlaylist before the intent is sent. EXPAND then
	 * goes out with the four track resource arrays and SAVE_AFTER_EXPANDING true.
	 * PlaylistManagerReceiver reads getLoadedPlaylist on PLAYLIST_EXPANDED, and the refresh item
	 * shows progress meanwhile.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.Audio454343.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio454343_PlaylistManager.class);
		com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.Playlist.PlaylistExpander playlistexpander = new com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.Playlist.PlaylistExpander(this);
		playlistexpander.path = "Audio454343/playlist_879737_495624_454343";
		playlistexpander.type = com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.Playlist.Type.AUTOMATIC;
		playlistexpander.playlistMode = getSavedShuffleMode();
		playlistexpander.repeatMode = getSavedRepeatMode();
		playlistexpander.ownerClassName = getClass().getName();
		Audio454343_PlaylistManager.setLoadedPlaylist(playlistexpander.build());
		intent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.PlaylistManager.extra.FILES_RES_ID", R.array.Audio454343_track_files);
		intent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio454343_track_titles);
		intent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio454343_track_descriptions);
		intent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio454343_track_types);
		intent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.PlaylistManager.extra.FILENAME", "Audio454343_playlist.json");
		intent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshItem();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist. It then
	 * restores the scroll position saved by savePlaylistPosition. getPreferences is this
	 * activity's own file, separate from getPrefs.
	 */
	private void refreshRecyclerAdapter() {
		if (recyclerView == null)
			return;
		if ((Audio454343.this.recyclerView.getAdapter()) == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio454343));
		} else {
			PlaylistAdapter playlistadapter1 = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistadapter1 != null)
				playlistadapter1.setPlaylist(playlist);
		}
		SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);

		if (sharedpreferences != null) {
			// Defaults to row 0 when no position was saved.
			int i = sharedpreferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(i);
		}

		if (playlist != null && audioService != null) {
			boolean sameAsService;
			// && binds tighter than ||, so play starts when the service is preparing, or when it
			// is paused on another list. Example: paused on this same list, nothing starts;
			// playing anything, nothing starts. Either way the request is used up.
			if (autoPlayTrack >= 0) {
				sameAsService = playlist.isSame(audioService.getPlaylist());
				if (audioService.isPreparing() || audioService.isPaused() && !sameAsService)
					playTrackAt(autoPlayTrack);
				autoPlayTrack = -1;
			} else {
				// Without a pending fresh-launch start nothing more happens, and autoPlayPending
				// stays false.
				if (!autoPlayPending)
					return;
				sameAsService = playlist.isSame(audioService.getPlaylist());
				if (audioService.isPreparing() || audioService.isPaused() && !sameAsService)
					playTrackAt(0);
			}
			autoPlayPending = false;
		}
	}

	/**
	 * A named file, shared by any code using this name, and separate from the activity-private
	 * file that getPreferences returns for the list position.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads REPEAT_MODE with OFF as the default; valueOf throws on a stored name that is not a
	 * RepeatMode. The local list, service and OFF fallbacks are used only when the preferences
	 * object is null.
	 */
	private com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.Playlist.RepeatMode getSavedRepeatMode() {
		com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.Playlist.RepeatMode repeatmode;
		SharedPreferences sharedpreferences = getPrefs();
		if (sharedpreferences != null) {
			String s = sharedpreferences.getString("REPEAT_MODE", com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.Playlist.RepeatMode.OFF.name());
			repeatmode = com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.Playlist.RepeatMode.valueOf(s);
		} else {
			repeatmode = null;
		}
		if (repeatmode == null) {
			if (playlist != null) {
				repeatmode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatmode = audioService.getRepeatMode();
			} else {
				repeatmode = com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.Playlist.RepeatMode.OFF;
			}
		}
		return repeatmode;
	}

	/**
	 * Same scheme as getSavedRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
	 */
	private com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.Playlist.Mode getSavedShuffleMode() {
		com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.Playlist.Mode playlistmode = null;
		SharedPreferences sharedpreferences = getPrefs();
		if (sharedpreferences != null) {
			String s = sharedpreferences.getString("PLAYLIST_MODE", com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.Playlist.Mode.SEQUENTIAL.name());
			playlistmode = com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.Playlist.Mode.valueOf(s);
		}
		if (playlistmode == null) {
			if (playlist != null) {
				playlistmode = playlist.playlistMode;
			} else if (audioService != null) {
				playlistmode = audioService.getPlaylistMode();
			} else {
				playlistmode = com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.Playlist.Mode.SEQUENTIAL;
			}
		}
		return playlistmode;
	}

	/**
	 * Stores the first fully visible row under listIndex, plus the playlist's playerState and
	 * current index, in the activity-private preferences. -1, meaning no row is fully visible, is
	 * stored as 0. Does nothing before onCreate sets layoutManager.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			int i;
			SharedPreferences sharedpreferences;
			i = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (i == -1)
				i = 0;
			sharedpreferences = getPreferences(Context.MODE_PRIVATE);
			if (sharedpreferences != null) {
				android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", i);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is bound and holds a list isSame to the local one; most controls
	 * and every service broadcast depend on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
	}

	/**
	 * Below API 23 there is no runtime grant for writing system settings, so writing is treated as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * A missing TelephonyManager counts as having telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonymanager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonymanager == null
				|| telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * If the menu has not built the refresh item yet, progressWhenReady is set so
	 * onCreateOptionsMenu expands it later. Otherwise the item is expanded now and the flag
	 * cleared.
	 */
	private void updateRefreshItem() {
		boolean flag = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			flag = false;
		}
		progressWhenReady = flag;
	}

	/**
	 * Collapses the refresh action and also cancels any deferred expand request.
	 */
	private void stopRefreshProgress() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		progressWhenReady = false;
	}

	/**
	 * Redraws the controls from the service. When this list is playing with a track loaded, the
	 * seek bar max is the duration, the times come from TimeFormatter with -1 shown as 0:00, and a
	 * tick is scheduled while playing. Any other case resets everything to the idle look with the
	 * no_track title. Returns early when the layout has no seek bar.
	 */
	private void refreshPlayerControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
			return;
		if (audioService != null && isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.isTrackLoaded()) {
				seekBar.setMax(audioService.getDuration());
				// The now-playing text replaces the text only when none is shown yet or the text is
				// the no-track string, so a now-playing text set from a broadcast is kept.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					setTrackTitleText(audioService.getNowPlayingText());
				int j = audioService.getCurrentPosition();
				String s;
				if (j != -1) {
					seekBar.setProgress(j);
					s = TimeFormatter.format(j);
				} else {
					seekBar.setProgress(0);
					s = "0:00";
				}
				setCurrentTimeText(s);
				int k = audioService.getDuration();
				String s1;
				if (k != -1) {
					s1 = TimeFormatter.format(k);
				} else {
					s1 = "0:00";
				}
				setTotalTimeText(s1);
				// Starts the one-second tick chain of progressUpdater.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			} else {
				seekBar.setProgress(0);
			}

			// The listener is set again on every refresh. Only user drags act; they seek only
			// while this list is the one playing, but the time text follows the drag either way.
			seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {

				@Override
				public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlayingCurrentPlaylist())
							audioService.seekTo(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekbar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekbar) {
				}

			});
			updatePlayPauseButtons(audioService.isPlaying());
		} else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitleText(getString(R.string.no_track));
			// Stops blinking and leaves the current time visible, then the rows are redrawn.
			startTimeBlink();
			RecyclerView.Adapter adapter = (Audio454343.this.recyclerView.getAdapter());
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Puts the current playlist in setLoadedPlaylist and sends SAVE for Audio454343_playlist.json.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.Audio454343.PlaylistManager.action.SAVE", null, this, Audio454343_PlaylistManager.class);
		intent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.PlaylistManager.extra.FILENAME", "Audio454343_playlist.json");
		Audio454343_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stops the blink timer and forces the time text visible; it does nothing until
	 * currentTimeView has been looked up.
	 */
	private void startTimeBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onItemClick(int i) {
		if (i < 0)
			return;
		playTrackAt(i);
		buildEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu contextmenu, int i) {
		if (playlist != null && playlist.isValidIndex(i)) {
			AudioItem audioitem = playlist.getItem(i);
			if (audioitem != null) {
				contextmenu.setHeaderTitle(audioitem.title);
				contextmenu.add(6, i, 0, R.string.audio_context_menu_track_info);
			} else {
				contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony())
				contextmenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				contextmenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				contextmenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				contextmenu.add(4, i, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio454343_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int i, int j, Intent intent) {
		switch (i) {
			default:
				break;

			case 50:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1)
						setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(i, j, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view1) {
		if (view1 == null) {
			return;
		}
		int j = view1.getId();
		if (j == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playlistIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int l;
				if (playlist != null) {
					l = playlist.getCurrentIndex();
				} else {
					l = 0;
				}
				intent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.TRACK_INDEX", l);
				intent.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.PLAYER_TYPE", 0);
				startService(intent);
				buildEventName();
				getActivityTitleForAnalytics();
			}
		} else if (j == R.id.pause) {
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		} else if (j == R.id.stop) {
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		} else if (j == R.id.prev) {
			// When the service plays another list, prev and next only move the local selection and
			// redraw the rows; with no list a toast says so.
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.movePrevious();
				RecyclerView.Adapter adapter1 = (Audio454343.this.recyclerView.getAdapter());
				if (adapter1 != null)
					adapter1.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (j == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.moveNext(Playlist.MoveType.MANUAL);
				RecyclerView.Adapter adapter2 = (Audio454343.this.recyclerView.getAdapter());
				if (adapter2 != null)
					adapter2.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (j == R.id.indicator_shuffle) {
			// The toggle reads the saved mode rather than the list's field, so it follows what was
			// last stored in getPrefs.
			if (getSavedShuffleMode() == com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.Playlist.Mode.SEQUENTIAL) {
				setShuffleMode(com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.Playlist.Mode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.Playlist.Mode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (j == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each step.
			switch (getSavedRepeatMode()) {
				case OFF:
					setRepeatMode(com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuitem) {
		int i = menuitem.getItemId();
		if (i == -1) {
			return super.onContextItemSelected(menuitem);
		}
		switch (menuitem.getGroupId()) {
			case 1:
				// Without write-settings access the system screen is requested first; otherwise
				// the storage step follows directly. Both paths report the item as handled.
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, i);
					} else {
						requestWriteSettingsPermission(1, i);
					}
					return true;
				}
				break;

			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, i);
					} else {
						requestWriteSettingsPermission(2, i);
					}
					return true;
				}
				break;

			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, i);
					} else {
						requestWriteSettingsPermission(3, i);
					}
					return true;
				}
				break;

			case 4:
				if (shareMenuEnabled) {
					String s;
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioitem = playlist.getItem(i);
						if (audioitem != null) {
							String s1;
							s = describeTrack(audioitem);
							// describeTrack wraps its text in listening_to; the activity title is
							// used when the result is empty.
							if (s.length() == 0) {
								s1 = getString(R.string.listening_to, ActivityIdResolver.getActivityTitle(this, appColor));
							} else {
								s1 = s;
							}
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", s1);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						Audio454343.this.startActivity(intent);
						return true;
					}
				}
				break;

			case 6:
				if (playlist != null) {
					AudioItem audioitem2 = playlist.getItem(i);
					if (audioitem2 != null) {
						audioitem2.trackType.isLive();
						pendingItem = audioitem2;
						// Opening dialog 3 runs onPrepareDialog, which starts the fetch for
						// pendingItem.
						showDialog(3);
					}
				}
				return true;

			case 11:
				String s2;
				PendingIntent pendingintent;
				if (playlist != null) {
					AudioItem audioitem1 = playlist.getItem(i);
					// Only downloadable, non-live items qualify. The PendingIntent plays row i of
					// this playlist id through AudioService and carries a second PendingIntent
					// that reloads Audio454343_playlist.json.
					if (audioitem1 != null && audioitem1.isDownloadable() && !audioitem1.trackType.isLive()) {
						// Two separate DownloadNotificationIds.nextId() values serve as request codes, so
						// the play and load PendingIntents stay distinct.
						int i1 = DownloadNotificationIds.nextId();
						Playlist playlist1 = playlist;
						s2 = audioitem1.title;
						Intent intent2 = new Intent("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.audio.action.PLAY", null, this, AudioService.class);
						intent2.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.TRACK_INDEX", i);
						intent2.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.PLAYER_TYPE", 0);
						if (playlist1 != null)
							intent2.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.PLAYLIST_ID", playlist1.id);
						intent2.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.PLAYLIST_MANAGER_PREFIX", Audio454343_PlaylistManager.getPackagePrefix());
						if (s2 != null && !s2.isEmpty())
							intent2.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.TITLE", s2);
						Intent intent3 = Audio454343_PlaylistManager.createLoadIntent(this, "Audio454343_playlist.json");
						PendingIntent pendingintent1 = PendingIntent.getService(this, DownloadNotificationIds.nextId(), intent3, 0);
						intent2.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.PLAYLIST_LOAD_INTENT", pendingintent1);
						pendingintent = PendingIntent.getService(this, i1, intent2, 0);
						if (pendingintent != null) {
							// With the cache service bound the download starts directly. Otherwise
							// a DOWNLOAD intent carries the url, AUTOPLAY true and the play
							// PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioitem1.url, false, true, pendingintent);
							} else {
								Intent intent4 = new Intent("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent4.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.FROM_URI", audioitem1.url);
								intent4.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.AUTOPLAY", true);
								intent4.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.AUTOPLAY_INTENT", pendingintent);
								startService(intent4);
							}
							buildEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
				return true;

			case 12:
				if (playlist != null) {
					AudioItem audioitem3 = playlist.getItem(i);
					if (audioitem3 != null && audioitem3.isDownloadable() && !audioitem3.trackType.isLive()) {
						// Same fallback as group 11, but without autoplay.
						if (audioCacheService != null) {
							audioCacheService.download(audioitem3.url);
						} else {
							Intent intent5 = new Intent("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent5.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.FROM_URI", audioitem3.url);
							intent5.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.AUTOPLAY", false);
							Audio454343.this.startService(intent5);
						}
					}
				}
				return true;

			case 13:
				// Cancelling needs the bound cache service; there is no intent fallback.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioitem4 = playlist.getItem(i);
					if (audioitem4 != null) {
						audioCacheService.cancelDownload(audioitem4.url);
					}
				}
				return true;

			case 14:
			case 15:
				playTrackAt(i);
				buildEventName();
				getActivityTitleForAnalytics();
				return true;

			case 16:
				// Pause and stop act only when the service plays this list and the row is
				// the current one.
				if (audioService != null && playlist != null) {
					if ((playlist.isSame(audioService.getPlaylist())) && playlist.isCurrentIndex(i)) {
						audioService.playlistIndex = 0;
						audioService.setAutoAdvance(false);
						Intent intent8 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent8);
					}
				}
				return true;

			case 17:
				if (audioService != null && playlist != null) {
					if ((playlist.isSame(audioService.getPlaylist())) && playlist.isCurrentIndex(i)) {
						audioService.playlistIndex = 0;
						audioService.setAutoAdvance(false);
						Intent intent7 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent7);
					}
				}
				return true;

			case 18:
				if (audioService != null && playlist != null) {
					boolean progressReset = false;
					// For the row the service is playing, the player also seeks to 0. Other rows
					// only reset the cached progress, which needs the cache service. The rows are
					// redrawn only when something was reset.
					if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
						audioService.playlistIndex = 0;
						audioService.setAutoAdvance(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUrl(i), 0);
						progressReset = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUrl(i), 0);
						progressReset = true;
					}
					if (progressReset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				return true;

			case 19:
				if (playlist != null) {
					AudioItem audioitem5 = playlist.getItem(i);
					if (audioitem5 != null)
						if (audioCacheService != null) {
							audioCacheService.deleteDownload(audioitem5.url);
						} else {
							Intent intent10 = new Intent("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent10.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.FROM_URI", audioitem5.url);
							Audio454343.this.startService(intent10);
						}
				}
				return true;

			default:
				return super.onContextItemSelected(menuitem);
		}
		// A sound or share group whose flag is off, or a share that built no intent, ends here and
		// still reports the item as handled.
		return true;
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		ViewStub viewstub;
		ImageButton imageview;
		Display display;
		setToolbarTitle(R.string.Audio454343_activity_title);
		// The controls are inflated from a ViewStub, and the stub is hidden if inflation returns
		// null.
		viewstub = (ViewStub) findViewById(R.id.music_controls);
		if (viewstub != null) {
			viewstub.setLayoutResource(R.layout.music_controls);
			// The inflated controls keep the id from their own layout.
			viewstub.setInflatedId(View.NO_ID);
			if (viewstub.inflate() == null) {
				viewstub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		imageview = (ImageButton) findViewById(R.id.prev);
		if (imageview != null) {
			imageview.setOnClickListener(this);
		}
		imageview = (ImageButton) findViewById(R.id.next);
		if (imageview != null) {
			imageview.setOnClickListener(this);
		}
		imageview = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageview != null) {
			imageview.setOnClickListener(this);
		}
		imageview = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageview != null) {
			imageview.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout must contain R.id.recycler; later code assumes recyclerView is set.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appColor == -1) {
			appColor = ActivityIdResolver.getActivityId(this);
		}
		boolean gettingTrackInfo;
		// A non-null Bundle means recreation: track info state, status text and menu flags come
		// back, and a saved pendingItem marks a fetch in progress.
		if (bundle != null) {
			gettingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = bundle.getString("LastBad7Html");
			pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null)
				setTrackTitleText(statusText);
			progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefresh = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}
		Intent launchIntent = getIntent();
		boolean fromNotification;
		if (launchIntent != null) {
			// The launch intent is read even on recreation, so its AutoPlayTrack row applies again
			// after a rotation.
			autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
		} else {
			fromNotification = false;
		}
		// Example: a fresh launch sets it; a recreation or a launch with fromNotification true
		// does not.
		autoPlayPending = bundle == null && !fromNotification;
		if (!Audio454343_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio454343_track_types, R.array.Audio454343_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// The max age is 86400000 ms (24 hours), or 0 when track info is showing or being
				// fetched.
				startPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			} else {
				// A fixed list is built synchronously with the saved modes and shown at once, with
				// no playlist broadcast needed.
				com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.Playlist.PlaylistExpander playlistexpander = new com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.Playlist.PlaylistExpander(this);
				playlistexpander.path = "Audio454343/playlist_879737_495624_454343";
				com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.Playlist.PlaylistExpander playlistexpander1 = playlistexpander.addTracks(this, R.array.Audio454343_track_files, R.array.Audio454343_track_titles, R.array.Audio454343_track_descriptions, R.array.Audio454343_track_types);
				playlistexpander1.type = com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.Playlist.Type.AUTOMATIC;
				playlistexpander1.playlistMode = getSavedShuffleMode();
				playlistexpander1.repeatMode = getSavedRepeatMode();
				playlistexpander1.ownerClassName = getClass().getName();
				playlist = playlistexpander1.build();
				refreshRecyclerAdapter();
			}
		} else {
			// When a load is already running, only a fresh start recomputes the expandable flag,
			// and an expansion in progress shows refresh progress.
			if (bundle == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio454343_track_types, R.array.Audio454343_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio454343_PlaylistManager.isExpanding(this)) {
				updateRefreshItem();
			}
		}
		// The volume keys control playback volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 makes applyToolbarTheme read the accent from the toolbar theme until
		// onToolbarSwatchReady supplies colors.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int i) {
		switch (i) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {

							@Override
							public final void onClick(DialogInterface dialog1, int j) {
								showingTrackInfo = false;
							}

						}).setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

							@Override
							public final void onCancel(DialogInterface dialog1) {
								showingTrackInfo = false;
							}

						}).create();
			case 3:
				ProgressDialog progressdialog = new ProgressDialog(this);
				progressdialog.setMessage(getString(R.string.getting_track_info));
				progressdialog.setIndeterminate(true);
				progressdialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog1) {
						// Cancel acts only while a fetch is pending; removeDialog drops the dialog
						// so it is created anew the next time.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}

				});
				return progressdialog;
			default:
				return super.onCreateDialog(i);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The refresh item exists only when needRefresh is set, which
		// is the case for expandable playlists.
		MenuInflater menuinflater;
		menuinflater = getMenuInflater();
		menuinflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem menuitem = menu.findItem(R.id.share);
			if (menuitem != null) {
				menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuitem != null) {
					menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuitem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				updateRefreshItem();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuinflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuitem) {
		boolean flag2;
		// flag2 false hands the item to the superclass too. That happens for both shuffle items,
		// which switch mode silently, for the repeat items when no playlist exists, and for
		// unknown ids.
		switch (menuitem.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				flag2 = true;
				break;

			// Saves the scroll position before expandPlaylist replaces the list, so
			// refreshRecyclerAdapter can restore it.
			case R.id.refresh:
				savePlaylistPosition();
				expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				flag2 = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					flag2 = true;
					break;
				}
				flag2 = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					flag2 = true;
					break;
				}
				flag2 = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					flag2 = true;
					break;
				}
				flag2 = false;
				break;

			case R.id.share:
				String s = "";
				// Prefers the service. Its now-playing text, unless it is the no_track string, is
				// wrapped in listening_to, and a station's url is appended after a space. Example:
				// text X on a station gives the listening_to text for X, a space, then the url.
				if (audioService != null && audioService.isTrackLoaded()) {
					String s1 = audioService.getNowPlayingText();
					if (s1 != null && s1.length() > 0 && !s1.equals(getString(R.string.no_track))) {
						s = getString(R.string.listening_to, s1);
					}
					AudioItem audioitem = audioService.getCurrentItem();
					if (audioitem != null && audioitem.isStation()) {
						if (s.length() > 0) {
							s = s + " ";
						}
						s = s + audioitem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Without a loaded track, the local current item is described instead.
					s = describeTrack(playlist.getCurrentItem());
				}
				String text = s.length() == 0 ? getString(R.string.listening_to, ActivityIdResolver.getActivityTitle(this, appColor)) : s;
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", text);
				startActivity(intent);
				flag2 = true;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.Mode.SEQUENTIAL, null);
				flag2 = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.Mode.SHUFFLE, null);
				flag2 = false;
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				flag2 = true;
				break;

			default:
				flag2 = false;
				break;
		}
		if (!flag2) {
			return super.onOptionsItemSelected(menuitem);
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list position each time the activity leaves the foreground.
		savePlaylistPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int i, Dialog dialog) {
		super.onPrepareDialog(i, dialog);
		// Each section (artist, album, year, stream status, description) shows its heading, line
		// and text with visibility 0, VISIBLE, only when the text is non-empty, and hides them
		// with 8, GONE, otherwise. A missing title shows track_has_no_title.
		if (i == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView textview = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(0);
					}
					if (line != null) {
						line.setVisibility(0);
					}
					if (textview != null) {
						textview.setText(trackInfoArtist);
						textview.setVisibility(0);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(8);
					}
					if (line != null) {
						line.setVisibility(8);
					}
					if (textview != null) {
						textview.setVisibility(8);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textview = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(0);
					}
					if (line != null) {
						line.setVisibility(0);
					}
					if (textview != null) {
						textview.setText(trackInfoAlbum);
						textview.setVisibility(0);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(8);
					}
					if (line != null) {
						line.setVisibility(8);
					}
					if (textview != null) {
						textview.setVisibility(8);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textview = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(0);
					}
					if (line != null) {
						line.setVisibility(0);
					}
					if (textview != null) {
						textview.setText(trackInfoYear);
						textview.setVisibility(0);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(8);
					}
					if (line != null) {
						line.setVisibility(8);
					}
					if (textview != null) {
						textview.setVisibility(8);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textview = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(0);
					}
					if (line != null) {
						line.setVisibility(0);
					}
					if (textview != null) {
						textview.setText(trackInfoShoutcast);
						textview.setVisibility(0);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(8);
					}
					if (line != null) {
						line.setVisibility(8);
					}
					if (textview != null) {
						textview.setVisibility(8);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textview = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(0);
					}
					if (line != null) {
						line.setVisibility(0);
					}
					if (textview != null) {
						textview.setText(trackInfoDescription);
						textview.setVisibility(0);
						// The scroll is posted so it runs after layout, which restores the
						// trackInfoScrollY saved across recreation.
						final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollview != null) {
							scrollview.post(new Runnable() {

								@Override
								public final void run() {
									scrollview.scrollTo(0, trackInfoScrollY);
								}

							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(8);
					}
					if (line != null) {
						line.setVisibility(8);
					}
					if (textview != null) {
						textview.setVisibility(8);
					}
				}
			}
		} else if (i == 3) {
			// Picks the fetch by track kind: live streams get MetadataFetchTask, assets get
			// AssetInfoFetchTask on an opened file descriptor, and everything else gets
			// TrackInfoFetchTask on the url. Each is kept in pendingTask so cancel and onDestroy
			// can stop it.
			AudioItem item = pendingItem;
			if (item != null) {
				// For live streams, metadata is fetched only when the url differs from lastBadHtml.
				// Otherwise the dialog opens with an empty response.
				if (item.trackType.isLive()) {
					if (isNewHtml(item.url)) {
						pendingItem = item;
						TrackFetchCallback metadatacallback = new TrackFetchCallback(this, item);
						MetadataFetchTask metadatafetchtask = new MetadataFetchTask(metadatacallback);
						pendingTask = metadatafetchtask;
						metadatafetchtask.execute(new String[]{
								item.url
						});
						return;
					}
					showTrackInfo(item, Response.empty());
					return;
				}
				pendingItem = item;
				TrackInfoCallback trackinfocallback = new TrackInfoCallback(this, item);
				// Asset tracks are opened at folder/url, or at url alone when the folder is empty,
				// which needs a non-null playlist. If the file cannot be opened, the pending state
				// is cleared and ShowTrackInfoRunnable is posted.
				if (item.isAsset()) {
					AssetInfoFetchTask assetinfofetchtask = new AssetInfoFetchTask(trackinfocallback);
					pendingTask = assetinfofetchtask;
					try {
						String s1 = item.url;
						String s2 = playlist.folder;
						String s = s2 != null && !"".equals(s2) ? s2 + "/" + s1 : s1;
						assetinfofetchtask.execute(new AssetFileDescriptor[]{
								getAssets().openFd(s)
						});
						return;
					} catch (IOException ioexception) {
						ioexception.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new ShowTrackInfoRunnable(this, item));
						}
						return;
					}
				}
				TrackInfoFetchTask trackinfofetchtask = new TrackInfoFetchTask(trackinfocallback);
				pendingTask = trackinfofetchtask;
				trackinfofetchtask.execute(new String[]{
						item.url
				});
				return;
			}
			// With no pending item, TrackInfoErrorRunnable is posted instead.
			if (handler != null) {
				handler.post(new TrackInfoErrorRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem;
		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				menuItem = subMenu.findItem(getSavedShuffleMode() == Playlist.Mode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatmode = getSavedRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatmode) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				menuItem = subMenu.findItem(checkedId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[]) {
		switch (requestCode) {
			case 1:
				// Request codes 1 to 3 map to sound types 1, 2 and 4.
				// The pending values are cleared afterwards in every case, including codes passed
				// to the superclass.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reset();
			LoadState loadstate = Audio454343_PlaylistManager.readStatus(this);
			if (loadstate == LoadState.EXPANDED) {
				expandPlaylist();
			} else if (loadstate == LoadState.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// pendingItem is saved only when set, so a missing key on restore means no fetch was
		// running.
		if (pendingItem != null)
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		View view1;
		// The scroll position is read from the live view only while the dialog shows; otherwise no
		// key is written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			view1 = trackInfoView.findViewById(R.id.scrollview);
			if (view1 != null) {
				trackInfoScrollY = view1.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefresh);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Binding uses the START action with PLAYER_TYPE 0. Until onServiceConnected runs,
		// refreshPlayerControls below draws the idle state.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent1 = new Intent("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.audio.action.START", null, this, AudioService.class);
			intent1.putExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.PLAYER_TYPE", 0);
			bindService(intent1, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null, and onStop unregisters and
		// nulls it, so registrations pair with stops.
		if (audioServiceReceiver == null) {
			IntentFilter intentfilter = new IntentFilter("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.broadcast.STATE_CHANGED");
			intentfilter.addAction("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentfilter.addAction("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.broadcast.POSITION_CHANGED");
			intentfilter.addAction("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.broadcast.TRACK_CHANGED");
			intentfilter.addAction("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.broadcast.ERROR");
			intentfilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentfilter2 = new IntentFilter("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.SetRingtoneService.RINGTONE_SET");
			intentfilter2.addAction("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.SetRingtoneService.ERROR");
			intentfilter2.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentfilter2);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentfilter3 = new IntentFilter("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.Audio454343.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentfilter3.addAction("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.Audio454343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentfilter3.addAction("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.Audio454343.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentfilter3.addAction("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.Audio454343.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentfilter3.addAction("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.Audio454343.PlaylistManager.broadcast.ERROR");
			intentfilter3.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentfilter3);
		}
		refreshPlayerControls();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Expandable lists are saved on stop unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio454343_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Both flags are reset so the next onStart binds again. A bind still connecting, or one
		// whose service disconnected, is released too.
		if (serviceBound || serviceBindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped so they are looked up again after the next start, and the
		// refresh progress is stopped.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int i, int j) {
		android.widget.LinearLayout linearlayout;
		if (i != -1) {
			toolbarColor = i;

			linearlayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearlayout != null) {
				linearlayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(j);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Updates the controls from AudioService broadcasts, and ignores all of them unless the
	 * service plays this list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String s;
			s = intent.getAction();

			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.broadcast.STATE_CHANGED".equals(s)) {
				s = intent.getStringExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.STATE");
				intent.getIntExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.PLAYER_TYPE", 0);
				// valueOf throws when STATE is missing or not a State name.
				switch (AudioService.State.valueOf(s)) {
					case Preparing:
						if (audioService != null)
							setTrackTitleText(audioService.getNowPlayingText());
						// Preparing shows the title and the pause button at once, stops blinking
						// and zeroes the position.
						updatePlayPauseButtons(true);
						startTimeBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						startTimeBlink();
						// Stopped clears the title to empty unless it already shows no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitleText("");
						break;

					case Playing:
						refreshPlayerControls();
						updatePlayPauseButtons(true);
						startTimeBlink();
						break;

					case Paused:
						// Paused shows play and starts the time blinking. Playing does a full
						// refresh, which restarts the position ticks.
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;
					default:
						break;
				}

				// After any state change the rows are redrawn.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				if ("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.broadcast.POSITION_CHANGED".equals(s)) {

					if (seekBar != null) {
						int position = intent.getIntExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else {
					if ("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s)) {
						String text = intent.getStringExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.NOW_PLAYING_TEXT");
						// An empty or missing text becomes no_track. A real text that arrives
						// while the service is stopped is blanked if the title shows anything
						// other than no_track.
						if (text != null && text.length() != 0) {
							if (audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
								text = "";
						} else {
							text = getString(R.string.no_track);
						}
						setTrackTitleText(text);
					} else {
						// TRACK_CHANGED fails the first test, so only ERROR reaches the body,
						// where a non-null message replaces the title.
						if (!"com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.broadcast.TRACK_CHANGED".equals(s) && "com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.broadcast.ERROR".equals(s)) {
							String message = intent.getStringExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.extra.ERROR_MESSAGE");
							if (message != null)
								setTrackTitleText(message);
						}
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String s = intent.getAction();

			if (!"com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.SetRingtoneService.RINGTONE_SET".equals(s)) {

				if ("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.SetRingtoneService.ERROR".equals(s)) {
				}
			}
		}

	}

	/**
	 * Handles playlist manager broadcasts. LOADED and EXPANDED replace the local list with
	 * getLoadedPlaylist, reapply the saved modes and resync the service. NOT_LOADED falls back to
	 * expandPlaylist. ERROR stops refresh progress only for ERROR_EXPANDING, and SAVED leads to no
	 * action.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// serviceFollows is decided against the old local playlist. It stays true when the
			// service is bound and holds either no list or the same one, so the service then follows
			// the replacement.
			boolean serviceFollows = true;
			if ("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.Audio454343.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist)) {
					serviceFollows = false;
				}
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.Mode shuffleMode = getSavedShuffleMode();
				// A null loaded list leaves everything as it was.
				Playlist loaded = Audio454343_PlaylistManager.getLoadedPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshRecyclerAdapter();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					// A loaded list is saved again here. An expanded one is not, since
					// expandPlaylist already asked for SAVE_AFTER_EXPANDING.
					savePlaylist();
					if (serviceFollows) {
						audioService.setPlaylist(playlist);
						audioService.playlistIndex = 0;
					}
					refreshPlayerControls();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused && blinkTimer != null)
						blinkTimer.start();
				}
			} else {
				if ("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.Audio454343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
					expandPlaylist();
				} else {
					if ("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.Audio454343.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
						if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist)) {
							serviceFollows = false;
						}
						Playlist.RepeatMode repeatMode = getSavedRepeatMode();
						Playlist.Mode shuffleMode = getSavedShuffleMode();
						Playlist loaded = Audio454343_PlaylistManager.getLoadedPlaylist();
						if (loaded != null) {
							playlist = loaded;
							playlist.repeatMode = repeatMode;
							playlist.playlistMode = shuffleMode;
							syncServicePlaylist(playlist);
							refreshRecyclerAdapter();
							updateShuffleIcon(getSavedShuffleMode());
							updateRepeatIcon(getSavedRepeatMode());
							if (serviceFollows) {
								audioService.setPlaylist(playlist);
								audioService.playlistIndex = 0;
							}
						}
						// Refresh progress stops even when no list came back.
						stopRefreshProgress();
					} else {
						if (!"com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.Audio454343.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.Audio454343.PlaylistManager.broadcast.ERROR".equals(action)) {
							String statusName = intent.getStringExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.PlaylistManager.extra.STATUS");
							if (statusName != null) {
								// valueOf throws on a status that is not a LoadState name.
								LoadState loadstate = LoadState.valueOf(statusName);
								switch (loadstate) {
									case ERROR_SAVING:
									case ERROR_LOADING:
										break;
									case ERROR_EXPANDING:
										stopRefreshProgress();
										break;
									default:
										break;
								}
							}
						}
					}
				}
			}
		}
	}

	// Brings the cache states of the playlist's tracks in line with files on disk and the player state
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Must be set before execute; doInBackground reads the activity's playlist, services and
		 * hasCachedFile from the worker thread.
		 */
		Audio454343 activity;

		@Override
		protected final Object doInBackground(Object params[]) {
			boolean changed = false;
			// Without a playlist or a bound cache service nothing changes and false is returned.
			// autoDownload and autoDelete are read once per run.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean autoDownload = CachePreferences.isAutoDownloadOn();
				boolean autoDelete = CachePreferences.isAutoDeleteOn();
				if (activity.audioService != null) {
					boolean sameAsService = activity.playlist.isSame(activity.audioService.getPlaylist());
					// When another list is playing, isCurrent is tested against AudioItem.empty(),
					// and the player-status block below also requires sameAsService.
					AudioItem currentItem = sameAsService ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheitem = activity.audioCacheService.getCacheItem(url);
								// An entry marked downloaded loses the mark unless auto-download
								// is on and the file exists. An unmarked DOWNLOADED entry is
								// confirmed or reset to NONE by the same test.
								if (cacheitem.downloaded) {
									if (!(autoDownload && activity.hasCachedFile(cacheitem.fileName))) {
										activity.audioCacheService.setDownloaded(url, false);
										changed = true;
									}
								} else if (cacheitem.status == CacheItem.DownloadState.DOWNLOADED) {
									if (autoDownload && activity.hasCachedFile(cacheitem.fileName)) {
										activity.audioCacheService.setDownloaded(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.DownloadState.NONE);
									}
									changed = true;
								}

								CacheItem.DownloadState status = cacheitem.status;

								// Queued downloads restart only when the auto-delete preference is on
								// and the track is downloadable and not live. PLAYING or STREAMING
								// entries that are not the service's current track are marked
								// STOPPED.
								if (autoDelete && status == CacheItem.DownloadState.QUEUED) {
									if (item.isDownloadable() && !item.trackType.isLive())
										activity.audioCacheService.download(item.url);
								} else if ((status == CacheItem.DownloadState.PLAYING || status == CacheItem.DownloadState.STREAMING) && (!sameAsService || !isCurrent)) {
									activity.audioCacheService.setStatus(url, CacheItem.DownloadState.STOPPED);
									changed = true;
								}
							}
							// Mirrors the player onto the current row: playing from a stream gives
							// STREAMING, playing otherwise gives PLAYING, and paused gives PAUSED.
							// Any other state, such as stopped or preparing, skips the write. Rows
							// without a cache entry are written too.
							if (sameAsService && isCurrent) {
								CacheItem.DownloadState playerStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										playerStatus = CacheItem.DownloadState.STREAMING;
									} else {
										playerStatus = CacheItem.DownloadState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									playerStatus = CacheItem.DownloadState.PAUSED;
								}
								activity.audioCacheService.setStatus(url, playerStatus);
								changed = true;
							}
						}
					}
				} else {
					// With no service bound, only the downloaded-flag reconciliation runs; queued
					// downloads are not restarted and no playing status is changed.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheitem = activity.audioCacheService.getCacheItem(url);
								if (cacheitem.downloaded) {
									if (autoDownload && activity.hasCachedFile(cacheitem.fileName)) {
										continue;
									}
									activity.audioCacheService.setDownloaded(url, false);
								} else {
									if (cacheitem.status != CacheItem.DownloadState.DOWNLOADED) {
										continue;
									}
									if (autoDownload && activity.hasCachedFile(cacheitem.fileName)) {
										activity.audioCacheService.setDownloaded(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.DownloadState.NONE);
									}
								}
								// Every cached row that was not skipped counts as a change, so the
								// adapter will be redrawn.
								changed = true;
							}
						}
					}
				}
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean modified = (Boolean) result;
			// Rows are redrawn only when the run finished uncancelled and reported a change.
			if (!isCancelled() && modified && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = (activity.recyclerView.getAdapter());
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

	}

}
