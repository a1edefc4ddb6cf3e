/*
 * Runs every inherited PlaylistManagerJobs test under Robolectric for "Audio330968"; the super
 * constructor may throw ClassNotFoundException.
 */
package lanlabex.genesis.app;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio330968PlaylistManagerTest extends PlaylistManagerJobs
{
    public Audio330968PlaylistManagerTest() throws ClassNotFoundException
    {
        super("Audio330968");
    }
}
