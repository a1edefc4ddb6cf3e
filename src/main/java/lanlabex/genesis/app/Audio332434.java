/*
 * Activity that shows an audio playlist with transport, seek, shuffle and repeat controls, drives
 * playback through a bound AudioService, and uses a bound AudioCacheService to track downloaded
 * files. onCreate either builds the playlist directly from resources or, when the list must be
 * expanded, asks the playlist manager service to load or expand it; PlaylistManagerReceiver then
 * adopts the result and hands it to the player through syncServicePlaylist. onStart binds both
 * services and registers the local broadcast receivers, and onStop saves the playlist and undoes
 * that work. Between those two calls, AudioServiceReceiver keeps the seek bar, times, title and
 * play/pause buttons in step with the player. The per-track context menu offers track details,
 * sharing, and setting a track as ringtone, notification or alarm sound. Setting a sound runs
 * through a permission chain that ends in SetRingtoneService. CacheSyncTask brings cache states in
 * line with the files on disk and with the playing item.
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
 * Implements the adapter's row-click and context-menu listeners, so the PlaylistAdapter created in
 * refreshPlaylistView (which receives this activity in its constructor) reports row taps to
 * onItemClick and menu requests to onItemContextMenu. View.OnClickListener covers the play, pause,
 * previous, next, shuffle and repeat buttons that onCreate wires up.
 */
public class Audio332434 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {


    /**
     * -1 until onCreate looks the value up with AppInfo.getAppNameResId. It is used for the app
     * name in share texts.
     */
    int appNameResId = -1;
    /**
     * Request codes for the storage permission prompt. Their values 1, 2 and 3 equal
     * CONTEXT_MENU_RINGTONE, CONTEXT_MENU_NOTIFICATION_SOUND and CONTEXT_MENU_ALARM_SOUND, because
     * requestRingtoneWithPermission passes the ring type itself as the request code and
     * onRequestPermissionsResult switches on these names. Changing one set without the other
     * breaks the mapping from answer to ringtone kind.
     */
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it and resumes
     * the pending ringtone request.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS_FOR_RINGTONE = 50;

    /**
     * Ring type (a CONTEXT_MENU_* value) waiting for a permission answer, or -1 when nothing is
     * pending. It is always set and cleared together with pendingPermissionTrack.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist position of the track that the pending ring-type request applies to, or -1 when
     * none. It is read back in onActivityResult and onRequestPermissionsResult and saved across
     * recreation in onSaveInstanceState.
     */
    private int pendingPermissionTrack = -1;

    /**
     * Texts shown by the track details dialog. showTrackInfo or AssetInfoCallback fills them, and
     * onPrepareDialog copies them into the views, hiding each section whose text is null or empty.
     * onSaveInstanceState and onCreate carry them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while the loading dialog is up, and null otherwise. It
     * is saved as a Parcelable, and a non-null value after recreation makes onPrepareDialog start
     * the fetch again.
     */
    AudioItem pendingTrackItem;
    /**
     * Running details fetch. It is kept so the loading dialog's cancel handler and onDestroy can
     * cancel it, and the callbacks set it back to null when they finish.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Group ids for context-menu entries. onItemContextMenu adds each item with one of these as
     * its group and the playlist position as its item id. onContextItemSelected switches on the
     * group to pick the action and uses the item id as the track index.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_START_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GET_AUDIOFILE = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_SET_PLAYING = 14;
    private static final int CONTEXT_MENU_PLAY_TRACK = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_SET_PLAY_POSITION = 18;
    private static final int CONTEXT_MENU_DELETE_AUDIOFILE = 19;

    /**
     * Replaced with the value from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Every receiver below is registered through this local broadcast manager in onStart and
     * unregistered in onStop. onStop also sets each receiver field back to null, so the next
     * onStart registers a fresh receiver.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * serviceBound turns true once onServiceConnected runs. serviceStartRequested is set when
     * bindService is called, so onStart does not bind a second time while the connection is still
     * pending. onStop clears both flags after unbinding.
     */
    private boolean serviceBound;
    private boolean serviceStartRequested;
    /**
     * When true, the next service connection or refreshPlaylistView call starts track 0, provided
     * no auto-play index is waiting. onCreate sets it to false.
     */
    private boolean needsPlaylistRefresh;
    /**
     * True from the cache service's onServiceConnected until onStop or a disconnect. It guards
     * bindService in onStart and unbindService in onStop.
     */
    private boolean cacheServiceBound;
    private CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Inflated content of the track details dialog, created in onCreateDialog. onPrepareDialog
     * fills it, and onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the details text. It is saved in onSaveInstanceState, reapplied after
     * layout in onPrepareDialog, and reset to 0 whenever new details are shown.
     */
    int trackInfoScrollY;

    /**
     * URL of the last live stream whose details came back empty. isNewHtml compares against it, so
     * onPrepareDialog shows empty details at once instead of fetching that URL again. The value is
     * saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the track resources must be expanded by the
     * playlist manager. It decides whether onStop saves the playlist and whether onRestart
     * re-syncs it with the manager.
     */
    private boolean playlistIsExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * These tie the refresh spinner to the menu's lifetime. startRefreshAnimation sets
     * startProgressWhenReady when the menu item does not exist yet, and onCreateOptionsMenu starts
     * the animation once it does. needRefreshAction decides whether the refresh item stays in the
     * menu at all.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    boolean showingTrackInfo;
    /**
     * A single Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tints for the controls. applyToolbarColors replaces both values in onCreate and again when
     * the toolbar swatch is ready. The shuffle and repeat indicators use normalColor for an active
     * mode and accentColor for an inactive one.
     */
    private int normalColor = -536870913, accentColor = -536870913;
    /**
     * Background colour for the music controls, taken from the toolbar swatch in
     * onToolbarSwatchReady.
     */
    private int swatchColor;

    /**
     * Handle to a SeekBar
     */
    private SeekBar seekBar;

    /**
     * Seekbar progress text
     */
    private TextView progressTextView;
    private TextView totalTimeView;

    /**
     * Status text shown as the track title
     */
    private String statusText;
    /**
     * Cached views, looked up on first use by the setters and refresh methods. onStop and
     * playTrack set trackTitleView to null so that the next setTrackTitle looks it up again.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * All start true here. The first four decide both which entries onItemContextMenu adds and
     * whether onContextItemSelected acts on them. showShareAction decides whether the share action
     * stays in the options menu.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    /**
     * Current state of the progress text blinker
     */
    private boolean blinkVisible = false;

    /**
     * Created without a looper argument, so it posts to the looper of the thread that constructs
     * the activity. showTrackInfo and onPrepareDialog use it to run dialog work later on that
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation read from the default display at the end of onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Static, so one helper is shared by every instance of this activity. isParentReachable asks
     * it whether the parent can be reached.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    private static boolean enabled = true;

    /**
     * The currently active audio service.
     */
    private AudioService audioService;

    /**
     * The currently active audio cache service.
     */
    private AudioCacheService audioCacheService;

