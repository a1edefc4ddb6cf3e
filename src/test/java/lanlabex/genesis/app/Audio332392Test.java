/*
 * Runs every inherited ScreenJobs test under Robolectric for "Audio332392".
 */
package lanlabex.genesis.app;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio332392Test extends ScreenJobs
{
    public Audio332392Test()
    {
        super("Audio332392");
    }
}
