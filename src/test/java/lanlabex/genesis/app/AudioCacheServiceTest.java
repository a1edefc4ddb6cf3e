/*
 * Drives the cache service end to end through Host. setUp starts the local stream server, creates
 * the service, points its index at audio_cache.dat and runs pending work; tearDown stops the
 * server. Most tests send DOWNLOAD intents, let host.run() deliver the chain of service starts and
 * broadcasts, and then check item states, files and recorded broadcasts. listen appends each
 * matching local broadcast to received, followed by the download notification's extras at that
 * moment. The cancel test runs FileDownloader by hand and polls, sleeping and idling the main
 * looper, because its download goes on while the test waits.
 */
package lanlabex.genesis.app;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The download cache service: DOWNLOAD with autoplay, cancel, a dead URL, and its index across a
 * restart.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Prefix of the extra names that the services read.
     */
    private static final String EXTRA = "lanlabex.genesis.app.extra.";
    /**
     * Served by the stream server from stubs/audio/remote.ogg, whose length is the expected
     * download size.
     */
    private static final String REMOTE = Host.SERVER + "audio/remote.ogg";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private final List<Intent> received = new ArrayList<>();
    private AudioCacheService cache;
    private AutoCloseable server;

    @Before
    public void setUp() throws Exception
    {
        server = Host.startStreamServer();
        cache = host.service(AudioCacheService.class);
        // The index file that the tests start from; theIndexOutlivesTheService switches away from
        // it and back.
        cache.switchFile("audio_cache.dat");
        // Lets the service finish any work it queued at creation before a test begins.
        host.run();
    }

    @After
    public void tearDown() throws Exception
    {
        server.close();
    }

    private Intent download(String url)
    {
        return new Intent("lanlabex.genesis.app.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", url);
    }

    private void listen(String action)
    {
        IntentFilter filter = new IntentFilter(action);
        // A filter must list every category that an intent carries, so broadcasts sent with
        // DEFAULT match only with this line.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
                NotificationManager manager = app.getSystemService(NotificationManager.class);
                // Reading the notification inside the receiver pairs each broadcast with the
                // progress shown at that moment; the tests index received by this order.
                Notification shown = shadowOf(manager).getNotification(R.id.audio_download_notification);
                if (shown != null)
                {
                    received.add(new Intent("progress").putExtras(shown.extras));
                }
            }
        }, filter);
    }

    @Test
    public void downloadsWithProgressAndPlaysTheFile()
    {
        AudioService player = host.service(AudioService.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("remote list", "");
        // A one-track playlist holding the remote URL, under the id "remote list" that the play
        // intent below names.
        player.setPlaylist(expander.expand(new String[]{ REMOTE }, null, null, null).build());
        Intent play = new Intent(player.getPlayAction(), null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 0).putExtra(EXTRA + "PLAYLIST_ID", "remote list");
        listen("lanlabex.genesis.app.FileDownloader.broadcast.PROGRESS");

        // AUTOPLAY hands over a PendingIntent that starts playback of track 0 of that list.
        app.startService(download(REMOTE).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, 0)));
        host.run();

        long size = new File("stubs/audio/remote.ogg").length();
        // received.get(0) is the first PROGRESS broadcast and received.get(1) the notification
        // extras read with it; for this stub file, both max and progress must already equal its
        // size.
        assertEquals(size, received.get(1).getIntExtra(Notification.EXTRA_PROGRESS_MAX, 0));
        assertEquals(size, received.get(1).getIntExtra(Notification.EXTRA_PROGRESS, 0));
        assertEquals(size, new File(cache.getCachePath(REMOTE)).length());
        assertTrue(new File(app.getFilesDir(), "audio_cache.dat").exists());
        // Playing without streaming shows that autoplay started the player on the cached copy.
        assertTrue(player.isPlaying());
        assertFalse(player.isStreaming());

        // A second DOWNLOAD of the URL that is now cached must leave the service stopped in the
        // foreground.
        app.startService(download(REMOTE));
        host.run();
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelsARunningDownload() throws Exception
    {
        String stream = Host.SERVER + "stream";
        // Called directly so that the FileDownloader request it starts can be taken from the queue
        // and run by hand.
        cache.onStartCommand(download(stream), 0, 1);
        Intent request = shadowOf(app).getNextStartedService();
        FileDownloader downloader = host.service(FileDownloader.class);
        downloader.onStartCommand(request, 0, 2);
        File partial = new File(cache.getCachePath(stream) + ".part");
        // Waits at most 100 rounds of 20 ms, about 2 s, for the item to be DOWNLOADING and its
        // .part file to exist, idling the main looper so that posted updates arrive.
        for (int i = 0; i < 100 && (cache.getCacheItem(stream).state != CacheItem.CacheState.DOWNLOADING || !partial.exists()); i++)
        {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Cancelling starts another FileDownloader request, which the next line delivers by hand.
        cache.cancelDownload(stream);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 3);
        for (int i = 0; i < 100 && cache.getCacheItem(stream).state != CacheItem.CacheState.CANCELLED; i++)
        {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // After cancelling, the partial file is removed and the URL does not count as cached.
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(stream).state);
        assertFalse(partial.exists());
        assertFalse(cache.isCached(stream));
    }

    @Test
    public void reportsADeadUrl()
    {
        String dead = Host.SERVER + "audio/missing.ogg";
        listen("lanlabex.genesis.app.AudioCache.broadcast.ERROR");
        app.startService(download(dead));
        host.run();
        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(dead).state);
        // The stream server answers 404 for a file it does not hold, and the broadcast message
        // must include that code.
        assertTrue(received.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertFalse(new File(cache.getCachePath(dead)).exists());
    }

    @Test
    public void theIndexOutlivesTheService()
    {
        app.startService(download(REMOTE));
        host.run();
        // From here the index is second.dat, so the "tracked" status lands in that file only.
        cache.switchFile("second.dat");
        cache.setStatus("tracked", CacheItem.CacheState.READY);
        host.run();
        // onDestroy is called by hand; second.dat existing afterwards shows that the index was
        // written to disk.
        cache.onDestroy();
        host.run();
        assertTrue(new File(app.getFilesDir(), "second.dat").exists());

        // Clearing the static maps makes the next instance start without the shared index, as a
        // new process would.
        Host.clearStatic(AudioCacheService.class, "cacheMaps");
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        // Before switching back, the new instance does not know REMOTE.
        assertFalse(restarted.isCached(REMOTE));
        // "tracked" is set before the switch, and after audio_cache.dat is loaded it is still
        // QUEUED, so switching keeps entries already in memory.
        restarted.setStatus("tracked", CacheItem.CacheState.QUEUED);
        restarted.switchFile("audio_cache.dat");
        host.run();
        assertTrue(restarted.isCached(REMOTE));
        assertEquals(CacheItem.CacheState.QUEUED, restarted.getCacheItem("tracked").state);
        // The cached file itself also outlives the restart.
        assertTrue(new File(restarted.getCachePath(REMOTE)).exists());
    }
}
