package com.dallerio.radio70;

/**
 * Play order of a playlist: in list order or at random.
 */
public enum PlaylistMode {
	SEQUENTIAL,
	SHUFFLE
}
