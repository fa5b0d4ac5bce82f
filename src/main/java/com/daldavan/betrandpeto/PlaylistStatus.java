/*
 * Grouped by operation into load, expand and save outcomes, with UNKNOWN used before any operation
 * has run.
 */
package com.daldavan.betrandpeto;

/**
 * The states of the playlist manager's last operation.
 */
enum PlaylistStatus {
  UNKNOWN,
  LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
  EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
  SAVING, SAVED, ERROR_SAVING
}
