/*
 * Calls a tick on the main thread every half second between start and stop, using a runnable that
 * reposts itself through one Handler.
 */
package lanlabex.genesis.app;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick twice a second from start until stop, to make a view blink.
 */
public class BlinkHelper
{
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable()
    {
        @Override
        public void run()
        {
            tick.run();
            // Reposting itself keeps the cycle going until stop removes the pending post.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkHelper(Runnable tick)
    {
        this.tick = tick;
    }

    /** Starting a running blink does nothing. */
    public void start()
    {
        // The flag stops a second start from posting the loop twice, which would double the blink
        // rate.
        if (!running)
        {
            running = true;
            // The first tick comes one interval after start, not at once.
            handler.postDelayed(loop, INTERVAL_MILLIS);
        }
    }

    public void stop()
    {
        running = false;
        handler.removeCallbacks(loop);
    }
}
