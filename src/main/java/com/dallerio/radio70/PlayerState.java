package com.dallerio.radio70;

/**
 * State of the player that plays a playlist; sent and stored by name.
 */
public enum PlayerState {
	Preparing,
	Stopped,
	Playing,
	Paused
}