    /**
     * Helper for making the progress text field blink when audio is paused.
     */
    private BlinkHelper progressBlinker = new BlinkHelper(new Runnable() {
        // Toggles the time label's visibility on each run. blinkVisible holds the state to apply
        // next, so the label alternates between shown and hidden. stopProgressBlink stops the
        // helper and forces the label visible, so a stopped blink never leaves the label hidden.
        @Override
        public final void run() {
            if (progressTextView != null) {
                if (blinkVisible) {
                    progressTextView.setVisibility(View.VISIBLE);
                }
                else {
                    progressTextView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Playlist this activity shows. It comes from resources in onCreate or from the playlist
     * manager's broadcasts. It may be replaced by the service's own instance when both describe
     * the same list, and it stays null until one of these happens, so most methods check for null.
     */
    private Playlist playlist;

    /**
     * Handles connection to the AudioService instance.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder carries a reference to the service object, which is then called directly
            // rather than through intents. onServiceDisconnected leaves audioService set; only
            // onDestroy clears it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Make a call to our refresh method.
            refreshPlaybackUi();

            // Starts the paused-state blink at connection time, because the receiver starts it
            // only when a Paused state change arrives.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            // Reconciles the two playlists. A service with an empty list is handed this one. When
            // the service already holds the same list by isSameAs, this activity and its adapter
            // switch to the service's instance, so both share one current index. A service holding
            // some other non-empty list is not changed by this step.
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;

                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);

                    final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // If there was an autoPlayTrack extra in the intent which launched this activity, or
                // if a playlist refresh was requested, start playback now.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsPlaylistRefresh = false;
                }
                else if (needsPlaylistRefresh) {
                    playTrack(0);
                    needsPlaylistRefresh = false;
                }
            }

            // The indicators are refreshed last, after the playlist that getShuffleMode and
            // getRepeatMode may fall back on has been settled.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService keeps pointing at the old service object.
            serviceBound = false;
        }
    };

    /**
     * Used to notify this activity when the state of the audio cache, or of an individual
     * CacheItem, has changed.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Shows the error message carried by the cache service's ERROR broadcast; showToast
            // ignores a null or empty message.
            showToast(intent.getStringExtra("lanlabex.genesis.app.extra.ERROR_MESSAGE"));
        }
    }

    /**
     * Used to get the AudioCache service's binder interface.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // As with the audio service, the binder yields the service object itself, so later
            // calls such as downloadFile, setProgress and deleteDownload are direct method calls.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // Switch to the shared cache file, then preload this activity's cache file.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preload("Audio332434_cache.dat");
            // The sync needs both the cache service and a playlist. startCacheSync does nothing
            // while the playlist is still null, and refreshPlaylistView starts the sync again once
            // the playlist arrives.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheServiceBound = false;
            cacheHolder = null;
        }
    };

    private CacheHolder cacheHolder;

    /**
     * A runnable that is called periodically to update the progress bar of the user interface.
     */
    private Runnable progressUpdater = new Runnable() {
        // Reschedules itself every 1000 ms through the seek bar only while the player reports
        // isPlaying, so the loop ends by itself on pause or stop. refreshPlaybackUi starts it.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int curr = audioService.getCurrentPosition();
                    // A position of -1 means the player has none. The bar is given that value as
                    // is, and the label shows 0:00 instead of a formatted time.
                    if (curr != -1) {
                        seekBar.setProgress(curr);
                        Audio332434.this.setCurrentTimeText(TimeFormatter.format(curr));
                    }
                    else {
                        seekBar.setProgress(curr);
                        Audio332434.this.setCurrentTimeText("0:00");
                    }

                    // If the audio is still playing, update the progress bar again in a second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Used to get notifications from periodic media playback progress updates.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Each branch below is skipped unless the service is playing this activity's playlist.
            // This keeps broadcasts about a list shown elsewhere from changing this screen.
            final String action = intent.getAction();

            // Ignore broadcasts from "other" podcasts.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("lanlabex.genesis.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text always becomes the no-track string. A non-empty text
                // becomes an empty title when the player is Stopped and the title currently shows
                // a status other than the no-track text.
                String text = intent.getStringExtra("lanlabex.genesis.app.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(Audio332434.this.getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("lanlabex.genesis.app.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("lanlabex.genesis.app.extra.STATE");
                intent.getIntExtra("lanlabex.genesis.app.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows what is about to play, switches to the pause button, stops
                    // any blink and zeroes the position.
                    case Preparing:
                        if (audioService != null) {
                            Audio332434.this.setTrackTitle(audioService.getNowPlayingText());
                        }
                        Audio332434.this.updatePlayPauseButtons(true);
                        Audio332434.this.stopProgressBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Audio332434.this.setCurrentTimeText("0:00");
                        break;

                    // On Playing, refreshPlaybackUi resets the seek range and restarts the
                    // progress loop before the buttons are switched.
                    case Playing:
                        Audio332434.this.refreshPlaybackUi();
                        Audio332434.this.updatePlayPauseButtons(true);
                        Audio332434.this.stopProgressBlink();
                        break;

                    // Paused shows the play button and blinks the time label until a later state
                    // change stops the blink.
                    case Paused:
                        Audio332434.this.updatePlayPauseButtons(false);
                        if (Audio332434.this.progressBlinker != null) {
                            Audio332434.this.progressBlinker.start();
                        }
                        break;

                    // onStop may have set the seek bar to null, so it is looked up again before
                    // being zeroed. A status message other than the no-track text is cleared from
                    // the title.
                    case Stopped:
                        if (Audio332434.this.seekBar == null) {
                            Audio332434.this.seekBar = (SeekBar) Audio332434.this.findViewById(R.id.seekbar);
                        }
                        if (Audio332434.this.seekBar != null) {
                            Audio332434.this.seekBar.setProgress(0);
                        }
                        Audio332434.this.setCurrentTimeText("0:00");
                        Audio332434.this.updatePlayPauseButtons(false);
                        Audio332434.this.stopProgressBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            Audio332434.this.setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Update any visible CacheViews.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("lanlabex.genesis.app.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the bar and the time label to the position reported by the service; 0 is
                // used when the extra is missing.
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("lanlabex.genesis.app.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    Audio332434.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }

            else if ("lanlabex.genesis.app.broadcast.TRACK_CHANGED".equals(action)) {

            }

            else if ("lanlabex.genesis.app.broadcast.ERROR".equals(action)) {
                // Errors replace the track title rather than appearing as a toast; a missing
                // message leaves the title unchanged.
                final String error = intent.getStringExtra("lanlabex.genesis.app.extra.ERROR_MESSAGE");
                if (error != null) {
                    Audio332434.this.setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Used to play an item in the playlist by index.
     *
     * @param itemIndex
     *            The index of the item to play.
     */
    @Override
    final public void onItemClick(final int itemIndex) {
        // Negative indexes are ignored here. Indexes past the end are handled in playTrack, where
        // the adapter lookup returns no item.
        if (itemIndex < 0) {
            return;
        }

        // Play the new track, with our broadcast receiver already set up this should also update
        // the user interface.
        playTrack(itemIndex);

    }

    /**
     * Builds a "now playing" text string suitable for pasting into an email or SMS message and
     * returns it to the caller.
     *
     * @param item
     *            The item to describe
     * @return The "now playing" string
     */
    private String describeItem(final AudioItem item) {
        // Example: title "Psalm 1", album "Songs", no artist, genre "Choral" gives "Psalm 1
        // (Songs, Choral)", followed by a space and the URI when the item's URI is shareable.
        // Every format is "%s", so each part is inserted unchanged. A null item, or one with
        // neither title nor URI, gives an empty result, and callers share the app name.
        String artistAlbumGenre = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                final String albumFormat = "%s";
                final String artistFormat = "%s";
                final String genreFormat = "%s";
                final String separator = ", ";

                String title = item.title;
                final String album = item.album;
                final String artist = item.artist;
                final String genre = item.year;
                // Null or empty parts are left out. The parts present are joined in the order
                // album, artist, then the item's year field, with ", " between them. Example:
                // title "T" with album "A" and year "1999" only becomes "T (A, 1999)".
                final boolean haveAlbum = !(album == null || album.length() == 0);
                final boolean haveArtist = !(artist == null || artist.length() == 0);
                final boolean haveGenre = !(genre == null || genre.length() == 0);

                if (haveAlbum || haveArtist || haveGenre) {
                    // 'Title (Album, Artist, Genre)'
                    String details = title + " (";
                    if (haveAlbum) {
                        details += String.format(albumFormat, album);
                        if (haveArtist) {
                            details += separator + String.format(artistFormat, artist);
                        }
                        if (haveGenre) {
                            details += separator + String.format(genreFormat, genre);
                        }
                    }
                    else if (haveArtist) {
                        details += String.format(artistFormat, artist);
                        if (haveGenre) {
                            details += separator + String.format(genreFormat, genre);
                        }
                    }
                    else if (haveGenre) {
                        details += String.format(genreFormat, genre);
                    }
                    title = details + ")";
                }

                final String trackSeparator = " ";
                // Only remote items get their URL appended, after a single space; local items are
                // shared by title alone.
                if (item.isRemote()) {
                    artistAlbumGenre = (title.length() > 0 ? title + trackSeparator : title) + item.url;
                }
                else {
                    artistAlbumGenre = title;
                }
            }
            else if (item.url != null && item.url.length() > 0) {
                // Without a title, the URL alone is used for local and remote items alike.
                artistAlbumGenre = item.url;
            }
        }

        // The assembled text becomes the argument of the listening_to resource. An empty result is
        // returned as is, without that wrapper.
        return artistAlbumGenre.length() > 0 ? getString(R.string.listening_to, artistAlbumGenre) : "";
    }

    /**
     * If the necessary permissions are held, request the specified ringtone for the given position
     * in the playlist. Note that this has to jump through hoops according to the Android version
     * and state of the applicable permissions.
     *
     * @param ringType
     *            One of the CONTEXT_MENU_* constants specifying which kind of ringtone to set.
     *
     * @param position
     *            The position of the track whose ringtone is to be set.
     */
    private void requestRingtoneWithPermission(final int ringType, final int position) {
        // The ring type and track are stored first, so any later answer (dialog button or
        // permission result) knows what to finish. Every exit path clears both again.
        this.pendingPermissionRequest = ringType;
        this.pendingPermissionTrack = position;

        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck;

        permissionCheck = ContextCompat.checkSelfPermission(Audio332434.this, permission);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio332434.this, permission)) {
                // The user has previously denied this permission.
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            // Re-attempt the permission request if requested by the user.
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored ring type, 1 to 3, which
                                // onRequestPermissionsResult maps back to the ringtone kind.
                                ActivityCompat.requestPermissions(Audio332434.this, new String[] { permission },
                                    pendingPermissionRequest);
                                break;

                            // Cancel, or any other button, drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };

                // Show a dialog explaining to the user why the permission is needed, and
                // ask if they wish to try again.
                showPermissionDialog(getString(R.string.file_save_permission_request), listener, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            }
            else {
                // No explanation is needed; just request the permission.
                ActivityCompat.requestPermissions(Audio332434.this, new String[] { permission }, ringType);
            }
            // Returns here whenever the permission is not yet granted; the ringtone is set later
            // from onRequestPermissionsResult after the user answers.
            return;
        }

        // If we get here, the permission has already been granted, so do the task requested by the
        // user.
        switch (ringType) {
            // Maps the menu group to the RingtoneManager type. Any other value sets nothing but
            // still clears the pending state below.
            case CONTEXT_MENU_RINGTONE:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case CONTEXT_MENU_NOTIFICATION_SOUND:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case CONTEXT_MENU_ALARM_SOUND:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Used to synchronize the state of the audio cache with respect to the currently playing track,
     * as well as the state of the playlist in the user interface.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute. doInBackground reads the activity's playlist and
         * services through this reference from the background thread.
         */
        Audio332434 activity;

        /**
         * {@inheritDoc}
         */
        @Override
        protected final Object doInBackground(final Object[] params) {
            // Walks every playlist item. For items the cache tracks, it corrects the downloaded
            // flag and the state against the file on disk. With a player connected, it also starts
            // queued downloads, stops stale playing states and mirrors the player onto the current
            // item. Returns TRUE when any cache entry changed, so onPostExecute repaints the list.
            boolean needsUpdate = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per run, so a change made during the walk takes
                // effect from the next sync.
                final boolean autoCache = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Only the service's current item counts as playing, and only when the service
                    // plays this playlist. Otherwise AudioItem.empty() is used, so no row matches.
                    final boolean playingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem currentItem = (playingCurrentPlaylist) ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    final int countTracks = activity.playlist.size();
                    needsUpdate = false;

                    // The walk stops between items once cancel(true) has been called by a newer
                    // sync or by onStop.
                    for (int ii = 0; ii < countTracks; ii++) {
                        if (isCancelled()) {
                            // This task was cancelled while executing. Abandon any work at this point.
                            break;
                        }
                        final AudioItem item = activity.playlist.getItem(ii);
                        if (item == null) {
                            continue;
                        }
                        final String playlistItemUri = item.url;
                        final boolean isCurrentItem = item.isSameAs(currentItem);

                        /*
                         * Keep cached status in sync with file size and path.
                         */
                        if (activity.audioCacheService.isTracked(playlistItemUri)) {
                            final CacheItem cacheItem = activity.audioCacheService
                                    .getCacheItem(playlistItemUri);

                            // Example: with auto caching on, an entry flagged downloaded keeps its
                            // flag when its file path is non-empty and its cache file exists. If
                            // auto caching is off, or the file is gone, the flag is cleared and
                            // the list is marked for repaint.
                            if (cacheItem.downloaded) {
                                // Clear the downloaded flag unless auto caching is on and the file
                                // still exists.
                                boolean partiallyCached = autoCache;
                                if (partiallyCached) {
                                    partiallyCached = activity.audioCacheService != null && cacheItem.filePath != null
                                            && cacheItem.filePath.length() > 0
                                            && new File(activity.audioCacheService.getCachePath(playlistItemUri)).exists();
                                }
                                if (!partiallyCached) {
                                    activity.audioCacheService.setDownloaded(playlistItemUri, false);
                                    needsUpdate = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Mark the item as downloaded if auto caching is on and the file
                                // exists, otherwise reset its status.
                                boolean exists = autoCache;
                                // Unlike the branch above, this one always marks the list for
                                // repaint, whether the entry is promoted to downloaded or reset to
                                // NONE.
                                if (exists) {
                                    exists = activity.audioCacheService != null && cacheItem.filePath != null
                                            && cacheItem.filePath.length() > 0
                                            && new File(activity.audioCacheService.getCachePath(playlistItemUri)).exists();
                                }
                                if (exists) {
                                    activity.audioCacheService.setDownloaded(playlistItemUri, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(playlistItemUri, CacheItem.CacheState.NONE);
                                }
                                needsUpdate = true;
                            }

                            // Do we need to start another download?
                            final CacheItem.CacheState status = cacheItem.state;
                            if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote()) {
                                    if (!item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.url);
                                    }
                                }
                            }

                            else if (status == CacheItem.CacheState.PLAYING
                                    || status == CacheItem.CacheState.STREAMING) {
                                // If the item is "playing" but it isn't the current item in our playlist
                                // or in the playlist currently playing, then update its state.
                                if (!playingCurrentPlaylist || !isCurrentItem) {
                                    // Example: the service has moved on to track 5, so track 2's
                                    // entry, still PLAYING, becomes STOPPED. The same happens to
                                    // every PLAYING or STREAMING entry when the service plays a
                                    // different list.
                                    activity.audioCacheService.setStatus(playlistItemUri, CacheItem.CacheState.STOPPED);
                                    needsUpdate = true;
                                }
                            }
                        }

                        // Mirror the playback state of the current item in the cache.
                        if (playingCurrentPlaylist && isCurrentItem) {
                            final CacheItem.CacheState state;
                            // Playing maps to STREAMING or PLAYING according to isStreaming, and
                            // paused maps to PAUSED. Any other player state skips the item without
                            // a write or an update mark. This step runs even for items the cache
                            // does not track yet.
                            if (activity.audioService.isPlaying()) {
                                state = (activity.audioService.isStreaming())
                                        ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING;
                            }
                            else if (activity.audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            }
                            else {
                                continue;
                            }

                            activity.audioCacheService.setStatus(playlistItemUri, state);

                            needsUpdate = true;
                        }

                    }

                }
                else {
                    // Here we can use only our AudioCache instance, since we have no AudioService from
                    // which to get the current playlist.
                    final int countTracks = activity.playlist.size();
                    needsUpdate = false;

                    // Same walk without a player: only the downloaded-flag and DOWNLOADED-state
                    // corrections run, and queued downloads and playing states are not touched on
                    // this path.
                    for (int ii = 0; ii < countTracks; ii++) {
                        if (isCancelled()) {
                            // This task was cancelled while executing. Abandon any work at this point.
                            break;
                        }
                        final AudioItem item = activity.playlist.getItem(ii);
                        if (item == null) {
                            continue;
                        }
                        final String playlistItemUri = item.url;

                        /*
                         * Keep cached status in sync with file size and path.
                         */
                        if (activity.audioCacheService.isTracked(playlistItemUri)) {
                            final CacheItem cacheItem = activity.audioCacheService
                                    .getCacheItem(playlistItemUri);

                            if (cacheItem.downloaded) {
                                // Clear the downloaded flag unless auto caching is on and the file
                                // still exists.
                                boolean partiallyCached = autoCache;
                                if (partiallyCached) {
                                    partiallyCached = activity.audioCacheService != null && cacheItem.filePath != null
                                            && cacheItem.filePath.length() > 0
                                            && new File(activity.audioCacheService.getCachePath(playlistItemUri)).exists();
                                }
                                if (!partiallyCached) {
                                    activity.audioCacheService.setDownloaded(playlistItemUri, false);
                                    needsUpdate = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Mark the item as downloaded if auto caching is on and the file
                                // exists, otherwise reset its status.
                                boolean exists = autoCache;
                                if (exists) {
                                    exists = activity.audioCacheService != null && cacheItem.filePath != null
                                            && cacheItem.filePath.length() > 0
                                            && new File(activity.audioCacheService.getCachePath(playlistItemUri)).exists();
                                }
                                if (exists) {
                                    activity.audioCacheService.setDownloaded(playlistItemUri, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(playlistItemUri, CacheItem.CacheState.NONE);
                                }
                                needsUpdate = true;
                            }
                        }
                    }
                }

            }
            // needsUpdate stays false when either the playlist or the cache service is missing.
            return Boolean.valueOf(needsUpdate);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected final void onCancelled() {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected final void onPostExecute(final Object param) {
            final Boolean needsUpdate = (Boolean) param;

            // Repaints the list only when the task was not cancelled and at least one entry
            // changed.
            if (!isCancelled()) {
                // This task wasn't cancelled while executing.
                if (needsUpdate && activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Both buttons report to the same listener, which tells them apart by its which argument.
     * cancelListener covers a dismissal without any button.
     */
    private void showPermissionDialog(final String message,
        final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Called from ShoutcastInfoCallback, and from onPrepareDialog when a stream URL is known to
     * give no details. The fetch state is cleared at once, while the dialog swap is posted to the
     * handler so it runs on the activity's thread after the current call returns.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Set up and display the Track Details dialog.
                    final String newline = System.getProperty("line.separator");

                    String artistAlbumGenre = "";
                    String trackTitle;
                    String shoutcastInfoText = "";

                    // A null info and the instance returned by ShoutcastInfo.empty(), compared by
                    // reference, both count as no details.
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                        // No details: this URL is not fetched again.
                        lastBadHtml = item.url;
                        trackTitle = item.title;
                    }
                    else {
                        // Example: item title "Radio" with song title "Tune" gives "Radio", two
                        // line separators, then "Tune". An empty song title leaves just "Radio".
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackTitle = item.title + newline + newline + shoutcastInfo.getSongTitle();
                        }
                        else {
                            trackTitle = item.title;
                        }
                        // The status block has five lines: online or offline; current and unique
                        // listeners; peak; maximum; and bitrate. They are joined by the platform
                        // line separator.
                        shoutcastInfoText = getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newline
                                + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
                                + newline
                                + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
                                + newline
                                + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
                                + newline
                                + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }

                    // This path fills no album, artist or year, so those sections stay hidden;
                    // only the title, status block and description are shown.
                    trackInfoTitle = trackTitle;
                    trackInfoShoutcast = shoutcastInfoText;
                    trackInfoArtist = artistAlbumGenre;
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the views only when it is set.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Managed dialog id for the indeterminate loading dialog, distinct from DIALOG_TRACK_INFO (2).
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * SHUFFLE tints the icon with normalColor. SEQUENTIAL and any other mode use accentColor, the
     * inactive shade set by applyToolbarColors.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int colorFilter = accentColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = accentColor;
                    break;
                case SHUFFLE:
                    colorFilter = normalColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
            }
            indicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode first to the activity's playlist, then to the service's. When the service
     * list already has the order shuffled above (hasSameOrder), it is not shuffled a second time;
     * a list with a different order is shuffled on its own. The choice is stored under
     * PREFERENCE_PLAYLIST_MODE, which getShuffleMode reads back.
     */
    private void setShuffleMode(final Playlist.ShuffleMode playlistMode, final String toast) {
        // Make sure we have a shuffled playlist if needed.
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        final Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the user interface if needed and save the shuffle state in persistent settings.
        updateShuffleIndicator(playlistMode);

        final SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_PLAYLIST_MODE, playlistMode.name());
                // commit writes synchronously, so the stored mode is in place before the toast
                // appears and before any later getShuffleMode call.
                editor.commit();
            }
        }

        // Provide a toast message explaining the change in shuffle mode, if called for.
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * OFF uses the repeat icon with accentColor. ONE_TRACK switches to the repeat-one icon and
     * ALL_TRACKS keeps the repeat icon, and the final setColorFilter gives both of them
     * normalColor.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int colorFilter = accentColor;
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = normalColor;
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    colorFilter = normalColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
            }
            indicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Tells the service directly, unlike shuffle, which edits the service's playlist. It then
     * updates the activity's playlist, the indicator and the stored REPEAT_MODE preference. The
     * service is told even when the activity has no playlist.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        final SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Example: refresh true while the service plays this playlist hides play and shows pause.
     * refresh false, or a service on another list, does the reverse. Both buttons are looked up
     * lazily in case they were not found earlier.
     */
    private void updatePlayPauseButtons(final boolean refresh) {
        final boolean playing = refresh && isPlayingCurrentPlaylist();

        // Update the play button for current state.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Update the pause button for current state.
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL other than lastBadHtml; a null URL counts as not new.
     */
    private boolean isNewHtml(final String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Used to notify this activity when the result of a ringtone operation is available.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The success and error broadcasts both carry a message that is only shown as a toast,
            // and showToast skips a null or empty one.
            final String action = intent.getAction();

            if ("lanlabex.genesis.app.SetRingtoneService.RINGTONE_SET".equals(action)) {
                showToast(intent.getStringExtra("lanlabex.genesis.app.SetRingtoneService.MESSAGE"));
            }
            else if ("lanlabex.genesis.app.SetRingtoneService.ERROR".equals(action)) {
                showToast(intent.getStringExtra("lanlabex.genesis.app.SetRingtoneService.MESSAGE"));
            }
        }
    }

    /**
     * Used to notify this activity when the result of a playlist manager operation is available.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Computed before the playlist field is replaced below. It is true when the service
            // holds no playlist, or one that isSameAs the current playlist, and false when there
            // is no service.
            final boolean playingCurrentPlaylist = (audioService != null)
                    && ((audioService.getPlaylist() == null)
                    || audioService.getPlaylist().isSameAs(playlist));

            // On load from the saved file, the list is adopted with the modes chosen in the UI,
            // lined up with the service, repainted, and saved straight back.
            if ("lanlabex.genesis.app.Audio332434.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Use the shuffle and repeat states from the user interface.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands over the list through its static current-playlist slot rather
                // than through the intent.
                final Playlist savedPlaylist = Audio332434_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Make sure all the playlist references are consistent if needed.
                    syncServicePlaylist(playlist);

                    // Refresh the user interface with the new playlist.
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Immediately save the merged playlist.
                    savePlaylist();

                    // Refresh audio playback.
                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            }

            else if ("lanlabex.genesis.app.Audio332434.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If there were no saved playlist from which to merge, go ahead and expand the
                // playlist and save the results (for next time!).
                expandPlaylist();
            }

            else if ("lanlabex.genesis.app.Audio332434.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Use the shuffle and repeat states from the user interface.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Same adoption as PLAYLIST_LOADED but without the immediate save, since
                // expandPlaylist asked the manager to save after expanding. The refresh spinner
                // stops whether or not a list arrived.
                final Playlist savedPlaylist = Audio332434_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Make sure all the playlist references are consistent if needed.
                    syncServicePlaylist(playlist);

                    // Refresh the user interface with the new playlist.
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Refresh audio playback.
                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();

            }

            else if ("lanlabex.genesis.app.Audio332434.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }

            else if ("lanlabex.genesis.app.Audio332434.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws if the status name is not a PlaylistStatus constant. Only
                // ERROR_EXPANDING needs action: it ends the refresh spinner that expandPlaylist
                // started.
                final String errorName = intent.getStringExtra("lanlabex.genesis.app.PlaylistManager.extra.STATUS");
                if (errorName != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(errorName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands a new playlist to the audio service, keeping the current track position when the
     * service is playing a matching playlist.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Both callers assign playlist = newPlaylist first, so the matches check compares the
        // service list with the new one. If the two neither match nor are isSameAs, the method
        // returns without touching the service.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Finds the track the service is on. It uses the service's own current index
                    // when that slot holds the service's current item; otherwise it looks for that
                    // item in the new list, first by item and then by URL. Example: service index
                    // 3 no longer holds its current item, which sits at 5 in the new list, so the
                    // new list's current index becomes 5.
                    int playlistIndex = servicePlaylist.getCurrentIndex();
                    if (playlistIndex == -1
                            || !AudioItem.isSameItem(servicePlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
                        // Look for the service's current item in the new playlist.
                        final AudioItem currentServiceItem = audioService.getCurrentItem();
                        if (currentServiceItem != null) {
                            playlistIndex = newPlaylist.indexOf(currentServiceItem);
                            if (playlistIndex == -1) {
                                // See if the new playlist has an item with the same track URI.
                                playlistIndex = newPlaylist.indexOf(currentServiceItem.url);
                            }
                        }
                        else {
                            playlistIndex = -1;
                        }
                    }
                    // An index of -1, or one out of range, leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(playlistIndex)) {
                        // Adopt the same location as the match in the service playlist.
                        newPlaylist.setCurrentIndex(playlistIndex);
                    }
                }
                // The playback state is copied whenever the service had a list and the early
                // return was not taken.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // The service ends up with the new list and startIndex 0, unless the early return
            // above was taken.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            // Once preferences are available, the stored name (or OFF by default) always wins. The
            // playlist and service are consulted only when getAudioPreferences returns null. A
            // stored name that is not a RepeatMode constant makes valueOf throw.
            final String repeatModeName = settings.getString(PREFERENCE_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        // Fallback order when no preferences are available: the activity's playlist, then the
        // service, then OFF.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same precedence as getRepeatMode. The stored PLAYLIST_MODE name, or SEQUENTIAL when absent,
     * wins once preferences exist, and an unknown stored name makes valueOf throw. Otherwise the
     * playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            final String playlistModeName = settings.getString(PREFERENCE_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(playlistModeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * One named preferences file in private mode holds both the shuffle and repeat modes, and
     * every mode read or write in this class goes through it.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("lanlabex.genesis.app.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Central test used by receivers and buttons: a service and a playlist both exist, and the
     * playlist isSameAs the one the service holds.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio332434_activity_title);
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state and current index, in
     * this activity's own preferences. When no row is fully visible the layout manager gives -1
     * and 0 is stored. refreshPlaylistView scrolls back to listIndex, and nothing is saved before
     * onCreate has made the layout manager.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            final int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            final int list_firstVisible = firstVisible != -1 ? firstVisible : 0;
            final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                final SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", list_firstVisible);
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
     * Does nothing until the time label has been looked up. Otherwise the blink stops and the
     * label is left visible, whichever phase it was in.
     */
    private void stopProgressBlink() {
        if (progressBlinker != null && progressTextView != null) {
            progressBlinker.stop();
            progressTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The Toast is created once with empty text and given new text for each message.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // let the super class handle the back button.
        super.onBackPressed();
    }

    /**
     * Used when canWriteSettings is false. The positive button opens the system write-settings
     * screen for this package with request code 50. onActivityResult then checks the grant and,
     * with the pending ring type and track still set, continues with
     * requestRingtoneWithPermission. Any other button, or a dismissal, clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int ringType, final int position) {
        this.pendingPermissionRequest = ringType;
        this.pendingPermissionTrack = position;

        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:" + "lanlabex.genesis.app"));
                        startActivityForResult(settingsIntent, PERMISSION_REQUEST_WRITE_SETTINGS_FOR_RINGTONE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };

        // Show a dialog explaining to the user why the permission is needed, and
        // ask if they wish to try again.
        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    // Creates the media player service if needed and initiates playback of an item at the
    // specified offset into the play list.
    private void playTrack(final int itemIndex) {
        // This may be out of range, but playlist objects handle this.
        if (playlist != null) {
            // The index is stored even when no service is bound, so a later Play press starts from
            // it.
            playlist.setCurrentIndex(itemIndex);
        }

        // The item is read through the adapter, so the adapter's playlist must already hold the
        // index. With no item there, nothing is started.
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem newItem = playlistAdapter != null ? playlistAdapter.getItem(itemIndex) : null;

        // Is there anything at this location?
        if (newItem == null) {
            return;
        }

        // Without a service, only the stored index changes.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            // The service is given this playlist from startIndex 0 with auto-resume off, then the
            // play action is sent through startService with the index as an extra.
            final Intent newIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            newIntent.putExtra("lanlabex.genesis.app.extra.TRACK_INDEX", itemIndex);
            startService(newIntent);

            // Forces setTrackTitle to look up the title view again.
            trackTitleView = null;

            // If the service is not already bound, bind to it now.
            if (!serviceBound) {
                // Binding with the same play intent lets the connection refresh the screen once it
                // arrives. serviceStartRequested stops onStart from binding a second time.
                serviceStartRequested = true;
                bindService(newIntent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            }

            // Otherwise, refresh the user interface so the current playlist reflects what we're
            // playing now
            else {
                refreshPlaybackUi();
            }
        }
    }

    // Provides one method that handles most of the changes to the playback interface, in response
    // to listener notifications by the AudioServiceReceiver broadcast receiver class.
    private void refreshPlaybackUi() {
        // The seek bar is looked up on every call because onStop sets the cached one to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The seek range is the track duration as the service reports it, so progress
                    // values and seekTo positions share that unit.
                    seekBar.setMax(audioService.getDuration());

                    // Show the now playing text unless a status text is already displayed.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Positions and durations of -1 show as 0:00.
                    int curr = audioService.getCurrentPosition();
                    if (curr != -1) {
                        seekBar.setProgress(curr);
                        setCurrentTimeText(TimeFormatter.format(curr));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    curr = audioService.getDuration();
                    if (curr != -1) {
                        setTotalTimeText(TimeFormatter.format(curr));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    // If the audio is playing, we want the seekbar's progress field to update.
                    if (audioService.isPlaying()) {
                        // Starts the progress loop, which keeps rescheduling itself while the
                        // player is playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on each refresh. Only moves made by the user seek the
                // service, and only while it still plays this playlist; the time label follows the
                // thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar,
                        final int progress, final boolean fromUser) {
                        if (fromUser) {
                            // The user has moved the seekbar thumb...
                            if (audioService != null) {
                                // ...and we need to keep the position slider in sync with the new
                                // position.
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // We have not yet created an audioservice; hence no playback position
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                // The title falls back to the no-track text, which the receiver and
                // refreshPlaybackUi treat as meaning no status is shown.
                setTrackTitle(getString(R.string.no_track));
                stopProgressBlink();

                // Make sure any download status indicators in the playlist reflect our
                // current playing state.
                final RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When showShareAction is set, the share item is forced onto the toolbar with its own
        // icon; otherwise it is removed.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. A spinner requested before the
        // menu was built is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Expanding the refresh item's action view shows the spinner. When the menu has not been
     * created yet, the request is remembered in startProgressWhenReady for onCreateOptionsMenu,
     * and that flag is also saved with the instance state.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view when the item exists, and always clears the pending start so an
     * earlier request cannot start the spinner later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        final int itemId = item.getItemId();
        switch (itemId) {
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistView can
                // restore it when the new list arrives.
                savePlaybackState();
                expandPlaylist();

                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share:
                String listeningTo = "";
                // Example: a prepared player with now-playing text "Song" on a remote item gives
                // the listening_to string containing "Song", then a space and the item URL. A
                // player without usable text shares just the URL. Without a prepared player, the
                // playlist's current item is described, and an empty result falls back to the app
                // name.
                if (audioService != null && audioService.isPrepared()) {
                    listeningTo = audioService.getNowPlayingText();
                    if (listeningTo == null || listeningTo.length() <= 0
                        || listeningTo.equals(getString(R.string.no_track))) {
                        listeningTo = "";
                    }
                    else {
                        listeningTo = getString(R.string.listening_to, listeningTo);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = describeItem(playlist.getCurrentItem());
                }

                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to,
                        AppInfo.getAppName(this, appNameResId));
                }

                // Build an intent to share what we're listening to.
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);

                startActivity(intent);
                break;

            case R.id.shuffle_mode_on:
                // handled is left false, so the base class also receives the item after the mode
                // is set.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_all:
                // Repeat entries are applied only when a playlist exists; otherwise the base class
                // receives the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    // Invoked when an action element is touched.
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int viewId = view.getId();
            if (viewId == R.id.play) {
                // User has pressed the Play button. Restart playback using current Playlist.
                if ((audioService != null)) {
                    // Hands the service this playlist and starts it at the playlist's current
                    // index (or 0 when there is no playlist) with player type 0.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("lanlabex.genesis.app.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("lanlabex.genesis.app.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Audio332434.this,
                            audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio332434.this,
                            audioService.getClass()));
                }

            }
            else if (viewId == R.id.prev) {
                // When the service plays this playlist it is told to step back. Otherwise only the
                // local cursor moves and the rows are repainted, and no playback starts. The next
                // button below follows the same rule with advance.
                if (audioService != null && isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, Audio332434.this,
                            audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.previous();

                        // Update the recycler view to reflect the new location of the "current" position in the playlist.
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next) {
                if (audioService != null && isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio332434.this,
                            audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        // Update the recycler view to reflect the new location of the "current" position in the playlist.
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Tapping the indicator flips between SEQUENTIAL and SHUFFLE, reading the current
                // mode back from the stored preference, and shows a toast with the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for
                // each change.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Each time view is looked up on first use and then cached; a missing view makes the call do
     * nothing.
     */
    private void setCurrentTimeText(final String buttonText) {
        if (progressTextView == null) {
            progressTextView = (TextView) findViewById(R.id.time_current);
        }
        if (progressTextView != null) {
            progressTextView.setText(buttonText);
        }
    }

    private void setTotalTimeText(final String buttonText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(buttonText);
        }
    }

    /**
     * "Audio".toLowerCase() plus "_event" gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /*
     * Sets up the Audio activity when it starts and loads the playlist.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Records whether a restored dialog needs the saved playlist; it feeds the max-age choice
        // for loadPlaylist below.
        boolean showingDialog = false;

        // In case there is any initialization to be done in the superclass, call it first.
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers any receiver through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio332434_activity_title);

        // Inflate the music controls.
        final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout instead
            // of taking one from the stub.
            controlsStub.setInflatedId(-1);
            final View controls = controlsStub.inflate();
            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Set up button handlers.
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
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Get references to shuffle and repeat buttons.
        final ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        final ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // Set up the RecyclerView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets adapter changes skip re-measuring the RecyclerView itself, which suits
        // the many full-list notifyDataSetChanged calls here.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Make sure appNameResId has been set in case we need it later.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // Restore any transient state such as dialogs and web requests.
        if (savedInstanceState != null) {
            // Restores what onSaveInstanceState stored, under the same keys. A restored status
            // text is shown at once.
            showingTrackInfo = showingDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingPermissionRequest = savedInstanceState.getInt("PendingPermissionRequest", -1);
            pendingPermissionTrack = savedInstanceState.getInt("PendingPermissionTrack", -1);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingDialog = true;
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
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        /*
         * Handle any arguments passed to this activity in the Intent.
         */
        final Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent. A value of 0 or more is played once the service
            // connects or the playlist view is refreshed.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
        }

        needsPlaylistRefresh = false;

        // When the manager is already loading or expanding, no new request is made; its broadcast
        // will deliver the list, and the spinner is restarted if it is expanding.
        if (!Audio332434_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio332434_track_types, R.array.Audio332434_track_files);

            if (playlistIsExpandable) {
                // The playlist needs to be expanded asynchronously.
                needRefreshAction = true;

                // Load the saved playlist, accepting any age if a track info dialog is being restored.
                loadPlaylist(showingTrackInfo || showingDialog ? 0 : DAY_MILLISECS);
            }
            else {
                // Create the playlist now from the resources and show it.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Non-expandable lists are built synchronously from the four resource arrays with
                // the stored modes, then shown at once without the manager.
                expander.path = "Audio332434/playlist_810798_725917_332434";
                final Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Audio332434_track_files,
                        R.array.Audio332434_track_titles, R.array.Audio332434_track_descriptions,
                        R.array.Audio332434_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        }
        else {
            // On a fresh start the expandable flag is computed here; after recreation it comes
            // from the saved state.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio332434_track_types, R.array.Audio332434_track_files);
            }

            if (Audio332434_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Make volume keys adjust the music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Try loading the ad.
        AdHelper.loadContentAd(Audio332434.this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Determine which rotation value the device is in.
        final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 equals 0xFFFFFFFF as an int, so this call takes the toolbar-theme branch of
        // applyToolbarColors to set the starting tints.
        applyToolbarColors(-1);
    }

    // Handles layout and lifecycle details for the track info dialog.
    @Override
    protected Dialog onCreateDialog(final int dialogId) {
        Dialog dialog = null;

        switch (dialogId) {
            // The details dialog is built once per id and reused, and its content is filled in
            // onPrepareDialog each time it is shown. OK and cancel both clear showingTrackInfo, so
            // the dialog is not restored after recreation.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            // This is a good a place as any to tell the user what we're doing.
            case DIALOG_GETTING_TRACK_INFO:
                // Cancelling the loading dialog cancels the running fetch, clears the pending item
                // and removes the dialog. When no task is running, cancelling changes nothing.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    // Handles more dialog initialization details for the track info dialogs.
    @Override
    protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        // Runs every time a managed dialog is shown, including when the activity restores it after
        // recreation, so the details come from the saved fields rather than from the original
        // item.
        if (dialogId == DIALOG_TRACK_INFO) {
            // Each section (artist, album, year, Shoutcast, description) is shown with its heading
            // and divider only when its text is non-empty, and is set to GONE otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                // Set the track title up in the dialog box.
                final TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title falls back to the track_has_no_title string.
                    final String titleText = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title);
                    titleView.setText(titleText);
                }

                // If the artist is present, go ahead and display it.
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // If the album is present, go ahead and display it.
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                // If the year is present, go ahead and display it.
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                // If the shoutcast info is present, go ahead and display it.
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                // Display the description, if present.
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Restore the scroll position stashed in onSaveInstanceState().
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            final ScrollView sv = scrollView;
                            // Posting defers the scroll until after the dialog's pending layout,
                            // when the description text has its height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }

        }
        else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
            // Starting the fetch here means a restored loading dialog restarts the fetch with the
            // restored pendingTrackItem.
            final AudioItem item = pendingTrackItem;

            if (item != null) {
                // A stream whose URL last gave empty details skips the fetch, and showTrackInfo
                // shows the empty details straight away.
                if (item.type.isLiveStream()) {
                    // Fetch the stream's status page and extract the Shoutcast details.
                    if (isNewHtml(item.url)) {
                        pendingTrackItem = item;
                        final ShoutcastInfoCallback callback = new ShoutcastInfoCallback(item);
                        final ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(callback);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { item.url });
                    }
                    else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }

                }
                else {
                    // Non-stream items use AssetInfoCallback. Bundled assets are read through a
                    // file descriptor; any other item is fetched by RemoteInfoTask from its URL.
                    pendingTrackItem = item;

                    final AssetInfoCallback callback = new AssetInfoCallback(item);
                    if (item.isAsset()) {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String itemUri = item.url;
                            // Assets sit under the playlist's folder when it has one. Example:
                            // folder "music" and URL "a.mp3" open "music/a.mp3".
                            final String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                itemUri = folder + "/" + itemUri;
                            }
                            final AssetFileDescriptor afd = getAssets().openFd(itemUri);
                            assetInfoTask.execute(new AssetFileDescriptor[] { afd });
                        }
                        catch (final IOException e) {
                            // An asset that cannot be opened ends the fetch. The state is cleared,
                            // and the dialog removal and error toast are posted to the handler so
                            // they run after onPrepareDialog returns.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Audio332434.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }

                    }
                    else {

                        // Queue the task that calls back to us when the track info has been
                        // retrieved.
                        final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[] { item.url });

                    }
                }

            }
            else {
                // With no pending item, as after a restore with nothing saved, the loading dialog
                // is removed right after it appears.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }

        }
    }

    /**
     * Shows the Shoutcast details fetched for a live stream.
     */
    private final class ShoutcastInfoCallback implements ShoutcastInfoTask.Callback {
        /**
         * Holds the item so the result can be shown with its title and description.
         */
        private final AudioItem item;

        ShoutcastInfoCallback(final AudioItem item) {
            this.item = item;
        }

        @Override
        public void onShoutcastInfo(final ShoutcastInfo info) {
            showTrackInfo(item, info);
        }
    }

    /**
     * Shows the tags read for a track that is not a live stream.
     */
    private final class AssetInfoCallback implements TrackInfoTask.Callback {
        private final AudioItem item;

        AssetInfoCallback(final AudioItem item) {
            this.item = item;
        }

        @Override
        public void onTrackInfo(final String title, final String album, final String artist, final String year) {
            // Unlike showTrackInfo, this works on the dialogs directly instead of posting to the
            // handler.
            trackInfoTask = null;
            pendingTrackItem = null;
            removeDialog(DIALOG_GETTING_TRACK_INFO);

            // A missing or empty tag title falls back to the playlist title.
            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
            trackInfoAlbum = album;
            trackInfoArtist = artist;
            trackInfoYear = year;
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;
            trackInfoScrollY = 0;

            showingTrackInfo = true;
            showDialog(DIALOG_TRACK_INFO);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the submenu entry that matches the stored shuffle mode. For repeat, it checks the
        // ONE_TRACK or ALL_TRACKS entry, or the OFF entry for any other mode.
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Managed dialog id for the details dialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Preference keys for the two modes, stored in the file returned by getAudioPreferences.
     */
    private static final String PREFERENCE_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFERENCE_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Intent extra carrying the index to play once the service is ready.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    /**
     * Index from EXTRA_AUTOPLAY_TRACK, or -1. Whichever of onServiceConnected and
     * refreshPlaylistView acts on it sets it back to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the maximum age of a saved playlist used in onCreate
     * and onRestart.
     */
    private static final long DAY_MILLISECS = 86400000L;

    /**
     * Builds the context menu for a track in the playlist.
     *
     * @param position
     *            The position of the Audio item the menu is for.
     */
    @Override
    public final void onItemContextMenu(final ContextMenu menu, final int position) {
        // Nothing is added for a missing playlist or an out-of-range position. Each entry carries
        // its action as the group id and the position as the item id, which onContextItemSelected
        // reads back.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);

            // If we have a valid track item, show it as the first element in this context menu.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add the appropriate sub-options to the context menu.
            if (showRingtoneOption && hasTelephony()) {
                // The ringtone entry is added only when hasTelephony is true, and hasTelephony
                // counts a missing TelephonyManager as a phone.
                menu.add(CONTEXT_MENU_RINGTONE, position, 0,
                    R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0,
                    R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0,
                    R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Playlist file name used by load, save and expand requests, and by the load intent for
     * playback after a download.
     */
    private static final String PLAYLIST_FILENAME_V1A = "Audio332434_playlist.json";

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        // An item id of -1 yields group -1, which falls to the default branch and the base class.
        final int groupId = (itemId != -1) ? item.getGroupId() : -1;

        switch (groupId) {
            // onItemContextMenu adds only the first five groups handled here; the other cases act
            // on any menu item that carries their group id. The fetch itself starts in
            // onPrepareDialog when the loading dialog appears.
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case CONTEXT_MENU_RINGTONE:
                // Without the write-settings grant, the user is first sent to the system screen;
                // with it, the storage permission step follows directly.
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        requestRingtoneWithPermission(CONTEXT_MENU_RINGTONE, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, itemId);
                    }
                }
                break;

            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        requestRingtoneWithPermission(CONTEXT_MENU_NOTIFICATION_SOUND, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION_SOUND, itemId);
                    }
                }
                break;

            case CONTEXT_MENU_ALARM_SOUND:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        requestRingtoneWithPermission(CONTEXT_MENU_ALARM_SOUND, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(CONTEXT_MENU_ALARM_SOUND, itemId);
                    }
                }
                break;

            case CONTEXT_MENU_SHARE:
                if (showShareOption) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String listeningTo = describeItem(audioItem);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to,
                                    AppInfo.getAppName(this, appNameResId));
                            }

                            // Build an intent to share what we're listening to.
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        }
                        else {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case CONTEXT_MENU_GET_AUDIOFILE:
                // Downloads go through the bound cache service when it is connected, and otherwise
                // through a DOWNLOAD intent with autoplay off. Live streams and local items are
                // not downloaded.
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(selectedItem.url);
                        }
                        else {
                            // Ask the cache service to download the file without playing it.
                            final Intent downloadIntent = new Intent("lanlabex.genesis.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("lanlabex.genesis.app.extra.FROM_URI", selectedItem.url);
                            downloadIntent.putExtra("lanlabex.genesis.app.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    final AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.url);
                    }
                }
                break;

            case CONTEXT_MENU_SET_PLAYING:
            case CONTEXT_MENU_PLAY_TRACK:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case CONTEXT_MENU_START_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                        // Builds a play intent for AudioService carrying the track index, playlist
                        // id, manager prefix, title and a PendingIntent that loads the playlist
                        // file. The play intent is then handed to the cache as the action to run
                        // after the download. Each PendingIntent gets its own RequestCodes.next()
                        // value.
                        final int requestCode = RequestCodes.next();
                        final Playlist playlistCopy = playlist;
                        final String fileItemTitle = selectedItem.title;

                        final Intent playTrackIntent = new Intent("lanlabex.genesis.app.audio.action.PLAY", null,
                                this, AudioService.class);
                        playTrackIntent.putExtra("lanlabex.genesis.app.extra.TRACK_INDEX", itemId);
                        playTrackIntent.putExtra("lanlabex.genesis.app.extra.PLAYER_TYPE", 0);
                        if (playlistCopy != null) {
                            playTrackIntent.putExtra("lanlabex.genesis.app.extra.PLAYLIST_ID", playlistCopy.id);
                        }
                        playTrackIntent.putExtra("lanlabex.genesis.app.extra.PLAYLIST_MANAGER_PREFIX", Audio332434_PlaylistManager.getPrefix());

                        if (fileItemTitle != null && !fileItemTitle.isEmpty()) {
                            playTrackIntent.putExtra("lanlabex.genesis.app.extra.TITLE", fileItemTitle);
                        }

                        // This makes sure that the service receiving the intent has loaded the
                        // playlist from which we expect to get playback information.
                        final Intent playlistIntent = Audio332434_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME_V1A);
                        final PendingIntent playlistPendingIntent = PendingIntent.getService(this,
                            RequestCodes.next(), playlistIntent, 0);
                        playTrackIntent.putExtra("lanlabex.genesis.app.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent);

                        final PendingIntent playTrackPendingIntent = PendingIntent.getService(this, requestCode,
                            playTrackIntent, 0);

                        if (playTrackPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.url, false, true,
                                    playTrackPendingIntent);
                            }
                            else {
                                // The following will initiate download, then playback will start
                                // via callbacks.
                                final Intent downloadIntent = new Intent("lanlabex.genesis.app.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                                downloadIntent.putExtra("lanlabex.genesis.app.extra.FROM_URI", selectedItem.url);
                                downloadIntent.putExtra("lanlabex.genesis.app.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("lanlabex.genesis.app.extra.AUTOPLAY_INTENT", playTrackPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case CONTEXT_MENU_PAUSE:
                // Pause and stop act only when the service plays this playlist and the menu's
                // track is its current one; other tracks are ignored.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case CONTEXT_MENU_SET_PLAY_POSITION:
                boolean handled = false;
                // For the track being played, playback jumps to 0 and its cached progress is
                // reset. For any other track only the cached progress is reset, which needs the
                // cache service.
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            final String fileId = playlist.getUrl(itemId);
                            audioCacheService.setProgress(fileId, 0);
                        }
                        handled = true;
                    }
                    else if (audioCacheService != null) {
                        final String fileId = playlist.getUrl(itemId);
                        audioCacheService.setProgress(fileId, 0);
                        handled = true;
                    }
                }
                if (handled) {
                    // Make sure any download status indicators in the playlist reflect our
                    // current playing state.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;

            case CONTEXT_MENU_DELETE_AUDIOFILE:
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(selectedItem.url);
                        }
                        else {
                            // Ask the cache service to delete the downloaded file.
                            final Intent deleteIntent = new Intent("lanlabex.genesis.app.AudioCache.action.DELETE", null, getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("lanlabex.genesis.app.extra.FROM_URI", selectedItem.url);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Checks, in order: external storage mounted, a playlist, a valid index with an item, not a
     * live stream, and a phone when the type is ringtone. Each failure shows a toast and stops.
     * The work itself is done by SetRingtoneService, whose result arrives at SetRingtoneReceiver.
     */
    private void setRingtone(final int playlistIndex, final int ringtoneType) {
        // Detect if the necessary storage is mounted or not yet.
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        final AudioItem item;
        if (playlist.isValidIndex(playlistIndex)) {
            item = playlist.getItem(playlistIndex);
        }
        else {
            item = null;
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
        }

        // Notification and alarm sounds are still allowed on devices without telephony.
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {

            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

        }
        else {
            // Use the SetRingtoneService to do the actual work of setting the ringtone.
            final Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("lanlabex.genesis.app.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("lanlabex.genesis.app.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("lanlabex.genesis.app.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        }
    }

    /**
     * Only the three RingtoneManager types have names, and any other value throws; every call in
     * this class passes one of those three.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        final int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            // On return from the write-settings screen, a grant plus a pending pair continues the
            // flow to the storage permission. Without the grant, the pending pair is dropped.
            case PERMISSION_REQUEST_WRITE_SETTINGS_FOR_RINGTONE:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                        requestRingtoneWithPermission(pendingPermissionRequest, pendingPermissionTrack);
                    }
                }
                else {
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
        final int[] grantResults) {
        // Request codes 1 to 3 are the ring types passed by requestRingtoneWithPermission. The
        // pending pair is cleared after every result, granted or not, including codes handled by
        // the base class.
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                // If this request was cancelled then the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
                // If this request was cancelled then the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
                // If this request was cancelled then the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * Reads the playlist asynchronously.
     *
     * @param maxAgeMillis
     *            The maximum age of the saved playlist before it is considered stale.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, both handled by
        // PlaylistManagerReceiver.
        final Intent loadPlaylistIntent = new Intent("lanlabex.genesis.app.Audio332434.PlaylistManager.action.LOAD", null,
                this, Audio332434_PlaylistManager.class);
        loadPlaylistIntent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME_V1A);
        loadPlaylistIntent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadPlaylistIntent);
    }

    /**
     * Starts an asynchronous request to the playlist manager to expand the playlist from the track
     * resources and save the result.
     */
    private void expandPlaylist() {
        // Create an intent targeting the playlist manager service and begin the request.
        final Intent expandPlaylistIntent = new Intent("lanlabex.genesis.app.Audio332434.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio332434_PlaylistManager.class);

        // A playlist built from an expander holding only this activity's path, modes and class
        // name is placed in the manager's current-playlist slot before the request. The intent
        // names the four resource arrays and the file to save to.
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(Audio332434.this);
        playlistExpander.path = "Audio332434/playlist_810798_725917_332434";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio332434_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        expandPlaylistIntent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio332434_track_files);
        expandPlaylistIntent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio332434_track_titles);
        expandPlaylistIntent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio332434_track_descriptions);
        expandPlaylistIntent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio332434_track_types);

        expandPlaylistIntent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME_V1A);

        expandPlaylistIntent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The answer comes back as PLAYLIST_EXPANDED or ERROR, and for ERROR_EXPANDING the
        // receiver stops the spinner started below.
        startService(expandPlaylistIntent);

        // Show the refresh animation while the playlist is being expanded.
        startRefreshAnimation();
    }

    /**
     * Brings the cache states in line with the files and the player once the playlist and the
     * cache service are both here; a sync still running is replaced.
     */
    private void startCacheSync() {
        if (playlist != null && audioCacheService != null) {
            // Cancels a running sync, so only one task walks the cache at a time.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // Set up an adapter for our new/refreshed playlist.
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once; later lists are swapped into it.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio332434));
        }
        else {
            final PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (audioAdapter != null) {
                audioAdapter.setPlaylist(playlist);
            }
        }
        startCacheSync();

        // getPreferences(0) opens the activity's own preferences in private mode, where
        // savePlaybackState stores listIndex.
        final SharedPreferences settings = getPreferences(0);
        if (settings != null) {
            final int position = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if (playlist == null || audioService == null) {
            return;
        }

        // Auto-play starts only when the player is stopped, or paused on another list. A player
        // busy with this list, or playing another one, is left alone, and the request is consumed
        // either way.
        if (autoPlayTrack >= 0) {
            final boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
        else if (needsPlaylistRefresh) {
            final boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
                playTrack(0);
            }
        }
        else {
            return;
        }
        // Reached only after one of the two branches ran, so a pending refresh is cleared only
        // once it has been considered.
        needsPlaylistRefresh = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Re-syncs an expandable list with the manager's last status. EXPANDED triggers a fresh
        // expansion, SAVED triggers a reload that accepts files up to a day old, and any other
        // status changes nothing.
        if (playlistIsExpandable) {
            AdHelper.resume();
            final PlaylistStatus status = Audio332434_PlaylistManager.readStatus(this);
            if (PlaylistStatus.EXPANDED == status) {
                expandPlaylist();
            }
            else if (PlaylistStatus.SAVED == status) {
                loadPlaylist(DAY_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and playback cursor each time the activity leaves the
        // foreground, so refreshPlaylistView can scroll back to it.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any details fetch so its result is not delivered to a destroyed activity, and
        // drops the service reference.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stash the track info state so it can be restored with the activity.
        final AudioItem pendingItem = pendingTrackItem;
        // The pending item is saved only when set; otherwise onCreate reads it back as null.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        // Kept for the permission prompt or write-settings screen that answers after a rotation.
        outState.putInt("PendingPermissionRequest", pendingPermissionRequest);
        outState.putInt("PendingPermissionTrack", pendingPermissionTrack);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the details dialog is showing.
        // Otherwise the key is not written and onCreate defaults to 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                final int scrollY = scrollView.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", scrollY);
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
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Called when the activity is made visible. A visible activity is one that can be seen by the user. This doesn't mean the activity has focus,
     * but rather that it is visible in the background.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Make sure the audio service is running and bind to it.
        if (!serviceBound && !serviceStartRequested) {
            // Binding with the START action and player type 0 creates the service if needed, and
            // the flag blocks a second bind until onStop.
            serviceStartRequested = true;
            final Intent startIntent = new Intent("lanlabex.genesis.app.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("lanlabex.genesis.app.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created and registered only after onStop has cleared them, so no receiver
        // is registered twice.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("lanlabex.genesis.app.broadcast.STATE_CHANGED");
            filter.addAction("lanlabex.genesis.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("lanlabex.genesis.app.broadcast.POSITION_CHANGED");
            filter.addAction("lanlabex.genesis.app.broadcast.TRACK_CHANGED");
            filter.addAction("lanlabex.genesis.app.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("lanlabex.genesis.app.SetRingtoneService.RINGTONE_SET");
            filter.addAction("lanlabex.genesis.app.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (cacheReceiver == null) {
            final IntentFilter filter = new IntentFilter("lanlabex.genesis.app.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("lanlabex.genesis.app.Audio332434.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("lanlabex.genesis.app.Audio332434.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("lanlabex.genesis.app.Audio332434.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("lanlabex.genesis.app.Audio332434.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("lanlabex.genesis.app.Audio332434.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes at once with whatever service is connected. When none is connected yet, the
        // screen shows the idle state until onServiceConnected refreshes again.
        refreshPlaybackUi();
    }

    /*
     * Called when the activity is no longer visible. This may happen because it is being destroyed or
     * because another activity (or an existing instance of this activity) is becoming visible.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // If the playlist manager is not busy with it, save the playlist.
        if (playlistIsExpandable && !Audio332434_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop the cache synchronization task, if it is alive.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The connection is unbound whether it completed or was only requested, and both flags are
        // reset so onStart binds afresh.
        if (serviceBound || serviceStartRequested) {
            // Do not stop the service here; playback may continue while the user is in another app.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStartRequested = false;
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

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cached views are dropped and the spinner is stopped, so the next onStart looks
        // everything up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(final int normalColor, final int accentColor) {
        // The swatch colours the controls' background unless it is 0xFFFFFFFF. The accent is
        // passed on to applyToolbarColors either way.
        if (normalColor != 0xFFFFFFFF) {
            swatchColor = normalColor;

            // Change the background color of our media controls.
            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarColors(accentColor);
    }

    private void applyToolbarColors(final int accentColor) {
        // With 0xFFFFFFFF (the same int as -1), the control tint becomes the toolbar theme's text
        // colour when the theme attribute resolves. Any other value is used as the tint itself.
        if (accentColor == 0xFFFFFFFF) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                final Context context = ThemeUtils.createThemedContext(this, theme);
                normalColor = ThemeUtils.getTextColor(context);
            }
        }
        else {
            normalColor = accentColor;
        }

        // accentColor starts equal to the tint and is replaced by the theme's inactive variant of
        // it when the toolbar theme resolves; only the shuffle and repeat indicators use it.
        this.accentColor = normalColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            final Context context = ThemeUtils.createThemedContext(this, theme);
            this.accentColor = ThemeUtils.getInactiveColor(context, normalColor);
        }

        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(normalColor);
        }

        final TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(normalColor);
        }

        final ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(normalColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // This method does nothing for the moment.
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private boolean canWriteSettings() {
        // From API 23 the write-settings grant is checked with Settings.System.canWrite; earlier
        // versions treat it as held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /*
     * Saves the playlist through the playlist manager service.
     */
    private void savePlaylist() {
        // The list travels through the manager's static current-playlist slot, which is set just
        // before the SAVE request starts.
        final Intent savePlaylistIntent = new Intent("lanlabex.genesis.app.Audio332434.PlaylistManager.action.SAVE", null, this, Audio332434_PlaylistManager.class);
        savePlaylistIntent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME_V1A);
        Audio332434_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    private void setTrackTitle(final String text) {
        // statusText is recorded even when the view is missing, because several methods compare it
        // with the no-track text and onSaveInstanceState saves it.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

}
