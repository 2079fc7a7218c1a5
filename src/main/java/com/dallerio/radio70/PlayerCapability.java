package com.dallerio.radio70;

/**
 * What a RadioPlayer can do with its current source. SEEK_TO: the position can be moved, which a
 * live stream does not allow.
 */
public enum PlayerCapability {
	SEEK_TO
}
