package com.dallerio.radio70;

/**
 * Keeps the last characters read from a stream, at most capacity of them, so a reader can look
 * for a terminator such as the blank line ending a header block.
 */
final class ScanBuffer {
	private final int capacity;
	private final StringBuilder text;

	ScanBuffer(int capacity) {
		this.capacity = capacity;
		this.text = new StringBuilder(capacity);
	}

	/**
	 * Adds c at the end; when full, the oldest character is dropped.
	 */
	void append(char c) {
		if (text.length() == capacity) {
			text.deleteCharAt(0);
		}
		text.append(c);
	}

	boolean endsWith(String suffix) {
		int start = text.length() - suffix.length();
		return start >= 0 && text.indexOf(suffix, start) == start;
	}

	@Override
	public String toString() {
		return text.toString();
	}
}
