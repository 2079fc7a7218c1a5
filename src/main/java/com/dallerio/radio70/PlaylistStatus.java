package com.dallerio.radio70;

/**
 * Status of a playlist manager job, stored by name under "STATUS" in the manager's preferences and
 * sent by name as the broadcast extra STATUS.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	CANCELLED_EXPANDING,
	ERROR_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
