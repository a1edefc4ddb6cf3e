/*
 * Runs a screen that lists the tracks of one playlist, with transport controls, a seek bar and
 * per-track context actions. Playback goes through a bound AudioService and downloads through a
 * bound AudioCacheService; both are bound in onStart and unbound in onStop, together with the
 * local broadcast receivers that carry their replies. The playlist is either built at once from
 * resource arrays or loaded and expanded by Audio332447_PlaylistManager, whose broadcasts hand the
 * result back through a static current playlist. Each new list is merged with whatever the player
 * holds and pushed into the adapter, and a background CacheSyncTask then reconciles per-track
 * cache states. Track-info dialogs and the ringtone permission flow span several asynchronous
 * callbacks, so their pending state lives in fields and is saved across recreation.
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
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity is its own listener: onCreate registers it on the control buttons, and
 * refreshAdapter passes it twice to PlaylistAdapter, once for row taps and once for row context
 * menus.
 */
public class Audio332447 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. The key behind
     * STATE_LAST_SHOUTCAST_HTML stores lastBadHtml, which holds a stream URL rather than markup.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_SHOUTCAST_HTML = "LastBad7Html";

    /**
     * The six track-info strings are saved and restored so that a recreated activity can refill
     * the info dialog from these fields without fetching again.
     */
    private static final String TRACK_INFO_TITLE_PROPERTY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_PROPERTY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_PROPERTY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_PROPERTY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_PROPERTY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_PROPERTY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * This key holds refreshProgress, a request to show the refresh indicator that arrived before
     * the options menu existed; onCreateOptionsMenu replays it.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

    // Track info dialog ids
    static final int SHOW_TRACK_INFO_DIALOG = 2;
    /**
     * Ids for the managed dialogs. onCreateDialog builds each one once. onPrepareDialog fills the
     * info dialog, or starts the fetch for the progress dialog, every time showDialog is called.
     */
    static final int GETTING_TRACK_INFO_DIALOG = 3;

    // Request code for the "modify system settings" screen
    private static final int WRITE_SETTINGS_REQUEST = 50;

    private static boolean sCacheEnabled = true;

    /**
     * Static and shared by every instance; isParentReachable asks it whether the parent screen can
     * be reached.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    private int toolbarColor;
    private String statusText;
    /**
     * Set when the player binding connects and cleared only in onDestroy, so it can still point at
     * the service after onServiceDisconnected. Every use in this class checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from cache-service connect until disconnect or onStop. onStart binds the cache service
     * again only while this is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync runs at a time: startCacheSync cancels the previous task before it starts a
     * new one, and onStop cancels the running task and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver cacheReceiver;

    // Track info dialog view
    private View infoView;

    /**
     * Vertical scroll offset of the info dialog. It is captured in onSaveInstanceState, restored
     * in onCreate, applied in onPrepareDialog, and reset to 0 each time fresh info is shown.
     */
    int trackInfoScrollY;
    // Track info fields
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while the progress dialog waits for info on this item. It is saved as a Parcelable,
     * so after recreation onCreate treats a pending fetch as info being shown.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running info fetch, whichever subclass is assigned here. Cancelling the progress dialog
     * cancels it, and so does onDestroy; the callbacks clear it when they finish.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of a live stream whose info last came back null or empty. isNewHtml compares against it
     * so the same stream is not fetched again. It is volatile because the task callback writes it,
     * and that callback is not bound to a known thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes from the playlist manager and its JSON file rather than being
     * built inline. onStop saves only such playlists, and onRestart reloads or re-expands only
     * them.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the playlist and the player service are present.
     * onServiceConnected and refreshAdapter clear it after acting on it.
     */
    private boolean autoPlayFirst;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item. It is null until onCreateOptionsMenu runs, and stays null when the
     * playlist has no refresh action.
     */
    private MenuItem refreshItem;
    /**
     * Set when the indicator is requested while refreshItem is null, so that onCreateOptionsMenu
     * can expand the action view later.
     */
    private boolean refreshProgress;
    /**
     * Whether the options menu keeps its refresh item. It is set in onCreate for expandable
     * playlists and restored from the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is open. The dialog's OK and cancel handlers clear it, and
     * onCreate uses it to choose a max age of 0 for the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. It can be a different object from the service's playlist.
     * onServiceConnected adopts the service's object when both hold the same tracks, so that both
     * sides share one current index.
     */
    private Playlist playlist;
    private CacheHolder cacheHolder;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Stays -1 until onCreate resolves it. It is passed to AppInfo.getAppName when share text
     * falls back to the app name.
     */
    int appNameResId = -1;
    /**
     * Pending ringtone request: 1 ringtone, 2 notification, 3 alarm, -1 none. The value also
     * serves as the request code for requestPermissions, so onRequestPermissionsResult can map its
     * cases 1 to 3 back to a sound type.
     */
    private int permissionRequest = -1;
    private int permissionTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Overwritten by applyTheme, which runs at the end of onCreate and again when the toolbar
     * swatch arrives.
     */
    private int controlColor = -536870913;
    private int inactiveControlColor = -536870913;
    /**
     * serviceBound is true only between connect and disconnect; serviceBinding is true from
     * bindService until onStop. onStart binds only when both are false, and onStop unbinds when
     * either is true, so there is one bind per start.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches. They decide which entries onItemContextMenu adds, and
     * onContextItemSelected checks them again before it acts.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * Toggled on each blink tick; decides whether the next tick shows or hides the current time.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, and so on the main thread. Runnables posted to it run on the UI
     * thread, which is why background callbacks route dialog work through it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index read from the launch intent's "AutoPlayTrack" extra, -1 for none.
     * onServiceConnected and refreshAdapter each consume it once both the playlist and the service
     * are present, then reset it to -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder exposes the service through serviceRef. The checks below allow for get()
            // returning null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Now that the service is known, the seek bar, times and title are redrawn from its
            // state.
            updateUi();
            isLoggingEnabled();
            // Resumes the blinking time if the service is paused on this screen's playlist,
            // because the Paused broadcast may have arrived before the receiver existed.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If the current playlist is not the same as the service playlist, use the service playlist
            if (playlist != null && audioService != null) {
                // Only a service playlist with at least one track is compared. An empty or absent
                // one falls through to the else branch, which hands this screen's playlist to the
                // service.
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's object makes later index moves on either side visible
                    // to both. The adapter gets the same object so the highlighted row follows
                    // playback.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(isDebugEnabled());
                        isDebugEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has nothing to play yet, so it receives this screen's list, with
                    // start index 0 and auto-resume set from the constant flag.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(isDebugEnabled());
                }
                isDebugEnabled();
                // A requested track wins over the play-first flag. Both flags are cleared so that
                // refreshAdapter, which runs when the playlist arrives, does not start playback a
                // second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // The service may hold other modes than the stored ones. The icons are redrawn from
            // getShuffleMode and getRepeatMode, which read the stored preference first.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag drops here; audioService keeps its reference until onDestroy, and
            // onStop still unbinds because serviceBinding stays true.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // The service gets two cache file names, and then the sync starts now that the cache
            // service, one of its two prerequisites, is present. If the playlist is still null,
            // startCacheSync does nothing, and refreshAdapter starts the sync later.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preload("Audio332447_cache.dat");
            isDebugEnabled();
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Clearing cacheBound lets the next onStart bind again. audioCacheService keeps its
            // last reference.
            cacheBound = false;
            cacheHolder = null;
            isDebugEnabled();
        }
    };

    // Blinks the current time while paused
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        // Each tick flips the current-time view between visible and invisible; BlinkHelper decides
        // when the ticks happen. With no view yet, the tick does nothing and blinkVisible stays as
        // it was.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Runs without a timer by reposting this runnable at the end of the run
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Does nothing without a service. If the seek bar has not been found yet, no repost
            // happens, and polling stays stopped until updateUi schedules it again.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service reports no position. The bar receives -1 as given and
                    // the text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Reposts only while playing, so polling stops by itself on pause or stop. The
                    // Playing broadcast calls updateUi, which posts it again.
                    if (audioService.isPlaying()) {
                        // Update the progress every second
                        seekBar.postDelayed(Audio332447.this.progressRunnable, 1000L);
                    }
                    return;
                }
                isLoggingEnabled();
            }
        }
    };

    // Constant flag checks; their results are not used by the callers
    private static boolean isUiRefreshEnabled() {
        return true;
    }

    private static boolean isLoggingEnabled() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean isDebugEnabled() {
        return false;
    }

    @NonNull
    private String buildNowPlayingText(final AudioItem audioItem) {
        String title = "";
        if (audioItem != null) {
            String s = audioItem.title;
            if (s != null && s.length() > 0) {
                // Try adding artist, album, and year to the title
                // to create a good Now Playing string
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parenthesis is added only when at least one of artist, album or year is
                // present. Its parts are joined with ", " in that fixed order, so a title with
                // only an album gives "Song (Album)".
                if (hasArtist || hasAlbum || hasYear) {
                    title = s + " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                } else {
                    title = s;
                }
                // The space goes in only when there is text before it. Remote items then always
                // end with their URL, even when the title is bare.
                if (audioItem.isRemote() && title.length() > 0) {
                    title += " ";
                }
                if (audioItem.isRemote()) {
                    title += audioItem.url;
                }
            } else {
                // Use the URL or filename
                s = audioItem.url;
                // The raw URL is used as given; in this branch no listening suffix or URL repeat
                // is added.
                if (s != null && s.length() > 0) {
                    title = audioItem.url;
                }
            }
        }

        // An empty return tells callers to build their own text; both share paths then fall back
        // to the app name.
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * Records the pending type and track first, because the permission prompt, the rationale
     * dialog and the system result all finish later and need them. Without storage permission it
     * either shows a rationale dialog or requests directly with type as the request code; only
     * when permission is already granted does it set the sound here.
     */
    private void startSetRingtone(final int type, final int index) {
        permissionRequest = type;
        permissionTrackIndex = index;

        // When permission is missing, the rationale case shows a dialog and returns. Otherwise the
        // system prompt is shown with type as its request code, and onRequestPermissionsResult
        // finishes the job.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequest = -1;
                                permissionTrackIndex = -1;
                                return;

                            // OK starts the real request. permissionRequest is still the type set
                            // above, so it doubles as the request code.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio332447.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequest);
                                return;

                            // Any other button value is treated as a refusal and clears the
                            // pending request, just as Cancel does.
                            default:
                                permissionRequest = -1;
                                permissionTrackIndex = -1;
                                return;
                        }
                    }
                };
                // Cancelling the dialog, for example with back, also clears the pending request,
                // so a stale index cannot be applied later.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        listener, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequest = -1;
                                permissionTrackIndex = -1;
                            }
                        });
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }

        // Maps this class's 1, 2, 3 onto RingtoneManager types. Any other value sets nothing, but
        // it still clears the pending request below.
        switch (type) {
            case 1:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // The request was handled synchronously, so the pending state is cleared.
        permissionRequest = -1;
        permissionTrackIndex = -1;
    }

    /**
     * maxAge is passed through unchanged. onCreate gives 0 while track info is showing or pending
     * and one day otherwise; onRestart gives one day. Completion arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(final long maxAge) {
        // Use the playlist manager so that message broadcasts work properly
        Intent intent = new Intent("lanlabex.genesis.app.Audio332447.PlaylistManager.action.LOAD", null,
                this, Audio332447_PlaylistManager.class);
        intent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.FILENAME", "Audio332447_playlist.json");
        intent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * One listener serves both buttons and tells them apart by the which value. The separate
     * cancel listener handles back or an outside touch.
     */
    private void showPermissionDialog(final String msg,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Fills the info fields for a live stream. With real info, the title gains a blank line and
     * the current song when one is known, and a five-line status block gives online state,
     * listeners, peak, max and bitrate. With null or the empty info the block is "". Artist, album
     * and year are always blanked so values from an earlier dialog cannot leak in.
     */
    private void fillShoutcastTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
        String shoutcast;
        // The empty info is recognised by reference comparison with ShoutcastInfo.empty(), not by
        // its contents.
        if (info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // For item title "Radio" and song "Track X", the title becomes "Radio", two line
            // separators, then "Track X". With an empty song title, it stays "Radio".
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? audioItem.title + separator + separator + info.getSongTitle()
                    : audioItem.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            info.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            info.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            info.bitrate)).toString();
        } else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        // The description always comes from the playlist item, since the stream info carries none.
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * May be called from the info task's callback. The task state is cleared at once, and the
     * dialog swap is posted to the UI-thread handler so that removeDialog and showDialog never run
     * off the main thread.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            // Inside the runnable the progress dialog goes first and the fields are filled before
            // showDialog, because onPrepareDialog reads the fields when the info dialog is
            // prepared.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    fillShoutcastTrackInfo(audioItem, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO_DIALOG);
                    isNewHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * SEQUENTIAL resets the plain shuffle drawable and tints it inactive. SHUFFLE keeps the
     * current drawable and tints it active. Any other mode gets the inactive tint and returns
     * early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveControlColor;
                    break;
                case SHUFFLE:
                    color = controlColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both lists and persists it. The local list is shuffled first. The
     * service's list is shuffled only when it is absent from this screen or its order now differs,
     * so a list shared with the service, as after adoption in onServiceConnected, is not shuffled
     * twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // With no service, or a service without a playlist, only the local list and the stored
        // preference change.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        // The mode is stored under PLAYLIST_MODE, the key getShuffleMode reads. commit writes
        // synchronously, so a read right after sees the new value.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain icon tinted inactive. ONE_TRACK swaps in the repeat-one icon. ALL_TRACKS
     * uses the plain icon. Both active modes end with the controlColor SRC_IN filter applied after
     * the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveControlColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = controlColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = controlColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, repeat is pushed to the service through a setter rather than by editing the
     * service's list. It is then stored on the local list, drawn, and saved under REPEAT_MODE for
     * getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Exactly one of the two buttons is visible at a time. Pause shows only while playing this
     * screen's playlist, so music from another playlist still leaves Play visible here. The views
     * are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False for null or for the URL last recorded as returning no info. onPrepareDialog then skips
     * the network fetch and shows what it has.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    private boolean isCachedFile(final String path) {
        // The file at the path is checked only with a bound cache service. With no bound
        // service, it always returns false.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(path).exists();
    }

    /**
     * Positions and durations come from the service in whatever unit TimeFormatter expects; the
     * same helper formats both the seek-bar value and the time labels.
     */
    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Keeps the type and track pending while the user visits the system write-settings screen. OK
     * opens that screen for this package, and onActivityResult resumes startSetRingtone if access
     * was granted.
     */
    private void startWriteSettings(final int type, final int index) {
        permissionRequest = type;
        permissionTrackIndex = index;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequest = -1;
                        permissionTrackIndex = -1;
                        return;

                    // The result arrives in onActivityResult with WRITE_SETTINGS_REQUEST;
                    // permissionRequest and permissionTrackIndex deliberately stay set until then.
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:lanlabex.genesis.app"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        return;

                    default:
                        permissionRequest = -1;
                        permissionTrackIndex = -1;
                        return;
                }
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                listener, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequest = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Reuses one Toast, so that rapid messages replace the visible text instead of queueing
     * several toasts. Null or empty messages are ignored, which lets receivers pass absent extras
     * straight through.
     */
    private void showToast(final String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    // Copies the service's current position into the new playlist and hands it to the service
    private void mergePlaylist(Playlist mergeInto) {
        // Moves the service's current track into a freshly loaded list and then gives that list to
        // the service. Without a service or a new list nothing happens; if the service has no
        // playlist, the list is handed over as is.
        if (audioService != null && mergeInto != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // Runs before the playlist comparisons below.
                Playlist.ensureInitialized();
                // If the service's list matches the list currently shown, the current index is not
                // transferred; only the playback state is copied before the handover.
                if (!serviceList.matches(playlist)) {
                    // A service list with other tracks belongs to another playlist. The method
                    // returns here, so the service keeps playing its own list.
                    if (!serviceList.isSameAs(mergeInto)) {
                        return;
                    }
                    // The service list's own index is trusted only if the item at that index is
                    // the one the service reports as current; otherwise the item is looked up in
                    // the new list, first as an item and then by URL.
                    int audioItemIndex = serviceList.getCurrentIndex();
                    if (audioItemIndex == -1 || !AudioItem.isSameItem(serviceList.getItem(audioItemIndex),
                            audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            audioItemIndex = mergeInto.indexOf(audioItem);
                            if (audioItemIndex == -1) {
                                audioItemIndex = mergeInto.indexOf(audioItem.url);
                            }
                        } else {
                            audioItemIndex = -1;
                        }
                    }
                    // An index of -1 or one past the new list's end is not applied, and the new
                    // list keeps whatever current index it had.
                    if (mergeInto.isValidIndex(audioItemIndex)) {
                        mergeInto.setCurrentIndex(audioItemIndex);
                    }
                }
                // Copying the state lets the new list report Playing or Paused like the one it
                // replaces.
                mergeInto.playbackState = audioService.getPlaybackState();
            }
            // The service always receives the new list here, with its start index reset to 0.
            audioService.setPlaylist(mergeInto);
            audioService.startIndex = 0;
        }
    }

    /**
     * Picks the active and inactive tints and applies them to every control. -1 means no colour
     * was given: the text colour of the toolbar theme is used, and if that theme does not resolve,
     * controlColor keeps its earlier value.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeRes));
                controlColor = color;
            }
        } else {
            controlColor = color;
        }
        // Inactive starts equal to active and becomes the theme's inactive variant of it only when
        // the toolbar theme resolves.
        inactiveControlColor = controlColor;
        // Play, pause, prev, next and both time labels get the active colour. The mode indicators
        // get the inactive colour until updateShuffleIcon or updateRepeatIcon retints them.
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            inactiveControlColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeRes),
                    controlColor);
        }

        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }

        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
    }

    /**
     * Checks run in a fixed order and each failure shows a long toast: external storage must be
     * mounted, a playlist must exist, the index must hold an item, the item must not be a live
     * stream, and a ringtone needs telephony. The actual work goes to SetRingtoneService, and its
     * reply arrives through SetRingtoneReceiver.
     */
    private void setRingtone(int index, int type) {
        // "mounted" is the string value of Environment.MEDIA_MOUNTED; any other storage state
        // refuses all three sound types.
        boolean external = "mounted".equals(Environment.getExternalStorageState());
        if (!external) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        // An out-of-range index leaves item null and ends in the "could not get selected item"
        // toast rather than an exception.
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Only the ringtone type is refused on devices without a phone radio; notification and
        // alarm sounds still go ahead.
        if (!hasPhone()) {
            if (type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
        }

        // The item travels as an extra together with the playlist folder, so the service can
        // resolve files relative to that folder.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("lanlabex.genesis.app.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("lanlabex.genesis.app.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("lanlabex.genesis.app.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    private void setTotalTime(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Makes the index current locally, takes the item from the adapter, and if both the item and
     * the service exist, gives the service this playlist and sends a play intent carrying the
     * index. Before the first refreshAdapter there is no adapter, so nothing plays.
     */
    private void playTrack(final int trackIndex) {
        // Move to specified track
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item is fetched only to confirm that the row exists; the service receives the index,
        // not the item.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ?
                adapter.getItem(trackIndex) :
                null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            // The play intent is built from the service's own action and class, so it reaches the
            // same service instance that is bound.
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("lanlabex.genesis.app.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached title view makes setTrackTitle look it up again on its next
            // call.
            titleView = null;

            // If not yet bound, binding starts with the same intent and updateUi is skipped;
            // onServiceConnected calls it once the connection arrives.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateUi();
        }
    }

    private void setCurrentTime(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label. Any other value throws IllegalArgumentException,
     * so callers must pass one of the three RingtoneManager constants, never this class's 1, 2, 3
     * codes.
     */
    private String getTypeLabel(int type) {
        int label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                label = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(label);
    }

    /**
     * statusText is recorded even when the view cannot be found, because updateUi compares against
     * it and onSaveInstanceState persists it.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays and save it as JSON.
     * The static current playlist is set before the service starts, because the manager works from
     * it. The outcome arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and both
     * stop the indicator started here.
     */
    private void expandPlaylist() {
        Intent expandIntent =
                new Intent("lanlabex.genesis.app.Audio332447.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Audio332447_PlaylistManager.class);
        // The expander carries the path, modes and owner class but no resource arrays; those ids
        // travel in the intent extras below.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio332447/playlist_810798_725917_332447";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // Must come before startService, so the manager finds this playlist when it handles the
        // intent.
        Audio332447_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio332447_track_files);
        expandIntent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio332447_track_titles);
        expandIntent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio332447_track_descriptions);
        expandIntent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio332447_track_types);
        expandIntent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.FILENAME",
                "Audio332447_playlist.json");
        // Asks the manager to write the expanded list to the JSON file, so later launches can load
        // it instead of expanding again.
        expandIntent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // If the menu is not built yet, this only sets refreshProgress, and onCreateOptionsMenu
        // shows the indicator later.
        showRefreshIndicator();
    }

    /**
     * Brings the cache states in line with the files and the player once the playlist and the
     * cache service are both here; a sync still running is replaced.
     */
    private void startCacheSync() {
        if (playlist != null && audioCacheService != null) {
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            // The task reads the playlist and both services through this activity field, so it
            // must be set before execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Pushes the current playlist into the list view, creating the adapter on first use. It starts
     * a cache sync, scrolls to the row saved by savePreferences, and handles pending autoplay. It
     * does nothing while the recycler view is absent.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // Initial load
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio332447));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Each new list needs a fresh cache reconciliation; startCacheSync does nothing if the
        // cache service is not bound yet.
        startCacheSync();
        // The scroll row comes from this activity's own preferences (key listIndex), not from the
        // shared prefs file that holds the modes; it defaults to row 0.
        final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Start a requested track, or the first one, unless the player is busy with this playlist
        if (playlist != null && audioService != null) {
            // A requested track plays only if the player is stopped, or paused on another
            // playlist, so music from this playlist is never interrupted. The request is dropped
            // either way.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no requested track and no play-first flag, the method returns here, and
                // autoPlayFirst stays false.
                if (!autoPlayFirst) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * A named prefs file shared under the AudioActivity name; it holds PLAYLIST_MODE and
     * REPEAT_MODE. getPreferences, used for the list position, is a separate per-activity file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("lanlabex.genesis.app.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. valueOf never returns null, so the playlist and
     * service fallbacks are reached only when getPrefs yields null. A stored string that is not a
     * RepeatMode name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode m;
        if (prefs != null) {
            m = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            m = null;
        }
        if (m == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            m = Playlist.RepeatMode.OFF;
        }
        return m;
    }

    /**
     * Same pattern as getRepeatMode, with key PLAYLIST_MODE and default SEQUENTIAL. The fallbacks
     * run only when there are no prefs, and an unknown stored name throws from valueOf.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode m;
        if (prefs != null) {
            m = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            m = null;
        }
        if (m == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            m = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return m;
    }

    /**
     * Saves the first fully visible row, plus the playlist's playback state and current index,
     * into the per-activity preferences. Nothing is written before the layout manager exists.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example when one tall row fills the screen;
            // row 0 is stored instead.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // playerState and currentTrack are written only here; refreshAdapter reads
                        // back just listIndex.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service exists and its playlist holds the same tracks as this screen's.
     * Controls, broadcasts and the seek bar act on the player only under this condition.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Before API 23 (M) there is no runtime write-settings grant, so this is true and ringtone
     * actions skip the settings detour.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        // Manifest permissions cover us
        return true;
    }

    /**
     * A device with no telephony manager counts as a phone. Only PHONE_TYPE_NONE means no phone,
     * and that blocks the ringtone actions.
     */
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Assume a phone if no telephony manager
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before the menu exists, the request is stored in refreshProgress; onCreateOptionsMenu calls
     * back here once refreshItem is set, which clears the flag.
     */
    private void showRefreshIndicator() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshProgress = false;
        } else {
            refreshProgress = true;
        }
    }

    /**
     * Also caches the seek bar if it was not found earlier, and resets both the bar and the
     * current-time text to zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Clears refreshProgress even without a menu item, so a finished refresh is not replayed when
     * the menu is built.
     */
    private void stopRefreshIndicator() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshProgress = false;
    }

    /**
     * Redraws the player area from the service's state. It is a full refresh when the service is
     * on this screen's playlist, and a reset to an idle "no track" display otherwise. The seek bar
     * is looked up again every time because onStop clears it.
     */
    private void updateUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Controls are live only for this screen's playlist; when another playlist plays
            // elsewhere, the idle display below is shown.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // Until the service reports prepared, duration and position are not read, and the
                // bar shows 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when nothing meaningful is shown, so a restored
                    // or broadcast title is not overwritten by the service text.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 from the service means no position yet; the bar and the label then show
                    // zero.
                    int position = audioService.getCurrentPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);

                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        // Update the progress every second
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on each redraw. Only user drags seek,
                // so programmatic setProgress calls from polling do not loop back into seekTo.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Dragging while another playlist plays only moves the label; the player
                        // position stays untouched.
                        if (fromUser && audioService != null) {
                            // Don't change position if the playlist is not the one playing
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                // The button state follows the service directly, and updatePlayPauseButtons again
                // checks that the playlist matches.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Idle path: the bar is disabled and zeroed, both times read 0:00, the title shows "no
            // track", and blinking stops.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            // Rows are redrawn so that no row still looks current after playback left this
            // playlist.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the playlist manager to write the current playlist to its JSON file. The static handoff
     * must be set before startService, because the manager reads it when handling the intent;
     * completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        // Use the playlist manager so that message broadcasts work properly
        Intent intent = new Intent("lanlabex.genesis.app.Audio332447.PlaylistManager.action.SAVE", null,
                this, Audio332447_PlaylistManager.class);
        intent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.FILENAME", "Audio332447_playlist.json");
        Audio332447_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * blinker is assigned at construction, so the check only guards against null.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Blinking stops only if the time view has been found; the view is forced visible so that it
     * is not left hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Icons are redrawn from the stored modes, which take priority over the playlist's and the
     * service's.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Row taps play the tapped index. Negative positions, such as RecyclerView's NO_POSITION (-1),
     * are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-row menu. The group id encodes the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id is the row position, so
     * onContextItemSelected can decode both. Nothing is added for an index outside the playlist.
     */
    @Override
    public final void onItemContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // The info entry appears only when the row has an item, because the info flow
                // needs the item's URL and type.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is hidden on devices without a phone, where setRingtone would
            // refuse anyway.
            if (ringtoneAllowed && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The title reported for analytics; several actions call this and getEventName as event hooks.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio332447_activity_title);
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
        // Delegates to the shared static helper with the "material" key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returning from the system write-settings screen resumes the pending sound request if access
     * is now granted, and clears it otherwise. Other request codes go only to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                // Both values must still be set, because cancelling the dialog or a later
                // permission result may already have cleared them.
                if (permissionRequest != -1 && permissionTrackIndex != -1) {
                    startSetRingtone(permissionRequest, permissionTrackIndex);
                }
            } else {
                permissionRequest = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport and mode buttons. Play and pause always talk to the service. Prev and next drive
     * the service only when it plays this playlist; otherwise they just move the local cursor and
     * redraw the rows.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }

        final int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Play resumes from the local current index, or index 0 without a playlist, after
                // handing the playlist to the service.
                intent.putExtra("lanlabex.genesis.app.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("lanlabex.genesis.app.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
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
            // While another playlist plays, prev moves only this list's cursor, so the next play
            // starts from there.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    // Uses the MANUAL advance reason, which Playlist may handle differently from
                    // an end-of-track advance.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so a tap turns shuffle off.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            final Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Decodes group id as the action and item id as the row index. An item id of -1 has no row and
     * goes to super, as does any unknown group. Groups 11 to 19 act on the download cache and the
     * player for the row at itemId.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {

            // Sound types 1 to 3 first check write-settings access; without it, the user is sent
            // through startWriteSettings, which keeps the request pending.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        startSetRingtone(1, itemId);
                    } else {
                        startWriteSettings(1, itemId);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        startSetRingtone(2, itemId);
                    } else {
                        startWriteSettings(2, itemId);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        startSetRingtone(3, itemId);
                    } else {
                        startWriteSettings(3, itemId);
                    }
                }
                break;

            case 4:
                if (shareAllowed) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // buildNowPlayingText gives the item's title, tags and URL inside the
                            // listening_to format.
                            String title = buildNowPlayingText(audioItem);
                            // buildNowPlayingText returns text from the listening_to format, or
                            // nothing for an item with no title or URL; then the app name is used.
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            // Only records the item and opens the progress dialog. onPrepareDialog for that dialog
            // starts the actual fetch.
            case 6:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        gettingTrackInfoItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;

            // Download, then autoplay. The cache service is given a PendingIntent that sends the
            // player a PLAY intent for this row. The playlist id, the manager's action prefix and
            // a PendingIntent that reloads the playlist JSON let the player rebuild the list if
            // needed.
            case 11:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                        // Two separate RequestCodes.next() values keep the load intent and the
                        // play intent from resolving to the same PendingIntent.
                        int requestCode = RequestCodes.next();
                        final Playlist thePlaylist = playlist;
                        final String title = audioItem.title;

                        // When the download is done, send the service a "play" intent
                        final Intent downloadIntent = new Intent("lanlabex.genesis.app.audio.action.PLAY",
                                null, this, AudioService.class);
                        // The row index and the playlist id identify the track to the player once
                        // the download finishes.
                        downloadIntent.putExtra("lanlabex.genesis.app.extra.TRACK_INDEX", itemId);
                        downloadIntent.putExtra("lanlabex.genesis.app.extra.PLAYER_TYPE", 0);
                        if (thePlaylist != null) {
                            downloadIntent.putExtra("lanlabex.genesis.app.extra.PLAYLIST_ID", thePlaylist.id);
                        }
                        // Send the service the playlist manager prefix so it knows who to ask to re-load the
                        // playlist if it isn't already loaded.
                        downloadIntent.putExtra("lanlabex.genesis.app.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio332447_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            downloadIntent.putExtra("lanlabex.genesis.app.extra.TITLE", title);
                        }
                        Intent loadPlaylistIntent = Audio332447_PlaylistManager.createLoadIntent(
                                this, "Audio332447_playlist.json");
                        downloadIntent.putExtra("lanlabex.genesis.app.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

                        // Flags 0 means an existing PendingIntent with an identical intent and
                        // request code is reused, which the fresh request code prevents.
                        PendingIntent pi = PendingIntent.getService(this, requestCode, downloadIntent, 0);
                        if (pi != null) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent with AUTOPLAY true and the play PendingIntent starts the
                            // service.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true, pi);
                            } else {
                                Intent intent = new Intent("lanlabex.genesis.app.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("lanlabex.genesis.app.extra.FROM_URI", audioItem.url);
                                // Autoplay after downloading
                                intent.putExtra("lanlabex.genesis.app.extra.AUTOPLAY", true);
                                intent.putExtra("lanlabex.genesis.app.extra.AUTOPLAY_INTENT", pi);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Same download without autoplay. Live streams and non-downloadable items are skipped
            // silently.
            case 12:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.url);
                        } else {
                            Intent intent = new Intent("lanlabex.genesis.app.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("lanlabex.genesis.app.extra.FROM_URI", audioItem.url);
                            // Do not autoplay after downloading
                            intent.putExtra("lanlabex.genesis.app.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; when it is not bound, the selection is
            // consumed without effect.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;

            // Both play entries start the row through playTrack.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop apply only when the row is the current track of the playlist the
            // service is playing; otherwise the choice is consumed without effect.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    final Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            // Resets stored progress for the row. For the track now playing, the player also seeks
            // to 0. For any other row, only the cache's stored progress is reset, which needs a
            // bound cache service. Rows are redrawn only if something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // With a bound cache service the download is deleted directly; otherwise a DELETE
            // intent carries the URL to the service.
            case 19:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(audioItem.url);
                        } else {
                            Intent intent = new Intent("lanlabex.genesis.app.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("lanlabex.genesis.app.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports the selection as consumed.
        return true;
    }

    /**
     * Set-up order matters: views and listeners first, then restored state, then the launch
     * intent, and only then the playlist source. That source reads showingTrackInfo and the
     * restored flags, and refreshAdapter needs the recycler view.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every receiver in this class registers through this manager in onStart and unregisters
        // in onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio332447_activity_title);

        // The music controls are inflated from a stub. With an inflated id of -1 (View.NO_ID), the
        // inflated root keeps the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The listeners wired here send all six controls to onClick.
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

        // findViewById is not null-checked here, so the content layout must contain the recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app name id is resolved once per instance.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean showingTrackInfoNow;
        if (savedInstanceState != null) {
            showingTrackInfoNow = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = showingTrackInfoNow;

            // Restores the bad-stream URL so a stream known to return nothing is not refetched
            // after rotation.
            lastBadHtml = savedInstanceState.getString(STATE_LAST_SHOUTCAST_HTML);
            permissionRequest = savedInstanceState.getInt("PendingPermissionRequest", -1);
            permissionTrackIndex = savedInstanceState.getInt("PendingPermissionTrack", -1);

            // A fetch that was pending at save time is resumed, because the managed progress
            // dialog is shown again and onPrepareDialog starts a new fetch for this item.
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            // A pending fetch counts as info showing, so the playlist load below uses max age 0.
            if (gettingTrackInfoItem != null) {
                showingTrackInfoNow = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_PROPERTY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_PROPERTY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_PROPERTY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_PROPERTY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_PROPERTY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_PROPERTY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // The restored title is shown at once rather than waiting for the service.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Refresh-menu and expandable flags are restored, because when the manager is still
            // busy the playlist branch below does not recompute them.
            refreshProgress = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            showingTrackInfoNow = false;
        }

        // Check whether a specific track has been requested
        final Intent intent = getIntent();
        // Only the track index is kept; the notification flag is read but not stored.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every creation, so play-first never survives recreation.
        autoPlayFirst = false;

        // Set up playlist
        if (!Audio332447_PlaylistManager.isLoadingOrExpanding(this)) {

            // Decided from the track type and file arrays; an expandable playlist is loaded
            // through the manager instead of being built here.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio332447_track_types,
                    R.array.Audio332447_track_files);

            // Expandable lists are loaded asynchronously; the list appears when the
            // PLAYLIST_LOADED broadcast reaches the receiver registered in onStart.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Asynchronously load the playlist. When it's done, a broadcast will be sent.
                // Playlist is considered stale after one day.
                startPlaylistLoad(!showingTrackInfo && !showingTrackInfoNow ? 86400000L : 0L);

            } else {
                // Non-expandable lists are built at once from the four resource arrays with the
                // stored modes, and shown immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio332447/playlist_810798_725917_332447";
                expander = expander.withResources(this,
                        R.array.Audio332447_track_files,
                        R.array.Audio332447_track_titles,
                        R.array.Audio332447_track_descriptions,
                        R.array.Audio332447_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }

        } else {
            // The manager is already busy, for example from before a rotation. Only a fresh start
            // recomputes the flags; after recreation they came from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio332447_track_types,
                        R.array.Audio332447_track_files);
            }

            // An expansion in progress keeps its indicator. The PLAYLIST_EXPANDED broadcast stops
            // it later.
            if (Audio332447_PlaylistManager.isExpanding(this)) {
                showRefreshIndicator();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // Colours are first set from the toolbar theme; onToolbarSwatchReady may apply them again
        // with a real colour.
        applyTheme(-1);
    }

    /**
     * Managed dialogs are created once per id and reused, while their contents are set in
     * onPrepareDialog. The info dialog's OK and cancel both clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case SHOW_TRACK_INFO_DIALOG:
                // infoView is kept so that onPrepareDialog and onSaveInstanceState can reach the
                // dialog's text views and scroll view.
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            // Indeterminate progress dialog shown while info is fetched.
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running task and removes the dialog. If no task is
                        // set yet, the dialog is cancelled but not removed.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return dialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When share is enabled, the share item is always shown as an action with its own icon;
        // otherwise it is removed from the menu.
        if (shareMenuEnabled) {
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

        // If the playlist cannot be refreshed, remove the refresh menu item
        if (needRefreshAction) {
            // The refresh item is kept for the indicator, and a request made before the menu
            // existed is replayed now.
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgress) {
                showRefreshIndicator();
            }
        } else {
            // Without a refresh action the item is removed, and refreshItem stays null so later
            // indicator calls only set the flag.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Uses the three-argument variant of the base class's onCreateOptionsMenu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch so its callback finds no pending item, and drops the service
     * reference. Unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Items this switch marks processed return true. Anything else, including both shuffle items,
     * which change the mode but leave processed false, is also offered to super.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean processed = false;

        final int itemId = item.getItemId();
        switch (itemId) {
            // This item only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshAdapter can restore it
                // when the new list arrives.
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;

            // Repeat items act only with a playlist and show no toast, unlike the indicator
            // button.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            // Share text comes from the service's now-playing text when the service is prepared,
            // plus the URL for a remote item. Otherwise it comes from the playlist's current item.
            // If both are empty, it names the app.
            case R.id.share:
                String shareTitle = "";
                // The service's "no track" placeholder is not shared as a title.
                if (audioService != null && audioService.isPrepared()) {
                    String s = audioService.getNowPlayingText();
                    if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track))) {
                        shareTitle = getString(R.string.listening_to, s);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareTitle.length() > 0) {
                            shareTitle += " ";
                        }
                        shareTitle += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // buildNowPlayingText is used here only when the playlist has a current index.
                    shareTitle = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareTitle.length() == 0) {
                    shareTitle = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareTitle);
                startActivity(intent);
                processed = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                processed = true;
                break;

            default:
                break;
        }

        // An item left unhandled returns super's answer.
        if (!processed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Saving on every pause keeps the scroll row and the player state current even if the process
     * is killed later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePreferences();

        configChanging = false;
    }

    /**
     * Info dialog: sets the title and shows each of artist, album, year, stream status and
     * description only when its field is non-empty. Progress dialog: starts the right fetch for
     * gettingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == SHOW_TRACK_INFO_DIALOG) {

            // Skipped when the dialog is prepared without showing info, or before onCreateDialog
            // has inflated infoView.
            if (showingTrackInfo && infoView != null) {
                TextView text = (TextView) infoView.findViewById(R.id.title_text);
                if (text != null) {
                    // An empty title shows the "track has no title" string rather than a blank
                    // line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                // The artist, album, year, stream and description sections follow the same
                // pattern: heading, divider and text are all visible or all gone together.
                View heading = infoView.findViewById(R.id.artist_heading);
                View line = infoView.findViewById(R.id.artist_line);
                text = (TextView) infoView.findViewById(R.id.artist_text);
                // If there is no artist info, hide the artist heading, line, and text
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = infoView.findViewById(R.id.album_heading);
                line = infoView.findViewById(R.id.album_line);
                text = (TextView) infoView.findViewById(R.id.album_text);
                // If there is no album info, hide the album heading, line, and text
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = infoView.findViewById(R.id.year_heading);
                line = infoView.findViewById(R.id.year_line);
                text = (TextView) infoView.findViewById(R.id.year_text);
                // If there is no year info, hide the year heading, line, and text
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = infoView.findViewById(R.id.shoutcast_heading);
                line = infoView.findViewById(R.id.shoutcast_line);
                text = (TextView) infoView.findViewById(R.id.shoutcast_text);
                // If there is no shoutcast info, hide the shoutcast heading, line, and text
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = infoView.findViewById(R.id.description_heading);
                line = infoView.findViewById(R.id.description_line);
                text = (TextView) infoView.findViewById(R.id.description_text);
                // If there is no description info, hide the description heading, line, and text
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied only when a description is shown,
                        // since the description makes the content tall enough to scroll.
                        final ScrollView scroll = (ScrollView) infoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // Posted so that the scroll happens after layout has measured the new
                            // text; scrolling at once could clamp to 0.
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // Returns because the description is the last section.
                        return;
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == GETTING_TRACK_INFO_DIALOG) {

            // A local copy is used because the callbacks below clear the field before they use the
            // item.
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                // A live stream fetches stream info, unless its URL is the recorded bad one. In
                // that case the dialog opens at once with empty info.
                if (item.type.isLiveStream()) {
                    // Shoutcast track info
                    if (isNewHtml(item.url)) {
                        // The item is re-stored so that a rotation during the fetch can resume it.
                        gettingTrackInfoItem = item;
                        ShoutcastInfoTask.Callback callback = new ShoutcastInfoTask.Callback() {
                            @Override
                            public void onShoutcastInfo(ShoutcastInfo info) {
                                // A null or empty answer records the URL, so the next request for
                                // this stream skips the network.
                                if (info == null || info == ShoutcastInfo.empty()) {
                                    lastBadHtml = item.url;
                                }
                                showTrackInfo(item, info);
                            }
                        };
                        // Stored as trackInfoTask so that cancelling the dialog or onDestroy can
                        // stop it.
                        ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                        return;
                    }
                    // Known-bad stream: fillShoutcastTrackInfo gets the empty info and shows only
                    // the item title and description.
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                // Not shoutcast track info
                gettingTrackInfoItem = item;
                // Callback for files and remote tracks: tag values replace the fields, and the
                // dialog swap is posted to the UI thread.
                TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                    @Override
                    public void onTrackInfo(String title, String album, String artist,
                                            String year) {
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        // An empty tag title falls back to the playlist title. Null album, artist
                        // or year simply hide those sections.
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(SHOW_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                };

                // Assets are opened from the app's assets, with the playlist folder as a prefix
                // when it is set.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    trackInfoTask = task;
                    try {
                        String source = item.url;
                        String folder = playlist != null ? playlist.folder : null;
                        // Folder "music" with URL "a.mp3" gives "music/a.mp3"; a null or empty
                        // folder uses "a.mp3" alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + source : source;
                        // openFd can throw IOException, for example when the asset is compressed
                        // or absent; the catch below handles that.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // Instead of an error, the dialog shows the item's own title and
                        // description with no tag sections.
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                    fillShoutcastTrackInfo(item, ShoutcastInfo.empty());
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(SHOW_TRACK_INFO_DIALOG);
                                }
                            });
                        }
                        return;
                    }
                }

                // Anything that is not a live stream and not an asset is fetched by URL in the
                // background.
                RemoteInfoTask task = new RemoteInfoTask(callback);
                trackInfoTask = task;
                task.execute(new String[]{item.url});
                return;
            }

            // No item to fetch, as after the field was cleared by a cancel or a finished fetch, so
            // the progress dialog is removed without showing info.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Shuffle
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                // Any mode other than SEQUENTIAL checks the "on" entry.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                boolean shuffleOn = (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL);
                item = shuffleMenu.findItem(shuffleOn ? R.id.shuffle_mode_on : R.id.shuffle_mode_off);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Repeat
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                // OFF, and any mode not listed, checks the off entry.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = repeatMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types that startSetRingtone used. A grant sets that sound
     * for the pending track. An empty result array means the request was cancelled and nothing is
     * set.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, granted or not, including codes
        // handed to super.
        permissionRequest = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Coming back from stopped: an expandable list whose last manager status was EXPANDED is
     * expanded again, and one that was SAVED is reloaded if older than a day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            // The status file written by the manager decides the action; any other status does
            // nothing.
            PlaylistStatus status = Audio332447_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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
     * Marks a configuration change in progress; onPause sets the flag back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate restores: the pending info fetch, the bad-stream URL, the pending
     * permission, the dialog state and its fields, the refresh flags and the title.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is written only when a fetch is pending, and onCreate reads a missing key as
        // null.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, gettingTrackInfoItem);
        }

        outState.putString(STATE_LAST_SHOUTCAST_HTML, lastBadHtml);
        // Kept for the permission prompt or write-settings screen that answers after a rotation.
        outState.putInt("PendingPermissionRequest", permissionRequest);
        outState.putInt("PendingPermissionTrack", permissionTrackIndex);

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog; when no dialog is showing, the key is
        // left out and onCreate falls back to 0.
        if (showingTrackInfo && infoView != null) {
            final View scroll = infoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_PROPERTY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_PROPERTY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_PROPERTY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_PROPERTY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_PROPERTY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_PROPERTY, trackInfoDescription);

        // The menu is rebuilt after recreation, so a pending indicator request must survive.
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshProgress);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds the player and the cache service, registers four local receivers, and redraws. onStop
     * undoes each step, so a stop and start never double-register.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read on each start, so that a preference change while stopped takes effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding with the START action and BIND_AUTO_CREATE creates the service if needed;
        // serviceBinding stops a second bind before the connection arrives.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent intent = new Intent("lanlabex.genesis.app.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("lanlabex.genesis.app.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register a local broadcast receiver for messages from the audio service
        if (audioServiceReceiver == null) {
            // Player broadcasts for state, now-playing text, position, track change and error;
            // AudioServiceReceiver filters them by playlist.
            IntentFilter filter = new IntentFilter("lanlabex.genesis.app.broadcast.STATE_CHANGED");
            filter.addAction("lanlabex.genesis.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("lanlabex.genesis.app.broadcast.POSITION_CHANGED");
            filter.addAction("lanlabex.genesis.app.broadcast.TRACK_CHANGED");
            filter.addAction("lanlabex.genesis.app.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register a local broadcast receiver for messages from the SetRingtoneService
        if (setRingtoneReceiver == null) {
            // SetRingtoneService reports both success and error with a message, which becomes a
            // toast.
            IntentFilter filter = new IntentFilter("lanlabex.genesis.app.SetRingtoneService.RINGTONE_SET");
            filter.addAction("lanlabex.genesis.app.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register a local broadcast receiver for messages from the playlist manager
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Cache errors are shown as toasts.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("lanlabex.genesis.app.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Playlist manager results: loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "lanlabex.genesis.app.Audio332447.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("lanlabex.genesis.app.Audio332447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("lanlabex.genesis.app.Audio332447.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("lanlabex.genesis.app.Audio332447.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("lanlabex.genesis.app.Audio332447.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Redraws with whatever state exists now; if the service is not connected yet, this shows
        // the idle display until onServiceConnected.
        updateUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Save the playlist only if it is expandable
        if (playlistExpandable && !Audio332447_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop cache sync
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are cleared so that the next onStart binds again.
        if (serviceBound || serviceBinding) {
            // A bind that has not connected yet, or whose service disconnected, is still
            // registered and is unbound too.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Each receiver is unregistered and nulled, so onStart's null checks register a fresh one
        // next time.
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

        // Unbinding the cache service leaves audioCacheService set, but isCachedFile and the sync
        // still see it until the next connect replaces it.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // View references are dropped and looked up lazily again after the next start.
        titleView = null;
        seekBar = null;

        // Collapses the indicator and clears refreshProgress, so a refresh still running is not
        // shown after restart.
        stopRefreshIndicator();
    }

    // Updates theme colors based on the toolbar swatch
    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int foregroundColor) {
        // -1 means the swatch has no background colour; the bar keeps its colour, and only the
        // foreground tint is applied.
        if (backgroundColor != -1) {
            // Store the color so that it is available at refresh
            toolbarColor = backgroundColor;
            // After the stub is inflated, the controls root carries the music_controls id, so it
            // can be recoloured here.
            LinearLayout buttonBar = (LinearLayout) findViewById(R.id.music_controls);
            if (buttonBar != null) {
                buttonBar.setBackgroundColor(toolbarColor);
            }
        }
        // A foreground of -1 makes applyTheme derive colours from the toolbar theme instead.
        applyTheme(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Turns SetRingtoneService's reply, success or error, into a toast of its message; a missing
     * message shows nothing.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            if ("lanlabex.genesis.app.SetRingtoneService.RINGTONE_SET".equals(action)
                    || "lanlabex.genesis.app.SetRingtoneService.ERROR".equals(action)) {
                showToast(intent.getStringExtra("lanlabex.genesis.app.SetRingtoneService.MESSAGE"));
            }
        }
    }

    /**
     * Adopts playlists produced by the manager. Loaded and expanded lists replace this screen's
     * list, keep the stored modes, merge with the player and refresh the view. Not loaded triggers
     * an expansion, and an expansion error stops the indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();

            // samePlaylist is computed before playlist is replaced. It is true when there is no
            // service, when the service has no playlist, or when the service's list holds the same
            // tracks as the old list.
            if ("lanlabex.genesis.app.Audio332447.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Determine whether the player uses this playlist, before making changes to it
                boolean samePlaylist = !(audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist));

                // Remember repeat and shuffle modes for new items
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The stored modes are read before the swap, so the new list inherits them rather
                // than its file's values.
                Playlist.ShuffleMode mode = getShuffleMode();

                // The manager passes its result through the static current playlist; a null there
                // leaves everything unchanged.
                Playlist loaded = Audio332447_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;

                    // Merge first so the player's current track carries over, then redraw the rows
                    // and icons.
                    mergePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    // Writes the adopted list back to JSON with the modes just applied.
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isUiRefreshEnabled();
                    updateUi();
                    isLoggingEnabled();
                    // Blinking resumes if the player is paused on the new list.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isDebugEnabled();
                }
                return;
            }

            // No saved file exists, so the list is built from resources by expansion.
            if ("lanlabex.genesis.app.Audio332447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist file does not exist, so expand it
                expandPlaylist();
                return;
            }

            // Same adoption as for a loaded list, without saving again, since the expand request
            // already asked the manager to save.
            if ("lanlabex.genesis.app.Audio332447.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = !(audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode mode = getShuffleMode();

                Playlist expanded = Audio332447_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;

                    mergePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isDebugEnabled();
                }

                // Stop progress indicator
                stopRefreshIndicator();
                return;
            }

            // PLAYLIST_SAVED needs no action. An ERROR broadcast with ERROR_EXPANDING stops the
            // refresh indicator; saving and loading errors are ignored.
            if (!"lanlabex.genesis.app.Audio332447.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "lanlabex.genesis.app.Audio332447.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("lanlabex.genesis.app.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent intent) {
            isDebugEnabled();
            // showToast ignores a null or empty message, so an error broadcast without a message
            // shows nothing.
            showToast(intent.getStringExtra("lanlabex.genesis.app.extra.ERROR_MESSAGE"));
        }
    }

    /**
     * Player broadcasts update the controls only while the service plays this screen's playlist;
     * everything else is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                // Playlist is not the current one--ignore this
                return;
            }

            // State changes update the buttons, the blink and the time, then redraw the rows, so
            // the current-row highlight follows the player.
            if ("lanlabex.genesis.app.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("lanlabex.genesis.app.extra.STATE");
                intent.getIntExtra("lanlabex.genesis.app.extra.PLAYER_TYPE", 0);
                // valueOf throws for an unknown state string, and a missing state extra (null)
                // makes it throw as well.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button at once and zeroes the
                    // position before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped clears any real title to "", but leaves the "no track" text as it
                    // is.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing runs a full updateUi, which also restarts the once-a-second progress
                    // polling.
                    case Playing:
                        isUiRefreshEnabled();
                        updateUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows Play and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // Seeks reported by the service move the bar and the label; before the bar is found,
            // the position is dropped.
            if ("lanlabex.genesis.app.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("lanlabex.genesis.app.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(formatTime(seekPosition));
                    return;
                }
                isLoggingEnabled();
                return;
            }

            // Empty or null text becomes "no track". While the player is stopped and a real title
            // is shown, new text is replaced by "" to match the Stopped handling.
            if ("lanlabex.genesis.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String text = intent.getStringExtra("lanlabex.genesis.app.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }

            // Player errors replace the title text. TRACK_CHANGED has no handler here; position
            // and state broadcasts keep the view current.
            if (!"lanlabex.genesis.app.broadcast.TRACK_CHANGED".equals(action)
                    && "lanlabex.genesis.app.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("lanlabex.genesis.app.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the cache and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute. doInBackground reads the activity's playlist and
         * services through it from the worker thread.
         */
        Audio332447 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            // The snapshot is used only for the null check; the loops read activity.playlist
            // again.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Cache settings are read once per run, so a change mid-run takes effect on the
                // next sync.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // With a player present, each tracked item is checked against its file and
                    // against the player's current item. Without one, only the file checks in the
                    // else branch run.
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the player is on another playlist, AudioItem.empty() serves as the
                    // current item, and the samePlaylist checks below keep the player-state
                    // branches from running.
                    AudioItem currentItem = samePlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled every item, so startCacheSync or onStop can stop
                    // a long run early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String itemSource = item.url;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        // Untracked URLs are left alone, apart from the current-item update below.
                        if (activity.audioCacheService.isTracked(itemSource)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemSource);
                            // A downloaded flag without a usable file clears the flag. A file
                            // counts only while caching is enabled and the cache service is bound.
                            if (cacheItem.downloaded) {
                                if (!(cacheEnabled && activity.isCachedFile(cacheItem.filePath))) {
                                    activity.audioCacheService.setDownloaded(itemSource, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.isCachedFile(cacheItem.filePath)) {
                                    activity.audioCacheService.setDownloaded(itemSource, true);
                                } else {
                                    activity.audioCacheService.setStatus(itemSource, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // The state captured in cacheItem when it was fetched drives the
                            // auto-download and stale-playback checks.
                            CacheItem.CacheState status = cacheItem.state;
                            // With auto-download on, queued downloadable items that are not live
                            // streams start downloading.
                            if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.url);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING
                                    || status == CacheItem.CacheState.STREAMING)
                                    && (!samePlaylist || !isCurrentItem)) {
                                activity.audioCacheService.setStatus(itemSource, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // Keep the current item's cache state in sync with the player
                        if (samePlaylist && isCurrentItem) {
                            // The current item gets STREAMING or PLAYING while playing, and PAUSED
                            // while paused. In any other player state the loop skips it without
                            // changes.
                            CacheItem.CacheState state;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                state = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setStatus(itemSource, state);
                            changed = true;
                        }
                    }
                } else {
                    // No player: only the file reconciliation runs, and a downloaded item whose
                    // file is valid is skipped unchanged.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String itemSource = item.url;
                        if (activity.audioCacheService.isTracked(itemSource)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemSource);
                            if (cacheItem.downloaded) {
                                if (cacheEnabled && activity.isCachedFile(cacheItem.filePath)) {
                                    continue;
                                }
                                activity.audioCacheService.setDownloaded(itemSource, false);
                            } else {
                                // Only a DOWNLOADED state without the flag needs settling here;
                                // other states are skipped.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && activity.isCachedFile(cacheItem.filePath)) {
                                    activity.audioCacheService.setDownloaded(itemSource, true);
                                } else {
                                    activity.audioCacheService.setStatus(itemSource, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            // The Boolean reports whether any item changed; onPostExecute redraws only in that
            // case.
            return new Boolean(changed);
        }

        /**
         * Cancellation needs no clean-up, because the task wrote straight to the cache service as
         * it went.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            Boolean changed = (Boolean) result;
            // Runs on the UI thread. A cancelled run, an unchanged cache or a recycler view that
            // no longer exists means no redraw.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
