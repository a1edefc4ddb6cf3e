/*
 * Holds a screen's tracks with a current index and a play order, and moves through them by advance
 * and previous under the shuffle and repeat modes. The items list never reorders; shuffling
 * permutes only a separate list of item indexes, which serves as the play order under SHUFFLE.
 * PlaylistExpander builds a playlist from resource arrays while another thread may cancel it.
 * PlaylistLoader saves and restores a playlist as JSON with a save time. Sameness comes in levels:
 * same id, same play order, same instance, or matches on everything.
 */
package lanlabex.genesis.app;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, with the current track, the play order and the shuffle and repeat
 * modes. The activity and AudioService share one instance while the service plays it.
 */
public class Playlist
{
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Why the playlist moves on: the user asked for it, or the current track played to its end.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum ExpandMode { AUTOMATIC }

    /**
     * Created on the first shuffle under the class lock and then reused by every playlist.
     */
    private static Random random;

    public String id = "";
    public String title = "";
    /** Asset folder of the playlist's asset tracks. */
    public String folder = "";
    public String fileExtension = "";
    public String description = "";
    public String settings = "";
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /** Item indexes in play order; the identity order unless shuffled. */
    private final List<Integer> order = new ArrayList<>();
    /**
     * -1 means no current track; setCurrentIndex never sets it back to -1.
     */
    private int currentIndex = -1;

    /**
     * Readies the shared state that shuffling uses.
     */
    static synchronized void ensureInitialized()
    {
        // Synchronized so two threads shuffling at once still create only one Random.
        if (random == null)
        {
            random = new Random();
        }
    }

