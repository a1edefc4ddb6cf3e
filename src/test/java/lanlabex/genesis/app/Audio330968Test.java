/*
 * Runs every inherited ScreenJobs test under Robolectric for "Audio330968".
 */
package lanlabex.genesis.app;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio330968Test extends ScreenJobs
{
    public Audio330968Test()
    {
        super("Audio330968");
    }
}
