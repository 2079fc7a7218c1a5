package com.dallerio.radio70;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Content types of PLS and XSPF playlists: such a response carries no ICY metadata to scan for.
 */
final class PlsXspfContentTypeFilter {
	static final Collection<String> entries = Collections.unmodifiableList(Arrays.asList(
			"audio/x-scpls", "application/pls+xml", "application/xspf+xml"));

	private PlsXspfContentTypeFilter() {
	}
}
