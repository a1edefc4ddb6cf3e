package lanlabex.genesis.app;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Android does and Robolectric leaves out: it runs the services that the app
 * starts, hands bound clients the real service's binder, tells Robolectric's MediaPlayer how long
 * each track is, and its MediaMetadataRetriever the tags of the app's assets and of the stream
 * server's files (read from the files themselves). Its external storage is mounted, and it has a
 * media store.
 */
final class Host
{
    static final int TRACK_MILLIS = 120000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    /** How the screens bind the cache service. */
    private final Intent cache;

    Host()
    {
        // A new process: no receivers or cache maps from an earlier test.
        clearStatic(LocalBroadcastManager.class, "mInstance");
        clearStatic(AudioCacheService.class, "cacheMaps");
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try
        {
            tellTags("");
            for (File file : new File("stubs/audio").listFiles())
            {
                tellTags(DataSource.toDataSource(SERVER + "audio/" + file.getName()), Files.readAllBytes(file.toPath()));
            }
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
        cache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                service(AudioCacheService.class).onBind(cache));
        Intent player = new Intent(app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(player.getComponent(),
                service(AudioService.class).onBind(player));
    }

    static final String SERVER = "http://localhost:8765/";

    static void clearStatic(Class<?> cls, String name)
    {
        try
        {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private void tellTags(String path) throws IOException
    {
        for (String name : app.getAssets().list(path))
        {
            String child = path.isEmpty() ? name : path + "/" + name;
            if (name.endsWith(".ogg"))
            {
                long offset;
                try (android.content.res.AssetFileDescriptor afd = app.getAssets().openFd(child))
                {
                    offset = afd.getStartOffset();
                }
                try (InputStream in = app.getAssets().open(child))
                {
                    tellTags(DataSource.toDataSource("asset@" + offset), in.readAllBytes());
                }
            }
            else if (!name.contains("."))
            {
                tellTags(child);
            }
        }
    }

    /**
     * Reads the Vorbis comments (TITLE, ARTIST, ALBUM, DATE) of an Ogg file.
     */
    private static void tellTags(DataSource source, byte[] ogg)
    {
        String text = new String(ogg, StandardCharsets.ISO_8859_1);
        int at = text.indexOf("\u0003vorbis");
        if (at < 0)
        {
            return;
        }
        ByteBuffer b = ByteBuffer.wrap(ogg, at + 7, ogg.length - at - 7).order(ByteOrder.LITTLE_ENDIAN);
        int vendorLength = b.getInt();
        b.position(b.position() + vendorLength);
        for (int count = b.getInt(); count > 0; count--)
        {
            byte[] comment = new byte[b.getInt()];
            b.get(comment);
            String[] kv = new String(comment, StandardCharsets.UTF_8).split("=", 2);
            Integer key = TAG_KEYS.get(kv[0].toUpperCase());
            if (key != null)
            {
                ShadowMediaMetadataRetriever.addMetadata(source, key, kv[1]);
            }
        }
    }

    private static final Map<String, Integer> TAG_KEYS = new HashMap<>();

    static
    {
        TAG_KEYS.put("TITLE", MediaMetadataRetriever.METADATA_KEY_TITLE);
        TAG_KEYS.put("ARTIST", MediaMetadataRetriever.METADATA_KEY_ARTIST);
        TAG_KEYS.put("ALBUM", MediaMetadataRetriever.METADATA_KEY_ALBUM);
        TAG_KEYS.put("DATE", MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    /**
     * Starts stubs/StreamServer on the port of the playlist arrays; close() stops it.
     */
    static AutoCloseable startStreamServer() throws Exception
    {
        Object server = Class.forName("StreamServer").getConstructor(Path.class).newInstance(Paths.get("stubs"));
        server.getClass().getMethod("start", int.class).invoke(server, 8765);
        return () -> server.getClass().getMethod("stop").invoke(server);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls)
    {
        Service service = services.get(cls);
        if (service == null)
        {
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return (T) service;
    }

    /**
     * Delivers every service start and broadcast until nothing is left to do.
     */
    void run()
    {
        ShadowApplication shadowApp = shadowOf(app);
        for (int round = 0; round < 1000; round++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowApp.getNextStartedService();
            if (intent == null)
            {
                return;
            }
            if (intent.filterEquals(cache))
            {
                // Robolectric lists a bind among the started services; Android starts nothing.
                continue;
            }
            try
            {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Service service = service(cls);
                service.onStartCommand(intent, 0, round);
                if (service instanceof IntentService)
                {
                    Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                    looper.setAccessible(true);
                    shadowOf((Looper) looper.get(service)).idle();
                }
            }
            catch (ReflectiveOperationException e)
            {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("The app keeps starting services");
    }
}
