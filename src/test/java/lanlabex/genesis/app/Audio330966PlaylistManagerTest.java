/*
 * Runs every inherited PlaylistManagerJobs test under Robolectric for "Audio330966"; the super
 * constructor may throw ClassNotFoundException.
 */
package lanlabex.genesis.app;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio330966PlaylistManagerTest extends PlaylistManagerJobs
{
    public Audio330966PlaylistManagerTest() throws ClassNotFoundException
    {
        super("Audio330966");
    }
}
