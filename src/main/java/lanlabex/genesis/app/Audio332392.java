/*
 * Plays one app-defined playlist of audio tracks and shows its controls, list and track details,
 * using AudioService for playback and AudioCacheService for downloads, both bound in onStart and
 * released in onStop. The list is either built at once from resource arrays in onCreate, or loaded
 * or expanded by the Audio332392_PlaylistManager service, whose PLAYLIST_LOADED or
 * PLAYLIST_EXPANDED broadcast then swaps in the new Playlist and hands it to the player. Four
 * local broadcast receivers feed service events back into the seek bar, time texts, title and
 * rows. Shuffle and repeat modes live in shared preferences and are pushed to both the local and
 * the service playlist. Context menu actions route ringtone requests through the write-settings
 * screen and then the storage permission, keeping the request in pendingRequestCode and
 * pendingTrackIndex across those round trips.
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
 * Acts as the click listener for the transport buttons and as all three PlaylistAdapter listeners;
 * refreshPlaylistAdapter passes this activity to the adapter, so row taps arrive in onItemClick
 * and row long-presses in onItemContextMenu.
 */
public class Audio332392 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    private static boolean firstRun = true;
    /**
     * Static, so every instance shares one helper; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * Obtained in onCreate; onStart registers every receiver through it and onStop unregisters
     * them, so it must be set before onStart runs.
     */
    private LocalBroadcastManager localBroadcasts;

    /**
     * These view references are filled lazily by the setTime and setTrackTitle helpers; onStop
     * clears titleText and progressBar, so the next use looks them up again with findViewById.
     */
    private TextView titleText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar progressBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * At most one sync runs at a time: startCacheSync cancels the previous task before starting a
     * new one, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheTask;
    /**
     * A null receiver means it is not registered; onStart creates and registers a receiver only
     * while its field is null, and onStop unregisters and nulls it, so a receiver is never
     * registered twice.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    private MenuItem refreshItem;

    /**
     * Vertical scroll of the description in the info dialog; saved in onSaveInstanceState,
     * restored in onPrepareDialog, and reset to 0 each time fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * The track info texts are filled by the TrackInfoTask callback or setShoutcastTrackInfo,
     * shown by onPrepareDialog, and saved and restored with the instance state so the dialog
     * survives a rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The list shown by this screen. It may be replaced by the service's own instance in
     * onServiceConnected when both describe the same list, so later edits then change the
     * service's list as well.
     */
    private Playlist playlist;
    /**
     * Set from the binder when the player connects and cleared in onDestroy; every use checks it
     * for null because events can arrive before the connection.
     */
    private AudioService audioService;
    /**
     * The item whose details are being fetched for the waiting dialog; it is saved as a parcelable
     * so a recreated activity knows a fetch was in progress.
     */
    AudioItem pendingItem;

    /**
     * The running info fetch; ShoutcastInfoTask, AssetInfoTask and RemoteInfoTask instances are
     * all stored here, so cancelling the waiting dialog or destroying the activity can cancel
     * whichever one is running.
     */
    TrackInfoTask infoTask;

    /**
     * Holds the stream url whose stream info came back null or empty; isNewHtml then skips
     * fetching it again. Volatile so a write from a task callback is seen by other threads.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a list that must be expanded by the playlist manager;
     * it selects load versus local build in onCreate, re-expansion in onRestart and saving in
     * onStop.
     */
    private boolean playlistExpandable;
    private boolean retainingConfig;
    private boolean cacheBound;
    boolean showingTrackInfo;
    /**
     * Set when a refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu then starts the spinner once the item is created.
     */
    private boolean startProgressWhenReady;
    private boolean titleVisible = false;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and
     * saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * These flags gate the share button and the context menu entries; all start enabled and
     * nothing in this class turns them off.
     */
    private boolean shareButtonEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean ringtoneMenuEnabled = true;
    /**
     * When true, the first track is played as soon as the player connects or the adapter is
     * refreshed; onCreate starts it at false.
     */
    private boolean resumeFromStart;

    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing; several
     * handlers compare it with the no_track string to decide whether to overwrite or blank the
     * title.
     */
    private String statusText;

    private int toolbarColor;
    /**
     * Start values only; applyToolbarColors overwrites both from the toolbar theme in onCreate.
     * selectedColor tints active controls and normalColor tints inactive shuffle and repeat icons.
     */
    private int selectedColor = -536870913;
    private int normalColor = -536870913;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra; -1 means none. It is
     * consumed once, by refreshPlaylistAdapter or by the player connection, whichever finds both
     * playlist and service first, and then set back to -1.
     */
    private int pendingAutoPlayTrack = -1;
    private int displayRotation = -1;
    /**
     * Resolved once in onCreate while still -1; used to name the app in fallback share text.
     */
    int appNameResId = -1;
    /**
     * pendingTrackIndex and pendingRequestCode hold -1 when no sound request is pending.
     */
    private int pendingTrackIndex = -1;

    /**
     * serviceBound is true after the player connection arrives, while serviceBinding marks a bind
     * request that is still pending; onStop unbinds when either is set so a pending request is
     * also released.
     */
    private boolean serviceBound = false;

    /**
     * onCreate looks this up from R.id.recycler and many methods call getAdapter on it directly,
     * so the layout must provide that view.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    private AudioCacheService cacheService;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so a new message replaces the text on screen instead of queuing behind
     * the previous one.
     */
    private Toast toast = null;

    private CacheHolder cacheHolder;

    private int pendingRequestCode = -1;

    private boolean serviceBinding = false;

    /**
     * Created with the activity on the main thread, so runnables posted here run on the main
     * looper; task callbacks use it to touch dialogs and views.
     */
    private final Handler uiHandler = new Handler();


    /**
     * These receive messages from the audio service via a LocalBroadcastManager.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Ignores every broadcast unless the service holds a playlist that isSameAs this screen's
         * list, so events from playback of another list do not move these controls.
         */
        @Override public void onReceive(Context context, Intent intent) {
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            String action = intent.getAction();

            // The state name is parsed with valueOf, so a missing extra or a name that is not a
            // PlaybackState constant throws instead of being ignored.
            if ("lanlabex.genesis.app.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("lanlabex.genesis.app.extra.STATE");
                intent.getIntExtra("lanlabex.genesis.app.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);


                switch (state) {
                case Playing: {
                    refreshPlayerUi();
                    updatePlayPauseButtons(true);
                    resetTimeBlink();
                    break;
                }

                // Duration and position are not known yet while preparing, so the bar and current
                // time go back to the start and the service's now playing text is shown.
                case Preparing: {
                    if (audioService != null) { setTrackTitle(audioService.getNowPlayingText()); }
                    updatePlayPauseButtons(true);
                    resetTimeBlink();
                    if (progressBar != null) { progressBar.setProgress(0); }
                    setCurrentTime("0:00");
                    break;
                }

                case Stopped: {
                    // onStop nulls progressBar, so a stop event after a restart finds the seek bar
                    // again before resetting it.
                    if (progressBar == null) { progressBar = (SeekBar) findViewById(R.id.seekbar); }
                    if (progressBar != null) { progressBar.setProgress(0); }
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    resetTimeBlink();

                    // Blanks the title only when it shows something other than the no_track text;
                    // a null statusText leaves the title untouched.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }

                    break;
                }

                case Paused: {
                    // Blinking starts only in Paused; the other states call resetTimeBlink, which
                    // stops it and leaves the time visible.
                    updatePlayPauseButtons(false);
                    if (blinkHelper != null) { blinkHelper.start(); }
                    break;
                }

                default: {
                    break;
                }
                }

                // Rows show per-track play state, so every state change redraws the whole list.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }

            } else if ("lanlabex.genesis.app.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // The same position value drives both the bar and the text, for example a
                    // position that formats as 1:05 sets the bar to that value and shows 1:05.
                    int seekPos = intent.getIntExtra("lanlabex.genesis.app.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }

            } else if ("lanlabex.genesis.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A null or empty text becomes no_track. A non-empty text is replaced by an empty
                // title when the service is stopped and the title currently shows something other
                // than no_track, so a stale title is cleared instead of refreshed.
                String status = intent.getStringExtra("lanlabex.genesis.app.extra.NOW_PLAYING_TEXT");

                if (status != null && status.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        status = "";
                    }

                } else {
                    status = getString(R.string.no_track);
                }

                setTrackTitle(status);

            } else if ("lanlabex.genesis.app.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("lanlabex.genesis.app.broadcast.ERROR".equals(action)) {
                // Service errors are shown in the title slot; a broadcast without a message leaves
                // the title as it is.
                String message = intent.getStringExtra("lanlabex.genesis.app.extra.ERROR_MESSAGE");
                if (message != null) { setTrackTitle(message); }
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Registered only for the cache ERROR action; showToast ignores a null or empty message,
         * so an error without text shows nothing.
         */
        @Override public void onReceive(Context context, Intent intent) {
            showToast(intent.getStringExtra("lanlabex.genesis.app.extra.ERROR_MESSAGE"));
        }
    }


    /**
     * These receive messages from the Audio332392_PlaylistManager via a LocalBroadcastManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("lanlabex.genesis.app.Audio332392.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Compared against the old playlist before it is replaced: false when there is no
                // service or the service holds a different list, true when the service holds the
                // same list or none at all. Because a null service makes it false, the true branch
                // below can use audioService directly.
                boolean isSamePlaylist = true;

                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    isSamePlaylist = false;
                }

                // The modes come from preferences before the swap, so the loaded list takes the
                // user's current shuffle and repeat settings rather than the ones stored with it.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist p = Audio332392_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist runs after playlist has been reassigned, because it
                    // compares the service list with this field to carry the current track over.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    // Saving right after loading writes the list back with the modes just applied.
                    savePlaylist();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();

                    // When the service is paused on this list, the time starts blinking again,
                    // since refreshPlayerUi just made it visible.
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) { blinkHelper.start(); }
                    }
                }

            } else if ("lanlabex.genesis.app.Audio332392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded from the saved file is rebuilt by expanding the
                // resource arrays.
                expandPlaylist();

            } else if ("lanlabex.genesis.app.Audio332392.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded list, except nothing is saved here because
                // expandPlaylist already asked the manager to save after expanding, and the
                // refresh spinner stops even when no playlist arrived.
                boolean isSamePlaylist = true;

                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    isSamePlaylist = false;
                }

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist p = Audio332392_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();

            } else if ("lanlabex.genesis.app.Audio332392.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("lanlabex.genesis.app.Audio332392.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is parsed with valueOf; only ERROR_EXPANDING acts, by stopping
                // the spinner that expandPlaylist started.
                String statusText = intent.getStringExtra("lanlabex.genesis.app.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                    case ERROR_SAVING:
                        break;

                    case ERROR_EXPANDING: {
                        stopRefreshAnimation();
                        break;
                    }

                    case ERROR_LOADING:
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }


    /**
     * These receive messages from the SetRingtoneService via a LocalBroadcastManager.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Both the success and the error action just show the service's message as a toast.
         */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("lanlabex.genesis.app.SetRingtoneService.RINGTONE_SET".equals(action)) {
                showToast(intent.getStringExtra("lanlabex.genesis.app.SetRingtoneService.MESSAGE"));
            } else if ("lanlabex.genesis.app.SetRingtoneService.ERROR".equals(action)) {
                showToast(intent.getStringExtra("lanlabex.genesis.app.SetRingtoneService.MESSAGE"));
            }
        }
    }


    /**
     * Checks the cache state of every playlist item against the files on storage and the player.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Set by startCacheSync before execute; the background work reads the activity's playlist,
         * services and file check through this reference.
         */
        Audio332392 activity;

        /**
         * Returns whether any cache entry changed. With a player it also reconciles play states:
         * the service's current item gets STREAMING, PLAYING or PAUSED, and other items still
         * marked PLAYING or STREAMING become STOPPED. Without a player it only brings the
         * downloaded flag in line with the files on storage.
         */
        @Override protected final Boolean doInBackground(Object... params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist != null && activity.cacheService != null) {
                boolean readable = StorageState.isReadable();
                boolean writable = StorageState.isWritable();

                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another list, current items are compared with an
                    // empty item instead of the service's track, so no row here is treated as
                    // current.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;

                    // Stops early when cancelled; the result then reports only the entries changed
                    // so far.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.url;
                            boolean isCurrent = audioItem.isSameAs(currentItem);

                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                // A downloaded flag whose file is gone, or whose storage cannot be
                                // read, is cleared. An entry in state DOWNLOADED without the flag
                                // gets the flag when its file exists, or drops to NONE otherwise,
                                // and counts as a change either way.
                                if (cacheItem.downloaded) {
                                    if (!(readable && activity.isCachedFileAvailable(cacheItem.filePath))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (readable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued entries are handed to the downloader again, but only when
                                // storage is writable and the item is downloadable and not a live
                                // stream.
                                if (writable && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(audioItem.url);
                                    }

                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's status copies the player: playing gives STREAMING
                            // or PLAYING depending on how it plays, paused gives PAUSED, and any
                            // other player state leaves the status as it was.
                            if (isSamePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;

                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                } else {
                    int count = activity.playlist.size();
                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.url;

                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                // Entries whose flag matches their file are skipped with continue,
                                // so only real corrections reach the changed flag below.
                                if (cacheItem.downloaded) {
                                    if (readable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        continue;
                                    }

                                    activity.cacheService.setDownloaded(uri, false);

                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (readable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }

            }

            return new Boolean(changed);
        }

        @Override protected final void onCancelled() {
        }

        @Override protected final void onPostExecute(Boolean result) {
            // The list is redrawn only when the task was not cancelled and something actually
            // changed.
            if (!isCancelled() && result && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            }
        }
    }


    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio332392_activity_title);
    }


    @Override protected String getActivityTypeForAnalytics() {
        return "Audio";
    }


    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }


    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override protected boolean isDetailActivity() {
        return false;
    }


    /**
     * Uses the shared static helper to decide whether up navigation to the parent screen is
     * available.
     */
    @Override protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }


    @Override protected boolean isToolbarEnabled() {
        return true;
    }


    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the system write-settings screen. Its result code is not used;
        // canWriteSettings is checked again instead. When granted and a request is pending, the
        // saved code and track continue into the storage permission step; when refused, the
        // pending request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }

            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override public void onBackPressed() {
        super.onBackPressed();
    }


    @Override public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                // Play hands this list to the service and starts it at the list's current index,
                // or at 0 when there is no list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio332392.this, audioService.getClass());
                    int trackIndex = 0;

                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }

                    intent.putExtra("lanlabex.genesis.app.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("lanlabex.genesis.app.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio332392.this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio332392.this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) {
                // With the service on this list, the service moves to the previous track;
                // otherwise only the local cursor moves and rows are redrawn, and no playback
                // starts.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, Audio332392.this, audioService.getClass());
                    startService(intent);

                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) { adapter.notifyDataSetChanged(); }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {
                // Same split as prev: the service skips when it plays this list, otherwise the
                // local list advances with reason MANUAL and only the rows change.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio332392.this, audioService.getClass());
                    startService(intent);

                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) { adapter.notifyDataSetChanged(); }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
                // switches back to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step showing
                // its toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }

                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                default:
                    break;
                }
            }
        }
    }


    @Override public boolean onContextItemSelected(MenuItem item) {
        // Menu items carry the track position as their item id and the action as their group id,
        // as onItemContextMenu adds them. Handled groups return true; the ringtone, notification,
        // alarm and share groups also return true through the final line when their flag is off.
        int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
        case 1: {
            // Each sound group first needs write-settings access; with it, the storage permission
            // step runs now, and without it the system settings screen is opened and
            // onActivityResult resumes the request with the same code and track.
            if (ringtoneMenuEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, trackIndex);
                    return true;

                } else {
                    requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, trackIndex);
                    return true;
                }
            }

            break;
        }

        case 2: {
            if (notificationMenuEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, trackIndex);
                    return true;

                } else {
                    requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, trackIndex);
                    return true;
                }
            }

            break;
        }

        case 3: {
            if (alarmMenuEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND, trackIndex);
                    return true;

                } else {
                    requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND, trackIndex);
                    return true;
                }
            }

            break;
        }

        case 4: {
            if (shareMenuEnabled) {
                Intent intent = null;

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        String listeningToText = describeItem(audioItem);

                        // An item with neither title nor url gives empty text, so the share falls
                        // back to naming the app.
                        if (listeningToText.length() == 0) {
                            listeningToText = getString(R.string.listening_to, AppInfo.getAppName(Audio332392.this, appNameResId));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, listeningToText);

                    } else {
                        Toast.makeText(Audio332392.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }

                } else {
                    Toast.makeText(Audio332392.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                    return true;
                }
            }

            break;
        }

        case 6: {
            // Only records the item and opens the waiting dialog; onPrepareDialog for that dialog
            // starts the actual fetch.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);

                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                }
            }

            break;
        }

        case 11: {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);

                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // The play intent is wrapped in a PendingIntent that the cache service fires
                    // once the download completes, so playback of this track starts then. Two
                    // RequestCodes.next values keep the play and playlist load PendingIntents from
                    // matching each other or earlier ones, since the platform reuses a
                    // PendingIntent with an equal intent and request code.
                    int requestCode = RequestCodes.next();
                    Playlist theList = playlist;
                    String nowPlayingText = audioItem.title;
                    Intent playIntent = new Intent("lanlabex.genesis.app.audio.action.PLAY", null, Audio332392.this, AudioService.class);

                    playIntent.putExtra("lanlabex.genesis.app.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("lanlabex.genesis.app.extra.PLAYER_TYPE", 0);

                    if (theList != null) {
                        playIntent.putExtra("lanlabex.genesis.app.extra.PLAYLIST_ID", theList.id);
                    }

                    playIntent.putExtra("lanlabex.genesis.app.extra.PLAYLIST_MANAGER_PREFIX", Audio332392_PlaylistManager.getActionPrefix());

                    if (nowPlayingText != null && !nowPlayingText.isEmpty()) {
                        playIntent.putExtra("lanlabex.genesis.app.extra.TITLE", nowPlayingText);
                    }

                    // The nested load PendingIntent lets the player reload this list from its
                    // saved file when it is started by the cache service.
                    Intent loadIntent = Audio332392_PlaylistManager.createLoadIntent(Audio332392.this, PLAYLIST_FILENAME);
                    playIntent.putExtra("lanlabex.genesis.app.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio332392.this, RequestCodes.next(), loadIntent, 0));

                    PendingIntent pendingIntent = PendingIntent.getService(Audio332392.this, requestCode, playIntent, 0);

                    if (pendingIntent != null) {
                        // With the cache service bound the download is requested directly;
                        // otherwise the same request is sent as a DOWNLOAD intent that starts the
                        // service.
                        if (cacheService != null) {
                            cacheService.download(audioItem.url, false, true, pendingIntent);
                        } else {
                            Intent intent = new Intent("lanlabex.genesis.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("lanlabex.genesis.app.extra.FROM_URI", audioItem.url);
                            intent.putExtra("lanlabex.genesis.app.extra.AUTOPLAY", true);
                            intent.putExtra("lanlabex.genesis.app.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }

                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }

            break;
        }

        case 12: {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);

                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // Plain download with no autoplay; the bound service is called directly,
                    // otherwise the request goes out as an intent.
                    if (cacheService != null) {
                        cacheService.downloadFile(audioItem.url);
                    } else {
                        Intent intent = new Intent("lanlabex.genesis.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("lanlabex.genesis.app.extra.FROM_URI", audioItem.url);
                        intent.putExtra("lanlabex.genesis.app.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }

            break;
        }

        case 13: {
            // Cancelling needs the bound cache service; without it nothing happens.
            if (playlist != null && cacheService != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);

                if (audioItem != null) {
                    cacheService.cancelDownload(audioItem.url);
                }
            }

            break;
        }

        case 14:    // FALL THROUGH
        case 15: {
            playTrack(trackIndex);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
        }

        case 16: {
            if (audioService != null && playlist != null) {
                // Pause and stop act only when the row is the service's current track of this same
                // list; autoplay resume is turned off first, so the service is not told to resume
                // by itself.
                boolean isCurrentlyPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);

                if (isCurrentlyPlaying) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio332392.this, audioService.getClass());
                    startService(intent);
                }
            }

            break;
        }

        case 17: {
            if (audioService != null && playlist != null) {
                boolean isCurrentlyPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);

                if (isCurrentlyPlaying) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio332392.this, audioService.getClass());
                    startService(intent);
                }
            }

            break;
        }

        case 18: {
            boolean didSomething = false;

            if (audioService != null && playlist != null) {
                // Rewinding the current track seeks the player to 0 and also resets its stored
                // progress; any other row only gets its stored progress reset, which needs the
                // cache service.
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (cacheService != null) { cacheService.setProgress(playlist.getUrl(trackIndex), 0); }
                    didSomething = true;

                } else {
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUrl(trackIndex), 0);
                        didSomething = true;
                    }
                }

                if (didSomething) {
                    RecyclerView.Adapter adapter = trackList.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }

            break;
        }

        case 19: {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);

                if (audioItem != null) {
                    // Deletion goes to the bound service, or to a DELETE intent when it is not
                    // bound; either way the menu event counts as handled.
                    if (cacheService != null) {
                        cacheService.deleteDownload(audioItem.url);
                    } else {
                        Intent intent = new Intent("lanlabex.genesis.app.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("lanlabex.genesis.app.extra.FROM_URI", audioItem.url);
                        startService(intent);
                    }

                    return true;
                }
            }

            break;
        }

        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }


    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcasts = LocalBroadcastManager.getInstance(this);
        // This local also turns true when a pending track info item is restored, while the field
        // keeps only the saved flag; either one being true makes the playlist load below pass a
        // max age of 0 instead of one day.
        boolean showingTrackInfo = false;

        setToolbarTitle(R.string.Audio332392_activity_title);

        ViewStub content = (ViewStub) findViewById(R.id.music_controls);

        // Inflates the music controls into the stub; if inflation yields nothing the stub is
        // hidden.
        if (content != null) {
            content.setLayoutResource(R.layout.music_controls);
            content.setInflatedId(View.NO_ID);
            View contentView = content.inflate();
            if (contentView == null) { content.setVisibility(View.GONE); }
        }

        if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
        if (playButton != null) { playButton.setOnClickListener(this); }

        if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
        if (pauseButton != null) { pauseButton.setOnClickListener(this); }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) { prevButton.setOnClickListener(this); }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) { nextButton.setOnClickListener(this); }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) { shuffleButton.setOnClickListener(this); }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) { repeatButton.setOnClickListener(this); }

        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (appNameResId == -1) { appNameResId = AppInfo.getAppNameResId(this); }

        // Restores the pending permission request, the info dialog texts, title, spinner and
        // refresh flags saved by onSaveInstanceState; the title is put back at once through
        // setTrackTitle.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingRequestCode = savedInstanceState.getInt("PendingPermissionRequest", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingPermissionTrack", -1);

            pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingItem != null) { showingTrackInfo = true; }

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) { setTrackTitle(statusText); }

            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent theIntent = getIntent();

        if (theIntent != null) {
            // A launching intent can ask for a track to start; -1 means none. The value is acted
            // on later, once both the list and the player are ready.
            pendingAutoPlayTrack = theIntent.getIntExtra("AutoPlayTrack", -1);
            theIntent.getBooleanExtra("fromNotification", false);
        }

        resumeFromStart = false;

        boolean isLoadingOrExpanding = Audio332392_PlaylistManager.isLoadingOrExpanding(this);

        // When the manager is already loading or expanding, no second request is made; its
        // broadcast will deliver the list. On a fresh start the flags are recomputed, and the
        // spinner comes back if an expansion is running.
        if (!isLoadingOrExpanding) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio332392_track_types, R.array.Audio332392_track_files);

            // A list that needs no expansion is built synchronously from the four resource arrays
            // with the stored modes and shown at once.
            if (!playlistExpandable) {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_ID;
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio332392_track_files, R.array.Audio332392_track_titles, R.array.Audio332392_track_descriptions, R.array.Audio332392_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();

            } else {
                // Expandable lists are loaded from the saved file, accepting a copy up to one day
                // old unless the info dialog state asks for 0.
                needRefreshAction = true;
                long maxAgeMillis = !this.showingTrackInfo && !showingTrackInfo ? DEFAULT_MANAGER_MAX_AGE_MILLISECS : 0;
                loadPlaylist(maxAgeMillis);
            }

        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio332392_track_types, R.array.Audio332392_track_files);
                needRefreshAction = this.playlistExpandable;
            }

            if (Audio332392_PlaylistManager.isExpanding(this)) { startRefreshAnimation(); }
        }

        // The hardware volume keys then control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) { displayRotation = display.getRotation(); }

        // -1 makes applyToolbarColors take the text color from the toolbar theme.
        applyToolbarColors(-1);
    }


    /**
     * Managed dialogs: showDialog builds each id once here and onPrepareDialog fills it on every
     * show, while removeDialog discards it so the next show builds it again.
     */
    @Override protected Dialog onCreateDialog(final int id) {
        final Dialog theDialog;

        switch (id) {
        case DIALOG_TRACK_INFO: {
            final LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);

            // Both OK and cancel clear showingTrackInfo, so a later save does not restore a dialog
            // the user closed.
            theDialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialogInterface, int i) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            }).create();
            break;
        }

        case DIALOG_WAITING_FOR_TRACK_INFO: {
            theDialog = new ProgressDialog(this);
            ((ProgressDialog) theDialog).setMessage(getString(R.string.getting_track_info));
            ((ProgressDialog) theDialog).setIndeterminate(true);

            theDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialog) {
                    // Cancelling the wait stops the fetch and drops the pending item and dialog,
                    // but only while a task is still recorded.
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;

                        pendingItem = null;
                        removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                    }
                }
            });
            break;
        }

        default: {
            theDialog = super.onCreateDialog(id);
        }
        }

        return theDialog;
    }


    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is forced into the toolbar with its own icon; when disabled, the item is removed
        // from the menu.
        if (shareButtonEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists; a spinner requested before the menu
        // existed is started now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }

        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    @Override protected void onDestroy() {
        // Stops a running info fetch so its callback does not open dialogs on a destroyed
        // activity; the services were already unbound in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }


    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.goto_current_track: {
            // Always answers that there is no current track.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }

        case R.id.refresh: {
            // Saves the list position and current track before asking the manager to rebuild the
            // list, which starts the spinner.
            savePlaybackPosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        }

        case R.id.repeat_mode_all: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }

            break;
        }

        case R.id.repeat_mode_off: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }

            break;
        }

        case R.id.repeat_mode_single: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }

            break;
        }

        case R.id.share: {
            String shareText = "";

            // A prepared player supplies the share text from its now playing title, plus the url
            // for a remote item, separated by a space. Without it, the list's current item is
            // described instead, and an empty result falls back to naming the app.
            if (audioService != null && audioService.isPrepared()) {
                String nowPlayingText = audioService.getNowPlayingText();

                if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, nowPlayingText);
                }

                AudioItem audioItem = audioService.getCurrentItem();

                if (audioItem != null) {
                    if (audioItem.isRemote()) {
                        if (shareText.length() > 0) { shareText += " "; }
                        shareText += audioItem.url;
                    }
                }

            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = describeItem(playlist.getCurrentItem());
            }

            if (shareText.length() == 0) { shareText = getString(R.string.listening_to, AppInfo.getAppName(Audio332392.this, appNameResId)); }

            Intent intent = new Intent(Intent.ACTION_SEND);

            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);

            handled = true;
            break;
        }

        case R.id.shuffle_mode_off: {
            // The shuffle items leave handled false, so the superclass still receives them after
            // the mode is changed.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        }

        case R.id.shuffle_mode_on: {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        }

        case R.id.stop: {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio332392.this, audioService.getClass());
                startService(stopIntent);
            }

            handled = true;
            break;
        }

        default:
            break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }


    @Override protected void onPause() {
        // Pausing stores the scroll position and the list's playback state and current index.
        super.onPause();
        savePlaybackPosition();
        retainingConfig = false;
    }


    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case DIALOG_TRACK_INFO: {
            // Each section of the info dialog is shown only when its text is non-empty; otherwise
            // its heading, divider line and text are all hidden. An empty title falls back to the
            // track_has_no_title string.
            if (showingTrackInfo && trackInfoView != null) {
                TextView title;

                title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) { title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)); }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }

                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (text != null) { text.setVisibility(View.GONE); }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }

                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (text != null) { text.setVisibility(View.GONE); }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }

                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (text != null) { text.setVisibility(View.GONE); }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }

                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (text != null) { text.setVisibility(View.GONE); }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }

                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollview != null) {
                            // The scroll is posted because the dialog has not been laid out yet;
                            // scrolling right away would have no content height to move through.
                            scrollview.post(new Runnable() {
                                @Override public void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }

                } else {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (text != null) { text.setVisibility(View.GONE); }
                }
            }

            break;
        }

        case DIALOG_WAITING_FOR_TRACK_INFO: {
            // The fetch starts here rather than in the menu handler, so a dialog restored after a
            // rotation also restarts its fetch. Live streams use ShoutcastInfoTask, assets
            // AssetInfoTask, and everything else RemoteInfoTask.
            final AudioItem item = pendingItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    String currentUrl = item.url;

                    // A stream url that earlier returned no info is not asked again; the dialog
                    // opens at once with empty stream info.
                    if (isNewHtml(currentUrl)) {
                        pendingItem = item;
                        ShoutcastInfoTask.Callback listener = new ShoutcastInfoTask.Callback() {
                            @Override public void onShoutcastInfo(ShoutcastInfo info) {
                                // ShoutcastInfo.empty() is compared by identity, so only that
                                // exact object or null marks the url as bad.
                                if (info == null || info == ShoutcastInfo.empty()) {
                                    lastBadHtml = item.url;
                                }

                                showTrackInfo(item, info);
                            }
                        };

                        ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[]{currentUrl});
                        return;

                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                        return;
                    }
                }

                pendingItem = item;
                TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
                    @Override public void onTrackInfo(final String title, final String album, final String artist, final String year) {
                        // Dialog changes are posted to uiHandler so they run on the main looper
                        // whatever thread delivers the callback; a missing title falls back to the
                        // item's own title.
                        infoTask = null;
                        pendingItem = null;

                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override public void run() {
                                    removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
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
                            });
                        }
                    }
                };

                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    this.infoTask = task;

                    try {
                        String path = item.url;
                        String folder = playlist != null ? playlist.folder : null;

                        // A non-empty playlist folder is prefixed to the asset path, for example
                        // folder music and url a.mp3 give music/a.mp3.
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }

                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;

                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        pendingItem = null;

                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override public void run() {
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            });
                        }

                        return;
                    }
                }

                RemoteInfoTask task = new RemoteInfoTask(listener);
                this.infoTask = task;
                task.execute(new String[]{item.url});
                return;

            } else {
                // With no pending item there is nothing to fetch, so the waiting dialog is just
                // removed.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override public void run() {
                            removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                        }
                    });
                }
            }

            break;
        }
        }
    }


    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem currentItem;
        SubMenu subMenu;

        // Checks the submenu radio items that match the stored shuffle and repeat modes each time
        // the menu opens.
        currentItem = menu.findItem(R.id.shuffle_mode);

        if (currentItem != null) {
            subMenu = currentItem.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                currentItem = subMenu.findItem(id);
                if (currentItem != null) { currentItem.setChecked(true); }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            subMenu = repeatItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (repeatMode) {
                case ALL_TRACKS: {
                    id = R.id.repeat_mode_all;
                    break;
                }

                case ONE_TRACK: {
                    id = R.id.repeat_mode_single;
                    break;
                }

                default:
                    break;
                }

                currentItem = subMenu.findItem(id);
                if (currentItem != null) { currentItem.setChecked(true); }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The track comes from pendingTrackIndex, recorded before the prompt and saved across
        // rotations. Whatever the outcome, including unrelated request codes, the pending request
        // is cleared afterwards.
        switch (requestCode) {
        case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }

            break;
        }

        case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }

            break;
        }

        case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }

            break;
        }

        default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }


    @Override protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed here: a list whose status says EXPANDED is expanded
        // again, and one whose status says SAVED is reloaded if its file is at most a day old.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio332392_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DEFAULT_MANAGER_MAX_AGE_MILLISECS);
            }
        }
    }


    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override protected void onResume() {
        super.onResume();
    }


    @Override public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change restart; onPause clears the mark again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved so onCreate can restore it; the permission pair is saved
        // alongside it.
        if (pendingItem != null) { outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem); }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        // Kept for the permission prompt or write-settings screen that answers after a rotation.
        outState.putInt("PendingPermissionRequest", pendingRequestCode);
        outState.putInt("PendingPermissionTrack", pendingTrackIndex);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the last recorded value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);

            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATE_STATUS_TEXT, statusText);
    }


    @Override protected void onStart() {
        super.onStart();

        // Reads the player type setting each time the screen starts.
        playerType = PodcastPreferences.getPlayerType(this);

        // The START action binds the player with auto-create; the serviceBinding flag keeps a
        // second start from binding again before the connection arrives.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent bindIntent = new Intent("lanlabex.genesis.app.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("lanlabex.genesis.app.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("lanlabex.genesis.app.broadcast.STATE_CHANGED");
            filter.addAction("lanlabex.genesis.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("lanlabex.genesis.app.broadcast.POSITION_CHANGED");
            filter.addAction("lanlabex.genesis.app.broadcast.TRACK_CHANGED");
            filter.addAction("lanlabex.genesis.app.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) { localBroadcasts.registerReceiver(audioReceiver, filter); }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("lanlabex.genesis.app.SetRingtoneService.RINGTONE_SET");
            filter.addAction("lanlabex.genesis.app.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) { localBroadcasts.registerReceiver(ringtoneReceiver, filter); }
        }

        // The cache service is bound whenever cacheBound is false; cacheConnection sets the flag
        // when the connection arrives.
        if (!cacheBound) { bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE); }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("lanlabex.genesis.app.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcasts.registerReceiver(cacheReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("lanlabex.genesis.app.Audio332392.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("lanlabex.genesis.app.Audio332392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("lanlabex.genesis.app.Audio332392.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("lanlabex.genesis.app.Audio332392.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("lanlabex.genesis.app.Audio332392.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) { localBroadcasts.registerReceiver(playlistReceiver, filter); }
        }

        // Refreshes the controls at once; until the player connects they show the stopped state.
        refreshPlayerUi();
    }


    @Override protected void onStop() {
        super.onStop();

        // Expandable lists are saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio332392_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind still in progress, and both flags are cleared so the next
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) { localBroadcasts.unregisterReceiver(audioReceiver); audioReceiver = null; }
        if (ringtoneReceiver != null) { localBroadcasts.unregisterReceiver(ringtoneReceiver); ringtoneReceiver = null; }
        if (playlistReceiver != null) { localBroadcasts.unregisterReceiver(playlistReceiver); playlistReceiver = null; }
        if (cacheBound) { unbindService(cacheConnection); cacheBound = false; }
        if (cacheReceiver != null) { localBroadcasts.unregisterReceiver(cacheReceiver); cacheReceiver = null; }

        // Dropping these view references makes the next use look them up again after a restart.
        titleText = null;
        progressBar = null;

        stopRefreshAnimation();
    }


    @Override protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        // -1 means no background swatch, so the controls keep their background and only the title
        // colors are applied.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) { controls.setBackgroundColor(toolbarColor); }
        }

        applyToolbarColors(titleColor);
    }


    @Override protected void onUserLeaveHint() {
    }


    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    @Override public final void onItemClick(int position) {
        // Negative positions are ignored; any other row starts playback through playTrack.
        if (position < 0) { return; }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }


    /**
     * Builds the context menu for the playlist item at the given position.
     */
    @Override public final void onItemContextMenu(ContextMenu menu, int position) {
        // Items use the row position as their id, matching how onContextItemSelected reads it
        // back. The info entry needs a non-null item, and the ringtone entry also needs telephony.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneMenuEnabled && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationMenuEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmMenuEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareMenuEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }


    private SharedPreferences getAppPreferences() {
        // App-wide preference file that holds the shuffle and repeat modes, unlike getPreferences,
        // which holds this activity's list position and track.
        return getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
    }


    private void applyToolbarColors(int titleBarColor) {
        // -1 means the color comes from the toolbar theme; when the theme attribute cannot be
        // resolved, selectedColor keeps its previous value. normalColor is an inactive shade
        // derived from selectedColor and is used only for the shuffle and repeat icons.
        if (titleBarColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                titleBarColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
                selectedColor = titleBarColor;
            }

        } else {
            selectedColor = titleBarColor;
        }

        normalColor = selectedColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            normalColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeId), selectedColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) { imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN); }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) { imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN); }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) { textView.setTextColor(selectedColor); }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) { textView.setTextColor(selectedColor); }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) { imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN); }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) { imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN); }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) { imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN); }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) { imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN); }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) { textView.setTextColor(selectedColor); }
    }


    private static String getAnalyticsEventName() {
        // Returns audio_event.
        return "Audio".toLowerCase() + "_event";
    }


    private void loadPlaylist(long maxAgeMillis) {
        // The manager reads the saved file in the background and answers with a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent("lanlabex.genesis.app.Audio332392.PlaylistManager.action.LOAD", null, Audio332392.this, Audio332392_PlaylistManager.class);
        intent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }


    private void savePlaylist() {
        Intent intent = new Intent("lanlabex.genesis.app.Audio332392.PlaylistManager.action.SAVE", null, this, Audio332392_PlaylistManager.class);
        intent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The list is handed over through the manager's static setter before the service starts,
        // so the SAVE action finds it in place.
        Audio332392_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     * Brings the cache states in line with the files and the player once the list and the cache
     * service are both here; a sync still running is replaced.
     */
    private void startCacheSync() {
        if (playlist != null && cacheService != null) {
            if (cacheTask != null) { cacheTask.cancel(true); }
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }


    private void refreshPlaylistAdapter() {
        // Creates the adapter on first use or rebinds the list, starts a cache sync, restores the
        // saved scroll position, and then handles autoplay. For example, pendingAutoPlayTrack 3
        // plays track 3 when the player is loading, or when it is paused on a different list;
        // otherwise nothing plays. Either way it is then reset to -1.
        if (trackList == null) { return; }

        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio332392));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) { adapter.setPlaylist(playlist); }
        }
        startCacheSync();

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt(PREF_POSITION, 0);
            if (layoutManager != null) { layoutManager.scrollToPosition(index); }
        }

        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isLoading()) {
                    playTrack(pendingAutoPlayTrack);

                } else if (audioService.isPaused() && !isSamePlaylist) {
                    playTrack(pendingAutoPlayTrack);
                }

                pendingAutoPlayTrack = -1;

            } else {
                // Without a pending track, track 0 starts only when resumeFromStart is set, under
                // the same loading or paused-elsewhere conditions.
                if (!resumeFromStart) {
                    return;
                }

                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isLoading()) {
                    playTrack(0);

                } else if (audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            }

            resumeFromStart = false;
        }
    }


    private void expandPlaylist() {
        // Seeds the manager with an empty list carrying the id and current modes, then passes the
        // four resource array ids. The manager expands them and saves the result, and its EXPANDED
        // or ERROR broadcast stops the spinner started here.
        Intent intent = new Intent("lanlabex.genesis.app.Audio332392.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio332392_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_ID;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio332392_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio332392_track_files);
        intent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio332392_track_titles);
        intent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio332392_track_descriptions);
        intent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio332392_track_types);
        intent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }


    private Playlist.RepeatMode getRepeatMode() {
        // Reads the stored name with OFF as default; a stored name that is not a RepeatMode
        // constant throws. The fallback to the playlist, the service and then OFF is used only
        // when no preferences object is returned.
        SharedPreferences prefs = getAppPreferences();
        Playlist.RepeatMode repeat = null;

        if (prefs != null) {
            String modeText = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeat = Playlist.RepeatMode.valueOf(modeText);
        }

        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;

            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();

            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }

        return repeat;
    }


    private Playlist.ShuffleMode getPlaylistMode() {
        // Same rule as getRepeatMode with SEQUENTIAL as the default and final fallback.
        SharedPreferences prefs = getAppPreferences();
        Playlist.ShuffleMode mode = null;

        if (prefs != null) {
            String modeText = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeText);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;

            } else if (audioService != null) {
                mode = audioService.getShuffleMode();

            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }


    private void savePlaybackPosition() {
        // Stores the first fully visible row, or 0 when none is fully visible, together with the
        // list's playback state and current index; commit writes synchronously.
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) { position = 0; }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(PREF_POSITION, position);

                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK_INDEX, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }


    private void stopRefreshAnimation() {
        // The refresh item's action view acts as the spinner; collapsing it stops the spinner, and
        // the deferred flag is cleared.
        if (refreshItem != null) { MenuItemCompat.collapseActionView(refreshItem); }
        startProgressWhenReady = false;
    }


    private void startRefreshAnimation() {
        // When the menu item does not exist yet, the request is remembered in
        // startProgressWhenReady for onCreateOptionsMenu.
        boolean mustSaveAndRestore = false;

        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);

        } else {
            mustSaveAndRestore = true;
        }

        startProgressWhenReady = mustSaveAndRestore;
    }


    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder holds a reference whose get may return null; the code below checks
            // audioService before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();

            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) { blinkHelper.start(); }
            }

            if (playlist != null && audioService != null) {
                Playlist aPlaylist = audioService.getPlaylist();

                // A service with no list or an empty one receives this list. When both lists are
                // the same, the service's instance is adopted so both sides share one object and
                // the adapter is pointed at it.
                if (aPlaylist == null || aPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);

                } else if (playlist.isSameAs(aPlaylist)) {
                    playlist = aPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(aPlaylist);
                    }
                }

                // A track requested by the launching intent plays first; otherwise resumeFromStart
                // plays track 0. Both are cleared so neither fires again.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    resumeFromStart = false;

                } else if (resumeFromStart) {
                    playTrack(0);
                    resumeFromStart = false;
                }
            }

            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };


    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName componentName, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected before this screen's cache file is preloaded, and
            // only then does the sync run against the loaded entries.
            cacheService.switchFile("audio_cache.dat");
            cacheService.preload("Audio332392_cache.dat");
            startCacheSync();
        }

        @Override public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag and holder are cleared; cacheService keeps its last value.
            cacheBound = false;
            cacheHolder = null;
        }
    };


    // Blinks the current time while playback is paused.
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        // Each run flips the current time between visible and invisible; with titleVisible false
        // the first run hides the text and sets the flag, and the next run shows it again.
        @Override public void run() {
            if (currentTimeText != null) {
                if (titleVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }

                titleVisible = !titleVisible;
            }
        }
    });


    private Runnable progressRunnable = new Runnable() {
        // Updates the bar and time, then reposts itself after 1000 ms only while the player is
        // playing, so pausing or stopping ends the loop. A position of -1 is written to the bar as
        // is and shown as 0:00.
        @Override public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int seekPos = audioService.getCurrentPosition();

                    if (seekPos != -1) {
                        progressBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    } else {
                        progressBar.setProgress(seekPos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };


    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds a list that isSameAs this one, whether or not it is
        // playing.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }


    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of the two buttons is visible: pause shows only when playing on this list,
        // play in every other case, for example playing another list.
        boolean shouldShowPlayButton = !isPlaying || !isCurrentPlaylistPlaying();

        if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }

        if (playButton != null) {
            if (shouldShowPlayButton) {
                playButton.setVisibility(View.VISIBLE);

            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }

        if (pauseButton != null) {
            if (shouldShowPlayButton) {
                pauseButton.setVisibility(View.GONE);

            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }


    private void refreshPlayerUi() {
        // With the player on this list, the bar is enabled, scaled to the duration and given the
        // position and times; the title is replaced only when no title is shown, so an error
        // message stays. Otherwise everything resets to zero and no_track.
        progressBar = (SeekBar) findViewById(R.id.seekbar);

        if (progressBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                progressBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    progressBar.setMax(audioService.getDuration());
                    if (titleText == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPos = audioService.getCurrentPosition();
                    String timeText = "0:00";

                    if (seekPos != -1) {
                        progressBar.setProgress(seekPos);
                        timeText = TimeFormatter.format(seekPos);

                    } else {
                        progressBar.setProgress(0);
                    }

                    setCurrentTime(timeText);

                    int total = audioService.getDuration();
                    timeText = "0:00";
                    if (total != -1) { timeText = TimeFormatter.format(total); }
                    setTotalTime(timeText);

                    if (audioService.isPlaying()) {
                        // Starts the one-second progress loop when playback is running.
                        progressBar.postDelayed(progressRunnable, 1000);
                    }

                } else {
                    progressBar.setProgress(0);
                }

                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override public void onStartTrackingTouch(SeekBar seekBar) {
                    }


                    @Override public void onStopTrackingTouch(SeekBar seekBar) {
                    }


                    // Only drags by the user seek, and only when the player is on this list; the
                    // time text follows the thumb either way.
                    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) { audioService.seekTo(progress); }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                resetTimeBlink();

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            }
        }
    }


    private void resetTimeBlink() {
        // Stops blinking and leaves the current time visible; it does nothing until the time view
        // has been looked up.
        if (blinkHelper != null && currentTimeText != null) {
            blinkHelper.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }


    private void playTrack(int trackIndex) {
        // The index is set before the list is handed over, so the service receives it already
        // positioned on the chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();

        // Nothing plays unless the adapter has an item at that index and the player is connected.
        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("lanlabex.genesis.app.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping titleText makes the next title update look the view up again.
            titleText = null;

            // Without a binding yet, the same play intent is used to bind; refreshing then happens
            // in onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlayerUi();
        }
    }


    private void syncServicePlaylist(Playlist newPlaylist) {
        // Carries the service's current track over into a new copy of the same list. The first
        // test uses this.playlist, which both callers have already set to newPlaylist. When the
        // lists differ and are not the same list, the service keeps its own list. Otherwise the
        // position is the service's index if it still points at the playing item, or else the
        // playing item found in the new list by item and then by url.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.ensureInitialized();

                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int position = servicePlaylist.getCurrentIndex();

                    // For example, service index 2 holding a different item than the one playing,
                    // with the playing item at index 5 of the new list, moves the new list to 5;
                    // an item not found leaves -1 and the index unchanged.
                    if (position == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            position = newPlaylist.indexOf(item);
                            if (position == -1) { position = newPlaylist.indexOf(item.url); }

                        } else {
                            position = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }

                // The playback state is copied so rows can show it; the new list then becomes the
                // service's list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }


    /**
     * Builds the share line. Example: title "Track", album "Live", no artist and no year gives
     * "Track (Live)". Items that show their uri get it appended after a space. With no title, the
     * uri alone is used. With neither, the result is empty, and callers share the app name.
     */
    private String describeItem(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Other combinations: artist A and year 1999 give Track (A, 1999), a year alone
                // gives Track (1999), and an artist with album and year gives Track (A, Live,
                // 1999).
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";

                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) { details = details + ", " + album; }
                        if (hasYear) { details = details + ", " + year; }

                    } else if (!hasAlbum) {
                        if (hasYear) { details = details + year; }

                    } else {
                        details = details + album;
                        if (hasYear) { details = details + ", " + year; }
                    }

                    title = details + ")";
                }

                // Remote items get a space and their url after the title.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.url : title;

            } else {
                String uri = item.url;

                if (uri != null && uri.length() > 0) {
                    text = item.url;
                }
            }
        }

        // A non-empty text is wrapped in the listening_to string; empty stays empty.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }


    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        // Records the request first so the asynchronous permission paths can find it later. With
        // storage permission already granted, the sound is set at once and the pending request
        // cleared; otherwise the system prompt, optionally preceded by a rationale dialog, answers
        // in onRequestPermissionsResult.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingRequestCode is read when the button is pressed; it still
                            // holds requestCode unless something reset it in between.
                            ActivityCompat.requestPermissions(Audio332392.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                            return;

                        // Any button other than OK drops the pending request.
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        switch (requestCode) {
        case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
            setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;

        case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
            setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
            setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
            break;

        default:
            break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }


    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Opens the system write-settings screen for this package; the answer comes back in
        // onActivityResult under REQUEST_WRITE_SETTINGS, carrying on with the saved code and
        // track.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:lanlabex.genesis.app"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    return;
                }

                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }


    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both OK and Cancel, telling them apart by the which argument.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }


    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        // The checks run in order: storage mounted, a playlist, a valid index, not a live stream,
        // and telephony for the ringtone type. Each failure shows its own toast; otherwise
        // SetRingtoneService receives the item, folder and type, and reports back through
        // SetRingtoneReceiver.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("lanlabex.genesis.app.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("lanlabex.genesis.app.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("lanlabex.genesis.app.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }


    private String getRingtoneTypeName(int ringtoneType) {
        int resourceId;

        // Only the three RingtoneManager types used here are accepted; any other value throws
        // IllegalArgumentException.
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }

        } else {
            resourceId = R.string.alarm_sound;
        }

        return getString(resourceId);
    }


    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Clears the pending fetch at once, then builds and shows the info dialog on the main
        // looper.
        infoTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override public void run() {
                    removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                    setShoutcastTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }


    private void setShoutcastTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;

        // With real stream info, the title gains a blank line and the song title, and the stream
        // text lists status, current and unique listeners, peak, max and bitrate on separate
        // lines. Without it only the item's title remains. Artist, album and year are always
        // cleared.
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();

        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }


    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            int color;

            // SHUFFLE keeps the current drawable and takes the selected color; SEQUENTIAL resets
            // the drawable and uses the inactive color.
            switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = normalColor;
                break;

            case SHUFFLE:
                color = selectedColor;
                break;

            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }


    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Shuffles the local list, and the service's list as well when it is a separate instance,
        // so a shared instance is shuffled only once. The mode is then shown, stored and toasted.
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isSameInstance(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }


    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

        if (view != null) {
            int color;

            // OFF shows the plain icon in the inactive color; ONE_TRACK shows the single-track
            // icon and ALL_TRACKS the plain icon, both in the selected color.
            switch (mode) {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = normalColor;
                break;

            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = selectedColor;
                break;

            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                color = selectedColor;
                break;

            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }


    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Pushes the mode to the service and the local list, updates the icon, stores it, and
        // shows the message when one is given.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);
        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }


    private boolean isNewHtml(String url) {
        // False for null and for the url last marked as having no stream info.
        return url != null && !url.equals(lastBadHtml);
    }


    /**
     * Needs the bound cache service; with no service, nothing counts as cached.
     */
    private boolean isCachedFileAvailable(String path) {
        // Needs the bound cache service; a null or empty path is never treated as cached.
        return cacheService != null && path != null && path.length() > 0 && new File(path).exists();
    }


    private void showToast(String message) {
        // Empty or null messages are ignored; otherwise the shared toast's text is replaced and
        // shown again.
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


    private void setTotalTime(String text) {
        if (totalTimeText == null) { totalTimeText = (TextView) findViewById(R.id.time_total); }
        if (totalTimeText != null) { totalTimeText.setText(text); }
    }


    private void setCurrentTime(String text) {
        if (currentTimeText == null) { currentTimeText = (TextView) findViewById(R.id.time_current); }
        if (currentTimeText != null) { currentTimeText.setText(text); }
    }


    private void setTrackTitle(String text) {
        // statusText is recorded even when the title view cannot be found, so later comparisons
        // still see the intended text.
        statusText = text;
        if (titleText == null) { titleText = (TextView) findViewById(R.id.track_title); }
        if (titleText != null) { titleText.setText(text); }
    }


    private boolean canWriteSettings() {
        // Before Android M, writing system settings needs no runtime grant, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }


    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present; only a phone type of NONE
        // reports false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Preference keys: position and track go to the activity's own preferences, while the two
     * modes go to PREFS_FILENAME.
     */
    private static final String PREF_POSITION = "listIndex";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK_INDEX = "currentTrack";

    /**
     * Permission request codes; onContextItemSelected passes them on, and
     * setRingtoneWithPermission and onRequestPermissionsResult map each back to its
     * RingtoneManager type.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_WAITING_FOR_TRACK_INFO = 3;

    private static final String PREFS_FILENAME = "lanlabex.genesis.app.AudioActivity";
    private static final String PLAYLIST_FILENAME = "Audio332392_playlist.json";
    private static final String PLAYLIST_ID = "Audio332392/playlist_810798_725917_332392";

    /**
     * One day, 1000 × 60 × 60 × 24 = 86,400,000 ms, the max age passed when loading the saved
     * list.
     */
    private static final long DEFAULT_MANAGER_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
}
