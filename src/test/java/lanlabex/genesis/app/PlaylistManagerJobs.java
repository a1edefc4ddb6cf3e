/*
 * Drives a screen's playlist manager service end to end. Each request is an intent that uses the
 * screen-specific action prefix and the shared extra names; it is sent with startService, the Host
 * is run, and the last broadcast caught by a local receiver is taken as the answer. The manager's
 * static current playlist is read and set by reflection, so tests can prepare or clear it between
 * requests. setUp must run before any send, because it creates the Host and registers the receiver
 * that fills the received list.
 */
package lanlabex.genesis.app;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A screen's playlist manager answers LOAD, EXPAND and SAVE with its broadcasts; each manager's
 * test class names its screen.
 */
public abstract class PlaylistManagerJobs
{
    /**
     * Extra names are the same for every manager. Only actions and broadcasts carry the screen
     * name, through PREFIX.
     */
    private static final String EXTRA = "lanlabex.genesis.app.PlaylistManager.extra.";

    private final String screen;
    private final String PREFIX;
    private final Class<?> manager;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private Host host;

    protected PlaylistManagerJobs(String screen) throws ClassNotFoundException
    {
        this.screen = screen;
        PREFIX = "lanlabex.genesis.app." + screen + ".PlaylistManager.";
        manager = Class.forName("lanlabex.genesis.app." + screen + "_PlaylistManager");
    }

    /**
     * Looks up a static method on the manager that takes no parameter, or a single Playlist
     * parameter when a playlist is passed. If the name with Current is not declared, the same name
     * with Last is tried instead. Passing (Playlist) null still counts as one argument, so it
     * selects the setter form.
     */
    private Object current(String method, Playlist... playlist) throws ReflectiveOperationException
    {
        Class<?>[] types = playlist.length == 0 ? new Class[0] : new Class[]{ Playlist.class };
        Method m;
        try
        {
            m = manager.getDeclaredMethod(method, types);
        }
        catch (NoSuchMethodException e)
        {
            m = manager.getDeclaredMethod(method.replace("Current", "Last"), types);
        }
        m.setAccessible(true);
        // The null receiver works only because the looked-up methods are static. The playlist
        // array is spread as the argument list.
        return m.invoke(null, (Object[]) playlist);
    }

    private int array(String suffix)
    {
        // getIdentifier returns 0 when no array by that name exists in the package.
        return app.getResources().getIdentifier("Audio332452_track_" + suffix, "array", app.getPackageName());
    }

