/*
 * Runs every inherited PlaylistManagerJobs test under Robolectric for "Audio332392"; the super
 * constructor may throw ClassNotFoundException.
 */
package lanlabex.genesis.app;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio332392PlaylistManagerTest extends PlaylistManagerJobs
{
    public Audio332392PlaylistManagerTest() throws ClassNotFoundException
    {
        super("Audio332392");
    }
}
