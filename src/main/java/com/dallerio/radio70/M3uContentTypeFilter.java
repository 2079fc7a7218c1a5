package com.dallerio.radio70;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Content types of M3U playlists: such a response carries no ICY metadata to scan for.
 */
final class M3uContentTypeFilter {
	static final Collection<String> entries = Collections.unmodifiableList(Arrays.asList(
			"audio/x-mpegurl", "audio/mpegurl", "application/x-mpegurl", "application/vnd.apple.mpegurl"));

	private M3uContentTypeFilter() {
	}
}
