/*
 * Hands out increasing ints for PendingIntent request codes from one atomic counter.
 */
package lanlabex.genesis.app;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, each one new for the life of the process.
 */
public final class RequestCodes
{
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes()
    {
    }

    public static int next()
    {
        // Atomic, so threads never get the same code; the first call returns 1001.
        return last.incrementAndGet();
    }
}
