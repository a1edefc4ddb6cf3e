/*
 * Runs every inherited ScreenJobs test under Robolectric for "Audio332452".
 */
package lanlabex.genesis.app;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio332452Test extends ScreenJobs
{
    public Audio332452Test()
    {
        super("Audio332452");
    }
}
