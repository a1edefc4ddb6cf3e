package lanlabex.genesis.app;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of a screen, run as a user runs them; each screen's test class names its screen.
 */
public abstract class ScreenJobs
{
    private final String screen;
    private final Host host = new Host();
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    protected ScreenJobs(String screen)
    {
        this.screen = screen;
    }

    private void open() throws Exception
    {
        Class<? extends Activity> cls = Class.forName("lanlabex.genesis.app." + screen).asSubclass(Activity.class);
        controller = Robolectric.buildActivity(cls).setup();
        activity = controller.get();
        host.run();
    }

    /** Leaves the screen, so that its receivers do not hear the next test's broadcasts. */
    @After
    public void close()
    {
        if (controller != null)
        {
            controller.pause().stop().destroy();
        }
    }

    private String[] shownTitles()
    {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        String[] titles = new String[list.getChildCount()];
        for (int i = 0; i < titles.length; i++)
        {
            titles[i] = ((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString();
        }
        return titles;
    }

    private int array(String suffix)
    {
        return activity.getResources().getIdentifier(screen + "_track_" + suffix, "array", activity.getPackageName());
    }

    @Test
    public void opensWithItsPlaylistAndRefreshes() throws Exception
    {
        open();
        assertArrayEquals(activity.getResources().getStringArray(array("titles")), shownTitles());
        File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), screen + "_playlist.json");
        assertTrue(saved.exists());

        assertTrue(saved.delete());
        shadowOf(activity).clickMenuItem(R.id.refresh);
        host.run();
        assertTrue(saved.exists());
        assertArrayEquals(activity.getResources().getStringArray(array("titles")), shownTitles());
        assertFalse(activity.isFinishing());
    }
}
