/*
 * Runs every inherited ScreenJobs test under Robolectric for "Audio332440".
 */
package lanlabex.genesis.app;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio332440Test extends ScreenJobs
{
    public Audio332440Test()
    {
        super("Audio332440");
    }
}
