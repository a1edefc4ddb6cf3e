package lanlabex.genesis.app;

/**
 * The screen that Audio330966's track info helpers belong to: it runs as Audio330968 does.
 */
public class Audio330966 extends Audio330968
{
}
