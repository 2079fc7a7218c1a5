package com.dallerio.radio70;

/**
 * Repeat rule of a playlist: no repeat, the current track again, or the whole list again.
 */
public enum RepeatMode {
	OFF,
	ONE_TRACK,
	ALL_TRACKS
}
