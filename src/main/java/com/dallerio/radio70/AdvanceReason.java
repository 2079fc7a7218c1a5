package com.dallerio.radio70;

/**
 * Why a playlist moves to its next track: the user asked for it (MANUAL), or the current track
 * ended (COMPLETED). Only a COMPLETED move keeps to the current track under RepeatMode.ONE_TRACK.
 */
public enum AdvanceReason {
	MANUAL,
	COMPLETED
}
