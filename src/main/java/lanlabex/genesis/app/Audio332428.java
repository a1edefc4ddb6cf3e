package lanlabex.genesis.app;

/**
 * The screen that Audio332428's track info helpers belong to: it runs as Audio332452 does.
 */
public class Audio332428 extends Audio332452
{
}
