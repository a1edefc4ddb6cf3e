/*
 * Lists the ways tracks can be played; STREAM is the only one.
 */
package lanlabex.genesis.app;

/**
 * How the player plays a track; STREAM plays it through AudioService's MediaPlayer.
 */
public enum PlayerType
{
    STREAM
}
