/*
 * Runs every inherited PlaylistManagerJobs test under Robolectric for "Audio332447"; the super
 * constructor may throw ClassNotFoundException.
 */
package lanlabex.genesis.app;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio332447PlaylistManagerTest extends PlaylistManagerJobs
{
    public Audio332447PlaylistManagerTest() throws ClassNotFoundException
    {
        super("Audio332447");
    }
}
