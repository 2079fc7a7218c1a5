package com.dallerio.radio70;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Content types of web and error pages: such a response carries no ICY metadata to scan for.
 */
final class TextContentTypeFilter {
	static final Collection<String> entries = Collections.unmodifiableList(Arrays.asList(
			"text/"));

	private TextContentTypeFilter() {
	}
}
