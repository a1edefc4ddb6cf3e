/*
 * Runs every inherited ScreenJobs test under Robolectric for "Audio332447".
 */
package lanlabex.genesis.app;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio332447Test extends ScreenJobs
{
    public Audio332447Test()
    {
        super("Audio332447");
    }
}
