/*
 * Turns the one-line status page into public counters and a title. parse strips every tag, splits
 * the rest into at most seven fields and fills a new object. It falls back to the shared EMPTY
 * instance on null, short or non-numeric input. EMPTY keeps its defaults (zero counters and an
 * empty title), and since every failure returns that same object, callers must not change its
 * fields.
 */
package lanlabex.genesis.app;

/**
 * The status of a Shoutcast stream server, as its /7.html page gives it:
 * "current listeners,status,peak,max,unique listeners,bitrate,song title".
 */
public class ShoutcastInfo
{
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int currentListeners;
    /** 1 while the stream is up, 0 while it is down. */
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    /** Kilobits per second. */
    public int bitrate;
    private String songTitle = "";

    /** The shared value for "no info"; compare with it by reference. */
    public static ShoutcastInfo empty()
    {
        return EMPTY;
    }

    public String getSongTitle()
    {
        return songTitle;
    }

    /**
     * Reads the page's status line; a page that is not one gives empty(). The song title may
     * itself hold commas.
     */
    public static ShoutcastInfo parse(String html)
    {
        if (html == null)
        {
            return EMPTY;
        }
        // Example: "<body>3,1,10,100,5,128,Artist, Song</body>" loses its tags and splits into
        // seven fields, the last being "Artist, Song"; the limit of 7 leaves the title's own
        // commas in place.
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7)
        {
            return EMPTY;
        }
        try
        {
            ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6].trim();
            return info;
        }
        catch (NumberFormatException e)
        {
            return EMPTY;
        }
    }
}
