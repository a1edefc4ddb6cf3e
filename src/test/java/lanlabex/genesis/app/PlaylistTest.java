/*
 * Exercises Playlist's index rules with no service involved. Playlists are built by the expander
 * from generated file names; advance, previous, shuffle and the loader's save and load are then
 * called directly, and the resulting index and modes are checked.
 */
package lanlabex.genesis.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The play order rules that next, previous and the end of a track follow.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    private static Playlist playlist(int size)
    {
        // Files are named t0.ogg, t1.ogg and so on, and the same names serve as titles.
        // Descriptions and types are passed as null.
        String[] files = new String[size];
        for (int i = 0; i < size; i++)
        {
            files[i] = "t" + i + ".ogg";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
        return expander.expand(files, files, null, null).build();
    }

    @Test
    public void theEndsFollowTheRepeatMode()
    {
        Playlist p = playlist(3);
        // A new playlist starts before its first track, so the first manual advance lands on 0.
        // With repeat off, previous from 0 fails.
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertFalse(p.previous());
        p.setCurrentIndex(2);
        // With repeat off, completing the last track stops there: advance returns false and the
        // index stays at 2.
        assertFalse(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps the same index when a track completes, but refuses a manual advance.
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        assertFalse(p.advance(Playlist.AdvanceReason.MANUAL));

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: from 2 advance goes to 0, and from 0 previous goes back to
        // 2.
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void shuffleStartsWithTheCurrentTrackAndOnlyAppliesWhileOn()
    {
        Playlist p = playlist(20);
        p.setCurrentIndex(7);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // After shuffle, the current track 7 comes first in the order. The nineteen advances must
        // therefore visit each of the other nineteen indexes exactly once.
        p.shuffle();
        boolean[] seen = new boolean[20];
        seen[7] = true;
        boolean inOrder = true;
        for (int i = 1; i < 20; i++)
        {
            int before = p.getCurrentIndex();
            assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
            inOrder &= (p.getCurrentIndex() == before + 1);
            assertFalse(seen[p.getCurrentIndex()]);
            seen[p.getCurrentIndex()] = true;
        }
        // At least one step must differ from a plain +1 move, otherwise the order was not
        // shuffled.
        assertFalse(inOrder);

        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        // Once shuffle is off, advance follows position again, moving from 7 to 8.
        p.setCurrentIndex(7);
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(8, p.getCurrentIndex());
    }

    @Test
    public void aSavedPlaylistLoadsBackAsItWas() throws Exception
    {
        Playlist p = playlist(5);
        p.setCurrentIndex(3);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.shuffle();
        new Playlist.PlaylistLoader(p).save(RuntimeEnvironment.getApplication(), "p.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(RuntimeEnvironment.getApplication(), "p.json");
        Playlist back = loader.toPlaylist(RuntimeEnvironment.getApplication());
        // matches also compares the current index, while isSameAs does not; the last checks show
        // this by changing only the index.
        assertTrue(back.matches(p));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, back.repeatMode);
        // savedTimeMillis is taken at save time, so it must be within a minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() - loader.savedTimeMillis) < 60000);

        back.setCurrentIndex(0);
        assertFalse(back.matches(p));
        assertTrue(back.isSameAs(p));
    }
}
