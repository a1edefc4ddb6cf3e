/*
 * Downloads one file per request on the IntentService worker thread, in arrival order. It reports
 * each step as a local broadcast whose action is the BROADCAST prefix plus the result name, with
 * the request's extras copied in. onStartCommand records cancel requests at once on the main
 * thread in a concurrent set. onHandleIntent checks that set before it starts and after every
 * read. Data goes to TO_PATH plus ".part" and is renamed to TO_PATH only once the body is fully
 * read.
 */
package lanlabex.genesis.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, answering DOWNLOADING, PROGRESS, and then
 * DOWNLOADED, CANCELLED or ERROR, each with the request's extras. A CANCEL for a URI stops its
 * download, or drops it while it waits.
 */
public class FileDownloader extends IntentService
{
    private static final String EXTRA = AudioCacheSaver.EXTRA;
    private static final String BROADCAST = "lanlabex.genesis.app.FileDownloader.broadcast.";

    /**
     * Shared between the main thread, which adds URIs, and the worker, which removes them, hence
     * the concurrent set.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread, so a cancel reaches a download that is running.
        if (intent != null && "lanlabex.genesis.app.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        // The cancel intent is still queued to onHandleIntent, which ignores it because it has an
        // action.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Only action-less intents are download requests; the CANCEL intent arrives here too and
        // ends at once.
        if (intent.getAction() != null)
        {
            return;
        }
        String from = intent.getStringExtra(EXTRA + "FROM_URI");
        String to = intent.getStringExtra(EXTRA + "TO_PATH");
        // A cancel that came while this request was waiting drops it before any connection is
        // made.
        if (cancelled.remove(from))
        {
            send(intent, "CANCELLED");
            return;
        }
        send(intent, "DOWNLOADING");
        File target = new File(to);
        File partial = new File(to + ".part");
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
            {
                connection.setRequestProperty("Accept", accept);
            }
            // Any final status other than 200 becomes an ERROR broadcast.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
            {
                throw new IOException("HTTP " + code + " for " + from);
            }
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, so "text/html; charset=utf-8"
            // matches a listed "text/html".
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))
            {
                throw new IOException("Not audio: " + type);
            }
            // This is -1 when the server sends no length; then done never equals total and reports
            // come only every 64 KiB.
            long total = connection.getContentLengthLong();
            long done = 0;
            long lastReport = 0;
            // Creates the target's folders before the part file is opened in them.
            target.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial))
            {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; )
                {
                    // Cancellation is seen between reads, at most one buffer later; the part file
                    // is removed and nothing is renamed.
                    if (cancelled.remove(from))
                    {
                        partial.delete();
                        send(intent, "CANCELLED");
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // Reports at most every 64 KiB and once at a known end: with full 16 KiB reads
                    // of 100000 bytes, reports fall at 65536 and 100000.
                    if (done - lastReport >= 65536 || done == total)
                    {
                        lastReport = done;
                        // A copy of the request carries the counts, so the original intent stays
                        // unchanged for the later broadcasts.
                        send(new Intent(intent).putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total), "PROGRESS");
                    }
                }
            }
            // The rename publishes the file only after the whole body is written and the stream
            // closed.
            if (!partial.renameTo(target))
            {
                throw new IOException("Cannot write " + to);
            }
            send(intent, "DOWNLOADED");
        }
        catch (IOException | RuntimeException e)
        {
            // Any failure, runtime ones included, removes the part file; String.valueOf turns a
            // null message into "null".
            partial.delete();
            send(new Intent(intent).putExtra(EXTRA + "ERROR_MESSAGE", String.valueOf(e.getMessage())), "ERROR");
        }
        finally
        {
            // The finally also runs on the cancel return, and connection is still null if the URL
            // could not be opened.
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    private void send(Intent request, String result)
    {
        // The default category and copied extras let receivers match results by action and tell
        // which request each answers.
        Intent intent = new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
