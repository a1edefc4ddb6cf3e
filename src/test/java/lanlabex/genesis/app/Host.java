package lanlabex.genesis.app;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Android does and Robolectric leaves out: it runs the services that the app
 * starts, hands bound clients the real service's binder, and tells Robolectric's MediaPlayer how
 * long each track is.
 */
final class Host
{
    static final int TRACK_MILLIS = 120000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();

    Host()
    {
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        Intent cache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                service(AudioCacheService.class).onBind(cache));
        Intent player = new Intent(app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(player.getComponent(),
                service(AudioService.class).onBind(player));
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
