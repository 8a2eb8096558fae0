package com.callera.nissasabyanfull;

/**
 * The status of a playlist manager's last operation, persisted and broadcast by name.
 */
public enum PlaylistStatus {
    /**
     * Stored and sent by name, so renaming a constant breaks saved statuses.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING
}
