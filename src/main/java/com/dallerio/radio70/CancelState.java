package com.dallerio.radio70;

/**
 * State of a PlaylistStore or PlaylistBuilder job. CANCELLED may be set from another thread.
 */
public enum CancelState {
	PENDING,
	RUNNING,
	FINISHED,
	FAILED,
	CANCELLED
}
