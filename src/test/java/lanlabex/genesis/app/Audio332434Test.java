/*
 * Runs every inherited ScreenJobs test under Robolectric for "Audio332434".
 */
package lanlabex.genesis.app;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio332434Test extends ScreenJobs
{
    public Audio332434Test()
    {
        super("Audio332434");
    }
}
