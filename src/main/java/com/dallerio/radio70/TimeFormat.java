package com.dallerio.radio70;

/**
 * Formats a play position for the time view.
 */
final class TimeFormat {

	private TimeFormat() {
	}

	/**
	 * Milliseconds as minutes and two-digit seconds, e.g. 75000 gives "1:15".
	 */
	static String format(int ms) {
		int seconds = ms / 1000;
		int minutes = seconds / 60;
		seconds = seconds % 60;
		return minutes + (seconds < 10 ? ":0" : ":") + seconds;
	}
}
