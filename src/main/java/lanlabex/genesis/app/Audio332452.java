/*
 * Implements an Android screen that lists one audio playlist and controls its playback through a
 * bound AudioService, with an AudioCacheService bound alongside for downloads. The playlist is
 * either built at once from resource arrays or, when expandable, obtained from a playlist manager
 * service that loads, expands and saves it and answers with local broadcasts. Each answer replaces
 * the playlist field, reconciles it with the service's copy and refreshes the RecyclerView
 * adapter. Player state comes back through receivers registered in onStart and unregistered in
 * onStop, which drive the seek bar, time labels, title and play/pause buttons. Context menu
 * actions set sounds after permission checks, share, download or show track info through managed
 * dialogs.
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
 * Acts as click listener for the control buttons and as item and context-menu listener for
 * PlaylistAdapter, so user actions arrive at onClick, onItemClick, onItemContextMenu,
 * onContextItemSelected or onOptionsItemSelected. It keeps its own Playlist object beside the
 * service reference; most controls act on the service only while isPlayingCurrentPlaylist is true,
 * and otherwise just move the local playlist's cursor.
 */
public class Audio332452 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener
{
    /**
     * Ids for the managed dialogs: showDialog and removeDialog take them, onCreateDialog builds
     * each dialog, and onPrepareDialog fills it or starts work for it when it is shown. The
     * progress dialog is removed before the info dialog is shown.
     */
    static final int DLG_TRACK_INFO = 2;
    static final int DLG_PROGRESS = 3;

    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it about the parent screen.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    private static boolean defaultEnabled = true;
    /**
     * -1 until onCreate resolves it through AppInfo; the share fallbacks pass it to
     * AppInfo.getAppName to name the app in the listening_to text.
     */
    int appNameResId = -1;
    /**
     * Last toolbar background received in onToolbarSwatchReady, also painted onto the music
     * controls bar.
     */
    private int toolbarColor;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item from the options menu. It stays null before onCreateOptionsMenu runs
     * or when the refresh item is removed, and startRefreshAnimation then leaves
     * startProgressPending set so the animation can start once the item exists.
     */
    private MenuItem refreshMenuItem;
    /**
     * While a permission request or the system write-settings screen is open, pendingRequestCode
     * holds the action id (1 ringtone, 2 notification sound, 3 alarm sound). pendingRequestTrack
     * holds the list position of the chosen track. Both are -1 when nothing is pending, and every
     * path that ends a request resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestTrack = -1;
    /**
     * Inflated afresh each time onCreateDialog builds DLG_TRACK_INFO; onPrepareDialog fills its
     * text views and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Set right before DLG_TRACK_INFO is shown and cleared when the user dismisses it with OK or
     * cancel; it is saved across recreation and also stops onCreate from using the cached
     * playlist.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's ScrollView, saved in onSaveInstanceState and reapplied
     * in onPrepareDialog; every new info result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the dialog contents: the info callbacks set them on the handler
     * thread before showDialog, the instance state saves them and onPrepareDialog reads them. An
     * empty or null value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URL of the last live stream whose metadata came back empty; hasTrackInfoChanged returns
     * false for it, so that stream is not queried again, and it survives recreation under the
     * LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched: set before showDialog(DLG_PROGRESS), read by
     * onPrepareDialog to start the fetch, cleared when a result arrives or the progress dialog is
     * cancelled, and parcelled into the saved state.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set in onServiceConnected from the binder. onServiceDisconnected leaves it as it is and only
     * onDestroy sets it back to null, and the code tests this field, not serviceBound, before
     * using the service.
     */
    private AudioService audioService;
    private ServiceConnection serviceConnection;
    /**
     * Created with the activity, so it posts to the looper of the thread that constructs the
     * activity; the info task callbacks post their dialog changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * seekBar and trackTitleView are cleared in onStop, and the helpers look the views up again
     * whenever their cached field is null.
     */
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister all four
     * receivers.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers one only when its field is null, and onStop unregisters it and nulls the
     * field, so repeated starts never register a receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Reused so that a new message replaces the text of the toast on screen instead of queuing
     * another toast behind it.
     */
    private Toast toast = null;
    /**
     * Both colors are replaced by applyThemeColors in onCreate and again whenever the toolbar
     * swatch arrives; accentColor tints the main controls and active indicators, secondaryColor
     * the shuffle and repeat indicators when off.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Last text given to setTrackTitle; it is compared with the no_track placeholder to decide
     * whether a title may be overwritten, and is restored after recreation.
     */
    private String statusText;
    /**
     * serviceBinding turns true when bindService is called and stays true after connecting;
     * together with serviceBound it stops onStart from binding a second time, and onStop resets
     * both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean resumeFlag;
    /**
     * Feature switches: each of the first four decides whether the matching context-menu entry is
     * added and whether its action runs; showShareAction decides whether the share action stays in
     * the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set when the cache service connects and used directly by the download, delete and sync code;
     * where it is null, downloads and deletes fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection;
    private boolean cacheBound;
    private CacheHolder cacheHolder;
    /**
     * The current CacheSyncTask: startCacheSync cancels and replaces it, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Drives the blinking of the current time label while playback of this playlist is paused;
     * blinker.start begins it and stopBlink ends it.
     */
    private BlinkHelper blinker;
    /**
     * Visibility the blink runnable applies on its next tick; each tick applies it and then flips
     * it.
     */
    private boolean blinkVisible = false;
    private int rotation = -1;
    /**
     * Auto-play request from the launching intent, with autoPlayTrack holding a track index or -1.
     * Whichever of onServiceConnected or refreshList first sees both a playlist and the service
     * consumes it, and both fields are then cleared so it runs at most once.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * Whether the playlist comes from the playlist manager service; it decides loading in
     * onCreate, saving in onStop and reloading in onRestart, and is kept in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Set when a refresh animation is requested before the refresh menu item exists;
     * onCreateOptionsMenu then starts the animation, which clears the flag.
     */
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps the refresh action; saved and restored with the instance
     * state.
     */
    private boolean needRefreshAction;
    /**
     * Polls the service position once a second while it plays, updating the seek bar and current
     * time label. It reposts itself only while isPlaying is true, so pausing or stopping ends the
     * loop; updatePlaybackUi starts a new one.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position; the label then reads 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Rescheduling only while playing is what ends the loop; the next
                    // updatePlaybackUi call during playback starts it again.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds both service connections and the blink helper once per instance; the same connection
     * objects are passed to every bindService and unbindService call in onStart, onStop and
     * playTrack.
     */
    public Audio332452()
    {
        ServiceConnection svcConn = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder)
            {
                // The binder is cast to ServiceBinder and the service taken from its serviceRef,
                // so the bound service must hand back a ServiceBinder.
                ServiceBinder serviceBinder = (ServiceBinder) binder;
                audioService = (AudioService) serviceBinder.serviceRef.get();
                serviceBound = true;
                // The playback display is refreshed before the playlist handover, so it first
                // reflects whatever the service was already doing.
                updatePlaybackUi();

                // Blink the time while playback of this playlist is paused.
                if (audioService != null)
                {
                    // After a rebind, a pause that happened while the receivers were unregistered
                    // is only shown through this check.
                    if ((isPlayingCurrentPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }

                // Hand our playlist to the service, or adopt the service's copy of the same playlist.
                if ((playlist != null) && (audioService != null))
                {
                    // A service with no playlist, or an empty one, takes ours. If it already holds
                    // the same playlist, the activity adopts the service's instance instead, so
                    // the list shows the index and state the service keeps. A service holding a
                    // different playlist is left alone.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                    }
                    else if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // An explicit track index from the intent wins over a plain pending auto-play.
                    // This runs only when a playlist is already loaded; otherwise refreshList
                    // handles the request once the playlist arrives.
                    if (autoPlayTrack >= 0)
                    {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending)
                    {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }

                // The indicators show the modes saved in preferences, not the modes the service
                // reports.
                updateShuffleIndicator(getSavedShuffleMode());
                updateRepeatIndicator(getSavedRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name)
            {
                // Only the flag is cleared; audioService keeps pointing at the old service object.
                serviceBound = false;
            }
        };

        this.serviceConnection = svcConn;

        ServiceConnection cacheConn = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder)
            {
                ServiceBinder serviceBinder = (ServiceBinder) binder;
                // switchFile is called with audio_cache.dat before preload is called with this
                // screen's own cache file name, and only after both does a cache sync start.
                cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
                cacheBound = true;
                cacheService.switchFile("audio_cache.dat");
                cacheService.preload("Audio332452_cache.dat");
                startCacheSync();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name)
            {
                cacheBound = false;
                cacheHolder = null;
            }
        };

        this.cacheConnection = cacheConn;

        // The runnable toggles the current time label between visible and invisible on each tick;
        // stopBlink later forces it visible again.
        this.blinker = new BlinkHelper (
                new Runnable() {
                    @Override
                    public void run()
                    {
                        if (currentTimeView != null)
                        {
                            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                            blinkVisible = !blinkVisible;
                        }
                    }
                }
        );
    }

