package com.misara.scporiginalvoice.loan;

/**
 * Status of a PlaylistManager's last operation. The names are stored in preferences.
 */
public enum LoadStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
