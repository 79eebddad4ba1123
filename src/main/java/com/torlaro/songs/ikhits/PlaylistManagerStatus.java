package com.torlaro.songs.ikhits;

/**
 * Status of a playlist manager service, kept in its shared preferences and sent with its errors.
 */
public enum PlaylistManagerStatus {
    /**
     * Saved statuses refer to these constants, so rename or reorder them with care.
     */
    UNKNOWN,
    LOADING,
    CANCELLED_LOADING,
    ERROR_LOADING,
    STALE,
    FRESH,
    NOT_FOUND,
    EXPANDING,
    CANCELLED_EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
