package com.mivorio.dev880560.app1029758;

/**
 * The state of a playlist manager's last request, kept in its shared preferences.
 */
public enum PlaylistStatus {
	/**
	 * Loading, expanding and saving each have running, finished and error states.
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
