/*
 * Runs a playlist screen for one bundled list of audio tracks and drives playback through a bound
 * AudioService and downloads through a bound AudioCacheService. The list itself is built or loaded
 * by the Audio330968_PlaylistManager service, which answers over local broadcasts with a list this
 * activity adopts as its playlist field. The activity and the service each hold a Playlist, and
 * most actions first ask isSameAs whether they are the same list before sending commands or
 * adopting the service's copy. onStart binds both services and registers four local receivers, and
 * onStop saves the list, unbinds and unregisters them, so every binding and receiver lives only
 * between those two calls.
 */
package lanlabex.genesis.app;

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
import android.view.ViewGroup;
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

import lanlabex.genesis.app.Playlist.AdvanceReason;
import lanlabex.genesis.app.Playlist.ExpandMode;
import lanlabex.genesis.app.Playlist.RepeatMode;
import lanlabex.genesis.app.Playlist.ShuffleMode;

public class Audio330968 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

	private static boolean enabled = true;

	/**
	 * Shared by every instance of this screen; here it is used only by isParentReachable to ask
	 * whether the parent screen can be reached.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	/**
	 * Set when the playback service connects and cleared in onDestroy; most methods test it for
	 * null because commands can arrive before the bind finishes.
	 */
	private AudioService audioService;
	/**
	 * True only between onServiceConnected and a disconnect or onStop; playTrack uses it to decide
	 * between binding now and just refreshing the controls.
	 */
	private boolean serviceBound = false;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * At most one cache sync runs at a time: startCacheSync cancels the previous task before
	 * starting a new one, and onStop cancels and drops it.
	 */
	private CacheSyncTask cacheTask;
	private AudioCacheServiceReceiver cacheReceiver;
	private CacheHolder cacheHolder;
	private LocalBroadcastManager broadcastManager;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	private View trackInfoView;

	// track info shown in the track info dialog, kept across recreation
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Track whose details are being fetched for the info dialog. It is saved under
	 * "GettingTrackInfo" so the fetch restarts after recreation, and while set onCreate loads the
	 * playlist file with a max age of 0.
	 */
	AudioItem pendingItem;
	/**
	 * The running info lookup, kept so cancelling the progress dialog or destroying the activity
	 * can cancel it; showTrackInfo and the track-info callback clear it when the result arrives.
	 */
	TrackInfoTask currentTask;

	/**
	 * URL of the last live stream whose metadata lookup came back empty; isNewHtml compares
	 * against it so that stream is not queried again, and it survives recreation under the key
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * Whether the track resources describe a list that must be expanded by the playlist manager;
	 * it gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * When true, the next moment both the list and the service are present (service connect or
	 * adapter refresh) starts track 0, unless an auto-play track was requested.
	 */
	private boolean playlistRefreshPending;
	private boolean configChanging;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * Remembers that the refresh spinner should show but the menu item does not exist yet;
	 * onCreateOptionsMenu applies it once the item is found.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps its refresh item; set for expandable lists and saved across
	 * recreation.
	 */
	private boolean refreshNeeded;

	/**
	 * True while the track info dialog is meant to be visible; onPrepareDialog fills the dialog
	 * only when it is set, and closing or cancelling the dialog clears it.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton pauseButton, playButton;

	/**
	 * -1 until onCreate resolves the application's name resource; the share paths use it to build
	 * fallback text.
	 */
	int appNameResId = -1;
	/**
	 * Action waiting on a permission: 1 ringtone, 2 notification sound, 3 alarm sound, -1 none.
	 * The same number is used as the runtime permission request code, so
	 * onRequestPermissionsResult can map the answer back to a ringtone type.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Playlist position the pending permission action applies to, or -1; it is read when the
	 * permission answer arrives, possibly after recreation.
	 */
	private int pendingPermissionTrack = -1;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;

	private boolean shareContextEnabled = true;
	private boolean shareOptionEnabled = true;

	/**
	 * Both colours start equal; applyToolbarColors replaces them once the toolbar colours are
	 * known, and the shuffle and repeat icons pick one of them to show on or off.
	 */
	private int inactiveColor = 0xdfffffff;
	private int activeColor = 0xdfffffff;

	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;
    /**
     * Guards against a second bindService while a bind is already outstanding; onStop unbinds when
     * either this or serviceBound is set and resets both.
     */
    private boolean serviceBindPending = false;
	private boolean cacheBound;
	private String statusText;
	/**
	 * Phase of the pause blink: each blink step shows or hides the current-time view and flips
	 * this flag.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();

	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1; whichever of
	 * onServiceConnected and refreshPlaylistAdapter first sees both the list and the service
	 * consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * On connect, the activity's list and the service's list are reconciled: an empty service
	 * receives the activity's list, an identical one replaces the activity's instance so both
	 * share index and state, and a different one is left playing untouched.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is assumed to be the app's ServiceBinder, whose serviceRef can yield
			// null; the null checks below cover that case.
			ServiceBinder<AudioService> binder = (ServiceBinder<AudioService>) service;
			audioService = binder.serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			// A paused track of this list restarts the blinking time display after recreation,
			// because no state broadcast will arrive to start it.
			if (audioService != null) {
				if (isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (progressBlinker != null) {
						progressBlinker.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist service_list = audioService.getPlaylist();
				// A service with no list or an empty one takes the activity's list; startIndex 0
				// and auto-resume off keep it from jumping to an old position.
				if (service_list == null || service_list.size() == 0) {
					// service does not have a list but activity does - set it
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
				} else if (playlist.isSameAs(service_list)) {
					// replace activity's list with the service's
					playlist = service_list;
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(service_list);
					}
				}
				// Auto-play wins over a pending refresh, and both flags are cleared here so
				// refreshPlaylistAdapter does not start a second track.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playlistRefreshPending = false;
				} else if (playlistRefreshPending) {
					playTrack(0);
					playlistRefreshPending = false;
				}
			}
			// Icons follow the saved preferences rather than the service, so they match what the
			// next toggle will switch from.
			updateShuffleIcon(getSavedShuffleMode());
			updateRepeatIcon(getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Connection to the download cache; a disconnect clears cacheBound so onStart binds again.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) service;
			audioCacheService = binder.serviceRef.get();
			cacheBound = true;
			// The cache file is selected before preloading and syncing, so the sync below reads
			// records from the file this screen uses.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.preload("Audio330968_cache.dat");
			// Starts the sync only if the playlist already exists; otherwise
			// refreshPlaylistAdapter starts it once the list arrives.
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheHolder = null;
		}
	};

	/**
	 * Runnable driven by BlinkHelper while playback is paused: each call toggles the current-time
	 * view between visible and invisible; stopProgressBlink stops it and leaves the view visible.
	 */
	private BlinkHelper progressBlinker = new BlinkHelper(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and elapsed time once, then reposts itself every 1000 ms only while the
	 * service reports playing, so the loop ends by itself on pause or stop; updatePlaybackUi posts
	 * the first run.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				return;
			}
			int position;
			position = audioService.getCurrentPosition();
			// getCurrentPosition returns -1 when no position is known; the label then shows "0:00"
			// while the bar receives -1.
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
	};

	/**
	 * Builds "title (album, artist, year)" for sharing, leaving out empty parts and the brackets
	 * when all three are empty. For example title "Song", no album, artist "Band", year "1999"
	 * gives "Song (Band, 1999)". A remote item gets its URL appended after a space. With no title
	 * the URL alone is used, and a null item gives an empty status. The result is always wrapped
	 * in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String status = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				status = item.title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean has_album = album != null && album.length() > 0;
				boolean has_artist = artist != null && artist.length() > 0;
				boolean has_year = year != null && year.length() > 0;
				if (has_album || has_artist || has_year) {
					status += " (";
					if (has_album) {
						status += album;
						if (has_artist) {
							status += ", " + artist;
						}
						if (has_year) {
							status += ", " + year;
						}
					} else {
						if (has_artist) {
							status += artist;
							if (has_year) {
								status += ", " + year;
							}
						} else {
							if (has_year) {
								status += year;
							}
						}
					}
					status += ")";
				}
				// The URL is appended only on the titled branch; an untitled item already shows
				// its URL as the whole status.
				if (item.isRemote()) {
					if (status.length() > 0) {
						status += " ";
					}
					status += item.url;
				}
			} else if (item.url != null && item.url.length() > 0) {
				status = item.url;
			}
		}
		String now_playing = getString(R.string.listening_to, status);
		return now_playing;
	}

	/**
	 * Records the action and track, then either asks for external-storage write permission
	 * (showing a rationale first when the platform advises it) or, when already granted, starts
	 * the ringtone service at once and clears the pending values.
	 */
	private void requestStoragePermission(final int action, final int track) {
		pendingPermissionRequest = action;
		pendingPermissionTrack = track;
        final String perm = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		int permCheck = ContextCompat.checkSelfPermission(this, perm);
		if (permCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								String perm = Manifest.permission.WRITE_EXTERNAL_STORAGE;
								// The request code is the pending action (1, 2 or 3), which
								// onRequestPermissionsResult maps to a ringtone type.
								ActivityCompat.requestPermissions(Audio330968.this,
										new String[]{perm}, pendingPermissionRequest);
								break;
							default:
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				};
				final DialogInterface.OnCancelListener oncancel = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				};
				showPermissionRationale(getString(R.string.file_save_permission_request), listener, oncancel);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{perm}, action);
			}
		} else {
			int type;
			// Actions other than 1 to 3 start nothing; the pending values are still cleared below.
			switch (action) {
				case 1:
					type = RingtoneManager.TYPE_RINGTONE;
					startRingtoneService(track, type);
					break;
				case 2:
					type = RingtoneManager.TYPE_NOTIFICATION;
					startRingtoneService(track, type);
					break;
				case 3:
					type = RingtoneManager.TYPE_ALARM;
					startRingtoneService(track, type);
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON list; maxage is in milliseconds, and
	 * callers pass 0 or one day (24*60*60*1000 = 86,400,000). The answer comes back as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylistFile(long maxage) {
		final Intent intent = new Intent("lanlabex.genesis.app.Audio330968.PlaylistManager.action.LOAD",
				null, this, Audio330968_PlaylistManager.class);
		intent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.FILENAME", "Audio330968_playlist.json");
		intent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxage);
		startService(intent);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; dismissing
	 * the dialog without a button goes to oncancel.
	 */
	private void showPermissionRationale(String message, DialogInterface.OnClickListener onclick,
			DialogInterface.OnCancelListener oncancel) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onclick)
				.setNegativeButton(android.R.string.cancel, onclick)
				.setOnCancelListener(oncancel)
				.create()
				.show();
	}

	/**
	 * Fills the track info fields and opens the info dialog on the handler's thread. pendingItem
	 * and currentTask are cleared first so a later recreation does not restart a finished lookup.
	 * With null or empty metadata only the item's title and description are shown; otherwise the
	 * song title is added below the item title after two line separators, and a status section
	 * lists online state, listeners, peak, maximum and bitrate.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
		pendingItem = null;
		currentTask = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed, not dismissed, so onCreateDialog builds a
					// fresh one for the next lookup.
					removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
					String shoutcast_info, shoutcast_status;
					if (metadata == null || metadata == ShoutcastInfo.empty()) {
						trackInfoTitle = item.title;
						shoutcast_info = "";
					} else {
						String sep = System.getProperty("line.separator");
						trackInfoTitle = (metadata.getSongTitle().length() > 0
								? item.title + sep + sep + metadata.getSongTitle() : item.title);
						shoutcast_status = getString(metadata.online != 0
								? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcast_info = shoutcast_status;
						shoutcast_info += sep + getString(R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners);
						shoutcast_info += sep + getString(R.string.metadata_peak_listeners,
								metadata.peakListeners);
						shoutcast_info += sep + getString(R.string.metadata_max_listeners,
								metadata.maxListeners);
						shoutcast_info += sep + getString(R.string.metadata_bitrate,
								metadata.bitrate);
					}
					trackInfoShoutcast = shoutcast_info;
					// Stream lookups carry no artist, album or year, so those fields are emptied
					// and their sections hidden by onPrepareDialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_ID);
					isNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * Shows shuffle state by tint: SEQUENTIAL gets the inactive colour and SHUFFLE the active one,
	 * with the drawable reset except in the SHUFFLE case; any other value is treated as off.
	 */
	private void updateShuffleIcon(ShuffleMode mode) {
		final ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					shuffle.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					shuffle.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the activity's list, to the service's list and to the icon, then stores
	 * it under "PLAYLIST_MODE" with a synchronous commit. Choosing SHUFFLE reorders the lists
	 * immediately. A null or empty message shows no toast.
	 */
	private void setShuffleMode(ShuffleMode mode, String toast_message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist service_list = (audioService != null ? audioService.getPlaylist() : null);
		if (service_list != null) {
			service_list.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				// only shuffle service list if it is different from the
				// activity's list (which was just shuffled in previous
				// statement)
				boolean needs_shuffle = playlist == null || !service_list.hasSameOrder(playlist);
				if (needs_shuffle) {
					service_list.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String mode_name = mode.name();
				editor.putString("PLAYLIST_MODE", mode_name);
				editor.commit();
			}
		}
		if (toast_message != null && toast_message.length() > 0) {
			showToast(toast_message);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the inactive colour, ALL_TRACKS the same icon in the
	 * active colour, and ONE_TRACK the repeat-one icon in the active colour; any other value falls
	 * back to the inactive plain icon.
	 */
	private void updateRepeatIcon(RepeatMode mode) {
		final ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
		if (icon != null) {
			int color;
			switch (mode) {
				case OFF:
					icon.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ALL_TRACKS:
					icon.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = ThemeUtils.getThemeColor(this, R.attr.colorPrimary);
					icon.setColorFilter(color);
					color = activeColor;
					break;
				case ONE_TRACK:
					icon.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				default:
					icon.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service is told first so the track it is playing uses the new rule; the mode is stored
	 * under "REPEAT_MODE" for getSavedRepeatMode.
	 */
	private void setRepeatMode(RepeatMode mode, String toast_message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String mode_name = mode.name();
				editor.putString("REPEAT_MODE", mode_name);
				editor.commit();
			}
		}
		if (toast_message != null && toast_message.length() > 0) {
			showToast(toast_message);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Playing only counts when the service holds this activity's list, so another list playing
		// in the background still shows the play button here.
		playing = playing && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		// Exactly one of play and pause is visible: GONE hides a button and gives its space to the
		// other.
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for a non-null URL that differs from the last stream with empty metadata; a null URL is
	 * never treated as new.
	 */
	private boolean isNewHtml(String url) {
		boolean is_new = url != null && !url.equals(lastBadHtml);
		return is_new;
	}

	/**
	 * One Toast is reused so quick successive messages replace each other instead of queueing;
	 * null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	// hands the newly loaded playlist to the audio service, keeping the service's current track
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist service_list = audioService.getPlaylist();
			if (service_list != null) {
				// Playlist is initialised before the comparisons below rely on it.
				Playlist.ensureInitialized();
				// While the service list matches the activity's current list, only the playback
				// state is copied. Otherwise a service list that is not the same as the new one
				// keeps the service untouched, because the service is on some other list.
				if (!service_list.matches(playlist)) {
					if (!service_list.isSameAs(newPlaylist)) {
						return;
					}
					int new_index = service_list.getCurrentIndex();
					// If the service's index is -1 or points at a different item than the one
					// playing, the playing item is looked up in the new list, first by item and
					// then by URL. For example a track at index 2 in the old list and index 5 in
					// the new one leaves the new list at index 5.
					if (new_index == -1 || !AudioItem.isSameItem(service_list.getItem(new_index),
							audioService.getCurrentItem())) {
						// look up service's playing track in the new
						// playlist and set new index to it
						AudioItem service_item = audioService.getCurrentItem();
						if (service_item != null) {
							new_index = newPlaylist.indexOf(service_item);
							if (new_index == -1) {
								new_index = newPlaylist.indexOf(service_item.url);
							}
						} else {
							new_index = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's own current index in
					// place.
					if (newPlaylist.isValidIndex(new_index)) {
						newPlaylist.setCurrentIndex(new_index);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// With no service list at all, the new list is handed over without carrying an index
			// or state.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Records the pending action and track, then shows a rationale whose positive button opens the
	 * system write-settings screen for this package with request code 50. onActivityResult checks
	 * the answer and continues with the storage permission.
	 */
	private void requestWriteSettingsPermission(int action, final int track) {
		pendingPermissionRequest = action;
		pendingPermissionTrack = track;
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:lanlabex.genesis.app"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		};
		final DialogInterface.OnCancelListener oncancel = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		};
		showPermissionRationale(getString(R.string.write_settings_permission_request),
				listener, oncancel);
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private int toolbarColor;

	/**
	 * An accent of -1 means no accent colour: the active colour is then the text colour of the
	 * toolbar theme, if that theme resolves. The inactive colour is derived from the active one
	 * through the same theme. The buttons and texts get the active colour and the shuffle and
	 * repeat indicators the inactive one.
	 */
	private void applyToolbarColors(int accent) {
		if (accent == -1) {
			// invalid accent colour -
			// use the overall theme's colour accent
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
			}
		} else {
			activeColor = accent;
		}
		inactiveColor = activeColor;
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, theme), activeColor);
		}
		ImageView v = (ImageView) findViewById(R.id.play);
		if (v != null) {
			v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.pause);
		if (v != null) {
			v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView t = (TextView) findViewById(R.id.track_title);
		if (t != null) {
			t.setTextColor(activeColor);
		}
		t = (TextView) findViewById(R.id.time_current);
		if (t != null) {
			t.setTextColor(activeColor);
		}
		v = (ImageView) findViewById(R.id.prev);
		if (v != null) {
			v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.next);
		if (v != null) {
			v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
        t = (TextView) findViewById(R.id.time_total);
        if (t != null) {
            t.setTextColor(activeColor);
        }
	}

	/**
	 * Checks in this order, each failure ending in a long toast: external storage mounted, a
	 * playlist present, a valid index with an item, not a live stream, and a cellular radio when
	 * the type is ringtone. Only then does it start SetRingtoneService with the item, the
	 * playlist's folder and the type.
	 */
	private void startRingtoneService(int track, int type) {
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(track)) {
					item = playlist.getItem(track);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						// ringtone does not work with streams
						String toast = getString(R.string.unable_to_set_live_stream,
								getSoundTypeLabel(type));
						Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
						String toast = getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("lanlabex.genesis.app.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("lanlabex.genesis.app.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("lanlabex.genesis.app.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					int resid = R.string.error_could_not_get_selected_item;
					Toast.makeText(this, resid, Toast.LENGTH_LONG).show();
				}
			} else {
				int resid = R.string.error_no_playlist;
				Toast.makeText(this, resid, Toast.LENGTH_LONG).show();
			}
		} else {
			final String toast = getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeLabel(type));
			Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = ((TextView) findViewById(R.id.time_current));
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Moves the activity list to the track, hands that list to the service and sends the play
	 * action with the index. Nothing is sent when the adapter has no item at that index or the
	 * service is not connected yet. titleView is cleared so the next title update looks the view
	 * up again.
	 */
	private void playTrack(int track_index) {
		if (playlist != null) {
			playlist.setCurrentIndex(track_index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? adapter.getItem(track_index) : null);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("lanlabex.genesis.app.extra.TRACK_INDEX", track_index);
			startService(intent);
			titleView = null;
			// Binding with the same play intent lets onServiceConnected refresh the controls once
			// the connection arrives; when already bound the refresh happens now.
			if (!serviceBound) {
				serviceBindPending = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Returns the constant "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its label for messages; any other type throws
	 * IllegalArgumentException, and the callers here only pass the three handled types.
	 */
	private String getSoundTypeLabel(int type) {
		int resid = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resid = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resid = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resid = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		String soundType = getString(resid);
		return soundType;
	}

	/**
	 * statusText is stored even when no title view exists, because updatePlaybackUi and
	 * onSaveInstanceState read it.
	 */
	private void setTrackTitleText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = ((TextView) findViewById(R.id.track_title));
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Publishes a freshly built playlist with the saved shuffle and repeat modes to the manager,
	 * then starts the EXPAND action with the resource arrays of files, titles, descriptions and
	 * types. The manager saves the result and broadcasts PLAYLIST_EXPANDED, and the refresh
	 * spinner runs until then.
	 */
	private void startPlaylistExpand() {
		Intent intent = new Intent("lanlabex.genesis.app.Audio330968.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio330968_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio330968/playlist_810798_725917_330968";
		builder.expandMode = ExpandMode.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.ownerClassName = getClass().getName();
		Playlist loadedPlaylist = builder.build();
		Audio330968_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
		intent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio330968_track_files);
		intent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio330968_track_titles);
		intent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio330968_track_descriptions);
		intent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio330968_track_types);
		intent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.FILENAME", "Audio330968_playlist.json");
		intent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshMenuItem();
	}

	/**
	 * Brings the cache states in line with the files and the player once the list and the cache
	 * service are both here; a sync still running is replaced.
	 */
	private void startCacheSync() {
		if (playlist != null && audioCacheService != null) {
			if (cacheTask != null) {
				// A cancelled task's onPostExecute checks isCancelled, so the replaced sync does
				// not refresh the list afterwards.
				cacheTask.cancel(true);
			}
			cacheTask = new CacheSyncTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}
	}

	/**
	 * Attaches or updates the adapter with the current list, starts a cache sync and scrolls back
	 * to the saved "listIndex". An auto-play track or a pending refresh starts only when the
	 * service is stopped or paused on another list, so a list already playing here is never
	 * restarted. For example with autoPlayTrack 3 and the service playing this list, nothing
	 * starts and autoPlayTrack is still reset to -1.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio330968));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		startCacheSync();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean same = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !same)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// With neither auto-play nor a pending refresh, playlistRefreshPending stays
				// unchanged.
				if (!playlistRefreshPending) {
					return;
				}
				boolean same = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !same)) {
					playTrack(0);
				}
			}
			playlistRefreshPending = false;
		}
	}

	/**
	 * Modes are stored in a named preferences file, while scroll position and player state use
	 * this activity's own preferences from getPreferences.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("lanlabex.genesis.app.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The preference lookup defaults to OFF, so whenever the preferences exist the stored or
	 * default value is used and the playlist and service fallbacks apply only when no preferences
	 * object is returned. An unknown stored name makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		RepeatMode saved_mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String def_mode_name = Playlist.RepeatMode.OFF.name();
			String mode_name = prefs.getString("REPEAT_MODE", def_mode_name);
			saved_mode = RepeatMode.valueOf(mode_name);
		}
		RepeatMode mode;
		if (saved_mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		} else {
			mode = saved_mode;
		}
		return mode;
	}

	/**
	 * Same lookup as getSavedRepeatMode for the "PLAYLIST_MODE" key, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		ShuffleMode saved_mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String def_mode_name = ShuffleMode.SEQUENTIAL.name();
			String mode_name = prefs.getString("PLAYLIST_MODE", def_mode_name);
			saved_mode = ShuffleMode.valueOf(mode_name);
		}
		ShuffleMode mode;
		if (saved_mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		} else {
			mode = saved_mode;
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible) plus the list's playback
	 * state name and current index, committed synchronously.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			int top = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (top == RecyclerView.NO_POSITION) {
				top = 0;
			}
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", top);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service holds a list that isSameAs this activity's list, whether or not it is
	 * actually playing.
	 */
	private boolean isCurrentPlaylistPlaying() {
		final boolean playing = audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
		return playing;
	}

	/**
	 * Below API level 23 writing system settings needs no extra grant, so the answer is always
	 * true there.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * A missing telephony service counts as having a radio; only a reported phone type of NONE
	 * turns ringtone options off.
	 */
	private boolean hasCellularRadio() {
		TelephonyManager manager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
		boolean has_cellular_radio = (manager == null
				|| manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return has_cellular_radio;
	}

	/**
	 * Starts the refresh spinner by expanding the item's action view; before the menu exists the
	 * request is stored in progressPending instead.
	 */
	private void updateRefreshMenuItem() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * Looks up the seek bar again each call, since onStop clears it. When the service plays this
	 * list and is prepared, it sets maximum, position and both times, replaces the title only when
	 * none or "no track" is shown, and starts the progress loop if playing. Otherwise it disables
	 * the bar, shows "0:00" twice and the "no track" title, stops the blink and redraws the rows.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			int position, duration;
			String time;
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					duration = audioService.getDuration();
					seekBar.setMax(duration);
					if (titleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						time = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTimeText(time);
					duration = audioService.getDuration();
					time = (duration != -1 ? TimeFormatter.format(duration) : "0:00");
					setTotalTimeText(time);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is reinstalled each time; a drag seeks the service only when this
				// list is the service's, but always updates the elapsed-time label.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							String time = TimeFormatter.format(progress);
							setCurrentTimeText(time);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// not used
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// not used
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				time = "0:00";
				setCurrentTimeText(time);
				setTotalTimeText(time);
				setTrackTitleText(getString(R.string.no_track));
				stopProgressBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The manager saves whatever list is set as current, so the list is published before the SAVE
	 * action starts.
	 */
	private void savePlaylistFile() {
		final Intent intent = new Intent("lanlabex.genesis.app.Audio330968.PlaylistManager.action.SAVE",
				null, this, Audio330968_PlaylistManager.class);
		intent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.FILENAME", "Audio330968_playlist.json");
		Audio330968_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stops only when the time view has been found; the view is then left visible whatever phase
	 * the blink was in.
	 */
	private void stopProgressBlink() {
		if (progressBlinker != null && currentTimeView != null) {
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onItemClick(int track_index) {
		// Negative positions, which the adapter can report for a row no longer bound, are ignored.
		if (track_index < 0) {
			return;
		}
		playTrack(track_index);
	}

	/**
	 * The group id tells onContextItemSelected the action and the item id carries the row
	 * position: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. A row with no item
	 * still gets the sound and share options under a generic header.
	 */
	@Override
	public void onItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem track = playlist.getItem(position);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtones need a cellular radio, matching the check in startRingtoneService.
			if (ringtoneEnabled && hasCellularRadio()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareContextEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio330968_activity_title);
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
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request 50 is the write-settings screen opened by requestWriteSettingsPermission; the result
	 * code is ignored and canWriteSettings is asked directly, since that screen reports no useful
	 * result. Granted access continues to the storage permission for the stored action and track.
	 */
	@Override
	protected void onActivityResult(int orig_request, int result, Intent data) {
		if (orig_request == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
					requestStoragePermission(pendingPermissionRequest, pendingPermissionTrack);
				}
			} else {
				// if we can't get permission to write settings
				// we can't set ringtone or notification sound
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(orig_request, result, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the activity's list to the service and plays its current index, or 0 with no
	 * list. Pause and stop go straight to the service. Previous and next go to the service only
	 * when it holds this list; otherwise they just move the activity list's cursor and redraw.
	 * Shuffle toggles and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a
	 * toast.
	 */
	@Override
	public void onClick(View v) {
		int id, track_index;
		String event, label;
		Intent intent;
		if (v == null) {
			return;
		}
		id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				track_index = (playlist != null ? playlist.getCurrentIndex() : 0);
				intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("lanlabex.genesis.app.extra.TRACK_INDEX", track_index);
				intent.putExtra("lanlabex.genesis.app.extra.PLAYER_TYPE", 0);
				startService(intent);
				event = Audio330968.getEventName();
				label = getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// isCurrentPlaylistPlaying implies audioService is non-null, so the service calls here
			// need no separate check.
			if (isCurrentPlaylistPlaying()) {
				intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					int resid = R.string.error_no_playlist;
					Toast.makeText(this, resid, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					int resid = R.string.error_no_playlist;
					Toast.makeText(this, resid, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getSavedShuffleMode() == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			RepeatMode mode = getSavedRepeatMode();
			RepeatMode new_mode;
			String toast_message;
			switch (mode) {
				case OFF:
					new_mode = RepeatMode.ONE_TRACK;
					toast_message = getString(R.string.repeating_current_song);
					break;
				case ONE_TRACK:
					new_mode = RepeatMode.ALL_TRACKS;
					toast_message = getString(R.string.repeating_all_songs);
					break;
				case ALL_TRACKS:
					new_mode = RepeatMode.OFF;
					toast_message = getString(R.string.repeat_is_off);
					break;
				default:
					return;
			}
			setRepeatMode(new_mode, toast_message);
		}
	}

	/**
	 * The group id picks the action and the item id is the row position. An item id of -1 goes to
	 * the superclass. Most branches return true even when nothing could be done, so the menu is
	 * treated as handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		String action;
		Intent intent;
		int group_id = item.getGroupId();
		int item_id = item.getItemId();
		if (item_id == -1) {
			return super.onContextItemSelected(item);
		}
		// Only the progress dialog is shown here; onPrepareDialog reads pendingItem and starts the
		// lookup.
		if (group_id == 6) {
			if (playlist != null) {
				AudioItem track = playlist.getItem(item_id);
				if (track != null) {
                    pendingItem = track;
                    showDialog(DIALOG_GETTING_TRACK_INFO_ID);
				}
			}
			return true;
		}

		switch (group_id) {
			case 1:
				if (ringtoneEnabled) {
					// Setting a sound needs write-settings access before the storage permission,
					// so the write-settings grant is requested first when missing.
					if (canWriteSettings()) {
						requestStoragePermission(1, item_id);
					} else {
						requestWriteSettingsPermission(1, item_id);
					}
				}
				return true;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, item_id);
					} else {
						requestWriteSettingsPermission(2, item_id);
					}
				}
				return true;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, item_id);
					} else {
						requestWriteSettingsPermission(3, item_id);
					}
				}
				return true;
			case 4:
				if (shareContextEnabled) {
					Intent share_intent = null;
					if (playlist != null) {
						AudioItem item_to_share = playlist.getItem(item_id);
						if (item_to_share != null) {
							String sharetext = buildNowPlayingText(item_to_share);
							// buildNowPlayingText wraps even an empty status in the listening_to
							// string, so this app-name fallback covers only a formatted result
							// that is itself empty.
							if (sharetext.length() == 0) {
								sharetext = getString(R.string.listening_to,
										AppInfo.getAppName(this, appNameResId));
							}
							share_intent = new Intent(android.content.Intent.ACTION_SEND);
							share_intent.setType("text/plain");
							share_intent.putExtra(android.content.Intent.EXTRA_TEXT, sharetext);
						} else {
							int resid = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, resid, Toast.LENGTH_LONG).show();
						}
					} else {
						int resid = R.string.error_no_playlist;
						Toast.makeText(this, resid, Toast.LENGTH_LONG).show();
					}
					// Share returns true only when a share intent started; failures break out and
					// reach the final return true.
					if (share_intent != null) {
						startActivity(share_intent);
						return true;
					}
				}
				break;
		// Downloads a non-stream track and plays it when done. The play request is wrapped in a
		// PendingIntent that carries a second PendingIntent for reloading the saved list, each
		// with its own code from RequestCodes.next(), so the two do not overwrite each other.
		// Without a bound cache service the same request goes out as a DOWNLOAD intent with
		// autoplay set.
		case 11:
			if (playlist != null) {
				AudioItem item_to_cache = playlist.getItem(item_id);
				if (item_to_cache != null && item_to_cache.isDownloadable()) {
					boolean is_stream = item_to_cache.type.isLiveStream();
					if (!is_stream) {
						final int num = RequestCodes.next();
						String from_uri = item_to_cache.url;
						Playlist play_list = playlist;
						String title = item_to_cache.title;
						action = "lanlabex.genesis.app.audio.action.PLAY";
						Class<?> svc_class = AudioService.class;
						intent = new Intent(action, null, this, svc_class);
						intent.putExtra("lanlabex.genesis.app.extra.TRACK_INDEX", item_id);
						intent.putExtra("lanlabex.genesis.app.extra.PLAYER_TYPE", 0);
						if (play_list != null) {
							String play_list_id = play_list.id;
							intent.putExtra("lanlabex.genesis.app.extra.PLAYLIST_ID", play_list_id);
						}
						String prefix = Audio330968_PlaylistManager.getActionPrefix();
						intent.putExtra("lanlabex.genesis.app.extra.PLAYLIST_MANAGER_PREFIX", prefix);
						if (title != null && !title.isEmpty()) {
							intent.putExtra("lanlabex.genesis.app.extra.TITLE", title);
						}
						Intent load_intent = Audio330968_PlaylistManager.createLoadIntent(this,
								"Audio330968_playlist.json");
						int flags = 0;
						PendingIntent play_intent = PendingIntent.getService(this, RequestCodes.next(), load_intent, flags);
						intent.putExtra("lanlabex.genesis.app.extra.PLAYLIST_LOAD_INTENT", play_intent);
						play_intent = PendingIntent.getService(this, num, intent, flags);
						if (play_intent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(from_uri, false, true, play_intent);
							} else {
								action = "lanlabex.genesis.app.AudioCache.action.DOWNLOAD";
								intent = new Intent(action, null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("lanlabex.genesis.app.extra.FROM_URI", from_uri);
								intent.putExtra("lanlabex.genesis.app.extra.AUTOPLAY", true);
								intent.putExtra("lanlabex.genesis.app.extra.AUTOPLAY_INTENT", play_intent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							int resid = R.string.error_unable_to_start_audio_service;
							Toast.makeText(this, resid, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			return true;
		// Downloads a non-stream track without playing it, through the bound cache service or a
		// DOWNLOAD intent with autoplay false.
		case 12:
				if (playlist != null) {
					AudioItem item_to_download = playlist.getItem(item_id);
					if (item_to_download != null && item_to_download.isDownloadable()) {
						boolean is_stream = item_to_download.type.isLiveStream();
						if (!is_stream) {
							if (audioCacheService != null) {
								String from_uri = item_to_download.url;
								audioCacheService.downloadFile(from_uri);
							} else {
								action = "lanlabex.genesis.app.AudioCache.action.DOWNLOAD";
								Class<?> svc_class = AudioCacheService.class;
								intent = new Intent(action, null, getApplicationContext(), svc_class);
								intent.putExtra("lanlabex.genesis.app.extra.FROM_URI", item_to_download.url);
								intent.putExtra("lanlabex.genesis.app.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				return true;
			// Cancelling a download needs the bound cache service; without it the selection does
			// nothing.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem item_to_pause = playlist.getItem(item_id);
					if (item_to_pause != null) {
						String url = item_to_pause.url;
						audioCacheService.cancelDownload(url);
					}
				}
				return true;
			case 14:
		case 15:
				playTrack(item_id);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			// Pause, stop and rewind act only when the service holds this list and the row is its
			// current track, so a row's menu cannot pause a different track.
			case 16:
				if (audioService != null && playlist != null) {
					Playlist service_list = audioService.getPlaylist();
					boolean same = playlist.isSameAs(service_list) && playlist.isCurrentIndex(item_id);
					if (same) {
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						intent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
				}
				return true;
			case 17:
				if (audioService != null && playlist != null) {
					Playlist service_list = audioService.getPlaylist();
					boolean same = playlist.isSameAs(service_list) && playlist.isCurrentIndex(item_id);
					if (same) {
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						intent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
				}
				return true;
			// Rewinding the current track seeks to 0; for any row the stored cache progress is
			// reset to 0 when the cache service is bound, and the list is redrawn to show it.
			case 18:
				if (audioService != null && playlist != null) {
					boolean refresh = false;
					Playlist service_list = audioService.getPlaylist();
					boolean same = playlist.isSameAs(service_list) && playlist.isCurrentIndex(item_id);
					if (same) {
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUrl(item_id), 0);
						}
						refresh = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUrl(item_id), 0);
						refresh = true;
					}
					if (refresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				return true;
			// Deletes the cached file through the bound cache service, or a DELETE intent when it
			// is not bound.
			case 19:
			if (playlist != null) {
				AudioItem item_to_delete = playlist.getItem(item_id);
				if (item_to_delete != null) {
					if (audioCacheService != null) {
						String url = item_to_delete.url;
						audioCacheService.deleteDownload(url);
					} else {
						action = "lanlabex.genesis.app.AudioCache.action.DELETE";
						Class<?> svc_class = AudioCacheService.class;
						intent = new Intent(action, null, getApplicationContext(), svc_class);
						intent.putExtra("lanlabex.genesis.app.extra.FROM_URI", item_to_delete.url);
						startService(intent);
					}
				}
			}
			return true;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO_ID = 2;
	static final int DIALOG_GETTING_TRACK_INFO_ID = 3;

	/**
	 * Wires the controls, restores saved state, then obtains the playlist in one of three ways:
	 * wait for a load or expansion already running in the manager, ask the manager to load the
	 * saved file for expandable lists, or build the list directly from resources and show it.
	 * Colours are applied last with no accent.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio330968_activity_title);
		// The controls come from a ViewStub; setInflatedId(NO_ID) leaves the inflated view without
		// an id, and a failed inflation hides the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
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
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}
		boolean have_track_info = false;
		if (savedInstanceState != null) {
			boolean showing_track_info = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showing_track_info;
			// The key string must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingPermissionRequest = savedInstanceState.getInt("PendingPermissionRequest", -1);
			pendingPermissionTrack = savedInstanceState.getInt("PendingPermissionTrack", -1);
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				have_track_info = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		playlistRefreshPending = false;
		// While the manager is busy its broadcast will bring the list, so no second load starts;
		// the expandable flag is recomputed only on a fresh start.
		boolean isLoading = Audio330968_PlaylistManager.isLoadingOrExpanding(this);
		if (isLoading) {
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio330968_track_types, R.array.Audio330968_track_files);
			}
			if (Audio330968_PlaylistManager.isExpanding(this)) {
				updateRefreshMenuItem();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio330968_track_types, R.array.Audio330968_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// A pending or visible track info dialog asks for max age 0; otherwise the saved
				// file may be up to one day old: 24*60*60*1000 = 86,400,000 ms.
				long maxage = showingTrackInfo || have_track_info ? 0 : 24 * 60 * 60 * 1000;
				loadPlaylistFile(maxage);
			} else {
				// Non-expandable lists are built synchronously from the resource arrays, so no
				// manager broadcast is awaited.
				Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
				playlistBuilder.path = "Audio330968/playlist_810798_725917_330968";
				playlistBuilder = playlistBuilder.withResources(this,
						R.array.Audio330968_track_files,
						R.array.Audio330968_track_titles,
						R.array.Audio330968_track_descriptions,
						R.array.Audio330968_track_types);
				playlistBuilder.expandMode = ExpandMode.AUTOMATIC;
				playlistBuilder.shuffleMode = getSavedShuffleMode();
				playlistBuilder.repeatMode = getSavedRepeatMode();
				playlistBuilder.ownerClassName = getClass().getName();
				playlist = playlistBuilder.build();
				refreshPlaylistAdapter();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, layout);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		applyToolbarColors(-1);
	}

	/**
	 * The info dialog inflates its view into trackInfoView for onPrepareDialog to fill; pressing
	 * OK or cancelling clears showingTrackInfo. The progress dialog is indeterminate, and
	 * cancelling it cancels the running lookup and removes the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		int resid;
		android.support.v7.app.AlertDialog.Builder builder;
		DialogInterface.OnClickListener onclick;
		DialogInterface.OnCancelListener oncancel;
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TRACK_INFO_ID:
				LayoutInflater inflater = LayoutInflater.from(this);
				int layout = R.layout.audio_track_info;
				ViewGroup content = null;
				trackInfoView = inflater.inflate(layout, content);
				onclick = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				};
				oncancel = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				};
				builder = new android.support.v7.app.AlertDialog.Builder(this);
				dialog = builder.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, onclick)
						.setOnCancelListener(oncancel)
						.create();
				break;
			case DIALOG_GETTING_TRACK_INFO_ID:
				dialog = new ProgressDialog(this);
				resid = R.string.getting_track_info;
				String message = getString(resid);
				((ProgressDialog) dialog).setMessage(message);
				((ProgressDialog) dialog).setIndeterminate(true);
				oncancel = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
						}
					}
				};
				((ProgressDialog) dialog).setOnCancelListener(oncancel);
                break;
		}
		// Unknown ids fall through to the superclass.
		if (dialog == null) {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Share is shown as an icon or removed depending on shareOptionEnabled; refresh is kept only
	 * when refreshNeeded, and a spinner requested earlier starts now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareOptionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			MenuItem item = menu.findItem(R.id.refresh);
			refreshMenuItem = item;
			if (progressPending) {
				updateRefreshMenuItem();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		boolean result = super.onCreateOptionsMenu(inflater, menu, false);
		return result;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, layout);
	}

	/**
	 * Cancels any running lookup and drops the service reference; the unbind itself already
	 * happened in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * goto_current_track always answers with the "no current track" toast. Refresh saves the
	 * scroll position and re-expands. Share prefers the service's now-playing text plus the URL of
	 * a remote track, then the list's current item, then the app name. Both shuffle cases leave
	 * handled false, so those items are still offered to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		String event, label;
		Intent intent;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				int resid = R.string.no_current_track;
				Toast.makeText(this, resid, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				savePlaylistPosition();
				startPlaylistExpand();
				event = Audio330968.getEventName();
				label = getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.share:
				String sharetext = "";
				if (audioService != null && audioService.isPrepared()) {
					String now_playing = audioService.getNowPlayingText();
					if (now_playing != null && now_playing.length() > 0 &&
							!now_playing.equals(getString(R.string.no_track))) {
						sharetext = getString(R.string.listening_to, now_playing);
					}
					AudioItem track = audioService.getCurrentItem();
					if (track != null && track.isRemote()) {
						if (sharetext.length() > 0) {
							sharetext += " ";
						}
						sharetext += track.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					sharetext = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (sharetext.length() == 0) {
					sharetext = getString(R.string.listening_to,
							AppInfo.getAppName(this, appNameResId));
				}
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, sharetext);
				startActivity(intent);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		}
		return handled;
	}

	/**
	 * Saving here covers the scroll position whether the activity is being recreated or left.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistPosition();
		configChanging = false;
	}

	/**
	 * Fills the track info dialog: the title falls back to "track has no title", and artist,
	 * album, year, stream info and description each show heading, separator and text only when
	 * non-empty. For the progress dialog it starts the lookup for pendingItem: stream metadata for
	 * live streams, embedded tags for assets, remote tags otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		View view;
		int visibility;
		String text;
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO_ID:
				if (!showingTrackInfo || trackInfoView == null) {
					break;
				}
				TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					text = trackInfoTitle;
					if (text == null || text.length() <= 0) {
						text = getString(R.string.track_has_no_title);
					}
					title.setText(text);
				}
				visibility = View.VISIBLE;
				view = trackInfoView.findViewById(R.id.artist_heading);
				View artist_separator = trackInfoView.findViewById(R.id.artist_line);
				title = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (view != null)
						view.setVisibility(visibility);
					if (artist_separator != null)
						artist_separator.setVisibility(visibility);
					if (title != null) {
						title.setText(trackInfoArtist);
						title.setVisibility(visibility);
					}
				} else {
					visibility = View.GONE;
					if (view != null)
						view.setVisibility(visibility);
					if (artist_separator != null)
						artist_separator.setVisibility(visibility);
					if (title != null)
						title.setVisibility(visibility);
				}
				visibility = View.VISIBLE;
				view = trackInfoView.findViewById(R.id.album_heading);
				View album_separator = trackInfoView.findViewById(R.id.album_line);
				title = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (view != null)
						view.setVisibility(visibility);
					if (album_separator != null)
						album_separator.setVisibility(visibility);
					if (title != null) {
						title.setText(trackInfoAlbum);
						title.setVisibility(visibility);
					}
				} else {
					visibility = View.GONE;
					if (view != null)
						view.setVisibility(visibility);
					if (album_separator != null)
						album_separator.setVisibility(visibility);
					if (title != null)
						title.setVisibility(visibility);
				}
				visibility = View.VISIBLE;
				view = trackInfoView.findViewById(R.id.year_heading);
				View year_separator = trackInfoView.findViewById(R.id.year_line);
				title = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (view != null)
						view.setVisibility(visibility);
					if (year_separator != null)
						year_separator.setVisibility(visibility);
					if (title != null) {
						title.setText(trackInfoYear);
						title.setVisibility(visibility);
					}
				} else {
					visibility = View.GONE;
					if (view != null)
						view.setVisibility(visibility);
					if (year_separator != null)
						year_separator.setVisibility(visibility);
					if (title != null)
						title.setVisibility(visibility);
				}
				visibility = View.VISIBLE;
				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcast_separator = trackInfoView.findViewById(R.id.shoutcast_line);
				title = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (view != null)
						view.setVisibility(visibility);
					if (shoutcast_separator != null)
						shoutcast_separator.setVisibility(visibility);
					if (title != null) {
						title.setText(trackInfoShoutcast);
						title.setVisibility(visibility);
					}
				} else {
					visibility = View.GONE;
					if (view != null)
						view.setVisibility(visibility);
					if (shoutcast_separator != null)
						shoutcast_separator.setVisibility(visibility);
					if (title != null)
						title.setVisibility(visibility);
				}
				visibility = View.VISIBLE;
				view = trackInfoView.findViewById(R.id.description_heading);
				View description_separator = trackInfoView.findViewById(R.id.description_line);
				title = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (view != null)
						view.setVisibility(visibility);
					if (description_separator != null)
						description_separator.setVisibility(visibility);
					if (title != null) {
						title.setText(trackInfoDescription);
						title.setVisibility(visibility);
						final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollview != null) {
							// Posted so the scroll happens after the dialog is laid out; an
							// earlier scrollTo would be clamped to content that has no height yet.
							scrollview.post(new Runnable() {
								@Override
								public void run() {
									scrollview.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					visibility = View.GONE;
					if (view != null)
						view.setVisibility(visibility);
					if (description_separator != null)
						description_separator.setVisibility(visibility);
					if (title != null)
						title.setVisibility(visibility);
				}
				break;
			case DIALOG_GETTING_TRACK_INFO_ID:
				final AudioItem item = pendingItem;
				if (item == null) {
					// With no item the progress dialog is removed in a later pass rather than
					// during its own preparation.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
							}
						});
					}
					break;
				}
				if (item.type.isLiveStream()) {
					// A stream whose metadata was empty last time goes straight to the dialog with
					// empty metadata instead of being queried again.
					boolean first_time = isNewHtml(item.url);
					if (first_time) {
						pendingItem = item;
						ShoutcastInfoTask.Callback listener = new ShoutcastInfoTask.Callback() {
							@Override
							public void onShoutcastInfo(ShoutcastInfo metadata) {
								// An empty result is recorded so the next request for this URL
								// skips the lookup.
								if (metadata == ShoutcastInfo.empty()) {
									lastBadHtml = item.url;
								}
								showTrackInfo(item, metadata);
							}
						};
						ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
						currentTask = task;
						task.execute(new String[]{item.url});
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					pendingItem = item;
					TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
						@Override
						public void onTrackInfo(final String html, final String albumStr,
													  final String artistStr, final String yearStr) {
							// The callback may come from a worker thread, so the fields and dialog
							// are updated on the UI thread.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									currentTask = null;
									pendingItem = null;
									removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
									trackInfoTitle = item.title;
									trackInfoShoutcast = "";
									trackInfoArtist = (artistStr != null ? artistStr : "");
									trackInfoAlbum = (albumStr != null ? albumStr : "");
									trackInfoYear = (yearStr != null ? yearStr : "");
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO_ID);
								}
							});
						}
					};
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						currentTask = task;
						try {
							String path = item.url;
							String folder = playlist != null ? playlist.folder : null;
							// Assets live under the playlist's folder when one is set: folder
							// "music" and url "a.mp3" open "music/a.mp3".
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							AssetFileDescriptor afd = getAssets().openFd(path);
							task.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							// A missing asset still shows the dialog, with the item's own title
							// and description only.
							e.printStackTrace();
							currentTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, ShoutcastInfo.empty());
									}
								});
							}
						}
					} else {
						RemoteInfoTask loader = new RemoteInfoTask(listener);
						currentTask = loader;
						loader.execute(new String[]{item.url});
					}
				}
                break;
			default:
				break;
		}
	}

	/**
	 * Ticks the submenu entries that match the saved shuffle and repeat modes each time the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int resid = (getSavedShuffleMode() == ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				item = submenu.findItem(resid);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int resid = R.id.repeat_mode_off;
				RepeatMode repeat_mode = getSavedRepeatMode();
				switch (repeat_mode) {
					case OFF:
						resid = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						resid = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resid = R.id.repeat_mode_all;
						break;
				}
				item = submenu.findItem(resid);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		boolean result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	/**
	 * Codes 1 to 3 are the action numbers used as request codes; a grant starts the matching
	 * ringtone type for the stored track. Pending values are cleared for every code, including
	 * denials.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					int type = RingtoneManager.TYPE_NOTIFICATION;
					startRingtoneService(pendingPermissionTrack, type);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					int type = RingtoneManager.TYPE_ALARM;
					startRingtoneService(pendingPermissionTrack, type);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Only expandable lists are refreshed on return: an EXPANDED status re-expands, and a SAVED
	 * one reloads the file with a one-day max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus status = Audio330968_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(24 * 60 * 60 * 1000);
			}
		}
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
	 * Marks that a configuration change is under way; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the dialog, permission and refresh state that onCreate reads back; the info dialog's
	 * scroll position is read from the live view when the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		View scrollview;
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		// Kept for the permission prompt or write-settings screen that answers after a rotation.
		outState.putInt("PendingPermissionRequest", pendingPermissionRequest);
		outState.putInt("PendingPermissionTrack", pendingPermissionTrack);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the playback service with a START intent unless bound or binding, registers the four
	 * local receivers only when their fields are null, binds the cache service, then refreshes the
	 * controls. Each registration here is undone in onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;
            String action = "lanlabex.genesis.app.audio.action.START";
            Class<?> svc_class = AudioService.class;
            Intent intent = new Intent(action, null, this, svc_class);
            intent.putExtra("lanlabex.genesis.app.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
		if (audioServiceReceiver == null) {
			String actstate = "lanlabex.genesis.app.broadcast.STATE_CHANGED";
			IntentFilter stateFilter = new IntentFilter(actstate);
			stateFilter.addAction("lanlabex.genesis.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateFilter.addAction("lanlabex.genesis.app.broadcast.POSITION_CHANGED");
			stateFilter.addAction("lanlabex.genesis.app.broadcast.TRACK_CHANGED");
			stateFilter.addAction("lanlabex.genesis.app.broadcast.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, stateFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			String actstate = "lanlabex.genesis.app.SetRingtoneService.RINGTONE_SET";
			IntentFilter stateFilter = new IntentFilter(actstate);
			stateFilter.addAction("lanlabex.genesis.app.SetRingtoneService.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, stateFilter);
			}
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("lanlabex.genesis.app.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
		}
		if (playlistManagerReceiver == null) {
			String actstate = "lanlabex.genesis.app.Audio330968.PlaylistManager.broadcast.PLAYLIST_LOADED";
			IntentFilter stateFilter = new IntentFilter(actstate);
			stateFilter.addAction("lanlabex.genesis.app.Audio330968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			stateFilter.addAction("lanlabex.genesis.app.Audio330968.PlaylistManager.broadcast.PLAYLIST_SAVED");
			stateFilter.addAction("lanlabex.genesis.app.Audio330968.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			stateFilter.addAction("lanlabex.genesis.app.Audio330968.PlaylistManager.broadcast.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, stateFilter);
			}
		}
		updatePlaybackUi();
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding, then cancels the
	 * cache sync, unbinds both services, unregisters all four receivers and drops view references
	 * that the next onStart looks up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio330968_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
        // A pending bind is unbound too, because bindService already registered the connection
        // even if onServiceConnected has not run.
        if (serviceBound || serviceBindPending) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		titleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	/**
	 * A dominant colour of -1 keeps the controls' background; the accent is always passed on,
	 * where -1 selects the theme colours.
	 */
	@Override
	protected void onToolbarSwatchReady(int dominant, int accent) {
		if (dominant != -1) {
			toolbarColor = dominant;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(accent);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Shows the error text from the cache service; showToast ignores a missing message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			showToast(intent.getStringExtra("lanlabex.genesis.app.extra.ERROR_MESSAGE"));
		}
	}

	/**
	 * Reacts only when the service holds this activity's list. State changes update buttons, time
	 * and title and then redraw the rows; position changes move the seek bar; now-playing text
	 * updates the title; errors replace the title with the message.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action, status;
			String now_playing;
			int index;
			int progress;
			String error;
			RecyclerView.Adapter adapter;
			action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("lanlabex.genesis.app.broadcast.STATE_CHANGED".equals(action)) {
				status = intent.getStringExtra("lanlabex.genesis.app.extra.STATE");
				intent.getIntExtra("lanlabex.genesis.app.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(status)) {
					// Preparing shows the new title, the pause button and a zeroed position before
					// the duration is known.
					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopProgressBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopProgressBlink();
						break;
					// A pause starts the blinking time display, which Preparing, Playing and
					// Stopped all stop.
					case Paused:
						updatePlayPauseButtons(false);
						if (progressBlinker != null) {
							progressBlinker.start();
						}
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopProgressBlink();
						// A stopped service blanks the title unless it already shows "no track".
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;
				}
				adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("lanlabex.genesis.app.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					progress = intent.getIntExtra("lanlabex.genesis.app.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					now_playing = TimeFormatter.format(progress);
					setCurrentTimeText(now_playing);
				}
			} else if ("lanlabex.genesis.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				now_playing = intent.getStringExtra("lanlabex.genesis.app.extra.NOW_PLAYING_TEXT");
				// Empty text becomes "no track"; text arriving while stopped is blanked so a
				// stopped player shows no stale title.
				if (now_playing == null || now_playing.length() == 0) {
					index = R.string.no_track;
					now_playing = getString(index);
				} else if (audioService != null &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
					now_playing = "";
				}
				setTrackTitleText(now_playing);
			} else if ("lanlabex.genesis.app.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("lanlabex.genesis.app.broadcast.ERROR".equals(action)) {
				error = intent.getStringExtra("lanlabex.genesis.app.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitleText(error);
				}
			}
		}
	}

	/**
	 * Background pass that brings the cache records of every tracked URL in the list in line with
	 * the files on disk and, when the playback service is bound, with the player. A record marked
	 * downloaded is unmarked unless caching is enabled and its file exists, and a DOWNLOADED state
	 * without the flag is either confirmed or reset to NONE. Returns whether any record changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio330968 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			int n, i;
			String from_uri;
			Object result;
			boolean changed;
			AudioItem current = null;
			changed = false;
			if (activity.playlist == null ||
					activity.audioCacheService == null) {
				result = new Boolean(changed);
				return result;
			}
			boolean auto_download = CacheSettings.isCacheEnabled();
			boolean allow_reorder = CacheSettings.isAutoDownloadEnabled();
            // Without a playback service only the file checks run; there is no current track to
            // mark.
            if (activity.audioService == null) {
                for (i = 0, n = activity.playlist.size(); i < n; ++i) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem trackItem = activity.playlist.getItem(i);
                    if (trackItem != null) {
                        from_uri = trackItem.url;
                        if (activity.audioCacheService.isTracked(from_uri)) {
                            CacheItem item = activity.audioCacheService.getCacheItem(from_uri);
                            if (item.downloaded) {
								boolean file_ok = auto_download &&
										activity.audioCacheService != null &&
										item.filePath != null &&
										item.filePath.length() > 0 &&
										new File(activity.audioCacheService.getCachePath(from_uri)).exists();
                                if (!file_ok) {
                                    activity.audioCacheService.setDownloaded(from_uri, false);
                                    changed = true;
                                }
                            } else {
                                if (item.state == CacheItem.CacheState.DOWNLOADED) {
									boolean file_ok = auto_download &&
											activity.audioCacheService != null &&
											item.filePath != null &&
											item.filePath.length() > 0 &&
											new File(activity.audioCacheService.getCachePath(from_uri)).exists();
                                    if (file_ok) {
                                        activity.audioCacheService.setDownloaded(from_uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(from_uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                boolean same = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				if (same) {
					current = activity.audioService.getCurrentItem();
				} else {
					// When the service plays another list, its items are compared against
					// AudioItem.empty() instead of the service's item, and the `same` flag keeps
					// them from being marked as playing.
					current = AudioItem.empty();
				}
				for (i = 0, n = activity.playlist.size(); i < n; ++i) {
					if (isCancelled()) {
						break;
					}
					AudioItem trackItem = activity.playlist.getItem(i);
					if (trackItem != null) {
						from_uri = trackItem.url;
						boolean at_current = trackItem.isSameAs(current);
						if (activity.audioCacheService.isTracked(from_uri)) {
							CacheItem item = activity.audioCacheService.getCacheItem(from_uri);
							if (item.downloaded) {
								boolean file_ok = auto_download &&
										activity.audioCacheService != null &&
										item.filePath != null &&
										item.filePath.length() > 0 &&
										new File(activity.audioCacheService.getCachePath(from_uri)).exists();
								if (!file_ok) {
									activity.audioCacheService.setDownloaded(from_uri, false);
									changed = true;
								}
							} else {
								if (item.state == CacheItem.CacheState.DOWNLOADED) {
									boolean file_ok = auto_download &&
											activity.audioCacheService != null &&
											item.filePath != null &&
											item.filePath.length() > 0 &&
											new File(activity.audioCacheService.getCachePath(from_uri)).exists();
									if (file_ok) {
										activity.audioCacheService.setDownloaded(from_uri, true);
									} else {
										activity.audioCacheService.setStatus(from_uri,
												CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
							CacheItem.CacheState state = item.state;
							// With auto-download enabled, queued non-stream tracks are handed to
							// the downloader; PLAYING or STREAMING records left on any other track
							// are set to STOPPED.
							if (allow_reorder && state == CacheItem.CacheState.QUEUED) {
								boolean available = trackItem.isDownloadable() &&
										!trackItem.type.isLiveStream();
								if (available) {
									activity.audioCacheService.downloadFile(trackItem.url);
								}
							} else if ((state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING)) {
								if (!same || !at_current) {
									activity.audioCacheService.setStatus(from_uri,
											CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						if (same && at_current) {
							CacheItem.CacheState new_state;
							if (activity.audioService.isPlaying()) {
								new_state = activity.audioService.isStreaming() ?
										CacheItem.CacheState.STREAMING :
										CacheItem.CacheState.PLAYING;
							} else if (activity.audioService.isPaused()) {
								new_state = CacheItem.CacheState.PAUSED;
							} else {
								// A current track that is neither playing nor paused keeps its
								// stored state.
								continue;
							}
							activity.audioCacheService.setStatus(from_uri, new_state);
							changed = true;
						}
					}
				}
			}
			result = new Boolean(changed);
			return result;
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * The list is redrawn only for a finished, uncancelled pass that changed something.
		 */
		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

	}

	/**
	 * Handles the playlist manager's answers. LOADED and EXPANDED both adopt the manager's current
	 * list with the saved modes, sync it to the service and refresh the adapter; LOADED also saves
	 * the file and refreshes playback controls, EXPANDED stops the spinner. NOT_LOADED falls back
	 * to expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("lanlabex.genesis.app.Audio330968.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced: true when the service has no
				// list or is on the list this activity showed until now, so the new list may be
				// handed over.
				boolean same = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist));
				RepeatMode repeat_mode = getSavedRepeatMode();
				ShuffleMode shuffle_mode = getSavedShuffleMode();
				Playlist newPlaylist = Audio330968_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat_mode;
					playlist.shuffleMode = shuffle_mode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					// Writing the file right after a load keeps it in step with the modes just
					// applied.
					savePlaylistFile();
					if (same) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlaybackUi();
					if (audioService != null) {
						if (isCurrentPlaylistPlaying()) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								if (progressBlinker != null) {
									progressBlinker.start();
								}
							}
						}
					}
				}
			} else if ("lanlabex.genesis.app.Audio330968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				startPlaylistExpand();
			} else if ("lanlabex.genesis.app.Audio330968.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same check as in the LOADED branch, made before the field changes.
				boolean same = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist));
				RepeatMode repeat_mode = getSavedRepeatMode();
				ShuffleMode shuffle_mode = getSavedShuffleMode();
				Playlist newPlaylist = Audio330968_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat_mode;
					playlist.shuffleMode = shuffle_mode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					if (same) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshSpinner();
			} else if ("lanlabex.genesis.app.Audio330968.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("lanlabex.genesis.app.Audio330968.PlaylistManager.broadcast.ERROR".equals(action)) {
				String error_state = intent.getStringExtra("lanlabex.genesis.app.PlaylistManager.extra.STATUS");
				if (error_state != null) {
					// The status extra must name a PlaylistStatus constant; valueOf throws
					// otherwise.
					PlaylistStatus error_status = PlaylistStatus.valueOf(error_state);
					switch (error_status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
					}
				}
			}
		}
	}

	/**
	 * Shows the message SetRingtoneService sends with both its success and its error broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("lanlabex.genesis.app.SetRingtoneService.RINGTONE_SET".equals(action)) {
				showToast(intent.getStringExtra("lanlabex.genesis.app.SetRingtoneService.MESSAGE"));
			} else if ("lanlabex.genesis.app.SetRingtoneService.ERROR".equals(action)) {
				showToast(intent.getStringExtra("lanlabex.genesis.app.SetRingtoneService.MESSAGE"));
			}
		}
	}
}
