package com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru;

/**
 * The playlist manager's last status, kept in its preferences and sent with its error broadcasts.
 */
public enum ErrorStatus {
    /**
     * Grouped by step (loading, expanding, saving), each with its running value and its outcomes.
     */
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
