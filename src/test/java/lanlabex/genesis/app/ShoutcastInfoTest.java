/*
 * Checks that ShoutcastInfo.parse turns the comma-separated status line inside the page body into
 * its fields, and that a page which does not fit gives back the single shared empty instance.
 */
package lanlabex.genesis.app;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/**
 * A stream server's /7.html status line.
 */
public class ShoutcastInfoTest
{
    @Test
    public void readsTheStatusLine()
    {
        // The title is the seventh field and keeps every comma after the sixth one, so a title
        // with commas stays whole.
        ShoutcastInfo info = ShoutcastInfo.parse("<html><body>12,1,30,100,9,128,Song, with a comma</body></html>");
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(30, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Song, with a comma", info.getSongTitle());
    }

    @Test
    public void aPageThatIsNoStatusLineIsEmpty()
    {
        assertSame(ShoutcastInfo.empty(), ShoutcastInfo.parse("<html><body>Not found</body></html>"));
        // A non-numeric status field is enough to reject the whole line.
        assertSame(ShoutcastInfo.empty(), ShoutcastInfo.parse("<html><body>12,x,30,100,9,128,Song</body></html>"));
        assertSame(ShoutcastInfo.empty(), ShoutcastInfo.parse(null));
    }
}
