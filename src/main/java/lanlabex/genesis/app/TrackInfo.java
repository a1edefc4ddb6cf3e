/*
 * Plain holder of four tag strings; any field left unset stays null.
 */
package lanlabex.genesis.app;

/**
 * The tags looked up for a track.
 */
final class TrackInfo
{
    String title;
    String artist;
    String album;
    String year;
}
