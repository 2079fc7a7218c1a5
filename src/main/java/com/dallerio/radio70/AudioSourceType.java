package com.dallerio.radio70;

/**
 * Default play mode for remote tracks: streaming them or downloading them first. Stored by name
 * as the DEFAULT_PLAY_MODE preference (see PodcastPreferences).
 */
public enum AudioSourceType {
	STREAM,
	DOWNLOAD
}
