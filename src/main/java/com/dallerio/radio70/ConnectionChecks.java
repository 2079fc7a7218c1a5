package com.dallerio.radio70;

import java.net.URLConnection;
import java.util.List;
import java.util.Locale;

/**
 * Checks on an opened stream connection.
 */
final class ConnectionChecks {
	private ConnectionChecks() {
	}

	/**
	 * True if the connection's content type starts with one of the entries (lower-case content
	 * type prefixes, as the *ContentTypeFilter lists hold them). A connection with no content type,
	 * as an ICY server's headers read as a plain HTTP/0.9 body give it, matches none.
	 */
	static boolean matchesAny(URLConnection connection, List entries) {
		String contentType = connection.getContentType();
		if (contentType == null) {
			return false;
		}
		contentType = contentType.trim().toLowerCase(Locale.US);
		for (Object entry : entries) {
			if (contentType.startsWith((String) entry)) {
				return true;
			}
		}
		return false;
	}
}
