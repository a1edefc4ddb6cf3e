/*
 * Has a single method, so a lambda or method reference can implement it.
 */
package lanlabex.genesis.app;

/**
 * Hears the info looked up for a track; null when there is none.
 */
interface TrackInfoCallback
{
    void onTrackInfo(TrackInfo info);
}
