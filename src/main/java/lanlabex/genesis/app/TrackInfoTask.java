/*
 * Subclasses supply only load. The final doInBackground passes load the first parameter and turns
 * any exception into a null result, so subclasses report failure by throwing. readTags and deliver
 * are static helpers for tag readers. readTags reads four tags in a fixed order and always
 * releases the retriever. deliver unpacks that array, or four nulls, into Callback.
 */
package lanlabex.genesis.app;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Looks up a track's info in the background and hands it to its callback on the main thread,
 * unless it was cancelled. The base of the stream status task and of the tag readers.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R>
{
    /**
     * Hears the tags read from a track's file; each is null when the file has none or cannot
     * be read.
     */
    public interface Callback
    {
        void onTrackInfo(String title, String album, String artist, String year);
    }

    /** The result, or null when the look-up fails. */
    protected abstract R load(P source) throws Exception;

    @SafeVarargs
    @Override
    protected final R doInBackground(P... sources)
    {
        try
        {
            // Only the first parameter is used; execute() with no parameters makes the index
            // throw, and the catch turns that into null.
            return load(sources[0]);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Reads title, album, artist and year from a retriever, and releases it.
     */
    static String[] readTags(MediaMetadataRetriever retriever) throws java.io.IOException
    {
        try
        {
            // The order title, album, artist, year must match the order in which deliver unpacks
            // the array.
            return new String[]{
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) };
        }
        finally
        {
            retriever.release();
        }
    }

    /**
     * A tag reader's result for its callback: the tags, or all null after a failure.
     */
    static void deliver(Callback callback, String[] tags)
    {
        // A null array stands for a failed read; new String[4] holds four nulls, so the callback
        // still gets all four arguments.
        String[] t = (tags != null) ? tags : new String[4];
        callback.onTrackInfo(t[0], t[1], t[2], t[3]);
    }
}
