package com.dallerio.radio70;

/**
 * How a playlist was set up to load; kept with the playlist.
 */
public enum PlaylistLoadMode {
	AUTOMATIC
}