    /**
     * Returns audio_event: the lower-cased prefix followed by a fixed suffix.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON file, passing
     * maxAgeMilliseconds as the MAX_AGE_MILLISECS extra. The answer arrives as a PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED broadcast at PlaylistManagerReceiver, and the latter starts
     * expandPlaylist. Callers pass 86400000, one day in milliseconds, or 0 while track info is
     * showing.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Context context = this;
        Intent intent = new Intent(
                "lanlabex.genesis.app.Audio332452.PlaylistManager.action.LOAD",
                null,
                context,
                Audio332452_PlaylistManager.class);

        intent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.FILENAME", "Audio332452_playlist.json");
        intent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        context.startService(intent);
    }

    /**
     * True only when the service is bound and holds a playlist that isSameAs ours. Most controls,
     * the player broadcast receiver and the seek bar depend on it, so while the service plays
     * another playlist this screen shows an idle player.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Looks the label up lazily and does nothing when the layout has no such view; onStop does not
     * clear this cached view.
     */
    private void setCurrentTimeText(String s)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(s);
        }
    }

    /**
     * Same lazy lookup as setCurrentTimeText, for the total duration label.
     */
    private void setTotalTimeText(String s)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(s);
        }
    }

    /**
     * Brings the cache states in line with the files and the player, once both the playlist and
     * the cache service are here. A sync still running is replaced.
     */
    private void startCacheSync()
    {
        if ((playlist != null) && (cacheService != null))
        {
            if (cacheTask != null)
            {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            // The task reads the playlist and both services through this field on its background
            // thread, so the field must be set before execute.
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * Points the adapter at the current playlist, creating the adapter on first use, starts a
     * cache sync, restores the saved scroll row and then honours any auto-play request. Both
     * playlist manager results and the non-expandable branch of onCreate call it after replacing
     * playlist.
     */
    private void refreshList()
    {
        // Fail fast.
        if (recycler == null)
        {
            return;
        }

        // Wire up the adapter the first time, once we've got a playlist loaded.
        if (recycler.getAdapter() == null)
        {
            PlaylistAdapter pl = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio332452);
            recycler.setAdapter(pl);
        }
        else
        {
            PlaylistAdapter pl = (PlaylistAdapter)recycler.getAdapter();
            if (pl != null)
            {
                pl.setPlaylist(playlist);
            }
        }
        // Started after the adapter holds the new playlist, so the list refresh the sync may
        // trigger covers the new rows.
        startCacheSync();

        // Restore the saved scroll position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // listIndex is the first fully visible row written by savePlaybackState; with nothing
            // saved the list starts at row 0.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play only starts a track when the service is still loading or is paused on some
        // other playlist; if it is already playing or stopped, the request is dropped. Either way
        // both auto-play fields are cleared, so the request runs at most once.
        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isLoading()) || ((audioService.isPaused()) && (!currentPlaylist)))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isLoading()) || ((audioService.isPaused()) && (!currentPlaylist)))
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Called from onPause and before a refresh. It stores the first fully visible row so
     * refreshList can scroll back to it; -1, meaning no row is fully visible, becomes 0. With a
     * playlist it also stores the playback state name and current index, and commit writes
     * synchronously.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
            {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        String state = playlist.playbackState.name();
                        editor.putString("playerState", state);
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Below API 23 there is no canWrite check, so this returns true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return (Settings.System.canWrite(this));
        }
        else
        {
            return (true);
        }
    }

    /**
     * The request codes are the action ids that handleStorageAction used (1, 2, 3), and
     * pendingRequestTrack carries the list position. Action 3 maps to ringtone type 4, matching
     * getSoundTypeLabel. The pending state is cleared afterwards for every code, including codes
     * passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // If the request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneFromItem(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
            } break;

            case 2:
            {
                // If the request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneFromItem(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;

            case 3:
            {
                // If the request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneFromItem(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
            } break;

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            } break;
        }

        pendingRequestCode = -1;
        pendingRequestTrack = -1;
    }

    /**
     * Refreshes all playback controls from the service. On this playlist it sets the seek range
     * and position, time labels, title and seek listener, starts the progress loop when playing
     * and shows play or pause. Otherwise, unbound or bound to another playlist, it disables the
     * seek bar, zeroes the labels, shows the no_track placeholder, stops the blink and redraws the
     * list.
     */
    private void updatePlaybackUi()
    {
        // Looked up on every call, because onStop clears the cached seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && (isPlayingCurrentPlaylist()))
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is only replaced when the view isn't cached yet, nothing has been
                    // shown, or the placeholder is shown, so an error message or a title set by a
                    // broadcast stays. playTrack clears trackTitleView so a new track's title is
                    // always written here once the service is prepared.
                    if ((trackTitleView == null) || (statusText == null) ||
                            (statusText.equals(getString(R.string.no_track))))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // -1 from getDuration means an unknown length, shown as 0:00.
                    duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    // Start the timer, but only if we are playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    // A service that isn't prepared yet has no duration to show, so only the
                    // position is reset.
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each call. Only user drags act: they seek
                // the service while it is on this playlist and update the time label in any case.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(SeekBar s, int val, boolean isUser)
                            {
                                if ((isUser) && (audioService != null))
                                {
                                    if (isPlayingCurrentPlaylist())
                                    {
                                        audioService.seekTo(val);
                                    }

                                    setCurrentTimeText(TimeFormatter.format(val));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar s)
                            {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar s)
                            {
                            }
                        });

                // audioService is non-null here, since the branch condition checked it.
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
            else // Not bound.
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds share text for an item. With a title, any non-empty artist, album and year follow in
     * parentheses, comma-separated in that order, and remote items append their URL after a space;
     * without a title the URL alone is used. Example: title Intro, artist null, album Live, year
     * 1999 gives Intro (Live, 1999), which is then wrapped in the listening_to string.
     */
    private String formatItemTitle(AudioItem item)
    {
        String s = "";

        if (item != null) {
            boolean hasTitle = false;
            boolean hasArtistName = false;
            boolean hasAlbumTitle = false;
            boolean hasYear = false;
            if ((item.title != null) && (item.title.length() > 0)) {
                hasTitle = true;
            }

            if (hasTitle) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                if ((artist != null) && (artist.length() > 0)) {
                    hasArtistName = true;
                }

                if ((album != null) && (album.length() > 0)) {
                    hasAlbumTitle = true;
                }

                if ((year != null) && (year.length() > 0)) {
                    hasYear = true;
                }

                if (hasArtistName || hasAlbumTitle || hasYear) {
                    s = item.title + " (";

                    if (hasArtistName) {
                        s += artist;
                        if (hasAlbumTitle) {
                            s += ", " + album;
                        }
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasAlbumTitle) {
                        s += album;
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            s += year;
                        }
                    }

                    s += ")";
                } else {
                    s = item.title;
                }

                // A remote item also gets its URL, separated from the title part by one space.
                if (item.isRemote()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.url;
                }
            } else {
                if ((item.url != null) && (item.url.length() > 0)) {
                    s = item.url;
                }
            }
        }

        // Even an empty s goes through listening_to, so a null item still yields the resource text
        // with an empty argument.
        s = getString(R.string.listening_to, s);
        return (s);
    }

    /**
     * Acts only when both the helper and the label exist, and forces the label visible so a blink
     * stopped mid-cycle doesn't leave the time hidden.
     */
    private void stopBlink()
    {
        if ((blinker != null) && (currentTimeView != null))
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pause shows only when requested and the service is on this playlist. The two buttons are
     * switched as a pair between VISIBLE and GONE, so exactly one of them is visible whenever both
     * exist.
     */
    private void updatePlayPauseButtons(boolean showPause)
    {
        showPause = ((showPause) && (isPlayingCurrentPlaylist()));
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null or empty messages are ignored, so the receivers can pass possibly missing extras
     * straight in.
     */
    private void showToast(String msg)
    {
        if ((msg != null) && (msg.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Builds a playlist from the asset path with the saved shuffle and repeat modes, stores it
     * with setCurrentPlaylist, then sends EXPAND to the playlist manager with the resource arrays
     * for files, titles, descriptions and track types and the SAVE_AFTER_EXPANDING flag. The
     * refresh animation started here runs until a PLAYLIST_EXPANDED broadcast, an ERROR_EXPANDING
     * status or onStop stops it.
     */
    private void expandPlaylist()
    {
        Context context = getApplicationContext();
        // This intent is built on the application context, unlike those in loadPlaylist and
        // savePlaylist, which use the activity.
        Intent intent = new Intent(
                "lanlabex.genesis.app.Audio332452.PlaylistManager.action.EXPAND",
                null,
                context,
                Audio332452_PlaylistManager.class);

        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = "Audio332452/playlist_810798_725917_332452";
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.shuffleMode = getSavedShuffleMode();
        pe.repeatMode = getSavedRepeatMode();
        pe.ownerClassName = getClass().getName();
        Playlist pl = pe.build();
        Audio332452_PlaylistManager.setCurrentPlaylist(pl);

        intent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio332452_track_files);
        intent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio332452_track_titles);
        intent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio332452_track_descriptions);
        intent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio332452_track_types);
        intent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.FILENAME", "Audio332452_playlist.json");
        intent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Marks the animation as wanted first; if the refresh item exists it is expanded at once and
     * the mark cleared, otherwise onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation()
    {
        startProgressPending = true;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        }
    }

    /**
     * Clears the pending mark even without a menu item, so a stop that comes before the menu
     * exists cancels a queued start.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Records the action and row as pending and asks the user to open the system write-settings
     * screen. OK launches it with request code 50, which onActivityResult checks; Cancel, any
     * other button and dismissal all clear the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingRequestTrack = position;

        String s = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener ocl =
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the settings screen on this app's own entry.
                            intent.setData(Uri.parse("package:lanlabex.genesis.app"));
                            startActivityForResult(intent, 50);
                        } break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        {
                            pendingRequestCode = -1;
                            pendingRequestTrack = -1;
                        } break;

                        default:
                        {
                            pendingRequestCode = -1;
                            pendingRequestTrack = -1;
                       } break;
                    }
                }

            };

        DialogInterface.OnCancelListener onCancel =
            new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingRequestTrack = -1;
                }

            };

        showConfirmDialog(s, ocl, onCancel);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener onCancel)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            if (id == R.id.play)
            {
                // Play hands our playlist to the service even if it was playing another one, then
                // asks it to play our current index, or 0 when there is no playlist.
                if (audioService != null)
                {
                    // Tell the service to start playing this playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    // Send the current track to the audio service.
                    Context context = this;
                    Intent serviceIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            context,
                            audioService.getClass());

                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("lanlabex.genesis.app.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("lanlabex.genesis.app.extra.PLAYER_TYPE", 0);
                    context.startService(serviceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Context context = this;
                    Intent serviceIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            context,
                            audioService.getClass());
                    context.startService(serviceIntent);
                }
            }
            else if (id == R.id.stop)
            {
                // Stop only needs a bound service; it is sent whatever playlist the service holds.
                if (audioService != null)
                {
                    Context context = this;
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            context,
                            audioService.getClass());
                    context.startService(serviceIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // While the service is on this playlist, prev and next are service actions;
                // otherwise they only move this playlist's cursor and redraw the rows, without
                // playing anything.
                if (isPlayingCurrentPlaylist())
                {
                    // Send the previous track to the audio service.
                    Context context = this;
                    Intent serviceIntent = new Intent(
                            audioService.getPrevAction(),
                            null,
                            context,
                            audioService.getClass());
                    context.startService(serviceIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        // Move back one track in the list.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    // Send the next track to the audio service.
                    Context context = this;
                    Intent serviceIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            context,
                            audioService.getClass());
                    context.startService(serviceIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        // Advance to the next track in the list.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles from the saved preference rather than the playlist field, so preference
                // and indicator stay in step even when no playlist is loaded.
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    String msg = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, msg);
                }
                else
                {
                    String msg = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode
                // each time.
                Playlist.RepeatMode mode = getSavedRepeatMode();
                switch (mode)
                {
                    case OFF:
                    {
                        String msg = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
                    } break;

                    case ONE_TRACK:
                    {
                        String msg = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
                    } break;

                    case ALL_TRACKS:
                    {
                        String msg = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, msg);
                    } break;

                    default:
                    {
                    } break;
                }
            }
        }
    }

    /**
     * Maps the three RingtoneManager types used here to their labels and throws
     * IllegalArgumentException for any other value; the callers in this class pass only
     * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getSoundTypeLabel(int ringtoneType)
    {
        int resId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default: // This should never happen.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that position is
     * valid, that the item isn't a live stream and, for ringtones only, that the device has
     * telephony; each failure shows its own toast. On success SetRingtoneService does the work,
     * and SetRingtoneReceiver shows its outcome.
     */
    private void setRingtoneFromItem(int position, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item;

                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }
                else
                {
                    item = null;
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        int resId = R.string.unable_to_set_live_stream;
                        String s = getString(resId, getSoundTypeLabel(ringtoneType));
                        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Notification and alarm sounds are still allowed on devices without
                        // telephony.
                        if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // Make a background service start the download and set the ringtone.
                            Context context = this;
                            Intent intent = new Intent(context, SetRingtoneService.class);
                            intent.putExtra("lanlabex.genesis.app.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("lanlabex.genesis.app.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("lanlabex.genesis.app.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            context.startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            int resId = R.string.unable_to_set_no_external_storage;
            String s = getString(resId, getSoundTypeLabel(ringtoneType));
            Toast.makeText(this, s, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs a ringtone, notification or alarm action (1, 2 or 3) once storage write permission is
     * held. Without it, it shows a rationale dialog whose OK requests the permission, or requests
     * it straight away, and onRequestPermissionsResult finishes the action. The pair is recorded
     * first because the rationale dialog's OK takes its request code from pendingRequestCode.
     */
    private void handleStorageAction(int actionId, int position)
    {
        pendingRequestCode = actionId;
        pendingRequestTrack = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                    // Show an explanation to the user *asynchronously* -- don't block
                    // this thread waiting for the user's response! After the user
                    // sees the explanation, try again to request the permission.
                    String s = getString(R.string.file_save_permission_request);
                    DialogInterface.OnClickListener ocl =
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    switch (which)
                                    {
                                        case DialogInterface.BUTTON_POSITIVE:
                                        {
                                            // Request the permission.
                                            ActivityCompat.requestPermissions(
                                                    Audio332452.this,
                                                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                    pendingRequestCode);
                                        } break;

                                        case DialogInterface.BUTTON_NEGATIVE:
                                        {
                                            pendingRequestCode = -1;
                                            pendingRequestTrack = -1;
                                        } break;

                                        default:
                                        {
                                            pendingRequestCode = -1;
                                            pendingRequestTrack = -1;
                                        } break;
                                    }
                                }

                            };

                        DialogInterface.OnCancelListener onCancel =
                                new DialogInterface.OnCancelListener() {

                                    @Override
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        pendingRequestCode = -1;
                                        pendingRequestTrack = -1;
                                    }

                                };

                        showConfirmDialog(s, ocl, onCancel);
                }
                else
                {
                        // No explanation needed, we can request the permission.
                        ActivityCompat.requestPermissions(
                                this,
                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                actionId);
                }
        }
        else
        {
            // Already have permission.
            switch (actionId)
            {
                case 1:
                {
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                } break;

                case 2:
                {
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                } break;

                case 3:
                {
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                } break;

                default:
                {
                } break;
            }

            // No permission callback follows on this path, so the pair is cleared here; an unknown
            // actionId does nothing but clear it.
            pendingRequestCode = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * DLG_TRACK_INFO wraps a freshly inflated info view, and its OK and cancel both clear
     * showingTrackInfo, which onPrepareDialog and the saved state rely on. DLG_PROGRESS is an
     * indeterminate spinner whose cancel aborts the running fetch. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dlg;

        switch (id)
        {
            case DLG_TRACK_INFO:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dlg = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface d)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            } break;

            case DLG_PROGRESS:
            {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);

                pd.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface d)
                            {
                                if (trackInfoTask != null)
                                {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingItem = null;
                                    // removeDialog discards the dialog rather than hiding it, so
                                    // the next showDialog(DLG_PROGRESS) builds a new one and
                                    // onPrepareDialog starts a new fetch.
                                    removeDialog(DLG_PROGRESS);
                                }
                            }
                        });

                dlg = pd;
            } break;

            default:
            {
                dlg = super.onCreateDialog(id);
            } break;
        }

        return (dlg);
    }

    /**
     * For DLG_TRACK_INFO, fills the sections from the trackInfo fields: the title falls back to
     * track_has_no_title, and artist, album, year, stream info and description each show heading,
     * line and text only when non-empty and hide all three otherwise. For DLG_PROGRESS it starts
     * the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DLG_TRACK_INFO)
        {
            // Nothing is filled unless showingTrackInfo is set, which each info callback does
            // right before showDialog.
            if ((showingTrackInfo) && (trackInfoView != null))
            {
                TextView tv;

                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                {
                    String text = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title);

                    tv.setText(text);
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (tv != null)
                    {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (tv != null)
                    {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (tv != null)
                    {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (tv != null)
                    {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (tv != null)
                    {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null)
                        {
                            final ScrollView scroller = sv;
                            // Posted so the scroll is applied after the dialog is laid out; the
                            // runnable reads trackInfoScrollY when it runs, not when it is posted.
                            sv.post(new Runnable() {

                                @Override
                                public void run()
                                {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }

                            });
                        }
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DLG_PROGRESS)
        {
            final AudioItem item = pendingItem;

            if (item != null)
            {
                // Live streams are queried through ShoutcastInfoTask unless the URL equals
                // lastBadHtml; then the dialog opens at once with empty stream info.
                if (item.type.isLiveStream())
                {
                    if (hasTrackInfoChanged(item.url))
                    {
                        pendingItem = item;
                        ShoutcastInfoTask.Callback callback =
                                new ShoutcastInfoTask.Callback() {

                                    @Override
                                    public void onShoutcastInfo(ShoutcastInfo info)
                                    {
                                        showTrackInfo(item, info);
                                    }
                                };

                        ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{ item.url });
                    }
                    else
                    {
                        // An empty ShoutcastInfo shows just the track title in the info dialog.
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    // For items that are not live, the dialog shows the title, artist, album and
                    // year read from the file's tags, the item's own title when the file has none,
                    // and the item's description. Empty fields are hidden.
                    pendingItem = item;
                    // The callback posts to the handler, which removes the spinner and fills the
                    // fields; a missing tag title falls back to the item's title, and other
                    // missing tags become empty strings.
                    TrackInfoTask.Callback callback =
                            new TrackInfoTask.Callback() {

                                @Override
                                public void onTrackInfo(final String title, final String album, final String artist, final String year)
                                {
                                    if (handler != null)
                                    {
                                        handler.post(new Runnable() {
                                                @Override
                                                public void run()
                                                {
                                                    removeDialog(DLG_PROGRESS);
                                                    trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                                                    trackInfoArtist = (artist != null) ? artist : "";
                                                    trackInfoAlbum = (album != null) ? album : "";
                                                    trackInfoYear = (year != null) ? year : "";
                                                    trackInfoShoutcast = "";
                                                    trackInfoDescription = item.description;
                                                    trackInfoScrollY = 0;
                                                    showingTrackInfo = true;
                                                    showDialog(DLG_TRACK_INFO);
                                                }
                                        });
                                    }
                                }
                    };

                    // Assets are opened from the playlist's folder when it has one: folder music
                    // and url a.mp3 give music/a.mp3.
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try
                        {
                            String assetName = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            if ((folder != null) && (!"".equals(folder)))
                            {
                                assetName = folder + "/" + assetName;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(assetName);
                            task.execute(new AssetFileDescriptor[]{ afd });
                        }
                        catch (IOException ioe)
                        {
                            // When the asset can't be opened no task runs, and the dialog shows
                            // only the item's own title and description.
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DLG_PROGRESS);
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DLG_TRACK_INFO);
                                    }

                                });
                            }
                        }
                    }
                    else
                    {
                        // Any item that is neither live nor an asset is read from its URL by
                        // RemoteInfoTask.
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{ item.url });
                    }
                }
            }
            else
            {
                // Without a pending item there is nothing to fetch, so the spinner is removed.
                if (handler != null)
                {
                    handler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            removeDialog(DLG_PROGRESS);
                        }
                    });
                }
            }
        }
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the permission is now granted, the pending action resumes through handleStorageAction, which
     * may still ask for storage permission; if not, the pending pair is cleared. Every result also
     * reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Grab the pending request action and do it.
                if ((pendingRequestCode != -1) && (pendingRequestTrack != -1))
                {
                    handleStorageAction(pendingRequestCode, pendingRequestTrack);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingRequestTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * statusText is updated even when the view can't be found, so the saved state and the
     * placeholder checks still see the latest text.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Called from the Shoutcast callback. The task and pending item are cleared at once and the
     * dialog work is posted to the handler. Non-empty info puts the song title under the station
     * title after a blank line and builds a status block of online state, listeners, peak, maximum
     * and bitrate; null or the empty info records the URL in lastBadHtml and leaves the stream
     * section empty.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(DLG_PROGRESS);
                    String s;
                    // The emptiness test compares references, so only the very instance that
                    // ShoutcastInfo.empty returns counts as empty.
                    if ((info != null) && (info != ShoutcastInfo.empty()))
                    {
                        String newLine = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        s = getString(info.online != 0 ?
                                    R.string.metadata_status_online :
                                    R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        // No info: this URL is not fetched again.
                        lastBadHtml = item.url;
                        trackInfoTitle = item.title;
                        s = "";
                    }

                    trackInfoShoutcast = s;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);
                    hasTrackInfoChanged(item.url);
                }
            });
        }
    }

    /**
     * True for any non-null URL other than lastBadHtml; while lastBadHtml is null every non-null
     * URL counts as changed.
     */
    private boolean hasTrackInfoChanged(String url)
    {
        return ((url != null) && (!url.equals(lastBadHtml)));
    }

    /**
     * Reports telephony unless the TelephonyManager says PHONE_TYPE_NONE; a missing
     * TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    // Gives the service the reloaded playlist, keeping it on the item it is currently playing.
    private void restoreServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null)
            {
                // Both callers assign the new playlist to the playlist field before calling, so
                // the matches test below compares the service's playlist with the new one.
                Playlist.ensureInitialized();

                if (!svcPlaylist.matches(playlist))
                {
                    // A service holding an unrelated playlist keeps it: the method returns without
                    // handing anything over.
                    if (!svcPlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // The service's current index is trusted only if the item at it is the item
                    // the service plays; otherwise that item is looked up in the new playlist by
                    // item, then by URL. Example: the service reports index 3, row 3 now holds
                    // another item, and the playing item is found at 5, so the new playlist's
                    // current index becomes 5.
                    int svcTrack = svcPlaylist.getCurrentIndex();
                    if ((svcTrack == -1) || (!AudioItem.isSameItem(svcPlaylist.getItem(svcTrack), audioService.getCurrentItem())))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            svcTrack = newPlaylist.indexOf(item);
                            if (svcTrack == -1)
                            {
                                svcTrack = newPlaylist.indexOf(item.url);
                            }
                        }
                        else
                        {
                            svcTrack = -1;
                        }
                    }

                    // An index of -1, or one outside the new playlist, leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(svcTrack))
                    {
                        newPlaylist.setCurrentIndex(svcTrack);
                    }
                }

                // The service's playback state is copied onto the new playlist, so the list shows
                // the player's actual state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The group id picks the action and the item id carries the list position, as
     * onItemContextMenu adds them. Groups 1 to 3 set ringtone, notification or alarm sounds, 4
     * shares, 6 shows track info, 14 and 15 play, 16 pauses, 17 stops, 18 rewinds, 11 downloads
     * then plays, 12 downloads, 13 cancels and 19 deletes a download. Item id -1 and unknown
     * groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;

        int itemId = item.getItemId();
        if (itemId != -1)
        {
            switch (item.getGroupId())
            {
                case 1:
                {
                    if (ringtoneEnabled)
                    {
                        // Write-settings permission is needed first; without it the user is sent
                        // to the system screen, and the action resumes from onActivityResult.
                        if (canWriteSettings())
                        {
                            handleStorageAction(1, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                } break;

                case 2:
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            handleStorageAction(2, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                } break;

                case 3:
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            handleStorageAction(3, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                } break;

                case 4:
                {
                    if (shareEnabled)
                    {
                        // Form the basic share contents.
                        Intent intent = null;

                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null)
                            {
                                String val = formatItemTitle(audioItem);
                                // Falls back to naming the app when the formatted title comes out
                                // empty.
                                if (val.length() == 0)
                                {
                                    val = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }

                                String sharedItemDetails = val;

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, sharedItemDetails);
                            }
                            else
                            {
                                String error_msg = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, error_msg, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            String error_msg = getString(R.string.error_no_playlist);
                            Toast.makeText(this, error_msg, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                } break;

                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            // Only stores the item and shows the spinner; onPrepareDialog starts
                            // the fetch.
                            showDialog(DLG_PROGRESS);
                        }
                    }
                } break;

                // Groups 14 and 15 both play the chosen row.
                case 14:
                case 15:
                {
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                } break;

                case 16:
                {
                    if ((audioService != null) && (playlist != null))
                    {
                        // Pause and stop act only when the service is on this playlist and the row
                        // can be played, and they address the service rather than the row.
                        boolean canPlay = playlist.isSameAs(audioService.getPlaylist());
                        canPlay = ((canPlay) && (playlist.canPlay(itemId)));

                        if (canPlay)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());

                            startService(intent);
                        }
                    }
                } break;

                case 17:
                {
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean canPlay = playlist.isSameAs(audioService.getPlaylist());
                        canPlay = ((canPlay) && (playlist.canPlay(itemId)));

                        if (canPlay)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());

                            startService(intent);
                        }
                    }
                } break;

                case 18:
                {
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean canPlay = playlist.isSameAs(audioService.getPlaylist());
                        canPlay = ((canPlay) && (playlist.canPlay(itemId)));
                        boolean updateUi = false;

                        if (canPlay)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            // Rewinding seeks the service to 0 and resets the cached progress for
                            // the row's URL; with the service elsewhere only the cached progress
                            // is reset, and only if the cache service is bound.
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUrl(itemId), 0);
                            }
                            updateUi = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUrl(itemId), 0);
                            updateUi = true;
                        }

                        if (updateUi)
                        {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                } break;

                case 11:
                {
                    if ((playlist != null))
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
                        {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next. PendingIntent.getService with flags 0 hands
                            // back an existing PendingIntent whose request code and intent match,
                            // ignoring extras. Reusing a code would therefore give the cache
                            // service an older TRACK_INDEX, TITLE or load intent.
                            int requestCode = RequestCodes.next();
                            Playlist pl = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent(
                                    "lanlabex.genesis.app.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);

                            playIntent.putExtra("lanlabex.genesis.app.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("lanlabex.genesis.app.extra.PLAYER_TYPE", 0);
                            if (pl != null)
                            {
                                playIntent.putExtra("lanlabex.genesis.app.extra.PLAYLIST_ID", pl.id);
                            }
                            String prefix = Audio332452_PlaylistManager.getActionPrefix();
                            playIntent.putExtra("lanlabex.genesis.app.extra.PLAYLIST_MANAGER_PREFIX", prefix);

                            if ((title != null) && (!title.isEmpty()))
                            {
                                playIntent.putExtra("lanlabex.genesis.app.extra.TITLE", title);
                            }

                            // Playlist load intent for use once the track has been downloaded.
                            Intent loadIntent = Audio332452_PlaylistManager.createLoadIntent(this,
                                    "Audio332452_playlist.json");

                            // The load intent draws its own request code as well, so it never
                            // shares one with the play intent.
                            PendingIntent loader = PendingIntent.getService(
                                    this,
                                    RequestCodes.next(),
                                    loadIntent,
                                    0);

                            playIntent.putExtra("lanlabex.genesis.app.extra.PLAYLIST_LOAD_INTENT", loader);

                            // Played by the audio cache service after the download completes.
                            PendingIntent playPendingIntent = PendingIntent.getService(
                                    this,
                                    requestCode,
                                    playIntent,
                                    0);

                            if (playPendingIntent != null)
                            {
                                // With the cache service bound the download starts directly with
                                // the pending play intent; otherwise an explicit DOWNLOAD intent
                                // carries the URL, the autoplay flag and the same pending intent.
                                if (cacheService != null)
                                {
                                    cacheService.download(audioItem.url, false, true, playPendingIntent);
                                }
                                else
                                {
                                    Intent intent = new Intent("lanlabex.genesis.app.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(),
                                            AudioCacheService.class);

                                    intent.putExtra("lanlabex.genesis.app.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("lanlabex.genesis.app.extra.AUTOPLAY", true);
                                    intent.putExtra("lanlabex.genesis.app.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                String error_msg = getString(R.string.error_unable_to_start_audio_service);
                                Toast.makeText(this, error_msg, Toast.LENGTH_LONG).show();
                                handled = true;
                            }
                        }
                    }
                } break;

                case 12:
                {
                    if ((playlist != null))
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
                        {
                            // Downloads without playing afterwards; the unbound fallback sets
                            // AUTOPLAY to false and carries no play intent.
                            if (cacheService != null)
                            {
                                cacheService.downloadFile(audioItem.url);
                            }
                            else
                            {
                                Intent intent = new Intent("lanlabex.genesis.app.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("lanlabex.genesis.app.extra.FROM_URI", audioItem.url);
                                intent.putExtra("lanlabex.genesis.app.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                } break;

                case 13:
                {
                    // Cancelling needs a bound cache service; there is no intent fallback.
                    if ((playlist != null) && (cacheService != null))
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                } break;

                case 19:
                {
                    if ((playlist != null))
                    {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteDownload(audioItem.url);
                            }
                            else
                            {
                                Intent intent = new Intent("lanlabex.genesis.app.AudioCache.action.DELETE", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("lanlabex.genesis.app.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                } break;

                default:
                {
                    handled = super.onContextItemSelected(item);
                } break;
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return (handled);
    }

    /**
     * Sets the control colors. A foreground of -1 asks for the toolbar theme's text color, and if
     * the theme can't be resolved accentColor keeps its previous value. secondaryColor becomes the
     * theme's inactive shade of the accent, or equals the accent without a theme. Play, pause,
     * prev, next, title and time labels take the accent; shuffle and repeat take the secondary
     * color until their indicators are updated.
     */
    private void applyThemeColors(int foregroundColor)
    {
        if (foregroundColor == -1)
        {
            int attributeId = R.attr.toolbar_theme;

            int resId = ThemeUtils.resolveResourceId(this, attributeId);
            if (resId != 0)
            {
                foregroundColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, resId));
                accentColor = foregroundColor;
            }
        }
        else
        {
            accentColor = foregroundColor;
        }

        secondaryColor = accentColor;

        int attributeId = R.attr.toolbar_theme;

        int resId = ThemeUtils.resolveResourceId(this, attributeId);
        if (resId != 0)
        {
            int color = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, resId), accentColor);
            secondaryColor = color;
        }

        ImageView v;

        v = (ImageView) findViewById(R.id.play);
        if (v != null)
        {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.pause);
        if (v != null)
        {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv;

        tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
        {
            tv.setTextColor(accentColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
        {
            tv.setTextColor(accentColor);
        }
        v = (ImageView) findViewById(R.id.prev);
        if (v != null)
        {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.next);
        if (v != null)
        {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null)
        {
            v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null)
        {
            v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null)
        {
            tv.setTextColor(accentColor);
        }
    }

    /**
     * A background of -1 leaves the controls bar as it is; the icon color goes on to
     * applyThemeColors, where -1 means take it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarBackgroundColor, int menuIconColor)
    {
        if (toolbarBackgroundColor != -1)
        {
            toolbarColor = toolbarBackgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(menuIconColor);
    }

    /**
     * Handles player broadcasts, but drops all of them while the service is on another playlist.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("lanlabex.genesis.app.broadcast.STATE_CHANGED".equals(action))
            {
                // A missing STATE extra gives null, and valueOf below then throws
                // NullPointerException; a name outside the enum throws IllegalArgumentException.
                String stateName = intent.getStringExtra("lanlabex.genesis.app.extra.STATE");
                intent.getIntExtra("lanlabex.genesis.app.extra.PLAYER_TYPE", 0);

                // Set the play/ pause/ stop, and progress bar state.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // Preparing shows the pause button and a zero position at once, before the
                    // track is ready.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    } break;

                    // Playing rebuilds the whole display, which also restarts the one-second
                    // progress loop.
                    case Playing:
                    {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                    } break;

                    // Paused shows play and starts the blink; the position stays where it was.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    } break;

                    // Stopped zeroes the position and clears the title, unless it already shows
                    // the placeholder.
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                        {
                            setTrackTitle("");
                        }
                    } break;

                    default:
                    {
                    } break;
                }

                // Refresh the list to show the new state of the playing entry.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("lanlabex.genesis.app.broadcast.POSITION_CHANGED".equals(action))
            {
                // Handle progress changes.
                if (seekBar != null)
                {
                    // Updates the bar and label the same way the progress loop does; a missing
                    // extra reads as 0.
                    int pos = intent.getIntExtra("lanlabex.genesis.app.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("lanlabex.genesis.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("lanlabex.genesis.app.extra.NOW_PLAYING_TEXT");

                // An empty text shows the placeholder; while the player is stopped a new text
                // blanks the title instead, unless the placeholder is already shown.
                if ((text == null) || (text.length() == 0))
                {
                    text = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                {
                    text = "";
                }

                // Show the track in the TextView.
                setTrackTitle(text);
            }
            else if ("lanlabex.genesis.app.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("lanlabex.genesis.app.broadcast.ERROR".equals(action))
            {
                // Show the error in the TextView.
                String errMsg = intent.getStringExtra("lanlabex.genesis.app.extra.ERROR_MESSAGE");
                if (errMsg != null)
                {
                    setTrackTitle(errMsg);
                }
            }
        }
    }

    /**
     * Shows the service's message for both outcomes; showToast drops a missing message.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("lanlabex.genesis.app.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                showToast(intent.getStringExtra("lanlabex.genesis.app.SetRingtoneService.MESSAGE"));
            }
            else if ("lanlabex.genesis.app.SetRingtoneService.ERROR".equals(action))
            {
                showToast(intent.getStringExtra("lanlabex.genesis.app.SetRingtoneService.MESSAGE"));
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED replace the playlist with the
     * manager's current one, keep the saved shuffle and repeat modes, reconcile the service's
     * copy, refresh the list and indicators, and give the service the new playlist if it was on
     * the old one. NOT_LOADED starts an expansion, and ERROR stops the refresh animation when
     * expansion failed.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("lanlabex.genesis.app.Audio332452.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                Playlist.RepeatMode repeatMode;
                boolean wasPlaying = false;

                // Computed before the playlist field is replaced: true when the service has no
                // playlist or one isSameAs the old playlist. With no service it stays false, so
                // the service calls below only run when audioService is set.
                if (audioService != null)
                {
                    Playlist pl = audioService.getPlaylist();
                    wasPlaying = ((pl == null) || (pl.isSameAs(playlist)));
                }

                // Save the repeat and shuffle modes so that they can be retained.
                repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // Use the correct playlist.
                Playlist p = Audio332452_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;
                    // The saved modes replace whatever modes the loaded playlist carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    restoreServicePlaylist(playlist);

                    // Reset the adapter to use this playlist.
                    refreshList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // Only the loaded branch sends SAVE; the expand request already carried
                    // SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null)
                    {
                        // Blink the time while playback of this playlist is paused.
                        if (isPlayingCurrentPlaylist())
                        {
                            if ((audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                            {
                                if (blinker != null)
                                {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("lanlabex.genesis.app.Audio332452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so expand it anew.
                expandPlaylist();
            }
            else if ("lanlabex.genesis.app.Audio332452.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                Playlist.RepeatMode repeatMode;
                boolean wasPlaying = false;

                if (audioService != null)
                {
                    Playlist pl = audioService.getPlaylist();
                    wasPlaying = ((pl == null) || (pl.isSameAs(playlist)));
                }

                // Save the repeat and shuffle modes so that they can be retained.
                repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // Use the correct playlist.
                Playlist p = Audio332452_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    restoreServicePlaylist(playlist);

                    // Reset the adapter to use this playlist.
                    refreshList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The animation stops even when the manager had no playlist to hand over.
                stopRefreshAnimation();
            }
            else if ("lanlabex.genesis.app.Audio332452.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("lanlabex.genesis.app.Audio332452.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusStr = intent.getStringExtra(
                        "lanlabex.genesis.app.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    // valueOf throws for a status name outside the enum.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                        case ERROR_LOADING:
                        {
                        } break;

                        case ERROR_SAVING:
                        {
                        } break;

                        // Only an expansion failure stops the animation; load and save errors
                        // change nothing here.
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                        } break;

                        default:
                        {
                        } break;
                    }
                }
            }
        }
    }

    /**
     * Shows any cache error message as a toast.
     */
    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            showToast(intent.getStringExtra("lanlabex.genesis.app.extra.ERROR_MESSAGE"));
        }

    }

    /**
     * Saves the scroll row and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        resumeFlag = false;
    }

    /**
     * Reads the shuffle mode name from the app-wide preferences, SEQUENTIAL when absent. The
     * playlist or service fallback only applies if getPrefs returns null, and a stored name
     * outside the enum makes valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null)
        {
            mode = ((playlist != null) ?
                    playlist.shuffleMode :
                    ((audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL));
        }

        return (mode);
    }

    /**
     * Works like getSavedShuffleMode for the REPEAT_MODE key, with OFF as default.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null)
        {
            mode = ((playlist != null) ?
                    playlist.repeatMode :
                    ((audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF));
        }

        return (mode);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Saves the info dialog, permission and refresh state for onCreate to restore. The scroll
     * offset is saved only while the dialog shows and its view exists; onCreate reads it with a
     * default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // The key must stay identical to the one onCreate reads.
        outState.putString("LastBad7Html", lastBadHtml);
        // Kept for the permission prompt or write-settings screen that answers after a rotation.
        outState.putInt("PendingPermissionRequest", pendingRequestCode);
        outState.putInt("PendingPermissionTrack", pendingRequestTrack);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View v = trackInfoView.findViewById(R.id.scrollview);
                if (v != null)
                {
                    trackInfoScrollY = v.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Sets up the screen in a fixed order: controls are inflated before the buttons are looked up
     * and wired, the recycler is ready before any playlist arrives, saved state is restored, the
     * auto-play index is read, and then the playlist is loaded, built or awaited. Theme colors
     * come last, once all controls exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Register the local broadcast manager.
        Context context = this;
        localBroadcastManager = LocalBroadcastManager.getInstance(context);

        setToolbarTitle(R.string.Audio332452_activity_title);

        // Show the music control buttons.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id of its own root.
            stub.setInflatedId(View.NO_ID);
            View infl = stub.inflate();
            if (infl == null)
            {
                // If inflation gives nothing the stub is hidden.
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button;

        button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // Set up the recycler view.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (appNameResId == -1)
        {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // showingInfo also counts an info fetch that was in progress, so either one keeps the
        // cached playlist from being used.
        boolean showingInfo = false;
        if (savedInstanceState != null)
        {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // The -1 defaults make a missing key read as nothing pending.
            pendingRequestCode = savedInstanceState.getInt("PendingPermissionRequest", -1);
            pendingRequestTrack = savedInstanceState.getInt("PendingPermissionTrack", -1);
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            showingInfo = showingInfo || (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before any service connects.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent activityIntent = getIntent();
        if (activityIntent != null)
        {
            // -1 means no auto-play; otherwise the track plays once both playlist and service are
            // ready.
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is neither loading nor expanding, a request is made or the playlist is
        // built here; otherwise the running job's broadcast delivers it.
        if (!Audio332452_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio332452_track_types, R.array.Audio332452_track_files);

            if (playlistExpandable)
            {
                // Ask the playlist manager to load the playlist; its broadcast
                // enables the refresh action when it finishes.
                needRefreshAction = true;

                // A cached playlist may be used unless track info is being shown.
                boolean useCache = ((!showingTrackInfo) && (!showingInfo));
                // 86400000 ms is one day; that or 0 is passed as the manager's max age.
                long maxAgeMillis = (useCache ? 86400000L : 0L);

                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // Create the playlist.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(context);
                pe.path = "Audio332452/playlist_810798_725917_332452";
                pe = pe.withResources(
                        context,
                        R.array.Audio332452_track_files,
                        R.array.Audio332452_track_titles,
                        R.array.Audio332452_track_descriptions,
                        R.array.Audio332452_track_types);
                pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
                pe.shuffleMode = getSavedShuffleMode();
                pe.repeatMode = getSavedRepeatMode();
                pe.ownerClassName = getClass().getName();
                Playlist pl = pe.build();
                playlist = pl;
                refreshList();
            }
        }
        else
        {
            // A load or expansion is in progress and will answer with a broadcast.
            if (savedInstanceState == null)
            {
                // After recreation these flags come from the bundle; only a fresh start derives
                // them here.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio332452_track_types, R.array.Audio332452_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A running expansion gets its animation back; if the menu doesn't exist yet,
            // startProgressPending defers it.
            if (Audio332452_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the media stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into its layout; onDelayedAdLoad repeats this later.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current display rotation is recorded.
        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null)
        {
            rotation = d.getRotation();
        }

        // -1 makes applyThemeColors take the colors from the toolbar theme until
        // onToolbarSwatchReady supplies its own.
        applyThemeColors(-1);
    }

    /**
     * Binds the audio service unless a bind is pending, registers the receivers for player,
     * ringtone, cache and playlist manager broadcasts, binds the cache service and then shows the
     * playback state. Until onServiceConnected runs, updatePlaybackUi shows the idle player.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Get the current output mode.
        playerType = PodcastPreferences.getPlayerType(this);

        if ((!serviceBound) && (!serviceBinding))
        {
            serviceBinding = true;

            // Bind to the audio output service.
            Context context = this;
            Intent intent = new Intent(
                    "lanlabex.genesis.app.audio.action.START",
                    null,
                    context,
                    AudioService.class);

            intent.putExtra("lanlabex.genesis.app.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it isn't running; the START action and
            // player type travel with the bind intent.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "lanlabex.genesis.app.broadcast.STATE_CHANGED");

            intentFilter.addAction("lanlabex.genesis.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("lanlabex.genesis.app.broadcast.POSITION_CHANGED");
            intentFilter.addAction("lanlabex.genesis.app.broadcast.TRACK_CHANGED");
            intentFilter.addAction("lanlabex.genesis.app.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "lanlabex.genesis.app.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("lanlabex.genesis.app.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(
                        ringtoneReceiver, intentFilter);
            }
        }

        if (!cacheBound)
        {
            // Once connected, the cache connection calls switchFile and preload and starts a cache
            // sync.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (cacheReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("lanlabex.genesis.app.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "lanlabex.genesis.app.Audio332452.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("lanlabex.genesis.app.Audio332452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("lanlabex.genesis.app.Audio332452.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("lanlabex.genesis.app.Audio332452.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("lanlabex.genesis.app.Audio332452.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(
                        playlistReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Shuffle and repeat modes live in this named file, while scroll row and playback state go to
     * getPreferences, which is private to this activity.
     */
    private SharedPreferences getPrefs()
    {
        // Only use a single preferences object for the entire app.
        int mode = MODE_PRIVATE;
        String name = "lanlabex.genesis.app.AudioActivity";

        return (getSharedPreferences(name, mode));
    }

    /**
     * The playlist is published with setCurrentPlaylist before SAVE is sent; the PLAYLIST_SAVED
     * broadcast needs no action in the receiver.
     */
    private void savePlaylist()
    {
        Context context = this;
        Intent intent = new Intent(
                "lanlabex.genesis.app.Audio332452.PlaylistManager.action.SAVE",
                null,
                context,
                Audio332452_PlaylistManager.class);

        intent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.FILENAME", "Audio332452_playlist.json");
        Audio332452_PlaylistManager.setCurrentPlaylist(this.playlist);
        context.startService(intent);
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels any cache sync, unbinds both services, unregisters the receivers, drops
     * cached views and stops the refresh animation. audioService is kept, so code running after
     * this still sees the last service.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            // Save the playlist.
            if (!Audio332452_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels a pending info fetch. onSaveInstanceState runs before this, so the saved state
     * already holds pendingItem when it is cleared here.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * On return from the background an expandable playlist is refreshed: EXPANDED status
     * re-expands, SAVED reloads with a one-day limit, and other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.resume();
            PlaylistStatus status = Audio332452_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Reload the saved playlist.
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        resumeFlag = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return (false);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return (navigationHelper.isReachable(this, "material"));
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio332452_activity_title);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Reloads the content ad into the same layout onCreate used.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isDetailActivity()
    {
        return (false);
    }

    /**
     * Share is either shown as an icon action or removed. The refresh item stays only when
     * needRefreshAction is set, which also lets a queued animation start now that the item exists;
     * without it refreshMenuItem is cleared, so the animation calls only touch the pending flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        // Inflate the menu.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem item;

        // Remove the "Share" menu item if the feature is disabled.
        if (showShareAction)
        {
            item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Start the refresh progress if we can.
            if (startProgressPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    /**
     * Checks the submenu entries for the saved shuffle and repeat modes each time the menu is
     * prepared; OFF and any unlisted repeat mode check repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu m = item.getSubMenu();
            if (m != null)
            {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                int menuItemId = (mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                item = m.findItem(menuItemId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu m = item.getSubMenu();
            if (m != null)
            {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                    {
                        menuItemId = R.id.repeat_mode_single;
                    } break;

                    case ALL_TRACKS:
                    {
                        menuItemId = R.id.repeat_mode_all;
                    } break;

                    default:
                    {
                    } break;
                }

                item = m.findItem(menuItemId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        boolean isHandled = super.onPrepareOptionsMenu(menu);
        return (isHandled);
    }

    /**
     * Applies the mode to our playlist and the service's, shuffling each once: when the service
     * holds the very same instance it is not shuffled again. It then updates the indicator, saves
     * the mode under PLAYLIST_MODE and toasts any message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist p = (audioService != null) ? audioService.getPlaylist() : null;
        if (p != null)
        {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if ((playlist == null) || (!p.isSameInstance(playlist)))
                {
                    p.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMsg != null) && (toastMsg.length() > 0))
        {
            showToast(toastMsg);
        }
    }

    /**
     * Sets the mode on the service and our playlist, updates the indicator and saves it under
     * REPEAT_MODE; a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toastMsg != null) && (toastMsg.length() > 0))
        {
            showToast(toastMsg);
        }
    }

    /**
     * SEQUENTIAL resets the icon and uses the secondary color; SHUFFLE keeps the current icon and
     * uses the accent.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            int id;
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    id = secondaryColor;
                } break;

                case SHUFFLE:
                {
                    id = accentColor;
                } break;

                default:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            button.setColorFilter(id, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain icon in the secondary color, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the accent.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null)
        {
            int id;
            switch (mode)
            {
                case OFF:
                {
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    id = secondaryColor;
                } break;

                case ONE_TRACK:
                {
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    id = accentColor;
                } break;

                case ALL_TRACKS:
                {
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.getThemeColor(this, R.attr.colorPrimary);
                    v.setColorFilter(color);
                    id = accentColor;
                } break;

                default:
                {
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            v.setColorFilter(id, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Handles the options menu; anything not handled here goes on to the superclass. Refresh saves
     * the scroll row before expanding, so refreshList can restore it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        switch (item.getItemId())
        {
            case R.id.refresh:
            {
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
            } break;

            case R.id.share:
            {
                // First item title, if we can find one.
                String shareText = "";

                String sharedItemDetails = "";

                // A prepared service supplies the now-playing text and, for remote items, the URL;
                // otherwise the playlist's current item is formatted; if both give nothing, the
                // text names the app.
                if ((audioService != null) && (audioService.isPrepared()))
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track))))
                    {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && (currentItem.isRemote()))
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }

                        shareText += currentItem.url;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    shareText = formatItemTitle(playlist.getCurrentItem());
                }

                sharedItemDetails += shareText;

                if (sharedItemDetails.length() == 0)
                {
                    sharedItemDetails = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, sharedItemDetails);
                startActivity(intent);
                handled = true;
            } break;

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                // Shuffle items return false after applying the mode, so the superclass also sees
                // them.
                handled = false;
            } break;

            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
            } break;

            case R.id.repeat_mode_off:
            {
                // Repeat items only apply with a playlist loaded; otherwise they fall through to
                // the superclass.
                handled = false;
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
            } break;

            case R.id.repeat_mode_single:
            {
                handled = false;
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
            } break;

            case R.id.repeat_mode_all:
            {
                handled = false;
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
            } break;

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Context context = this;
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            context,
                            audioService.getClass());
                    context.startService(serviceIntent);
                }

                handled = true;
            } break;

            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            } break;

            default:
            {
                handled = false;
            } break;
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return (handled);
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its group id for the action and the row position as item id, which
     * onContextItemSelected reads back. Track info is added only for a real item, and the ringtone
     * entry only when the device has telephony.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position)
    {
        final int GROUP_ID_RINGTONE = 1;
        final int GROUP_ID_NOTIFICATION_SOUND = 2;
        final int GROUP_ID_ALARM_SOUND = 3;
        final int GROUP_ID_SHARE = 4;
        final int GROUP_ID_SHOUTCAST_TRACK_INFO = 6;
        final int MENU_ITEM_ORDER = 0;

        AudioItem item;

        if ((playlist != null) && (playlist.isValidIndex(position)))
        {
            // Only show a context menu for items with a valid index.
            item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_ID_SHOUTCAST_TRACK_INFO, position, MENU_ITEM_ORDER, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled)
            {
                // Set ringtone.
                if (hasTelephony())
                {
                    menu.add(GROUP_ID_RINGTONE, position, MENU_ITEM_ORDER, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationEnabled)
            {
                // Set notification sound.
                menu.add(GROUP_ID_NOTIFICATION_SOUND, position, MENU_ITEM_ORDER, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(GROUP_ID_ALARM_SOUND, position, MENU_ITEM_ORDER, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(GROUP_ID_SHARE, position, MENU_ITEM_ORDER, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reconciles cache states off the main thread and reports whether any changed. With a service
     * it also updates play states; without one it only checks downloads against the files on disk.
     * Each loop stops early once the task is cancelled.
     */
    final class CacheSyncTask
            extends AsyncTask
    {
        Audio332452 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean updated = false;

            if ((activity.playlist != null) && (activity.cacheService != null))
            {
                // With caching disabled exists stays false below, so each downloaded item is
                // marked not downloaded and each item in DOWNLOADED state is reset to NONE.
                boolean keepInCache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist, playingItem is AudioItem.empty(),
                    // and currentItem only counts together with playingPlaylist.
                    AudioItem playingItem = (playingPlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty());

                    int trackCount = activity.playlist.size();

                    for (int i = 0; (i < trackCount) && (!isCancelled()); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.url;
                            boolean currentItem = item.isSameAs(playingItem);

                            if (activity.cacheService.isTracked(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                                // A downloaded item whose file can't be found is marked not
                                // downloaded.
                                if (cacheItem.downloaded)
                                {
                                    boolean exists = false;

                                    // If the cache item is available, make sure we have the corresponding
                                    // local file.
                                    if ((keepInCache) && (activity.cacheService != null))
                                    {
                                        String fname = cacheItem.filePath;
                                        boolean nonZeroLength = ((fname != null) && (fname.length() > 0));
                                        exists = ((nonZeroLength) && (new File(activity.cacheService.getCachePath(url)).exists()));
                                    }

                                    if (!exists)
                                    {
                                        // Mark the cache item as not downloaded, which also
                                        // makes it unavailable.
                                        activity.cacheService.setDownloaded(url, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // If we have no local content, make the status none.
                                    boolean exists = false;

                                    if ((keepInCache) && (activity.cacheService != null))
                                    {
                                        String fname = cacheItem.filePath;
                                        boolean nonZeroLength = ((fname != null) && (fname.length() > 0));
                                        exists = ((nonZeroLength) && (new File(activity.cacheService.getCachePath(url)).exists()));
                                    }

                                    // An item in DOWNLOADED state without the flag is confirmed
                                    // when its file exists and reset to NONE otherwise.
                                    if (exists)
                                    {
                                        activity.cacheService.setDownloaded(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Start queued downloads when auto-download is enabled.
                                if ((autoDownload) && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    // Only downloadable items that aren't live streams are
                                    // fetched.
                                    if ((item.isDownloadable()) && (!item.type.isLiveStream()))
                                    {
                                        activity.cacheService.downloadFile(item.url);
                                    }
                                }
                                else if (((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)))
                                {
                                    // Stop the item if it is no longer the one being played.
                                    if (!playingPlaylist || !currentItem)
                                    {
                                        // This also covers any item left playing or streaming
                                        // while the service is on another playlist.
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // Set the correct cache item state.
                            if (playingPlaylist && currentItem)
                            {
                                // If we are playing or paused, make the item state reflect that.
                                if (activity.audioService.isPlaying())
                                {
                                    // STREAMING while the service streams, PLAYING otherwise;
                                    // service states other than playing or paused leave the item
                                    // alone.
                                    CacheItem.CacheState status = (activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING);
                                    AudioCacheService cacheService = activity.cacheService;
                                    cacheService.setStatus(url, status);
                                    updated = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    CacheItem.CacheState status = CacheItem.CacheState.PAUSED;
                                    AudioCacheService cacheService = activity.cacheService;
                                    cacheService.setStatus(url, status);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the download checks run; play states are not touched.
                    int trackCount = activity.playlist.size();

                    for (int i = 0; (i < trackCount) && (!isCancelled()); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.url;
                            if (activity.cacheService.isTracked(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                                if (cacheItem.downloaded)
                                {
                                    boolean exists = false;

                                    // If the cache item is available, make sure we have the corresponding
                                    // local file.
                                    if ((keepInCache) && (activity.cacheService != null))
                                    {
                                        String fname = cacheItem.filePath;
                                        boolean nonZeroLength = ((fname != null) && (fname.length() > 0));
                                        exists = ((nonZeroLength) && (new File(activity.cacheService.getCachePath(url)).exists()));
                                    }

                                    if (!exists)
                                    {
                                        // Mark the cache item as not downloaded, which also
                                        // makes it unavailable.
                                        activity.cacheService.setDownloaded(url, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // If we have no local content, make the status none.
                                    boolean exists = false;

                                    if ((keepInCache) && (activity.cacheService != null))
                                    {
                                        String fname = cacheItem.filePath;
                                        boolean nonZeroLength = ((fname != null) && (fname.length() > 0));
                                        exists = ((nonZeroLength) && (new File(activity.cacheService.getCachePath(url)).exists()));
                                    }

                                    if (exists)
                                    {
                                        activity.cacheService.setDownloaded(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // doInBackground returns a boolean, boxed into this Boolean.
            Boolean updated = (Boolean) result;
            if (!isCancelled())
            {
                // A cancelled task leaves the list alone.
                if ((updated) && (activity.recycler != null))
                {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Moves our playlist to index and plays the adapter's item there; the adapter must already
     * exist, and nothing plays without a bound service. After starting the service it binds with
     * the same intent if needed, or else refreshes the display.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        // Get the track to play.
        PlaylistAdapter pl = (PlaylistAdapter)recycler.getAdapter();
        AudioItem item = (pl != null) ? pl.getItem(index) : null;

        if ((item != null) && (audioService != null))
        {
            // Tell the service to start playing this playlist.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());

            intent.putExtra("lanlabex.genesis.app.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached view makes updatePlaybackUi treat the title as unset and write
            // the new track's text.
            trackTitleView = null;

            // Bind to the service if we are not bound yet.
            if (!serviceBound)
            {
                // The play intent doubles as the bind intent when no binding exists yet; the
                // display then updates in onServiceConnected.
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                // Update the user interface.
                updatePlaybackUi();
            }
        }
    }
}
