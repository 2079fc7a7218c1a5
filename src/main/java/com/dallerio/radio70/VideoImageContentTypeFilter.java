package com.dallerio.radio70;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Content types of video and images (ASX playlists come as video/x-ms-asf): such a response
 * carries no ICY metadata to scan for.
 */
final class VideoImageContentTypeFilter {
	static final Collection<String> entries = Collections.unmodifiableList(Arrays.asList(
			"video/", "image/"));

	private VideoImageContentTypeFilter() {
	}
}
