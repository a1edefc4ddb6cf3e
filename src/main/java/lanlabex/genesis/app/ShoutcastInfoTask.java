/*
 * Runs a status request on the background thread of TrackInfoTask. load resolves /7.html against
 * the stream's host, reads the whole reply into memory and parses it. onPostExecute then hands the
 * result to the callback on the main thread. Any exception in load becomes a null result in the
 * base class, and onPostExecute turns that into ShoutcastInfo.empty(), so the callback never
 * receives null.
 */
package lanlabex.genesis.app;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the /7.html status page of a live stream's server.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastInfo>
{
    /**
     * Hears the stream's status; ShoutcastInfo.empty() when it cannot be had.
     */
    public interface Callback
    {
        void onShoutcastInfo(ShoutcastInfo info);
    }

    /**
     * Hears a status page that was turned down (its text and a dialog button code) and the
     * status that was chosen for an item.
     */
    public interface ChoiceListener
    {
        void onFileResult(String html, int resultCode);

        void onTrackInfoLoaded(ShoutcastInfo info);
    }

    /**
     * Used both for connecting and for each read, so a server that stops answering ends the
     * look-up after about ten seconds of waiting.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    private final Callback callback;

    public ShoutcastInfoTask(Callback callback)
    {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info)
    {
        callback.onShoutcastInfo((info != null) ? info : ShoutcastInfo.empty());
    }

    @Override
    protected ShoutcastInfo load(String streamUrl) throws Exception
    {
        URL url = new URL(new URL(streamUrl), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Shoutcast servers answer /7.html to browsers only.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        try (InputStream in = connection.getInputStream())
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // A cancelled task stops reading and parses only what has arrived so far.
            for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); )
            {
                bytes.write(buffer, 0, n);
            }
            return ShoutcastInfo.parse(bytes.toString(StandardCharsets.UTF_8.name()));
        }
        finally
        {
            // Runs after success and after an exception, so the connection is released either way.
            connection.disconnect();
        }
    }
}