    @Before
    public void setUp()
    {
        host = new Host();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{ "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
        {
            filter.addAction(PREFIX + "broadcast." + b);
        }
        // The default category is added so that broadcasts carrying it still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        }, filter);
    }

    private Intent request(String action, String filename)
    {
        return new Intent(PREFIX + "action." + action, null, app, manager)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent send(Intent intent)
    {
        // Clearing first leaves received holding only this request's broadcasts. If no broadcast
        // arrives, get(-1) throws, so every request must answer with at least one broadcast.
        received.clear();
        app.startService(intent);
        host.run();
        return received.get(received.size() - 1);
    }

    private static String last(Intent intent)
    {
        // Takes the part after the final dot; for example, ...broadcast.PLAYLIST_SAVED gives
        // PLAYLIST_SAVED.
        return intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
    }

    private Intent expand(String file)
    {
        // SAVE_AFTER_EXPANDING makes one request produce two broadcasts: PLAYLIST_EXPANDED first
        // and PLAYLIST_SAVED last. The tests read both ends of received.
        return request("EXPAND", file)
                .putExtra(EXTRA + "FILES_RES_ID", array("files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void expandsSavesAndLoadsBack() throws Exception
    {
        Playlist.PlaylistExpander bare = new Playlist.PlaylistExpander(app);
        bare.path = screen;
        bare.ownerClassName = "lanlabex.genesis.app." + screen;
        // A bare playlist with only its folder and owner set is made current, so EXPAND has a
        // playlist to fill.
        current("setCurrentPlaylist", bare.build());
        // The player waits for this playlist, as after a notification's play.
        app.startService(new Intent("lanlabex.genesis.app.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("lanlabex.genesis.app.extra.PLAYLIST_ID", bare.ownerClassName));
        host.run();

        String file = screen + "_playlist.json";
        assertEquals("PLAYLIST_SAVED", last(send(expand(file))));
        assertEquals("PLAYLIST_EXPANDED", last(received.get(0)));
        assertTrue(new File(app.getFilesDir(), file).exists());
        // Once expansion finishes, the player started above must hold the very playlist the
        // manager now has as current.
        assertEquals(current("getCurrentPlaylist"), host.service(AudioService.class).getPlaylist());

        // Clearing the current playlist shows that the LOAD below really reads the saved file.
        current("setCurrentPlaylist", (Playlist) null);
        Intent loaded = send(request("LOAD", file));
        assertEquals("PLAYLIST_LOADED", last(loaded));
        Playlist playlist = (Playlist) current("getCurrentPlaylist");
        // The saved file must give back four tracks, the fourth a live stream titled Genesis Live.
        assertEquals(4, playlist.size());
        assertEquals(screen, playlist.folder);
        assertEquals("Genesis Live", playlist.getItem(3).title);
        assertTrue(playlist.getItem(3).type.isLiveStream());
    }

    @Test
    public void reportsWhyNothingWasLoaded() throws Exception
    {
        // Each case checks the STATUS extra. A missing file gives NOT_FOUND, unparseable JSON must
        // neither load nor stay LOADING, and an empty name gives an ERROR broadcast.
        Intent missing = send(request("LOAD", "missing.json"));
        assertEquals("PLAYLIST_NOT_LOADED", last(missing));
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        try (FileOutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE))
        {
            out.write("not json".getBytes("UTF-8"));
        }
        Intent broken = send(request("LOAD", "broken.json"));
        assertFalse("PLAYLIST_LOADED".equals(last(broken)));
        assertFalse("LOADING".equals(broken.getStringExtra(EXTRA + "STATUS")));

        Intent noName = send(request("LOAD", ""));
        assertEquals("ERROR", last(noName));
        assertEquals("ERROR_LOADING", noName.getStringExtra(EXTRA + "STATUS"));

        // With no current playlist, EXPAND and SAVE have nothing to work on, and they report
        // ERROR_EXPANDING and ERROR_SAVING.
        current("setCurrentPlaylist", (Playlist) null);
        Intent noPlaylist = send(request("EXPAND", "x.json"));
        assertEquals("ERROR_EXPANDING", noPlaylist.getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_SAVING", send(request("SAVE", "x.json")).getStringExtra(EXTRA + "STATUS"));

        current("setCurrentPlaylist", new Playlist.PlaylistExpander(app).build());
        // CANCEL is queued before the expansion. That expansion must then answer with a single
        // CANCELLED_EXPANDING broadcast and no save broadcast.
        app.startService(request("CANCEL", null));
        Intent cancelled = send(expand("x.json"));
        assertEquals(1, received.size());
        assertEquals("CANCELLED_EXPANDING", cancelled.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void anOldSaveIsStale() throws Exception
    {
        Playlist.PlaylistExpander bare = new Playlist.PlaylistExpander("id", "t");
        bare.expand(new String[]{ "a.ogg" }, new String[]{ "A" }, new String[]{ "" }, new String[]{ "asset" });
        new Playlist.PlaylistLoader(bare.build()).save(app, "old.json");
        File file = new File(app.getFilesDir(), "old.json");
        String json = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8")
                .replaceFirst("\"savedTimeMillis\":\\d+", "\"savedTimeMillis\":1");
        java.nio.file.Files.write(file.toPath(), json.getBytes("UTF-8"));

        Intent stale = send(request("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        // A maximum age of 0 is expected to turn the age check off, so the same old file loads.
        assertEquals("PLAYLIST_LOADED", last(send(request("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L))));
    }
}