    /**
     * True when the screen's tracks need the background expansion of the playlist manager: the
     * arrays hold a remote file or a live stream. A playlist of assets alone is built directly.
     */
    static boolean isExpandable(Context context, int typesResId, int filesResId)
    {
        Resources r = context.getResources();
        String[] types = r.getStringArray(typesResId);
        String[] files = r.getStringArray(filesResId);
        // A types array shorter than files gives null for the missing types, leaving fromValue to
        // judge from the file alone.
        for (int i = 0; i < files.length; i++)
        {
            if (AudioItem.Type.fromValue(i < types.length ? types[i] : null, files[i]) != AudioItem.Type.ASSET)
            {
                return true;
            }
        }
        return false;
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    /**
     * An index outside the list leaves the current index as it is.
     */
    public void setCurrentIndex(int index)
    {
        if (isValidIndex(index))
        {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index)
    {
        // The -1 check keeps an index of -1 from counting as current when nothing is selected.
        return index != -1 && index == currentIndex;
    }

    /**
     * A row can play when it exists and has something to play.
     */
    public boolean canPlay(int index)
    {
        AudioItem item = getItem(index);
        // A row with a null or empty URL is shown but cannot play.
        return item != null && item.url != null && item.url.length() > 0;
    }

    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
        {
            // Matches by isSameAs, so the first equivalent item wins, not necessarily the same
            // object.
            if (items.get(i).isSameAs(item))
            {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String url)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).url.equals(url))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Item indexes in the order they play: the shuffled order under SHUFFLE, else the list's.
     */
    private List<Integer> playOrder()
    {
        // Under SHUFFLE the live order list is returned, so callers must not change it.
        if (shuffleMode == ShuffleMode.SHUFFLE)
        {
            return order;
        }
        // Otherwise a fresh identity list is built; the stored shuffle stays for a later switch
        // back to SHUFFLE.
        List<Integer> sequential = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
        {
            sequential.add(i);
        }
        return sequential;
    }

    /**
     * Moves to the next track in play order. A finished track repeats under ONE_TRACK. At the
     * end of the order the list wraps under ALL_TRACKS; otherwise it stays and false is
     * returned.
     */
    public boolean advance(AdvanceReason reason)
    {
        List<Integer> playOrder = playOrder();
        if (items.isEmpty())
        {
            return false;
        }
        // With no current track, the first in play order becomes current under any repeat mode.
        if (currentIndex == -1)
        {
            currentIndex = playOrder.get(0);
            return true;
        }
        // Only a finished track repeats; a MANUAL advance under ONE_TRACK still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK)
        {
            return true;
        }
        // Example: three tracks in sequence with 2 current give pos 3, past the end, so OFF
        // returns false with 2 still current and ALL_TRACKS wraps to 0.
        int pos = playOrder.indexOf(currentIndex) + 1;
        if (pos >= playOrder.size())
        {
            if (repeatMode != RepeatMode.ALL_TRACKS)
            {
                return false;
            }
            pos = 0;
        }
        currentIndex = playOrder.get(pos);
        return true;
    }

    /**
     * Moves to the previous track in play order, wrapping to the last under ALL_TRACKS.
     */
    public boolean previous()
    {
        List<Integer> playOrder = playOrder();
        if (items.isEmpty())
        {
            return false;
        }
        // With 0 current in sequence, pos is -1: OFF returns false, and ALL_TRACKS moves to the
        // last track.
        int pos = playOrder.indexOf(currentIndex) - 1;
        // With no current track, indexOf gives -1 and pos -2, so the last track in play order
        // becomes current whatever the repeat mode.
        if (currentIndex == -1 || pos < 0)
        {
            if (currentIndex != -1 && repeatMode != RepeatMode.ALL_TRACKS)
            {
                return false;
            }
            pos = playOrder.size() - 1;
        }
        currentIndex = playOrder.get(pos);
        return true;
    }

    /**
     * Makes a new random play order that starts with the current track.
     */
    public void shuffle()
    {
        ensureInitialized();
        Collections.shuffle(order, random);
        // Example: a shuffle to [2, 0, 1] with 1 current gives [1, 2, 0], so advancing from the
        // current track visits every other one before the end.
        if (currentIndex != -1)
        {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /**
     * The same playlist: the same id, however it is positioned or shuffled.
     */
    public boolean isSameAs(Playlist other)
    {
        // Compares ids only, so two loads of the same screen's list count as the same.
        return other != null && id.equals(other.id);
    }

    /**
     * The other list plays its tracks in the same order as this one.
     */
    public boolean hasSameOrder(Playlist other)
    {
        // Compares play orders, so two SEQUENTIAL lists of equal size match whatever their stored
        // shuffles.
        return other != null && other.playOrder().equals(playOrder());
    }

    public boolean isSameInstance(Playlist other)
    {
        return this == other;
    }

    /**
     * The same playlist with the same tracks in the same order, on the same track.
     */
    public boolean matches(Object o)
    {
        if (!(o instanceof Playlist))
        {
            return false;
        }
        Playlist other = (Playlist) o;
        // Unlike hasSameOrder, this compares the stored order even under SEQUENTIAL, then items
        // pairwise by isSameAs.
        if (!isSameAs(other) || other.size() != size() || other.currentIndex != currentIndex
                || !other.order.equals(order))
        {
            return false;
        }
        for (int i = 0; i < items.size(); i++)
        {
            if (!items.get(i).isSameAs(other.items.get(i)))
            {
                return false;
            }
        }
        return true;
    }

    void add(AudioItem item)
    {
        // Appending the new index before the item keeps order a permutation of item indexes, in
        // identity order.
        order.add(items.size());
        items.add(item);
    }

    JSONObject toJson() throws JSONException
    {
        JSONArray itemsJson = new JSONArray();
        for (AudioItem item : items)
        {
            itemsJson.put(item.toJson());
        }
        // Everything but playbackState is written.
        return new JSONObject()
                .put("id", id)
                .put("title", title)
                .put("folder", folder)
                .put("fileExtension", fileExtension)
                .put("description", description)
                .put("settings", settings)
                .put("shuffleMode", shuffleMode.name())
                .put("repeatMode", repeatMode.name())
                .put("currentIndex", currentIndex)
                .put("order", new JSONArray(order))
                .put("items", itemsJson);
    }

    /**
     * id is required and a missing one throws JSONException; other strings default to empty, and
     * an unknown mode name makes valueOf throw IllegalArgumentException.
     */
    static Playlist fromJson(JSONObject o) throws JSONException
    {
        Playlist p = new Playlist();
        p.id = o.getString("id");
        p.title = o.optString("title");
        p.folder = o.optString("folder");
        p.fileExtension = o.optString("fileExtension");
        p.description = o.optString("description");
        p.settings = o.optString("settings");
        p.shuffleMode = ShuffleMode.valueOf(o.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        p.repeatMode = RepeatMode.valueOf(o.optString("repeatMode", RepeatMode.OFF.name()));
        JSONArray itemsJson = o.getJSONArray("items");
        for (int i = 0; i < itemsJson.length(); i++)
        {
            p.add(AudioItem.fromJson(itemsJson.getJSONObject(i)));
        }
        JSONArray orderJson = o.optJSONArray("order");
        // A saved order whose length differs from the item count is ignored, leaving the identity
        // order that add built.
        if (orderJson != null && orderJson.length() == p.size())
        {
            p.order.clear();
            for (int i = 0; i < orderJson.length(); i++)
            {
                p.order.add(orderJson.getInt(i));
            }
        }
        // An out-of-range saved index is ignored, so the list loads with no current track.
        p.setCurrentIndex(o.optInt("currentIndex", -1));
        return p;
    }

    /**
     * Builds a playlist from the resource arrays of a screen, either at once (withResources) or
     * in the playlist manager's background expansion (expand).
     */
    public static class PlaylistExpander
    {
        /**
         * PENDING until expand starts, then RUNNING until DONE, or CANCELLED by cancel from any
         * thread.
         */
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        public String path = "";
        /** The id of the playlist: the class name of the screen that owns it. */
        public String ownerClassName = "";
        public String title = "";
        public String folder;
        public String fileExtension = "";
        public String description = "";
        public String settings = "";
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final Playlist playlist = new Playlist();
        /**
         * volatile so a cancel from another thread is seen by the expand loop.
         */
        private volatile State state = State.PENDING;

        public PlaylistExpander(Context context)
        {
        }

        public PlaylistExpander(String id, String title)
        {
            this.ownerClassName = id;
            this.title = title;
        }

        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int trackTypesResId)
        {
            Resources r = context.getResources();
            return expand(r.getStringArray(filesResId), r.getStringArray(titlesResId),
                    r.getStringArray(descriptionsResId), r.getStringArray(trackTypesResId));
        }

        /**
         * One track per file; a missing title is the file name, a missing description is empty.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            state = State.RUNNING;
            // The state is checked per file, so a cancel stops the build after the current track.
            for (int i = 0; i < files.length && state == State.RUNNING; i++)
            {
                String url = files[i];
                // Example: three files and two titles give the third track its URL as title.
                String t = (titles != null && i < titles.length) ? titles[i] : url;
                String d = (descriptions != null && i < descriptions.length) ? descriptions[i] : "";
                String type = (trackTypes != null && i < trackTypes.length) ? trackTypes[i] : null;
                playlist.add(new AudioItem(t, d, url, AudioItem.Type.fromValue(type, url)));
            }
            // A cancel during the loop stays CANCELLED rather than being overwritten with DONE.
            if (state == State.RUNNING)
            {
                state = State.DONE;
            }
            return this;
        }

        /**
         * The folder is the path unless one was given.
         */
        public Playlist build()
        {
            // Copies the expander's fields onto the one Playlist it holds and returns that same
            // instance on every call.
            playlist.id = ownerClassName;
            playlist.title = title;
            playlist.folder = (folder != null) ? folder : path;
            playlist.fileExtension = fileExtension;
            playlist.description = description;
            playlist.settings = settings;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Shuffling here usually runs before any track is current, so nothing is moved to the
            // front.
            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel()
        {
            state = State.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        public boolean isPending()
        {
            return state == State.PENDING;
        }

        public boolean isRunning()
        {
            return state == State.RUNNING;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files.
     */
    public static class PlaylistLoader
    {
        public enum State { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile so another thread can set CANCELLED to stop a load between buffers.
         */
        public volatile State state = State.PENDING;
        /** When the loaded file was saved, in milliseconds since the epoch. */
        public long savedTimeMillis;
        private Playlist playlist;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file, and IOException when it cannot
         * be read. A file that is read but holds no playlist fails without throwing: hasFailed()
         * then answers true.
         */
        public void load(Context context, String filename) throws IOException
        {
            state = State.LOADING;
            // The whole file is read into memory before parsing.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename))
            {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0 && state != State.CANCELLED; )
                {
                    bytes.write(buffer, 0, n);
                }
            }
            catch (IOException e)
            {
                // On an open or read failure the state becomes DONE, not FAILED, and the exception
                // goes to the caller.
                state = State.DONE;
                throw e;
            }
            // A cancelled load returns without parsing, leaving any earlier playlist and save time
            // in place.
            if (state == State.CANCELLED)
            {
                return;
            }
            try
            {
                JSONObject json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
                // Both savedTimeMillis and playlist must be present; a missing key or bad JSON
                // sets FAILED.
                savedTimeMillis = json.getLong("savedTimeMillis");
                playlist = fromJson(json.getJSONObject("playlist"));
                state = State.DONE;
            }
            catch (JSONException e)
            {
                state = State.FAILED;
            }
        }

        public Playlist toPlaylist(Context context)
        {
            // The context is unused; the result is null until a load succeeds, unless the
            // constructor was given a playlist.
            return playlist;
        }

        public void save(Context context, String filename) throws IOException
        {
            state = State.SAVING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
            {
                // The save time is taken now, so a later load's savedTimeMillis tells when this
                // file was written.
                JSONObject json = new JSONObject()
                        .put("savedTimeMillis", System.currentTimeMillis())
                        .put("playlist", playlist.toJson());
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                state = State.DONE;
            }
            catch (JSONException e)
            {
                // JSON errors become an IOException that keeps the cause, after the state is set
                // to FAILED.
                state = State.FAILED;
                throw new IOException("Cannot write playlist " + filename, e);
            }
        }

        public boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        public boolean hasFailed()
        {
            return state == State.FAILED;
        }

        public boolean isPending()
        {
            return state == State.PENDING;
        }

        public boolean isLoading()
        {
            return state == State.LOADING;
        }

        public boolean isSaving()
        {
            return state == State.SAVING;
        }

        public boolean isRunning()
        {
            return isLoading() || isSaving();
        }
    }
}
