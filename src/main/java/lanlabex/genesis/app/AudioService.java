/*
 * Runs one MediaPlayer over the current playlist. Start intents carry play, pause, stop, next and
 * previous, and bound screens call the public members. Every change of state, track, position or
 * now-playing text goes out as a local broadcast. A PLAY for a playlist the service does not hold
 * fires the request's load intent and waits; the static onPlaylistLoaded then posts the arriving
 * playlist to the main thread and starts the waiting track. Each track gets a fresh MediaPlayer,
 * callbacks from an older one are ignored, and the state is mirrored into the playlist's
 * playbackState.
 */
package lanlabex.genesis.app;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player shared by all screens. It plays one playlist at a time with a MediaPlayer, takes
 * play, pause, stop, next and previous as start intents, and tells the screens its state, the
 * position and the now-playing text through local broadcasts. Screens bind to it with
 * ServiceBinder and hand it their playlist.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * All action, broadcast and extra names are built from these prefixes; EXTRA has the same text
     * as AudioCacheSaver.EXTRA.
     */
    private static final String ACTION = "lanlabex.genesis.app.audio.action.";
    private static final String BROADCAST = "lanlabex.genesis.app.broadcast.";
    private static final String EXTRA = "lanlabex.genesis.app.extra.";

    /** The running instance, for the playlist managers' static notices. */
    private static AudioService instance;

    /** Position in milliseconds where the next started track begins; screens reset it to 0. */
    public int startIndex;

    /**
     * Bound to the main looper, so playlist notices posted through it run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True when the current remote track plays from a downloaded file rather than from its URL.
     */
    private boolean playingFromFile;
    /**
     * Set when a PLAY intent named a playlist the service does not hold: the track is started
     * once that playlist arrives from its manager, unless a screen hands over its own first.
     */
    private boolean autoResume;
    private String pendingPlaylistId;
    /**
     * The playlist id and track index of the waiting PLAY; -1 means that no track was named.
     */
    private int pendingTrackIndex = -1;

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        // Cleared only if no newer instance has replaced it.
        if (instance == this)
        {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent or an unknown action matches nothing and is ignored.
        String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action))
        {
            handlePlay(intent);
        }
        else if (getPauseAction().equals(action))
        {
            pause();
        }
        else if (getStopAction().equals(action))
        {
            stop();
        }
        else if (getNextAction().equals(action))
        {
            // The track changes only when the playlist actually moved.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
            {
                playCurrent();
            }
        }
        else if (getPrevAction().equals(action))
        {
            if (playlist != null && playlist.previous())
            {
                playCurrent();
            }
        }
        // The system does not restart the service on its own after killing it.
        return START_NOT_STICKY;
    }

    private void handlePlay(Intent intent)
    {
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // Example: when holding playlist 'a' (or none) and asked for 'b', the request waits; a
        // null id always uses the held playlist.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
        {
            // The playlist is not here: ask its manager to load it, and play when it arrives.
            autoResume = true;
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            PendingIntent loader = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            if (loader != null)
            {
                try
                {
                    loader.send();
                }
                catch (PendingIntent.CanceledException e)
                {
                    // With the load intent cancelled, nothing will arrive, so the start stops
                    // waiting.
                    autoResume = false;
                }
            }
            return;
        }
        if (playlist == null || playlist.size() == 0)
        {
            return;
        }
        // The current track or no track is named. A paused player resumes where it stopped, and
        // one that is playing or preparing keeps going when no index was given. Naming the current
        // index while playing falls through and restarts that track.
        if (index == -1 || index == playlist.getCurrentIndex())
        {
            if (state == PlaybackState.Paused && player != null)
            {
                player.start();
                setState(PlaybackState.Playing);
                return;
            }
            if (state == PlaybackState.Playing || state == PlaybackState.Preparing)
            {
                if (index == -1)
                {
                    return;
                }
            }
        }
        if (index != -1)
        {
            playlist.setCurrentIndex(index);
        }
        else if (playlist.getCurrentIndex() == -1)
        {
            // With no index and no current track yet, the playlist advances once to pick a first
            // track.
            playlist.advance(Playlist.AdvanceReason.MANUAL);
        }
        playCurrent();
    }

    /**
     * Starts the playlist's current track: an asset from the playlist's folder, a downloaded file
     * from the cache, or the URL itself.
     */
    private void playCurrent()
    {
        AudioItem item = playlist.getCurrentItem();
        if (item == null)
        {
            return;
        }
        // The old player is released before a new one is made, so only one plays and callbacks
        // from the old one fail the mp != player checks.
        releasePlayer();
        currentItem = item;
        playingFromFile = false;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try
        {
            if (item.isAsset())
            {
                // Example: folder 'rock' and URL 'a.mp3' open the asset 'rock/a.mp3'; an empty
                // folder opens 'a.mp3'.
                String name = (playlist.folder != null && playlist.folder.length() > 0)
                        ? playlist.folder + "/" + item.url : item.url;
                AssetFileDescriptor afd = getAssets().openFd(name);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
            else
            {
                // Remote and stream items play a downloaded file when the shared cache has one on
                // disk, and the URL otherwise.
                String path = AudioCacheMap.downloadedFile(item.url);
                playingFromFile = (path != null);
                player.setDataSource(playingFromFile ? path : item.url);
            }
            // The state becomes Preparing before the now-playing text is built, so the text
            // already shows the new title instead of the empty stopped text.
            setState(PlaybackState.Preparing);
            broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
            broadcastNowPlaying();
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            // A failed open ends in the stopped state, with an error broadcast naming the track.
            releasePlayer();
            setState(PlaybackState.Stopped);
            broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                    getString(R.string.error_unable_to_play, item.title)));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // Ignores a player that playCurrent has already replaced.
        if (mp != player)
        {
            return;
        }
        // The start offset is used once and then reset, so later tracks begin at 0.
        if (startIndex > 0)
        {
            mp.seekTo(startIndex);
            startIndex = 0;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if (mp != player)
        {
            return;
        }
        // When advance returns false, playback stops and the now-playing text is cleared.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED))
        {
            playCurrent();
        }
        else
        {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        // The title is read before release. Returning true marks the error as handled, so
        // MediaPlayer does not also call onCompletion.
        String title = (currentItem != null) ? currentItem.title : "";
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                getString(R.string.error_unable_to_play, title)));
        return true;
    }

    private void pause()
    {
        // Only a playing track pauses; a pause while preparing is ignored.
        if (player != null && state == PlaybackState.Playing)
        {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop()
    {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // Sent after the state change, so the text is empty.
        broadcastNowPlaying();
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            // Set to null so that isPrepared and the position getters see no player.
            player = null;
        }
    }

    private void setState(PlaybackState newState)
    {
        state = newState;
        if (playlist != null)
        {
            // The playlist's playbackState mirrors the service state on every change.
            playlist.playbackState = newState;
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED")
                .putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", 0));
    }

    private void broadcastNowPlaying()
    {
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    private void broadcast(Intent intent)
    {
        // Every broadcast carries CATEGORY_DEFAULT, so receivers whose filters name that category
        // still match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A newly loaded or expanded playlist from a manager. The service takes it when a PLAY intent
     * is waiting for it, and plays the track that intent asked for.
     */
    static void onPlaylistLoaded(final Playlist loaded)
    {
        // instance is read once, so the posted task keeps the service it saw even if instance
        // changes.
        final AudioService service = instance;
        if (service == null || loaded == null)
        {
            return;
        }
        // The work is posted so that the fields change on the main thread, whatever thread the
        // manager calls from.
        service.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Only a waiting start for this same id takes the playlist. Otherwise, or after
                // setAutoResume(false), the notice is ignored.
                if (service.autoResume && loaded.id.equals(service.pendingPlaylistId))
                {
                    service.autoResume = false;
                    service.setPlaylist(loaded);
                    // An invalid waiting index installs the playlist but plays nothing.
                    if (loaded.isValidIndex(service.pendingTrackIndex))
                    {
                        loaded.setCurrentIndex(service.pendingTrackIndex);
                        service.playCurrent();
                    }
                }
            }
        });
    }

    static void onPlaylistExpanded(Playlist expanded)
    {
        // An expanded playlist is handled exactly like a loaded one.
        onPlaylistLoaded(expanded);
    }

    // region Members the screens call

    public void setPlaylist(Playlist newPlaylist)
    {
        playlist = newPlaylist;
        if (playlist != null)
        {
            // A new playlist takes the current state at once, not only on the next change.
            playlist.playbackState = state;
        }
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * False cancels a start that is waiting for a playlist to load.
     */
    public void setAutoResume(boolean autoResume)
    {
        this.autoResume = autoResume;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public PlaybackState getPlaybackState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isLoading()
    {
        return state == PlaybackState.Preparing;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    /**
     * A track is in the player, playing or paused.
     */
    public boolean isPrepared()
    {
        // Preparing does not count, so duration and position read -1 until the track starts.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    /**
     * The current track comes from the network, not from an asset or a downloaded file.
     */
    public boolean isStreaming()
    {
        // True for remote and stream items played from their URL.
        return currentItem != null && currentItem.isRemote() && !playingFromFile;
    }

    /** Milliseconds, or -1 without a track. */
    public int getDuration()
    {
        return isPrepared() ? player.getDuration() : -1;
    }

    /** Milliseconds, or -1 without a track. */
    public int getCurrentPosition()
    {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position)
    {
        if (isPrepared())
        {
            player.seekTo(position);
            // POSITION_CHANGED is sent only when there was a track to seek.
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    /**
     * "title (artist, album)" of the current track, leaving out what is unknown; empty when
     * stopped.
     */
    public String getNowPlayingText()
    {
        if (currentItem == null || state == PlaybackState.Stopped)
        {
            return "";
        }
        StringBuilder details = new StringBuilder();
        // Example: title 'Song', artist 'A' and an empty album give 'Song (A)'; with album 'B' it
        // gives 'Song (A, B)'; with neither, just 'Song'.
        for (String s : new String[]{ currentItem.artist, currentItem.album })
        {
            if (s != null && s.length() > 0)
            {
                details.append(details.length() > 0 ? ", " : "").append(s);
            }
        }
        return details.length() > 0 ? currentItem.title + " (" + details + ")" : currentItem.title;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        // Without a playlist, the defaults are SEQUENTIAL and OFF, and setRepeatMode does nothing.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
    }

    public String getPlayAction()
    {
        // onStartCommand compares incoming actions against these strings.
        return ACTION + "PLAY";
    }

    public String getPauseAction()
    {
        return ACTION + "PAUSE";
    }

    public String getStopAction()
    {
        return ACTION + "STOP";
    }

    public String getNextAction()
    {
        return ACTION + "NEXT";
    }

    public String getPrevAction()
    {
        return ACTION + "PREVIOUS";
    }
    // endregion
}
