/*
 * States a playlist manager records while loading, expanding and saving its playlist, including
 * how each ended.
 */
package lanlabex.genesis.app;

/**
 * What a screen's playlist manager last did with its playlist, kept in its preferences.
 */
public enum PlaylistStatus
{
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
