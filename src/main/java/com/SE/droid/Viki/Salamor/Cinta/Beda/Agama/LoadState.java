package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

/**
 * Status of a playlist manager's last load, expansion or save. It is stored by name, so a
 * constant must not be renamed once statuses have been saved.
 */
public enum LoadState {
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
